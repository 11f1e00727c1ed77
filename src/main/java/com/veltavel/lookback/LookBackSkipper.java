/*
 * Produces growing position steps for lookback seeking. A background thread ticks every 100 ms
 * and, while not suspended, reports the next step to SkipListener.onSkip. start reports one step
 * at once and lifts the suspension 500 ms later through ResetRunnable; pause cancels that and
 * suspends; stop ends the loop. computeSkip is synchronized because both the caller's thread and
 * the tick thread use it. The constructor creates a Handler, so it must run on a thread with a
 * Looper.
 */
package com.veltavel.lookback;

import android.os.Handler;

import com.veltavel.util.Logger;

public class LookBackSkipper {
	private long unitDuration;
	private double decayRate;
	private long skipCount;
	private long lastSkipTotal;
	private long startPosition = 0;
	
	private SkipListener listener;
	private TickRunnable ticker;
	private volatile boolean running;
	volatile boolean suspended;
	private Handler handler;
	private Runnable resetTask = new ResetRunnable(LookBackSkipper.this) ;

	public LookBackSkipper(SkipListener listener, long totalDuration) {
		// unitDuration is 1% of totalDuration, the value that the steps grow toward.
		unitDuration = totalDuration / 100;
		decayRate = 0.04000000000000001;
		skipCount = 0;
		lastSkipTotal = 0;
		this.listener = listener;
		this.ticker = new TickRunnable();
		this.running = true;
		suspended = true;
		// The ticker starts idle, because suspended stays true until start's reset runs.
		new Thread(ticker).start();
		this.handler = new Handler();
	}
	
	public void pause() {
		handler.removeCallbacks(resetTask);
		suspended = true;
	}
	
	public void start() {
		handler.removeCallbacks(resetTask);
		handler.postDelayed(resetTask, 500);
		listener.onSkip(computeSkip());
	}
	
	public void stop() {
		handler.removeCallbacks(resetTask);
		running = false;
	}
	
	private synchronized long computeSkip() {
		long total;
		skipCount++;
		
		// Example: totalDuration 100,000 gives unitDuration 1,000. With startPosition 0, count 1
		// gives a total of about 19 (a step of 19), and count 2 a total of about 75 (a step of
		// 56). skipCount is never reset, so the steps keep growing.
		total = (long)(unitDuration * skipCount - Math.log(decayRate * skipCount + 1) * (unitDuration - startPosition) / decayRate);
		
		long skip = total - lastSkipTotal;
		lastSkipTotal = total;

		Logger.error("LookBackManager", "Skip count : " + skipCount + "\t:\t" + skip);

		return skip;
	}
	
	private class TickRunnable implements Runnable {

		public void run() {
			while (running) {
				try {
					if (!suspended) {
						listener.onSkip(computeSkip());
					}
					// Any exception, including interruption, is swallowed, and the loop goes on
					// while running is true.
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}
	};
	
	public interface SkipListener {
		void onSkip(long deltaPos);
	}
}
