/*
 * Four kinds of device identifier, each paired with a value by IdValue.
 */
package device.identity;

public enum IdType {
    IMEI, UDID, SN, EMPTY
}
