package app.core.model;

import android.content.Context;

/**
 * Cache of the device and app values; every field is null until it is resolved.
 */
public class DeviceRecord {
    public Context context;
    public String packageName;
    public String appId;
    public String channel;
    public String serial;
    public String imei;
    public String uuid;
}
