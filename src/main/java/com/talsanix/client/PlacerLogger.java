/*
 * Funnels every v, d, i, w and e overload into log, which drops any message whose priority is
 * below one level threshold shared by all threads. init sets that threshold from the asset, and
 * calls made before init use the warn default. errorWithLogcat skips the threshold and writes
 * straight to Log.e.
 */
package com.talsanix.client;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's logger over android.util.Log. The level comes from the logging_level key of
 * placer.properties (verbose, debug, info, warn, error or none; warn until it is read). It reads
 * the asset itself, since the SDK's preference classes log through it, and it never throws.
 */
public class PlacerLogger {

    public static final String TAG = "Placer";

    /**
     * Volatile so a level set by init on one thread is seen by logging calls on other threads.
     */
    private static volatile int level = Log.WARN;

    public static void init(Context context) {
        try (InputStream in = context.getAssets().open("placer.properties")) {
            Properties properties = new Properties();
            properties.load(in);
            String value = properties.getProperty(PlacerConstants.PROPERTIES_FILE_KEY_LOGGING_LEVEL);
            if (value != null) {
                // Values are trimmed and matched case-insensitively, and any unknown value falls
                // back to warn.
                level = parseLevel(value.trim());
            }
        } catch (Throwable t) {
            // Written with Log.w directly, so this warning prints even when the configured level
            // would suppress it.
            Log.w(TAG, "PlacerLogger: logging level not read - " + t);
        }
    }

    private static int parseLevel(String value) {
        switch (value.toLowerCase()) {
            case "verbose": return Log.VERBOSE;
            case "debug": return Log.DEBUG;
            case "info": return Log.INFO;
            case "error": return Log.ERROR;
            // One above ASSERT, the highest Android priority, so every priority falls below the
            // threshold and log prints nothing.
            case "none": return Log.ASSERT + 1;
            default: return Log.WARN;
        }
    }

    /** Whether debug output is printed. */
    public static boolean isOn() {
        // True only for the verbose and debug levels, whose thresholds are at or below DEBUG.
        return level <= Log.DEBUG;
    }

    private static void log(int priority, String tag, String msg, Throwable t) {
        // Example: at the default warn level, a debug message has priority 3, below WARN's 5, so
        // it is dropped.
        if (priority < level) {
            return;
        }
        try {
            // String.valueOf turns a null message into "null". With a throwable, its stack trace
            // follows the message on a new line.
            Log.println(priority, tag, t == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(t));
        } catch (Throwable ignored) {
        }
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String msg) {
        log(Log.DEBUG, TAG, msg, null);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void i(String msg) {
        log(Log.INFO, TAG, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void w(String msg) {
        log(Log.WARN, TAG, msg, null);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void e(String msg) {
        log(Log.ERROR, TAG, msg, null);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void e(Throwable t) {
        log(Log.ERROR, TAG, "exception", t);
    }

    public static void e(String msg, Throwable t) {
        log(Log.ERROR, TAG, msg, t);
    }

    /** Always logged, whatever the level. */
    public static void errorWithLogcat(String msg) {
        try {
            Log.e(TAG, String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }
}
