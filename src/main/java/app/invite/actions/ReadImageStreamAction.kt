/*
 * Opens the URI's content, scans it for a QR code, and closes the stream afterwards.
 */
package app.invite.actions

import android.net.Uri
import app.barcode.QrValidationState
import java.io.IOException

class ReadImageStreamAction(
    private val viewModel: KeyViewModel,
    private val uri: Uri
) {
    fun execute() {
        try {
            // If openInputStream returns null, scanning is skipped and no state is set; only an
            // IOException sets UNKNOWN.
            viewModel.appContext.contentResolver.openInputStream(uri)?.use { stream ->
                viewModel.scanQrFromStream(stream)
            }
        } catch (e: IOException) {
            viewModel.qrValidationState.setValue(QrValidationState.UNKNOWN)
        }
    }
}
