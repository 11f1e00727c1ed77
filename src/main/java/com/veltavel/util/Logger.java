package com.veltavel.util;

import android.util.Log;

/**
 * Every tag gets the TAG_PREFIX prefix. verbose and info discard their messages; only debug, warn
 * and error reach Log.
 */
public class Logger {
	private static String TAG_PREFIX = "Lumo";

    public static void verbose(String tag, String s) {
    }
    
    public static void info(String tag, String s) {
    }

    public static void debug(String tag, String s) {
    	Log.d(TAG_PREFIX + tag, s);
    }

    public static void warnWithThrowable(String tag, String s, Throwable th) {
    	Log.w(TAG_PREFIX + tag, s, th);
    }

    public static void warn(String tag, String s) {
        Log.w(TAG_PREFIX + tag, s);
    }

    public static void error(String tag, String s) {
        Log.e(TAG_PREFIX + tag, s);
    }
}
