package app.core.model;

/**
 * Endpoint settings of one event type (main or other).
 */
public class ServiceConfig {
    public String collectUrl = "";
    public String channel = "";
    /** Whether device ids may be kept for this type; null when not set. */
    public IdSetting idSetting;

    public ServiceConfig() {
    }

    public ServiceConfig(ServiceConfig other) {
        this.collectUrl = other.collectUrl;
        this.channel = other.channel;
        this.idSetting = other.idSetting;
    }
}
