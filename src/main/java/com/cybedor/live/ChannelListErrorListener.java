/*
 * Logs a failed channel-list request from MainActivity, with the Volley error attached. Nothing is
 * loaded and message 99 is not sent, so the channel switch that follows a successful reply does
 * not happen.
 */
package com.cybedor.live;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltavel.util.Logger;

class ChannelListErrorListener implements Response.ErrorListener {
	final MainActivity activity;
	
	ChannelListErrorListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		Logger.warnWithThrowable(
			"Hema.MainActivity",
			(new StringBuilder())
				.append("onErrorResponse-LiveList : ")
				.append(error.getMessage())
				.toString(), error);
	}
}
