// Stand-in for the analytics SDK's custom-event call (event id, parameters, value): logs each event.
package com.b.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class b {
    public static void a(Context context, String eventId, Map<String, String> params, int value) {
        Log.i("Analytics", "event " + eventId + " " + params + " value=" + value);
    }
}
