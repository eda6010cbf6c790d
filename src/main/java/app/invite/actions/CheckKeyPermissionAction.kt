package app.invite.actions

import app.animation.callbacks.launchInViewModel
import app.barcode.KeyNotFound
import app.barcode.PermissionRequest
import app.permission.requirements.LocationRequirements
import m.h.b.f_2
import org.lansaria.Api

class CheckKeyPermissionAction(
    private val viewModel: KeyViewModel
) {
    /**
     * A missing or deleted default key gives KeyNotFound. An existing but unusable key changes
     * nothing. Only a usable key asks for location permission, and RequestAccessAction runs only
     * once that is accepted.
     */
    fun execute() {
        val key = viewModel.defaultKeyId
        if (key != null && Api.keyExists(viewModel.appContext, key)) {
            if (KeyViewModel.isDefaultKeyUsable(viewModel)) {
                viewModel.keyDetailsState.i(
                    PermissionRequest(
                        LocationRequirements(
                            viewModel.appContext,
                            f_2.D(viewModel)
                        ),
                        onAccepted = {
                            viewModel.launchInViewModel { RequestAccessAction(viewModel).execute() }
                        }
                    )
                )
            }
        } else {
            viewModel.keyScreenState.i(KeyNotFound)
        }
    }
}
