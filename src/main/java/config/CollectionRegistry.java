package config;

import android.content.Context;

/**
 * Marks collection as initialised: the context is set once, under the lock, by the first init.
 */
public class CollectionRegistry {
    private static final CollectionRegistry INSTANCE = new CollectionRegistry();

    public final Object lock = new Object();
    public Context context;

    public static CollectionRegistry getInstance() {
        return INSTANCE;
    }
}
