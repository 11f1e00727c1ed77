/*
 * Log helpers that prefix every tag with TAG_PREFIX; verbose and info have empty bodies and print
 * nothing, while debug, warn and error go to android.util.Log.
 */
package com.veltavel.util;

import android.util.Log;

public class Logger {
	private static String TAG_PREFIX = "Lumo";

    public static void verbose(String tag, String message) {
    }
    
    public static void info(String tag, String message) {
    }

    public static void debug(String tag, String message) {
    	Log.d(TAG_PREFIX + tag, message);
    }

    public static void warnWithThrowable(String tag, String message, Throwable throwable) {
    	Log.w(TAG_PREFIX + tag, message, throwable);
    }

    public static void warn(String tag, String message) {
        Log.w(TAG_PREFIX + tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(TAG_PREFIX + tag, message);
    }
}
