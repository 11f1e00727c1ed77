/*
 * Logging hooks whose methods all have empty bodies, so calling them has no effect.
 */
package com.veltavel.c;

import com.android.volley.RequestQueue;

public class DebugLog {
	public static void clear(){
	}
	
	public static void logEvent(String tag, String action, String label){
	}
	
	public static void logRequest(RequestQueue request){
	}
}
