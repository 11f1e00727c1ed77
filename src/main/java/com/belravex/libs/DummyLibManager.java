/*
 * Implements LibManagerInterface with fixed answers. Names and version strings return the tag,
 * versions return zero and no library is reported present. The update, listener and debug methods
 * do nothing.
 */
package com.belravex.libs;

import java.util.ArrayList;

public class DummyLibManager implements LibManagerInterface{
	private static String TAG = "Dummy";
	public String getBundleName() {
		return TAG;
	}
	public ArrayList<String> getLibNames() {
		// Returns null rather than an empty list, so callers must check before iterating.
		return null;
	}
	public String getLibVersionString() {
		return TAG;
	}
	public int getLibVersionInt() {
		return 0;
	}
	public String getSdkVersionString() {
		return TAG;
	}
	public int getSdkVersionInt() {
		return 0;
	}
	public boolean isLibExist() {
		return false;
	}
	public void checkUpdateOnline() {
		
	}
	public void setOnLibEventListener(OnLibEventListener event) {
		
	}
	@Override
	public void stopUpgradeLibrary() {
		
	}
	@Override
	public void setDebug() {
		
	}
}
