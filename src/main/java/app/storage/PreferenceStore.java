/*
 * Reads and writes single strings in a named private preferences file; writes are applied
 * asynchronously, and a missing key yields def.
 */
package app.storage;

import android.content.Context;

/**
 * String values in private shared preferences files.
 */
public class PreferenceStore {
    public static String getString(Context context, String file, String key, String def) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void putString(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
