package com.veltavel.lookback;

class ResetRunnable implements Runnable {
	final LookBackSkipper owner;
	ResetRunnable(LookBackSkipper skipper) {
		owner = skipper;
	}
	
	/**
	 * Posted by start. Clearing suspended lets the tick thread resume stepping.
	 */
	public void run() {
		owner.suspended = false;
	}
}
