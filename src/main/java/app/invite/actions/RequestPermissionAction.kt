package app.invite.actions

import app.animation.callbacks.launchInViewModel
import app.barcode.PermissionRequest
import app.permission.requirements.LocationRequirements
import m.h.b.f_2

class RequestPermissionAction(
    private val viewModel: KeyViewModel,
    private val enabled: Boolean
) {
    /**
     * enabled is only forwarded to RequestKeyViaBluetooth. That runs in the view model's scope
     * once location permission is accepted.
     */
    fun execute() {
        viewModel.keyDetailsState.i(
            PermissionRequest(
                LocationRequirements(viewModel.appContext, f_2.D(viewModel)),
                onAccepted = {
                    viewModel.launchInViewModel { RequestKeyViaBluetooth(viewModel, enabled).execute() }
                }
            )
        )
    }
}
