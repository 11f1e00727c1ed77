package org.keplerproject.dynamic;

import android.content.Context;
import android.util.Log;

import com.belravex.dynamic.DynamicConfig;
import com.belravex.dynamic.FileUtils;
import com.belravex.dynamic.Md5Util;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import dalvik.system.DexClassLoader;

/**
 * Asks DynamicConfig's server whether the component must be installed, fetches it, checks its md5
 * and starts it through the class and function DynamicConfig names. It works on its own thread,
 * once per process, and never throws to its caller.
 */
public class DynamicManager {
	private static final String TAG = "DynamicManager";
	private static DynamicManager instance = null;
	private boolean started = false;

	public static synchronized DynamicManager getInstance() {
		if (instance == null) {
			instance = new DynamicManager();
		}
		return instance;
	}

	public synchronized void init(final Context context) {
		if (!DynamicConfig.enabled || started) {
			return;
		}
		started = true;
		new Thread(new Runnable() {
			public void run() {
				try {
					installAndStart(context);
				} catch (Throwable t) {
					Log.e(TAG, "dynamic component failed: " + t);
				}
			}
		}, TAG).start();
	}

	private void installAndStart(Context context) throws Exception {
		String request = DynamicConfig.jsonPrefix + DynamicConfig.isNeedInstallFunc + DynamicConfig.jsonSuffix;
		JSONObject jar = new JSONArray(request).getJSONObject(0);
		String answer = FileUtils.httpGet(DynamicConfig.getServerUrl() + "?req="
				+ URLEncoder.encode(request, "UTF-8"));
		if (answer == null || !new JSONObject(answer).optBoolean("install")) {
			Log.i(TAG, "no component to install");
			return;
		}
		JSONObject info = new JSONObject(answer);
		File dir = context.getDir("dynamic", Context.MODE_PRIVATE);
		File file = new File(dir, jar.getString("jarName"));
		if (!FileUtils.downloadFile(info.getString("url"), file.getPath())
				|| !info.getString("md5").equalsIgnoreCase(Md5Util.md5OfFile(file))) {
			Log.e(TAG, "component download failed");
			file.delete();
			return;
		}
		String className = jar.getJSONArray("fun").getJSONObject(0).getString("className");
		ClassLoader loader = new DexClassLoader(file.getPath(), dir.getPath(), null, context.getClassLoader());
		Class<?> component = loader.loadClass(className);
		component.getMethod(DynamicConfig.installAndStartFunc).invoke(component.newInstance());
		Log.i(TAG, "component started: " + className);
	}
}
