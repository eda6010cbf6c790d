package app.barcode

/**
 * Detections of one camera frame.
 */
object Detector {
    /**
     * One code found in a frame; rawValue is its text.
     */
    class Detection(val rawValue: String?)
}
