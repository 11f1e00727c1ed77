/*
 * TimerTask that calls TrafficSpeedMonitor.sample on each tick, on the Timer's thread.
 */
package com.veltavel.util;

import java.util.TimerTask;

class SpeedTask extends TimerTask {
	final TrafficSpeedMonitor monitor;

	SpeedTask(TrafficSpeedMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		monitor.sample();
	}
}
