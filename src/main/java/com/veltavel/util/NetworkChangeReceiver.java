/*
 * Listens for connectivity broadcasts and reports the network as -1 for none, 0 for mobile or 1
 * for any other available type. The listener hears only changes of that value, and register must
 * come before unregister.
 */
package com.veltavel.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {
	public interface NetworkListener {
		public void onNetworkType(int type);
	}

	private NetworkListener listener;
	private ConnectivityManager connectivityManager;
	private NetworkInfo activeNetworkInfo;
	/**
	 * Starting at 1 means a first broadcast showing a non-mobile network sends nothing.
	 */
	private int networkType = 1;

	public void register(Context context, NetworkListener listener) {
		this.listener = listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(this, filter);
	}

	public void unregister(Context context) {
		context.unregisterReceiver(this);
		this.listener = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo == null) {
			dispatchNetworkType(-1);
		}
		// An active but unavailable network reports nothing and keeps the last value.
		if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
			if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				dispatchNetworkType(0);
			} else {
				dispatchNetworkType(1);
			}
		}
	}

	private void dispatchNetworkType(int type) {
		if (this.networkType != type) {
			this.networkType = type;
			if (listener != null) {
				listener.onNetworkType(this.networkType);
			}
		}
	}
}
