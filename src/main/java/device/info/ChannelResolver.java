/*
 * Resolves the distribution channel for a service. It prefers the channel in the service's own
 * config and otherwise uses a process-wide value, read from manifest meta-data and cached in
 * device info.
 */
package device.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import app.core.model.DeviceRecord;
import app.core.model.GlobalState;
import app.core.model.ServiceConfig;
import common.util.Utils;

public abstract class ChannelResolver {

    /**
     * Looks up the ServiceConfig by type and tag and returns its channel unchanged when that
     * channel is non-empty.
     */
    public static String resolveChannel(Context context, String type, String serviceTag) {
        ServiceConfig serviceConfig = Utils.getServiceConfig(type, serviceTag);
        String channel = "";
        if (!TextUtils.isEmpty(serviceConfig != null ? serviceConfig.channel : channel)) {
            ServiceConfig channelConfig = Utils.getServiceConfig(type, serviceTag);
            return channelConfig != null ? channelConfig.channel : channel;
        }

        DeviceRecord deviceInfo = GlobalState.getInstance().deviceInfo;
        // Global ResolvedChannel值为空
        if (TextUtils.isEmpty(deviceInfo.channel)) {
            String ch = "Unknown";
            PackageManager pkg;
            try {
                pkg = context.getPackageManager();
                String packageName = context.getPackageName();
                ApplicationInfo appInfo = (pkg).getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if (null != appInfo) {
                    Bundle metaData = appInfo.metaData;
                    if (null != metaData) {
                        Object chobj = metaData.get("CHANNEL");
                        if (null != chobj) {
                            String value = chobj.toString();
                            if (value.length() <= 256) {
                                ch = value;
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            // A value that fails Utils.checkString stores an empty string, so the manifest is read
            // again on the next call.
            deviceInfo.channel = Utils.checkString("channel", ch, 256) ? ch : channel;
        }

        return deviceInfo.channel;
    }
}
