package app.event.manager;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.model.GlobalState;
import app.core.model.ServiceConfig;
import app.event.model.Event;
import app.log.Logger;
import common.util.Utils;
import device.info.UuidProvider;
import payload.DeviceInfo;
import payload.RequestInfo;

/**
 * Queues recorded events until a report sends them. A report POSTs the events of each type to that
 * type's collect URL as one JSON body {"header": RequestInfo, "device": DeviceInfo, "events": [...]},
 * gzip-compressed (compress_mode "1") with Content-Encoding: gzip. Sending runs on a background
 * thread; events are removed only when the collector answers 2xx, otherwise they wait for the next
 * report.
 */
public class EventManager {
    private static final EventManager INSTANCE = new EventManager();
    private static final int TIMEOUT_MS = 15000;

    public Context context;
    /** Queued events, guarded by the list itself. */
    public final List<Event> events = new ArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "event-report");
        thread.setDaemon(true);
        return thread;
    });

    public static EventManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void add(Event event) {
        synchronized (events) {
            events.add(event);
        }
    }

    /**
     * Sends the queued events of the tag whose type matches ("all" matches every type), one request
     * per type. Reports run one after another, each taking the queue as it is when it starts.
     */
    public void report(String tag, String type, long reportTime) {
        executor.execute(() -> {
            Map<String, List<Event>> byType = new LinkedHashMap<>();
            synchronized (events) {
                for (Event event : events) {
                    if (tag.equals(event.tag) && ("all".equals(type) || type.equals(event.type))) {
                        List<Event> group = byType.get(event.type);
                        if (group == null) {
                            group = new ArrayList<>();
                            byType.put(event.type, group);
                        }
                        group.add(event);
                    }
                }
            }
            for (Map.Entry<String, List<Event>> group : byType.entrySet()) {
                ServiceConfig config = Utils.getServiceConfig(group.getKey(), tag);
                if (config == null || TextUtils.isEmpty(config.collectUrl)) {
                    continue;
                }
                try {
                    byte[] body = payload(tag, group.getKey(), reportTime, group.getValue());
                    if (send(config.collectUrl, body)) {
                        synchronized (events) {
                            events.removeAll(group.getValue());
                        }
                    }
                } catch (JSONException e) {
                    Logger.info("hmsSdk", "report payload failed: %s", e.getMessage());
                }
            }
        });
    }

    private byte[] payload(String tag, String type, long reportTime, List<Event> group) throws JSONException {
        RequestInfo header = new RequestInfo();
        header.serviceId = type;
        header.appId = GlobalState.getInstance().deviceInfo.appId;
        header.timestamp = String.valueOf(reportTime);
        header.serviceTag = tag;
        header.requestId = UUID.randomUUID().toString();

        DeviceInfo device = new DeviceInfo();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            device.androidId = androidId;
        }
        device.uuid = UuidProvider.getInstance().getUuid(true);
        // Hardware ids are sent only when the config's id setting allows keeping them.
        UuidProvider.StorageStatus ids = new UuidProvider.StorageStatus(type, tag);
        if (ids.getStatus() == 2) {
            device.imei = ids.getImei(context);
            device.serialNumber = ids.getSerial(context);
        }

        JSONArray list = new JSONArray();
        for (Event event : group) {
            list.put(event.toJson());
        }
        JSONObject body = new JSONObject();
        body.put("header", header.toJson());
        body.put("device", device.toJson());
        body.put("events", list);
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** True when the collector answered 2xx. */
    private boolean send(String collectUrl, byte[] body) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(collectUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Content-Encoding", "gzip");
            try (OutputStream out = new GZIPOutputStream(connection.getOutputStream())) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            Logger.info("hmsSdk", "report to %s answered %d", collectUrl, code);
            return code >= 200 && code < 300;
        } catch (IOException e) {
            Logger.info("hmsSdk", "report to %s failed: %s", collectUrl, e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
