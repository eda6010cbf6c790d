package app.core.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide state: the cached device record and the config entries by tag.
 */
public class GlobalState {
    private static final GlobalState INSTANCE = new GlobalState();

    public static final Map<String, ConfigEntry> configs = new ConcurrentHashMap<>();

    public final DeviceRecord deviceInfo = new DeviceRecord();

    public static GlobalState getInstance() {
        return INSTANCE;
    }
}
