package app.access.model

/**
 * Implemented by the host of the settings dialog, which carries out the requests chosen there.
 */
interface SettingsDialogListener {
    fun onDesktopKeyRequest()
    fun onQrCodeRequest()
    fun onRequestViaEmail(customerName: String, demandUrl: String)
}
