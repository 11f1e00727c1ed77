/*
 * Logging wrappers gated by the mutable logLevel: a message is written only when logLevel is at or
 * below its priority, so the default INFO level suppresses debug output.
 */
package com.belravex.util;

import android.util.Log;

public class LogUtil {
    public static int logLevel = Log.INFO;

    public static void debug(String tag, String msg) {
        if (logLevel <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (logLevel <= Log.INFO) {
            Log.i(tag, msg);
        }
    }
}
