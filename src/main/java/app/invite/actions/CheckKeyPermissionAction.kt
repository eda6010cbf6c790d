/*
 * Checks the view model's default key before asking for access. When the key exists and is usable,
 * it posts a location permission request whose onAccepted callback launches RequestAccessAction.
 * When there is no default key, or Api.keyExists does not confirm it, it sets KeyNotFound.
 */
package app.invite.actions

import androidx.lifecycle.viewModelScope
import app.animation.callbacks.launchInViewModel
import app.barcode.KeyNotFound
import app.barcode.PermissionRequest
import app.permission.requirements.LocationRequirements
import org.lansaria.Api

class CheckKeyPermissionAction(
    private val viewModel: KeyViewModel
) {
    fun execute() {
        val key = viewModel.defaultKeyId
        if (key != null && Api.keyExists(viewModel.appContext, key)) {
            // A key that exists but is not usable falls through without setting any state, so the
            // screen keeps whatever it showed.
            if (viewModel.isDefaultKeyUsable()) {
                viewModel.permissionRequestState.setValue(
                    PermissionRequest(
                        LocationRequirements(
                            viewModel.appContext,
                            viewModel.viewModelScope
                        ),
                        onAccepted = {
                            viewModel.launchInViewModel { RequestAccessAction(viewModel).execute() }
                        }
                    )
                )
            }
        } else {
            viewModel.keyScreenState.setValue(KeyNotFound)
        }
    }
}
