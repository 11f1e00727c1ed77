package com.belravex.dynamic;

public class DynamicConfig {
    public static boolean enabled = true;
    public static String serverUrl = "http://u.updates.example/upgrade/Service/component";
    static String jsonPrefix = "[{\"jarName\":\"letvdynamic.jar\",\"fun\":[{\"className\":\"com.live.common.aidl.AidlService\",\"name\":\"";
    static String jsonSuffix = "\",\"param\":[]}]}]";
    static String isNeedInstallFunc = "isNeedInstall";
    static String installAndStartFunc = "installAndStartLetv";
    static String unInitFunc = "unInit";

    public static String getServerUrl() {
        return serverUrl;
    }
}
