package app.barcode

/**
 * Detections of one camera frame.
 */
object Detector {
    /**
     * One code found in a frame; d is its text.
     */
    class Detection(val d: String?)
}
