/*
 * Static entry points that turn app calls into dispatched events or report requests. Both need a
 * config published by AnalyticsBuilder.init and a true SwitchCheck.isEnabled, and otherwise return
 * without effect. onEvent checks the type, event id, collection URL and parameters, builds an
 * Event with a JSON property object and hands it to EventDispatcher. onReport asks EventManager to
 * report events under the fixed tag.
 */
package analytics;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.model.ServiceConfig;
import app.event.dispatch.EventDispatcher;
import app.event.manager.EventManager;
import app.event.model.Event;
import app.log.Logger;
import app.setting.switches.SwitchCheck;
import common.util.Utils;
import config.CollectionRegistry;
import config.ConfigInitializer;

public abstract class HiAnalytics {

    /**
     * Cached copy of the holder's config, refreshed by each getConfig call.
     */
    public static ConfigInitializer config;

    /**
     * Takes the holder's config, which AnalyticsBuilder.init sets, so a later init's config is
     * used. Until then this returns null and both entry points return early.
     */
    public static synchronized ConfigInitializer getConfig() {
        if (null == config || null != AnalyticsHolder.instance.config) {
            config = AnalyticsHolder.instance.config;
        }
        return config;
    }

    /**
     * @param eventId 事件标识
     */
    public static void onEvent(int type, String eventId, LinkedHashMap<String, String> params) {
        if (null != getConfig() && SwitchCheck.isEnabled()) {
            boolean paramsValid = true;
            // Only type 0 and type 1 events go on; any other type is dropped without being sent.
            if (type != 1 && type != 0) {
                "Data type no longer collects range.type: ".concat(String.valueOf(type));
            } else {
                ConfigInitializer ins = config;
                Objects.requireNonNull(ins);
                Logger.info("hmsSdk",
                        "HiAnalyticsInstance.onEvent(int type, String eventId, Map<String, String> mapValue) is execute.TAG: %s,TYPE: %d",
                        "_hms_config_tag", type);
                /*
                    检查eventId长度
                 */
                if (Utils.checkString("eventId", eventId, 256)) {
                    /*
                     * 检查服务是否规范
                     */
                    boolean urlValid;
                    if (type != 2) {
                        ServiceConfig cfg;
                        // Type 0 reads mainConfig and type 1 reads otherConfig. An event is sent
                        // only if setCollectURL stored a non-empty URL for that type.
                        if (type != 0) {
                            if (type != 1) {
                                if (type == 2 || type == 3) {
                                    Objects.requireNonNull(ins.config);
                                }
                                cfg = null;
                            } else {
                                cfg = ins.config.otherConfig;
                            }
                        } else {
                            cfg = ins.config.mainConfig;
                        }
                        if (cfg != null && !TextUtils.isEmpty(cfg.collectUrl)) {
                            urlValid = true;
                        } else {
                            "verifyURL(): URL check failed. type: ".concat(String.valueOf(type));
                            urlValid = false;
                        }
                    } else {
                        urlValid = false;
                    }
                    if (urlValid) {
                        // The map is discarded if it is null or empty, holds only a non-null
                        // "constants" or "_constants" entry, has more than 2048 entries, or prints
                        // to more than 204800 characters. The event is still sent, but with empty
                        // properties.
                        if (params != null && params.size() != 0
                                && (params.size() != 1 || params.get("constants") == null && params.get("_constants") == null)) {
                            if (params.size() > 2048 || params.toString().length() > 204800) {
                                params.size();
                                params.toString().length();
                                paramsValid = false;
                            }
                        } else {
                            paramsValid = false;
                        }
                        if (!paramsValid) {
                            params = null;
                        }
                        Objects.requireNonNull(CollectionRegistry.getInstance());
                        JSONObject properties = new JSONObject();
                        if (params != null) {
                            try {
                                // A JSONException stops the copy, so only the entries put before
                                // it are kept.
                                for (Map.Entry<String, String> entry : params.entrySet()) {
                                    properties.put(entry.getKey(), entry.getValue());
                                }
                            } catch (JSONException e) {
                            }
                        }
                        Objects.requireNonNull(EventManager.getInstance());
                        long currentTimeMillis = System.currentTimeMillis();
                        if (2 == type) {
                            try {
                                // Formatting the time as a day string and parsing it back gives
                                // local midnight of the current day, so 14:30 becomes 00:00. A
                                // parse failure gives 0.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                currentTimeMillis = format.parse(format.format(currentTimeMillis)).getTime();
                            } catch (ParseException e) {
                                currentTimeMillis = 0L;
                            }
                        }
                        Event event = new Event(eventId, properties, "_hms_config_tag", Utils.mapType(type),
                                currentTimeMillis);
                        EventDispatcher.instance.dispatch(event);
                    }
                }
            }
        }
    }

    /**
     * Requests a report of stored events under the fixed tag, but only when EventManager already
     * has a context.
     */
    public static void onReport() {
        if (null != getConfig() && SwitchCheck.isEnabled()) {
            Objects.requireNonNull(config);
            Logger.info("hmsSdk", "HiAnalyticsInstance.onReport() is execute.TAG: %s,TYPE: %d", "_hms_config_tag", -1);
            Objects.requireNonNull(CollectionRegistry.getInstance());
            EventManager eventManager = EventManager.getInstance();
            if (eventManager.context != null) {
                eventManager.report("_hms_config_tag", Utils.mapType(-1), Utils.getReportTime());
            }
        }
    }
}
