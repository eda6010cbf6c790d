package app.barcode

/**
 * Outcome of a mobile QR: its check and the key request over the internet.
 */
enum class QrValidationState {
    SUCCESS,
    REJECTED_QR_USED,
    UNKNOWN_SERVER_RESPONSE,
    NO_INTERNET,
    ALREADY_EXIST,
    VALID,
    UNKNOWN
}
