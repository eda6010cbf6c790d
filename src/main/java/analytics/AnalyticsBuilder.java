/*
 * Stores per-type collection URLs and a context, then wires them into shared global state. Callers
 * build the builder with a context, call setCollectURL for type 0 (main) and type 1 (other), then
 * call init. setCollectURL stores a URL only if its host matches an entry in
 * CollectUrls.hostHashes, and stores an empty string otherwise. init registers a new
 * ConfigInitializer built from both ServiceConfig objects, fills the shared context holders and
 * device info on first use, starts EventManager once, and publishes the config through
 * AnalyticsHolder for HiAnalytics to read.
 */
package analytics;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import app.core.model.GlobalState;
import app.core.model.ServiceConfig;
import app.crypto.DomainHash;
import app.event.manager.EventManager;
import app.setting.CollectUrls;
import config.CollectionRegistry;
import config.ConfigInitializer;
import config.ContextHolder;
import device.info.UuidProvider;

public class AnalyticsBuilder {
    public Context context;
    public ServiceConfig mainConfig;
    public ServiceConfig otherConfig;

    public AnalyticsBuilder setCollectURL(int type, String url) {
        String collectUrl = url;
        "Builder.setCollectURL(int type,String collectURL) is execute.TYPE : ".concat(String.valueOf(type));
        String[] hostHashes = CollectUrls.hostHashes;
        boolean matched = false;

        // accept the URL only if its host or domain matches one of the known hashes
        for (String hostHash : hostHashes) {
            String host;
            // An empty URL gives an empty host, which fails the check below. Only network URLs
            // that do not start with "http:" (in practice https) get a host, and a
            // URISyntaxException leaves the host null.
            if (TextUtils.isEmpty(url)) {
                host = collectUrl;
            } else {
                host = null;

                try {
                    if (URLUtil.isNetworkUrl(url) && !url.toLowerCase(Locale.US).startsWith("http:")) {
                        host = (new URI(url)).getHost();
                    }
                } catch (URISyntaxException e) {
                    e.getMessage();
                }
            }
            boolean valid;
            if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(hostHash)) {
                String domain;
                if (!TextUtils.isEmpty(host)) {
                    // Keeps the last two dot-separated labels, so "api.x.example.com" gives
                    // "example.com". A single-label host such as "localhost" gives an empty domain
                    // and is rejected.
                    String[] parts = host.split("\\.");
                    if (parts.length < 2) {
                        domain = "";
                    } else {
                        StringBuffer sb = new StringBuffer();
                        sb.append(parts[parts.length - 2]);
                        for (int j = 1; j < 2; j++) {
                            sb.append(".");
                            sb.append(parts[parts.length - 2 + j]);
                        }
                        domain = sb.toString();
                    }
                } else {
                    domain = host;
                }

                if (!TextUtils.isEmpty(domain)) {
                    // A hash of the full host is accepted at once. A match on the two-label domain
                    // is accepted only when the leftover prefix ends in a dot and holds just
                    // letters, digits, dots and hyphens, so the prefix "api.x." passes.
                    if (hostHash.equals(DomainHash.getInstance().hash(host))) {
                        valid = true;
                    } else if (hostHash.equals(DomainHash.getInstance().hash(domain))) {
                        try {
                            String prefix = host.substring(0, host.length() - domain.length());
                            if (prefix.endsWith(".")) {
                                valid = prefix.matches("^[A-Za-z0-9.-]+$");
                            } else {
                                valid = false;
                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.getMessage();
                            valid = false;
                        } catch (Exception e) {
                            e.getMessage();
                            valid = false;
                        }
                    } else {
                        valid = false;
                    }
                } else {
                    valid = false;
                }
            } else {
                valid = false;
            }
            if (valid) {
                matched = true;
                break;
            }
        }

        // With no matching hash the stored URL is blanked, and HiAnalytics.onEvent then drops
        // every event of that type.
        if (!matched) {
            collectUrl = "";
        }
        ServiceConfig target;
        if (type != 0) {
            if (type != 1) {
                return this;
            }
            target = this.otherConfig;
        } else {
            target = this.mainConfig;
        }
        target.collectUrl = collectUrl;
        return this;
    }

    /**
     * Does nothing when the builder has no context. Can run more than once: the context holders
     * keep the first context, but each run registers a new config and replaces the one in
     * AnalyticsHolder.
     */
    public void init() {
        if (null == this.context) {
            return;
        }
        // The constructor puts its new ConfigEntry into GlobalState.configs, replacing the entry
        // left by an earlier init under the same key.
        ConfigInitializer configIns = new ConfigInitializer("_hms_config_tag");
        configIns.config.mainConfig = new ServiceConfig(this.mainConfig);
        configIns.config.otherConfig = new ServiceConfig(this.otherConfig);

        ContextHolder contextHolder = ContextHolder.getInstance();
        Context ctx = this.context;
        Objects.requireNonNull(contextHolder);
        boolean firstInit;
        // Checking and setting under ContextHolder.LOCK lets only the first caller install its
        // context and fill device info, even when init calls run at the same time.
        synchronized (ContextHolder.LOCK) {
            firstInit = contextHolder.context == null;
            if (firstInit) {
                contextHolder.context = ctx;
            }
        }
        if (firstInit) {
            GlobalState.getInstance().deviceInfo.context = contextHolder.context;
            GlobalState.getInstance().deviceInfo.packageName = ctx.getPackageName();
            UuidProvider uuidProvider = UuidProvider.getInstance();
            if (uuidProvider.context == null) {
                uuidProvider.context = ctx;
            }
        }

        CollectionRegistry registry = CollectionRegistry.getInstance();
        Context appContext = this.context;
        // EventManager.init runs only the first time the registry gets a context.
        synchronized (registry.lock) {
            if (registry.context == null) {
                registry.context = appContext;
                EventManager.getInstance().init(appContext);
            }
        }
        // From here on, HiAnalytics.getConfig returns this config, which lets onEvent and onReport
        // proceed.
        AnalyticsHolder.instance.config = configIns;
        ContextHolder con = ContextHolder.getInstance();
        String appID = null;
        Context holderContext = con.context;

        if (holderContext != null) {
            String packageName = holderContext.getPackageName();
            // The check runs on null, so the first branch is taken and the app id becomes the
            // holder context's package name.
            if (TextUtils.isEmpty(null)) {
                "checkStrParameter() Parameter verification failure! Parameter:".concat("appID");
                appID = packageName;
            } else {
                boolean valid = false;
                if (TextUtils.isEmpty(null)) {
                    "checkString() Parameter is null! Parameter:".concat("appID");
                } else if (Pattern.compile("[a-zA-Z0-9_][a-zA-Z0-9. _-]{0,255}").matcher(null).matches()) {
                    valid = true;
                } else {
                    "checkString() Parameter verification failure! Parameter:".concat("appID");
                }
                if (!valid) {
                    appID = packageName;
                }
            }
            // The app id stays unset when the holder has no context.
            GlobalState.getInstance().deviceInfo.appId = appID;
        }
    }

    /**
     * Keeps the application context, so init does work only if getApplicationContext returns
     * non-null; a null argument throws. Both new ServiceConfig objects receive the setCollectURL
     * results before init runs.
     */
    public AnalyticsBuilder(Context context) {
        this.context = context.getApplicationContext();
        this.mainConfig = new ServiceConfig();
        this.otherConfig = new ServiceConfig();
    }
}
