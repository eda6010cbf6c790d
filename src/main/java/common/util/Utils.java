package common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;

import app.core.model.ConfigEntry;
import app.core.model.GlobalState;
import app.core.model.IdSetting;
import app.core.model.ServiceConfig;

public class Utils {
    /**
     * True when the value is non-empty and at most maxLen characters long.
     */
    public static boolean checkString(String name, String value, int maxLen) {
        return !TextUtils.isEmpty(value) && value.length() <= maxLen;
    }

    /**
     * Type name that keys events and configs: 0 is "main", 1 is "other", -1 (every type) is "all".
     */
    public static String mapType(int type) {
        switch (type) {
            case 0:
                return "main";
            case 1:
                return "other";
            case -1:
                return "all";
            default:
                return String.valueOf(type);
        }
    }

    public static long getReportTime() {
        return System.currentTimeMillis();
    }

    /**
     * The config of the given type name ("main" or "other") in the entry registered under the
     * tag; null when there is no such entry or type.
     */
    public static ServiceConfig getServiceConfig(String type, String serviceTag) {
        ConfigEntry entry = GlobalState.configs.get(serviceTag);
        if (entry == null) {
            return null;
        }
        if ("main".equals(type)) {
            return entry.mainConfig;
        }
        if ("other".equals(type)) {
            return entry.otherConfig;
        }
        return null;
    }

    public static boolean lacksPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The id setting of the config that getServiceConfig finds for the type name and tag.
     */
    public static IdSetting getIdSetting(String type, String serviceTag) {
        ServiceConfig config = getServiceConfig(type, serviceTag);
        return config != null ? config.idSetting : null;
    }
}
