package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.event.manager.EventManager;
import config.CollectionRegistry;
import config.ContextHolder;
import device.info.UuidProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HiAnalyticsTest {
    private final CollectorStandIn collector;
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final String url;

    public HiAnalyticsTest() throws Exception {
        collector = new CollectorStandIn();
        url = "https://collect.analytics.test:" + collector.port() + "/collect";
    }

    @Before
    public void setUp() {
        HttpsURLConnection.setDefaultSSLSocketFactory(collector.clientFactory());
        // The SDK's statics outlive a test in Robolectric's sandbox: each test starts uninitialised.
        HiAnalytics.config = null;
        AnalyticsHolder.instance.config = null;
        ContextHolder.getInstance().context = null;
        CollectionRegistry.getInstance().context = null;
        UuidProvider.instance = null;
        synchronized (EventManager.getInstance().events) {
            EventManager.getInstance().events.clear();
        }
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        collector.stop();
    }

    /** The example a caller would write: build, init, record two events, report. */
    @Test
    public void buildInitRecordTwoEventsAndReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new AnalyticsBuilder(app).setCollectURL(0, url).init();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("screen", "keys");
        HiAnalytics.onEvent(0, "open", params);
        HiAnalytics.onEvent(0, "close", null);
        HiAnalytics.onReport();

        CollectorStandIn.Request request = collector.requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("POST /collect", request.method + " " + request.path);
        JSONObject body = new JSONObject(request.body);
        assertEquals(app.getPackageName(), body.getJSONObject("header").getString("appid"));
        assertEquals("1", body.getJSONObject("header").getString("protocol_version"));
        assertEquals(32, body.getJSONObject("device").getString("uuid").length());
        JSONArray events = body.getJSONArray("events");
        assertEquals(2, events.length());
        assertEquals("open", events.getJSONObject(0).getString("event"));
        assertEquals("keys", events.getJSONObject(0).getJSONObject("properties").getString("screen"));
        assertEquals("close", events.getJSONObject(1).getString("event"));
        assertQueueEmpties();
    }

    @Test
    public void allowListTakesHttpsOnListedDomainOnly() {
        assertTrue(accepted(url));
        assertTrue(accepted("https://analytics.test/collect"));
        assertFalse(accepted("http://collect.analytics.test/collect"));
        assertFalse(accepted("https://collect.example.com/collect"));
        assertFalse(accepted("https://localhost:8443/collect"));
    }

    @Test
    public void invalidEventIdIsDropped() {
        new AnalyticsBuilder(RuntimeEnvironment.getApplication()).setCollectURL(0, url).init();
        HiAnalytics.onEvent(0, "", null);
        HiAnalytics.onEvent(0, "x".repeat(257), null);
        HiAnalytics.onEvent(0, "valid", null);
        assertEquals(1, queued());
    }

    @Test
    public void failedSendKeepsEventsForNextReport() throws Exception {
        new AnalyticsBuilder(RuntimeEnvironment.getApplication()).setCollectURL(0, url).init();
        HiAnalytics.onEvent(0, "kept", null);
        collector.fail = true;
        HiAnalytics.onReport();
        assertNotNull(collector.requests.poll(10, TimeUnit.SECONDS));
        collector.fail = false;
        HiAnalytics.onReport();
        CollectorStandIn.Request retry = collector.requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(retry);
        assertEquals("kept", new JSONObject(retry.body).getJSONArray("events").getJSONObject(0).getString("event"));
        assertQueueEmpties();
    }

    private boolean accepted(String collectUrl) {
        AnalyticsBuilder builder = new AnalyticsBuilder(RuntimeEnvironment.getApplication());
        return collectUrl.equals(builder.setCollectURL(1, collectUrl).otherConfig.collectUrl);
    }

    private static int queued() {
        synchronized (EventManager.getInstance().events) {
            return EventManager.getInstance().events.size();
        }
    }

    /** Removal follows the collector's answer on the report thread, so wait for it briefly. */
    private static void assertQueueEmpties() throws InterruptedException {
        for (int i = 0; i < 100 && queued() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, queued());
    }
}
