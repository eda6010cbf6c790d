/*
 * Passes a scanned code's original value to the view model's mobile QR processing.
 */
package app.invite.actions

import com.huawei.hms.ml.scan.HmsScan

class ProcessScanResultAction(
    private val viewModel: KeyViewModel,
    private val scan: HmsScan
) {
    fun execute() {
        KeyViewModel::class.simpleName
        viewModel.processMobileQR(scan.originalValue)
    }
}
