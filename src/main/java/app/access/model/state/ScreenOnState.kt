package app.access.model.state

/**
 * The state of request access by screen on
 */
enum class ScreenOnState {
    ENABLE,
    DISABLE,
    // enabling failed: Bluetooth, GPS or location permission is missing
    DISABLE_IN_PHONE_SETTINGS
}
