package config;

import android.content.Context;

/**
 * Holds the application context of the first init.
 */
public class ContextHolder {
    public static final Object LOCK = new Object();
    private static final ContextHolder INSTANCE = new ContextHolder();

    public Context context;

    public static ContextHolder getInstance() {
        return INSTANCE;
    }
}
