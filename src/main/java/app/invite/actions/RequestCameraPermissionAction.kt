/*
 * Posts a request for the camera permission. Its onAccepted callback launches AvailabilityCheck in
 * the view model, so that check starts from the callback rather than right away.
 */
package app.invite.actions

import android.Manifest
import app.animation.callbacks.launchInViewModel
import app.barcode.PermissionRequest
import app.permission.requirements.PermissionRequirements

class RequestCameraPermissionAction(
    private val viewModel: KeyViewModel
) {
    fun execute() {
        viewModel.permissionRequestState.setValue(
            PermissionRequest(
                PermissionRequirements(viewModel.appContext, arrayOf(Manifest.permission.CAMERA)),
                onAccepted = {
                    viewModel.launchInViewModel { AvailabilityCheck(viewModel).execute() }
                }
            )
        )
    }
}
