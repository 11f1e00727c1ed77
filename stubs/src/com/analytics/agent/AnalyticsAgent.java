// Stand-in for the analytics SDK's session agent: logs each call instead of reporting it.
package com.analytics.agent;

import android.content.Context;
import android.util.Log;

public class AnalyticsAgent {
    public static void onResume(Context context) {
        Log.i("AnalyticsAgent", "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i("AnalyticsAgent", "onPause " + context.getClass().getName());
    }
}
