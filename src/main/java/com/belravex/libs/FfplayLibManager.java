/*
 * Manages the two native ffplay libraries through a lazily created singleton that hands download
 * and readiness checks to a LibraryManager. The constructor fixes the library folder under the app
 * files directory, gives it to LibFfplay and records whether both files already exist. The
 * anonymous LibraryConfig tells the LibraryManager which URL, files and versions apply. The
 * LibraryUpdateListener turns its callbacks into numeric events for the single outer listener set
 * through setOnLibEventListener.
 */
package com.belravex.libs;

import android.content.Context;

import com.dranorix.library.LibraryConfig;
import com.dranorix.library.LibraryManager;
import com.dranorix.library.LibraryManager.LibraryUpdateListener;
import com.belravex.player.PlayerConfig;
import com.belravex.player.PlayerManager;
import com.belravex.player.util.Logger;
import com.veltavel.c.ApiUrls;

import java.io.File;
import java.util.ArrayList;

import org.ffmpeg.ffplay.LibFfplay;

public class FfplayLibManager implements LibManagerInterface {
	private static final String TAG = "FfplayLibManager";
	/**
	 * Not final because setDebug replaces it with the test URL, and getUpdateCheckUrl reads it
	 * again on every call.
	 */
	static String CHECK_URL = "http://upgrade.vendor.example/upgrade/player/";
	private static final String CHECK_URL_RELEASE = "http://upgrade.vendor.example/upgrade/player/";
	private static final String CHECK_URL_TEST = "http://upgrade.vendor.example/upgrade/playertest/";
	/**
	 * Volatile so that the double-checked locking in getInstance never exposes a partly built
	 * instance.
	 */
	private static volatile FfplayLibManager instance = null;
	private LibraryManager mLibraryManager = null;
	OnLibEventListener mOuterOnLibEventListener = null;
	private static final String SHRPREFS_NAME = "Ffplay";
	ArrayList<String> libNames = new ArrayList<String>();
	boolean isLibReady = false;
	
	private FfplayLibManager(Context context) {
		libNames.add("libffmpeg.so");
		libNames.add("libffplay.so");
		mLibraryManager = LibraryManager.getInstance(context);
		// Must be set before SetLibFolder and checkLibInFileSystem, which both read it; a files
		// directory of /data/x/files gives /data/x/files/libs_Ffplay.
		absLibDirName = context.getFilesDir().getAbsolutePath() + "/" + "libs" + "_" + SHRPREFS_NAME;
		LibFfplay.SetLibFolder(absLibDirName);
		checkLibInFileSystem();
	}
	
	/**
	 * Only the first caller's context builds the instance; later calls return it whatever context
	 * they pass.
	 */
	public static FfplayLibManager getInstance(Context context){
		if (null == instance) {
			synchronized (TAG) {
				if (null == instance) {
					instance = new FfplayLibManager(context);
				}
			}
		}
		return instance;
	}
	
	public boolean checkLibraryNeedUpdate(){
		return mLibraryManager.isUpdateAvailable(mUpdatableLibrary);
	}
	
	
	public String getBundleName() {
		return SHRPREFS_NAME;
	}

	public ArrayList<String> getLibNames() {
		return libNames;
	}

	public String getLibVersionString() {
		return "";
	}

	public int getLibVersionInt() {
		return 0;
	}

	public String getSdkVersionString() {
		return FfplayVersionConfigure.getSdkversionStr();
	}

	public int getSdkVersionInt() {
		return FfplayVersionConfigure.getSdkversion();
	}
	
	public boolean isLibExist() {
		// A prior successful check short-circuits everything, even a pending update flag.
		if (PlayerConfig.libChecked) {
			return true;
		}
		// a pending update discards the installed libraries
		if (PlayerManager.isLibNeedsUpdate()) {
			File f = new File(absLibDirName + "/" + "libffmpeg.so");
			File f1 = new File(absLibDirName + "/" + "libffplay.so");
			if (f.exists()) {
				f.delete();
			}
			if (f1.exists()) {
				f1.delete();
			}
			// Clearing the flag after deleting means the files are removed only once per update
			// request, and later calls fall through to the LibraryManager check.
			PlayerManager.setLibNeedsUpdate(false);
			return false;
		}
		return mLibraryManager.isLibraryReady(mUpdatableLibrary);
	}
	
	private void checkLibInFileSystem(){
		ArrayList<String> libs = getLibNames();
		// Every listed file must exist; the first missing one marks the libraries not ready.
		for (int i = 0 ;i < libs.size();i++) {
			String path = absLibDirName + '/' +libs.get(i); 
			File temp = new File(path);
			if (!temp.exists()) {
				isLibReady = false;
				return;
			}
		}
		isLibReady = true;
		
	}

	String absLibDirName;


	public void checkUpdateOnline() {
		mLibraryManager.upgradeLibrary(mUpdatableLibrary,
				mLibraryUpgradeEventListener);

	}

	/**
	 * Field initializers run before the constructor body, so this config and the listener below
	 * exist before any public method can use them.
	 */
	private LibraryConfig mUpdatableLibrary = new LibraryConfig() {

		public void setLibFolder(String libFolder) {
		}

		public String getUpdateCheckUrl() {
			Logger.info(TAG, "getUpdateCheckUrl: CHECK_URL" + CHECK_URL);
			// The current CHECK_URL goes through ApiUrls.server, so a setDebug call takes effect
			// at the next check.
			return ApiUrls.server(CHECK_URL);
		}

		public String getLibraryTag() {
			return SHRPREFS_NAME;
		}

		public ArrayList<String> getLibNames() {
			return libNames;
		}

		public String getInitSdkVersionString() {
			return FfplayVersionConfigure.getSdkversionStr();
		}

		public int getInitSdkVersionInt() {
			return FfplayVersionConfigure.getSdkversion();
		}

		public int getCompatible() {
			return FfplayVersionConfigure.getCompatible();
		}
	};

	/**
	 * Maps callbacks to codes: start 10, progress 11 with the value as first argument, failure 12,
	 * cancellation 13 and success 22. Each event is dropped when no outer listener is set.
	 */
	private LibraryUpdateListener mLibraryUpgradeEventListener = new LibraryUpdateListener() {

		public void onLibraryUpdateStart() {
			Logger.info(TAG, "onLibraryUpdateStart");
			if (mOuterOnLibEventListener != null) {
				mOuterOnLibEventListener.onLibEvent(10,
						0, 0);
			}
		}

		public void onLibraryUpdateProgress(int i) {
			if (mOuterOnLibEventListener != null) {
				mOuterOnLibEventListener.onLibEvent(11,
						i, 0
				);
			}
		}

		public void onLibraryUpdateCancelled() {
			Logger.info(TAG, "onLibraryUpdateCancelled");
			if (mOuterOnLibEventListener != null) {
				mOuterOnLibEventListener.onLibEvent(13,
						0, 0);
			}
		}

		public void onLibraryUpdateFailed() {
			Logger.info(TAG, "onLibraryUpdateFailed");
			if (mOuterOnLibEventListener != null) {
				mOuterOnLibEventListener.onLibEvent(12,
						0, 0);
			}
		}

		public void onLibraryUpdateSuccess() {
			// Re-registers the folder with LibFfplay and marks the libraries ready before
			// notifying the outer listener.
			LibFfplay.SetLibFolder(absLibDirName);
			Logger.info(TAG, "onLibraryUpdateSuccess: absLibDirName"
					+ absLibDirName);
			isLibReady = true;
			if (mOuterOnLibEventListener != null) {
				mOuterOnLibEventListener.onLibEvent(22,
						0, 0);
			}

		}

	};

	public void setOnLibEventListener(OnLibEventListener listener) {
		// Holds one listener only; a new call replaces the old one, and null stops notifications.
		mOuterOnLibEventListener = listener;
	}


	public void stopUpgradeLibrary() {
		mLibraryManager.cancelUpgrade(mUpdatableLibrary);
	}

	public void setDebug() {
		CHECK_URL = CHECK_URL_TEST;
	}

}
