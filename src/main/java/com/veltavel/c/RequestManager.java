package com.veltavel.c;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley queue that every request of the app goes through.
 */
public class RequestManager {
	private static RequestManager instance;
	private RequestQueue requestQueue;

	private RequestManager() {
	}

	public synchronized static RequestManager getInstance() {
		if (instance == null) {
			instance = new RequestManager();
		}
		return instance;
	}

	/**
	 * Builds the queue on the first call; later calls keep it.
	 */
	public synchronized void init(Context context) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}
}
