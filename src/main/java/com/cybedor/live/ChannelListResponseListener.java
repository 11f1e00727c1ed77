/*
 * Loads a channel-list reply into the shared ChannelManager, then posts message 99 so that
 * MainHandler restores the pending channel, switches to it and reloads the channel list.
 */
package com.cybedor.live;

import com.android.volley.Response;
import com.veltavel.b.ChannelManager;

import org.json.JSONObject;

class ChannelListResponseListener implements Response.Listener<JSONObject> {
	final MainActivity activity;
	
	ChannelListResponseListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onResponse(JSONObject jsonObject) {
		// The load must come first, because the 99 handler looks the pending channel code up in
		// ChannelManager.
		ChannelManager.getInstance().load(jsonObject, 0);
		activity.uiHandler.sendEmptyMessage(99);
	}
}
