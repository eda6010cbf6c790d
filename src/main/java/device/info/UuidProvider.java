/*
 * Supplies a per-install UUID through a lazily created singleton whose context
 * AnalyticsBuilder.init sets. getUuid checks memory first, then shared preferences, and otherwise
 * creates a new id and saves it.
 */
package device.info;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

import app.core.model.GlobalState;
import app.core.model.IdSetting;
import app.storage.PreferenceStore;
import common.util.Utils;

public class UuidProvider {
    public Context context;
    public static UuidProvider instance;

    public static UuidProvider getInstance() {
        // Locking on the class keeps concurrent first calls from creating two instances.
        synchronized (UuidProvider.class) {
            if (null == instance) {
                instance = new UuidProvider();
            }

            return instance;
        }
    }

    public static class StorageStatus extends DeviceIdentifier {
        public String type;
        public String serviceTag;

        public StorageStatus(String type, String serviceTag) {
            this.type = type;
            this.serviceTag = serviceTag;
        }

        /**
         * Returns 2 when the IdSetting for this type and tag exists and is enabled, and 0
         * otherwise.
         */
        public int getStatus() {
            Utils.getIdSetting(type, serviceTag);
            IdSetting setting = Utils.getIdSetting(type, serviceTag);
            // bit 2 is set when the id setting is enabled
            int state = (setting != null && setting.enabled) ? 2 : 0;
            Utils.getIdSetting(type, serviceTag);
            return state;
        }
    }

    /**
     * @param check 是否获取UUID
     * @return 空字符串或实际uuid
     */
    public String getUuid(boolean check) {
        // Returns an empty string when check is false, without touching storage.
        if (!check) {
            return "";
        }
        String id = GlobalState.getInstance().deviceInfo.uuid;
        if (TextUtils.isEmpty(id)) {
            id = PreferenceStore.getString(context, "global_v2", "uuid", "");

            if (TextUtils.isEmpty(id)) {
                // The new id is 32 hex characters, and saving it to preferences keeps the same
                // value after the process restarts.
                id = UUID.randomUUID().toString().replace("-", "");
                PreferenceStore.putString(context, "global_v2", "uuid", id);
            }

            GlobalState.getInstance().deviceInfo.uuid = id;
        }

        return id;
    }
}
