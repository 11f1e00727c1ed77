package com.veltavel.c;

import android.content.Context;

import com.veltavel.util.DeviceUtils;

public class ApiUrls {

	public static String getChannelListUrl() {
        return "https://live.streamhost.example/chlist.json";
	}

    public static String getUpgradeUrl(Context context) {
        String url;
        try {
            url = String.format("https://apk.streamhost.example/upgrade?channel=%s&compatible=%s", 
                    DeviceUtils.getMetaDataString(context, "UMENG_CHANNEL"), DeviceUtils.getVersionCode(context));
        } catch (Exception e) {
            url = String.format("https://apk.streamhost.example/upgrade?channel=%s&compatible=%s", DeviceUtils.getVersionCode(context), "normal");
        }
        return url;
    }
}
