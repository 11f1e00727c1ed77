/*
 * Samples received data once a second on a Timer thread and posts the speed to the given handler
 * as message 10, with the value in arg1.
 */
package com.veltavel.util;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class TrafficSpeedMonitor {

	private Context context;
	private Handler handler;

	private Timer timer;
	private TimerTask task;

	private long lastTotalBytes = 0;
	private long lastTimestamp = 0;

	public TrafficSpeedMonitor(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;

		this.task = new SpeedTask(this);

	}

	/**
	 * The one TimerTask made in the constructor can be scheduled only once, so start works once
	 * per instance; the first sample comes after one second.
	 */
	public void start() {
		if (this.timer == null) {
			this.timer = new Timer();
		}
		this.timer.schedule(this.task, 1000, 1000);
	}

	/**
	 * Ends the Timer thread for good; call it when the owning screen is destroyed.
	 */
	public void stop() {
		if (this.timer != null) {
			this.timer.cancel();
		}
	}

	final void sample() {
		long totalBytes = this.readRxKilobytes();
		long timestamp = System.currentTimeMillis();
		// Kilobytes per second: 512 KB more over 1000 ms gives 512. Equal timestamps give 0
		// instead of a division by zero.
		long speed = (timestamp != lastTimestamp) ? (totalBytes - lastTotalBytes) * 1000
				/ (timestamp - lastTimestamp) : 0;

		lastTimestamp = timestamp;
		lastTotalBytes = totalBytes;

		// message 10 carries the current download speed in arg1
		handler.removeMessages(10);

		Message msg = handler.obtainMessage();
		msg.arg1 = (int) speed;
		msg.what = 10;
		handler.sendMessage(msg);
	}

	private long readRxKilobytes() {
		// Device-wide total in KB, or 0 when per-uid counting is unsupported.
		if (TrafficStats.getUidRxBytes(context.getApplicationInfo().uid) == TrafficStats.UNSUPPORTED) {
			return 0;
		} else {
			return (TrafficStats.getTotalRxBytes() / 1024);
		}
	}
}
