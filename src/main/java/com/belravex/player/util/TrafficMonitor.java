/*
 * Samples the device's total received bytes once a second on a Timer, keeping the last one-second
 * rate in KB, a running integer average and a standard deviation.
 */
package com.belravex.player.util;

import android.net.TrafficStats;

import java.util.Timer;
import java.util.TimerTask;

public class TrafficMonitor {

	private Timer timer=new Timer();
	private double stdDev;
	private long lastRxBytes=0;
	private long speedKb=0;
	private long averageSpeed=0;
	private long sampleCount=0;
	private long totalKb=0;
	private double sumSquares=0;

	private class SampleTask extends TimerTask {
		@Override
		public void run() {
			sample();
		}
	}

	public void start() {
		totalKb=0;
		sampleCount=0;
		speedKb=0;
		lastRxBytes=0;
		sampleCount=0;
		timer.schedule(new SampleTask(), 1000, 1000);
	}

	public void stop() {
		// A cancelled Timer accepts no new tasks, so start after stop throws
		// IllegalStateException.
		timer.cancel();
	}

	public void reset() {
		// lastRxBytes is kept, so the next sample still measures from the last reading.
		synchronized (this) {
			sampleCount=0;
			totalKb=0;
			sumSquares=0.0;
			averageSpeed = 0;
			stdDev=0.0;
		}
	}

	public long getSpeedKb() {
		return speedKb;
	}

	public long getAverageSpeed() {
		return averageSpeed;
	}

	public double getStdDev() {
		return stdDev;
	}

	private void sample() {
		long rxBytes=TrafficStats.getTotalRxBytes();
		synchronized(this) {
			sampleCount+=1;
			// The first sample only stores the baseline yet still counts, so a later 204800-byte
			// rise gives speedKb 200 and averageSpeed 200/2 = 100.
			if(lastRxBytes!=0) {
				speedKb=(rxBytes-lastRxBytes)/1024;
				totalKb+=speedKb;
				averageSpeed=totalKb/sampleCount;
				sumSquares+=Math.pow(1.0*(speedKb-averageSpeed), 2);
				// Each deviation is taken from the average at that moment, and stdDev is the
				// square root of their mean over sampleCount.
				stdDev=Math.pow(sumSquares/sampleCount, 0.5);
			}
			lastRxBytes=rxBytes;
		}
	}
}
