/*
 * Filters android.util.Log output by level: debug needs level above 3, info above 2, error above
 * 0, so 0 silences everything and 3 drops only debug.
 */
package com.belravex.player.util;

import android.util.Log;

public class Logger {

	public static int level = 4;
	
	public static void debug(String TAG,String message) {

		if(level>3)
			Log.d(TAG,message);
	}
	
	public static void info(String TAG,String message) {
		
		if(level>2)
			Log.i(TAG, message);
	}
	
	public static void error(String TAG,String message) {

		if(level>0)
			Log.e(TAG,message);
	}
	
}
