package com.belravex.parser.update;

import android.content.Context;

import com.belravex.dynamic.FileUtils;
import com.belravex.parser.util.Logger;
import com.veltavel.c.ApiUrls;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the local Lua script set (a folder holding conf.json and the scripts it names) and fetches
 * a newer set from the server. The "Version" number in conf.json tells the sets apart.
 */
public class LuaScriptUpdater {
	private static final String TAG = "LuaScriptUpdater";
	private static String libDir = null;

	public boolean encrypted = false;
	public String deviceType = "";
	private final File localDir;
	private final File remoteDir;

	public LuaScriptUpdater(Context context) {
		File base = libDir != null ? new File(libDir) : context.getFilesDir();
		localDir = new File(base, "lua");
		remoteDir = new File(base, "lua_update");
	}

	public static void setLibDir(String dir) {
		libDir = dir;
	}

	/** The server folder of the script set for this device type, plain or encrypted. */
	private String serverFolder() {
		return ApiUrls.server("http://lua.vendor.example/upgrade/lua/") + deviceType
				+ (encrypted ? "/enc/" : "/plain/");
	}

	/** True when the server has a set with a higher version than the local one. */
	public boolean needsUpdate() {
		String remoteConf = FileUtils.httpGet(serverFolder() + "conf.json");
		if (remoteConf == null) {
			return false;
		}
		String localConf = FileUtils.readFile(new File(localDir, "conf.json").getPath());
		return version(remoteConf) > version(localConf);
	}

	/** Fetches conf.json and every script it names into the update folder. */
	public boolean update() {
		try {
			FileUtils.deleteRecursively(remoteDir);
			remoteDir.mkdirs();
			String folder = serverFolder();
			if (!FileUtils.downloadFile(folder + "conf.json", new File(remoteDir, "conf.json").getPath())) {
				return false;
			}
			for (String name : scriptNames(FileUtils.readFile(new File(remoteDir, "conf.json").getPath()))) {
				if (!FileUtils.downloadFile(folder + name, new File(remoteDir, name).getPath())) {
					Logger.warn(TAG, "fetching script failed: " + name);
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			Logger.warn(TAG, "lua update failed: " + e);
			return false;
		}
	}

	public String loadRemote() {
		return remoteDir.getPath();
	}

	public String getLocalVersion() {
		return localDir.getPath();
	}

	/** The fetched set becomes the local one. */
	public void commit() {
		FileUtils.deleteRecursively(localDir);
		if (!remoteDir.renameTo(localDir)) {
			Logger.warn(TAG, "commit of lua scripts failed");
		}
	}

	private static int version(String conf) {
		try {
			return new JSONObject(conf).optInt("Version", 0);
		} catch (Exception e) {
			return 0;
		}
	}

	private static List<String> scriptNames(String conf) throws Exception {
		JSONObject obj = new JSONObject(conf);
		List<String> names = new ArrayList<String>();
		addAll(names, obj.getJSONObject("SysModule").getJSONArray("Android"));
		for (String key : new String[] { "BaseModule", "SocketModule", "BigSite", "MiddleSite", "SmallSite", "LiveSite" }) {
			addAll(names, obj.getJSONArray(key));
		}
		names.add(obj.getString("Entrance"));
		return names;
	}

	private static void addAll(List<String> names, JSONArray array) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			names.add(array.getString(i));
		}
	}
}
