/*
 * Starts the camera preview on the given surface only when Google Play services report SUCCESS;
 * otherwise it publishes a PlayServicesState with the error code. The detector gets two callbacks:
 * one launches CameraStartedEvent, and the other posts a DetectionsEvent when the detection count
 * changes.
 */
package app.invite.actions

import android.hardware.Camera
import android.util.SparseArray
import android.view.SurfaceHolder
import androidx.lifecycle.viewModelScope
import app.barcode.DetectionsEvent
import app.barcode.Detector
import app.barcode.PlayServicesState
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.launch

class StartCameraPreview(private val presenter: KeyViewModel,
                             private val holder: SurfaceHolder) {
    suspend fun execute(){
        val gApi = GoogleApiAvailability.getInstance()
        val playError:Int = gApi.isGooglePlayServicesAvailable(presenter.appContext)
        if(playError != ConnectionResult.SUCCESS){
            presenter.scannerState.value = PlayServicesState(gApi, playError)
            return
        }
        presenter.qrDetector.setupCamera(
            presenter.appContext,
            holder,
            null,
            CameraStartListener(),
            DetectionListener())
    }

    /**
     * Exposes the outer presenter so CameraStartedEvent can reach it.
     */
    inner class CameraStartListener: (Camera) -> Unit {
        val presenter:KeyViewModel
            get() = this@StartCameraPreview.presenter

        /**
         * Launched in viewModelScope because invoke is not a suspend function.
         */
        override fun invoke(camera: Camera) {
            presenter.viewModelScope.launch { CameraStartedEvent(this@CameraStartListener,camera).execute() }
        }
    }

    inner class DetectionListener: (SparseArray<Detector.Detection>) -> Unit{
        override fun invoke(detections: SparseArray<Detector.Detection>) {
            // Skips when the count equals detectionCount or no camera is set; for example, 1
            // detection with detectionCount 1 posts nothing.
            if(detections.size() == presenter.qrDetector.detectionCount || presenter.qrDetector.camera == null)
                return
            // postValue works off the main thread; true means at least one detection.
            presenter.scannerState.postValue(DetectionsEvent(detections.size() != 0))
        }
    }
}
