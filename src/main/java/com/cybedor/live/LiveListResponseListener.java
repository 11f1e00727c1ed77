/*
 * Handles StartupActivity's channel-list reply. An empty JSON object only shows the retry toast. A
 * non-empty one is loaded into ChannelManager and sets dataLoaded, one of the two flags
 * enterMainIfReady requires.
 */
package com.cybedor.live;

import com.android.volley.Response;
import com.hema.live.R;
import com.veltavel.b.ChannelManager;
import com.veltavel.util.DeviceUtils;

import org.json.JSONObject;

class LiveListResponseListener implements Response.Listener<JSONObject> {
	final StartupActivity activity;
	
	LiveListResponseListener(StartupActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onResponse(JSONObject jsonObject) {
		// length counts only top-level keys, so {} counts as empty but an object holding empty
		// arrays does not.
		if (jsonObject.length() == 0) {
			DeviceUtils.showToastRes(R.string.retry,
				activity.getApplicationContext());
		} else {
			ChannelManager.getInstance().load(jsonObject, 0);
			activity.dataLoaded = true;
		}
	}
}
