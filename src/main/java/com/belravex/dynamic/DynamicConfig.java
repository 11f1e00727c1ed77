/*
 * Static settings for the dynamic component: an on/off flag, a server URL passed through
 * ApiUrls.server, and JSON fragments shaped so that jsonPrefix + a function name such as
 * isNeedInstallFunc + jsonSuffix forms one complete JSON array.
 */
package com.belravex.dynamic;

import com.veltavel.c.ApiUrls;

public class DynamicConfig {
    public static boolean enabled = true;
    public static String serverUrl = "http://u.updates.example/upgrade/Service/component";
    public static String jsonPrefix = "[{\"jarName\":\"letvdynamic.jar\",\"fun\":[{\"className\":\"com.live.common.aidl.AidlService\",\"name\":\"";
    public static String jsonSuffix = "\",\"param\":[]}]}]";
    public static String isNeedInstallFunc = "isNeedInstall";
    public static String installAndStartFunc = "installAndStartLetv";
    static String unInitFunc = "unInit";

    public static String getServerUrl() {
        return ApiUrls.server(serverUrl);
    }
}
