package app.core.model;

/**
 * Says whether a device id may be kept.
 */
public class IdSetting {
    public boolean enabled;
}
