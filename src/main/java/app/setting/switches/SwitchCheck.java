package app.setting.switches;

/**
 * Global on/off switch for collection; on by default.
 */
public class SwitchCheck {
    public static volatile boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }
}
