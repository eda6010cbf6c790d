/*
 * Creates a ConfigEntry with the given tag and registers it in GlobalState.configs under the fixed
 * key "_hms_config_tag", whatever tag is passed.
 */
package config;

import java.util.Objects;

import app.core.model.ConfigEntry;
import app.core.model.GlobalState;

public class ConfigInitializer {
    public ConfigEntry config;

    public ConfigInitializer(String tag) {
        this.config = new ConfigEntry(tag);
        GlobalState globalState = GlobalState.getInstance();
        Objects.requireNonNull(globalState);
        GlobalState.configs.put("_hms_config_tag", this.config);
    }
}
