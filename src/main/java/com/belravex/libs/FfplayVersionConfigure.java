/*
 * Holds fixed SDK version data as a string and as an integer, plus a compatibility number, which
 * FfplayLibManager passes to the library updater.
 */
package com.belravex.libs;

public class FfplayVersionConfigure {
	private static final String SDK_VERSION_STR = "1.0.2";
	private static final int SDK_VERSION = 102;
	private static final int COMPATIBLE = 7;
	public static String getSdkversionStr(){
		return SDK_VERSION_STR;
	}
	
	public static int getSdkversion(){
		return SDK_VERSION;
	}
	
	public static int getCompatible(){
		return COMPATIBLE;
	}
}
