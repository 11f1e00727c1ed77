/*
 * Runs the look-back timers on the handler's thread, dispatching on msg.what: 1 applies one seek
 * step, 2 advances playback by a second and re-posts itself, and 3 hides the playback controls and
 * the time popup.
 */
package com.veltavel.lookback;

import android.os.Handler;
import android.os.Message;

class LookBackHandler extends Handler {
	final LookBackManager owner;

	LookBackHandler(LookBackManager owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// seek step from the skipper, in milliseconds
		case 1:
			owner.seekBy((Integer) msg.obj);
			break;
		// one-second progress tick
		case 2:
			if (owner.progress < owner.maxProgress) {
				owner.tick();
				// Dropping any queued tick before re-posting keeps a single one-second chain
				// alive.
				owner.handler.removeMessages(2);
				owner.handler.sendEmptyMessageDelayed(2, 1000);
			} else {
				owner.playProgram(owner.programs, owner.channelCode,
						owner.index + 1, owner.callback);
			}
			break;
		// hide the playback controls
		case 3:
			owner.controller.setPlaybackControlsVisible(false);
			owner.seekBar.hidePopup();
			break;
		default:
			break;
		}
	}
}
