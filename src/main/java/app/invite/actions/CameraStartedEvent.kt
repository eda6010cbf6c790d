/*
 * Sets the scanner state to CameraReadyState for the given camera, reaching the presenter through
 * the start listener.
 */
package app.invite.actions

import android.hardware.Camera
import app.barcode.CameraReadyState

class CameraStartedEvent(private val owner: StartCameraPreview.CameraStartListener,
                         private val camera: Camera) {

    suspend fun execute(){
        owner.presenter.scannerState.value = CameraReadyState(camera)
    }
}
