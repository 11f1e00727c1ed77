package com.belravex.libs;

/**
 * Library update events: 10 start, 11 progress (param1 = percent), 12 failed, 13 cancelled,
 * 22 success.
 */
public interface OnLibEventListener {
	public void onLibEvent(int eventCode, int param1, int param2);
}
