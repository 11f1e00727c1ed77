/*
 * Volley success callback for one channel's playbill. A non-null, non-empty JSON object goes to
 * applyPlaybill with that channel; a null or empty one is only logged, so unlike the error path,
 * applyPlaybill is not called.
 */
package com.cybedor.live;

import com.android.volley.Response;
import com.veltavel.b.Channel;
import com.veltavel.util.Logger;

import org.json.JSONObject;

class PlaybillResponseListener implements Response.Listener<JSONObject> {

    PlaybillResponseListener(MainActivity act, Channel channel) {
        this.activity = act;
        this.channel = channel;
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        if(jsonObject != null && jsonObject.length() != 0) {
            activity.applyPlaybill(jsonObject, channel);
        }
        else {
            Logger.warn("Hema.MainActivity", "get playbill is empty");
        }
    }

    final MainActivity activity;
    final Channel channel;
}
