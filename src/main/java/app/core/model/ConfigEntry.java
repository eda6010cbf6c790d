package app.core.model;

/**
 * The active configuration registered under a tag; both configs stay null until init fills them.
 */
public class ConfigEntry {
    public final String tag;
    public ServiceConfig mainConfig;
    public ServiceConfig otherConfig;

    public ConfigEntry(String tag) {
        this.tag = tag;
    }
}
