package app.barcode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.hardware.Camera
import android.util.SparseArray
import android.view.SurfaceHolder
import android.view.WindowManager
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.BarcodeDetector
import java.nio.ByteBuffer

/**
 * Feeds camera preview frames to the Play-services barcode detector and keeps the last frame's
 * detections until a scan takes them.
 */
class BarcodeFrameDetector(private val detector: BarcodeDetector) {

    var camera: Camera? = null
        private set

    /**
     * Detections of the last frame that found anything; null when the last frame found nothing.
     */
    var detectedBarcodes: SparseArray<Detector.Detection>? = null

    /**
     * Number of detections of the last frame, compared by the detection callback to report only
     * changes.
     */
    var detectionCount = 0
        private set

    fun isAvailable(): Boolean = detector.isOperational

    /**
     * Opens cameraId (null = the first back camera), previews into holder once its surface exists,
     * and passes each frame's detections to onDetections before they are stored here.
     */
    fun setupCamera(
        context: Context,
        holder: SurfaceHolder,
        cameraId: Int?,
        onStarted: (Camera) -> Unit,
        onDetections: (SparseArray<Detector.Detection>) -> Unit
    ) {
        releaseCamera()
        val id = cameraId ?: (0 until Camera.getNumberOfCameras()).firstOrNull {
            cameraInfo(it).facing == Camera.CameraInfo.CAMERA_FACING_BACK
        } ?: 0
        val opened = Camera.open(id)
        camera = opened
        val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        opened.setDisplayOrientation((cameraInfo(id).orientation - rotation * 90 + 360) % 360)
        val size = opened.parameters.previewSize
        opened.setPreviewCallback { data, _ ->
            val found = detector.detect(
                Frame.Builder().setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21).build()
            )
            val detections = SparseArray<Detector.Detection>(found.size())
            for (i in 0 until found.size()) {
                detections.put(found.keyAt(i), Detector.Detection(found.valueAt(i).rawValue))
            }
            onDetections(detections)
            detectionCount = detections.size()
            detectedBarcodes = if (detections.size() > 0) detections else null
        }
        val start = {
            opened.setPreviewDisplay(holder)
            opened.startPreview()
            onStarted(opened)
        }
        if (holder.surface?.isValid == true) {
            start()
        } else {
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(h: SurfaceHolder) {
                    h.removeCallback(this)
                    if (camera === opened) start()
                }

                override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {}

                override fun surfaceDestroyed(h: SurfaceHolder) {}
            })
        }
    }

    fun releaseCamera() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        clear()
    }

    /**
     * The text of the first code found in bitmap, or "" when there is none.
     */
    fun readTextFromBitmap(bitmap: Bitmap): String {
        val found = detector.detect(Frame.Builder().setBitmap(bitmap).build())
        return if (found.size() > 0) found.valueAt(0).rawValue ?: "" else ""
    }

    fun clear() {
        detectedBarcodes = null
        detectionCount = 0
    }

    private fun cameraInfo(id: Int) = Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }
}
