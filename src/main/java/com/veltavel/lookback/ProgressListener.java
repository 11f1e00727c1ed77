/*
 * Posts each LookBackSkipper step to the manager's handler as message 1, with the step as an
 * Integer, so seekBy runs there.
 */
package com.veltavel.lookback;

import android.os.Message;

class ProgressListener implements LookBackSkipper.SkipListener {
	final LookBackManager owner;

	ProgressListener(LookBackManager owner) {
		this.owner = owner;
	}

	@Override
	public void onSkip(long deltaPos) {
		Message msg = new Message();
		msg.what = 1;
		msg.obj = (int) deltaPos;
		owner.handler.sendMessage(msg);
	}
}
