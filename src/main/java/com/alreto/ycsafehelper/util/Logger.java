/*
 * Thin wrapper over android.util.Log that drops every message when the static enabled flag is
 * false and replaces a null message with the text "null".
 */
package com.alreto.ycsafehelper.util;

import android.util.Log;

public class Logger {
    /**
     * Each method checks this flag; it starts true and nothing in this class changes it, so
     * logging stays on.
     */
    private static boolean enabled = true; // enable or disable logging process
    public static int logLevel = Log.DEBUG;

    public static void logDebug(String tag, String msg) {
        // A null message is swapped for "null" so Log never receives null.
        if (msg == null) {
            msg = "null";
        }
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (msg == null) {
            msg = "null";
        }
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void logVerbose(String tag, String msg) {
        if (msg == null) {
            msg = "null";
        }
        if (enabled) {
            Log.v(tag, msg);
        }
    }

    public static void logError(String tag, String msg) {
        if (msg == null) {
            msg = "null";
        }
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    public static void logException(String tag, String msg, Throwable t) {
        if (msg == null) {
            msg = "null";
        }
        if (enabled) {
            Log.e(tag, msg, t);
        }
    }

    /**
     * Returns false while logging is off; otherwise the answer comes from Log.isLoggable for that
     * tag and level.
     */
    public static boolean isLoggable(String tag, int level) {
        if (!enabled) {
            return false;
        } else {
            return Log.isLoggable(tag, level);
        }
    }
}
