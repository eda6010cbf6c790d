/*
 * Reads hardware identifiers and caches them in the shared DeviceRecord, so later calls skip the
 * system lookup. System reads beyond Build.SERIAL need READ_PHONE_STATE, and a SecurityException
 * becomes an empty value.
 */
package device.info;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.core.model.DeviceRecord;
import app.core.model.GlobalState;
import common.util.Utils;

public abstract class DeviceIdentifier {
    public final String getSerial(Context context) {
        DeviceRecord deviceInfo = GlobalState.getInstance().deviceInfo;
        // Build.SERIAL is used unless it is empty or "unknown". In that case Build.getSerial is
        // tried on API 26 and up. An empty result counts as unset, so the lookup repeats on the
        // next call.
        if (TextUtils.isEmpty(deviceInfo.serial)) {
            String serial = Build.SERIAL;
            if (TextUtils.isEmpty(serial) || serial.equalsIgnoreCase("unknown")) {
                if (null != context && !Utils.lacksPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            serial = Build.getSerial();
                        } else {
                            serial = "";
                        }
                    } catch (SecurityException ignored) {
                        serial = "";
                    }
                } else {
                    serial = "";
                }
            }
            deviceInfo.serial = serial;
        }
        return deviceInfo.serial;
    }

    public final String getImei(Context context) {
        DeviceRecord deviceInfo = GlobalState.getInstance().deviceInfo;
        // 如果可能，直接从对象拿
        if (TextUtils.isEmpty(deviceInfo.imei)) {
            String imei = "";
            // 如果可能，从系统拿
            if (!Utils.lacksPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (null != telephonyManager) {
                        imei = telephonyManager.getDeviceId();
                    }
                } catch (SecurityException e) {
                }
            }
            deviceInfo.imei = imei;
        }
        return deviceInfo.imei;
    }
}
