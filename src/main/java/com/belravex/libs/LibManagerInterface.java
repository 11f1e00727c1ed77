package com.belravex.libs;

import java.util.ArrayList;

/**
 * A downloadable native library bundle: its names and versions, whether it is installed, and its
 * online update, reported through OnLibEventListener.
 */
public interface LibManagerInterface {
	public String getBundleName();
	public ArrayList<String> getLibNames();
	public String getLibVersionString();
	public int getLibVersionInt();
	public String getSdkVersionString();
	public int getSdkVersionInt();
	public boolean isLibExist();
	public void checkUpdateOnline();
	public void setOnLibEventListener(OnLibEventListener listener);
	public void stopUpgradeLibrary();
	public void setDebug();
}
