/*
 * Posts a location permission request whose onAccepted callback launches RequestKeyViaBluetooth in
 * the view model, passing on the enabled flag unchanged. Nothing key-related starts until that
 * callback fires.
 */
package app.invite.actions

import app.animation.callbacks.launchInViewModel
import app.barcode.PermissionRequest
import app.permission.requirements.LocationRequirements
import androidx.lifecycle.viewModelScope

class RequestPermissionAction(
    private val viewModel: KeyViewModel,
    private val enabled: Boolean
) {
    fun execute() {
        viewModel.permissionRequestState.setValue(
            PermissionRequest(
                LocationRequirements(viewModel.appContext, viewModel.viewModelScope),
                onAccepted = {
                    viewModel.launchInViewModel { RequestKeyViaBluetooth(viewModel, enabled).execute() }
                }
            )
        )
    }
}
