package com.cybedor.live;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class LiveListErrorListener implements Response.ErrorListener {
	final StartupActivity activity;
	
	LiveListErrorListener(StartupActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {}
}
