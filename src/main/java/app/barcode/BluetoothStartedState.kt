package app.barcode

/**
 * A key request over Bluetooth: STARTED, then one constant per Api.RequestKeyResult, by the same name.
 */
enum class BluetoothStartedState {
    STARTED,
    SUCCESS,
    REJECTED,
    ALREADY_EXIST,
    NO_MASTERCARD,
    NO_KEY_LEFT,
    UNKNOWN
}
