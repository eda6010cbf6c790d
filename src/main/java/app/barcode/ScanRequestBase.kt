package app.barcode

/**
 * Why a key could not be used for a request.
 */
sealed class ScanRequestBase

object TimeInvalidState : ScanRequestBase()
