/*
 * Hands out library managers; every LibTypes value yields the shared FfplayLibManager singleton
 * for the given context.
 */
package com.belravex.libs;

import android.content.Context;

public class LibManagerFactory {

	public final static String TAG = "LibManagerFactory";
	
	public enum LibTypes { LIB_CYBERPLAYER; }
	
	public static LibManagerInterface getLibManager(Context context,LibTypes type){
		return FfplayLibManager.getInstance(context);
	}
}
