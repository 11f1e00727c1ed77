package com.veltavel.c;

import android.content.Context;

import com.veltavel.util.DeviceUtils;

public class ApiUrls {

	public static String getChannelListUrl() {
        return server("https://live.streamhost.example/chlist.json");
	}

    public static String getUpgradeUrl(Context context) {
        String url;
        try {
            url = String.format("https://apk.streamhost.example/upgrade?channel=%s&compatible=%s", 
                    DeviceUtils.getMetaDataString(context, "UMENG_CHANNEL"), DeviceUtils.getVersionCode(context));
        } catch (Exception e) {
            url = String.format("https://apk.streamhost.example/upgrade?channel=%s&compatible=%s", "normal", DeviceUtils.getVersionCode(context));
        }
        return server(url);
    }

    /** Puts scheme and host of the live.server setting, when it is set, in place of those of a server URL. */
    public static String server(String url) {
        String base = System.getProperty("live.server");
        return base == null || base.isEmpty() ? url : url.replaceFirst("^[a-z]+://[^/]+", base);
    }
}
