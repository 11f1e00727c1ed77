/*
 * Volley error callback for one channel's playbill request: it calls applyPlaybill with a null
 * JSON object for that channel, so the activity still gets called, and then logs the error message
 * with its throwable.
 */
package com.cybedor.live;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltavel.b.Channel;
import com.veltavel.util.Logger;

class PlaybillErrorListener implements Response.ErrorListener {

    PlaybillErrorListener(MainActivity act, Channel channel) {
        this.activity = act;
        this.channel = channel;
    }

    @Override
    public void onErrorResponse(VolleyError e) {
        activity.applyPlaybill(null, channel);
        Logger.warnWithThrowable("Hema.MainActivity", "onErrorResponse-PlaybillList : " + e.getMessage(), e);
    }

    final MainActivity activity;
    final Channel channel;
}
