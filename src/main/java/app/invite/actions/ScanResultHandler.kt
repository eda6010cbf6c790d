package app.invite.actions

import app.barcode.DetectionsEvent
import app.barcode.ScanStarted

class ScanResultHandler(
    private val viewModel: KeyViewModel
) {
    fun execute() {
        // Only the first detection is used. With none, or no rawValue, DetectionsEvent(false) is
        // sent instead.
        val detection = viewModel.qrDetector.detectedBarcodes?.valueAt(0)
        detection?.rawValue?.also { qr ->
            viewModel.scannerState.setValue(ScanStarted)
            viewModel.processMobileQR(qr)
            viewModel.qrDetector.clear()
        }?: viewModel.scannerState.setValue(DetectionsEvent(false))
    }
}
