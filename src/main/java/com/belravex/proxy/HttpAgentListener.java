/*
 * Callback interface through which an info update is delivered as an Android Message.
 */
package com.belravex.proxy;

import android.os.Message;

public interface HttpAgentListener {
	public void onInfoUpdate(Message msg);
}
