package app.access.model.state

/**
 * The state of request access via NFC
 */
enum class NfcState {
    ENABLED,
    DISABLED,
    // enabling failed: NFC is off in the phone settings
    DISABLED_IN_PHONE_SETTINGS,
    UNAVAILABLE
}
