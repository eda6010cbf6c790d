/*
 * Writes info-level Android log lines, formatting arguments with the US locale.
 */
package app.log;

import android.util.Log;

import java.util.Locale;

public class Logger {
    public static void info(String tag, String fmt, Object... args) {
        Log.i(tag, String.format(Locale.US, fmt, args));
    }
}
