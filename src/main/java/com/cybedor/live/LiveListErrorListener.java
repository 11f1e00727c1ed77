package com.cybedor.live;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hema.live.R;
import com.veltavel.util.DeviceUtils;

class LiveListErrorListener implements Response.ErrorListener {
	final StartupActivity activity;
	
	LiveListErrorListener(StartupActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		// A failed request shows the retry toast, as an empty list does; dataLoaded stays false.
		DeviceUtils.showToastRes(R.string.retry,
			activity.getApplicationContext());
	}
}
