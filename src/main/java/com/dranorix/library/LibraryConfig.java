/*
 * Per-library settings the updater reads: compatibility level, tag, check URL, library names and
 * base version.
 */
package com.dranorix.library;

import java.util.ArrayList;

public interface LibraryConfig {
	int getCompatible();
	String getLibraryTag();
	String getUpdateCheckUrl();
	ArrayList<String> getLibNames();
	void setLibFolder(String libFolder);
	int getInitSdkVersionInt();
}
