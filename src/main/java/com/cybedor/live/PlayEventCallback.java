/*
 * Turns player events into UI and recovery actions for MainActivity. Buffering events toggle the
 * loading indicator, and a start marks the playing source as the channel's selection. An error
 * replays the same URL, calls autoChangeSource, or falls back from lookback to live. Replays are
 * rationed by activity.retriesLeft: each PREPARED event adds one and each replay uses one. So
 * after one prepare the first error replays, while a second error with no prepare in between goes
 * to autoChangeSource.
 */
package com.cybedor.live;

import android.os.Bundle;

import com.hema.live.R;
import com.veltavel.c.DebugLog;
import com.veltavel.util.DeviceUtils;
import com.veltavel.util.Logger;
import com.belravex.player.core.MediaEventCallback;
import com.belravex.player.VideoPlayer.PlayerType;

class PlayEventCallback implements MediaEventCallback {
	final MainActivity activity;
	
	PlayEventCallback(MainActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Events are also passed to lookbackController after the switch. The EVENT_MEDIA_PLAY_ERROR
	 * paths that return skip that.
	 */
	public void onPlayEvent(int eventCode, Bundle bundle) {
		switch (eventCode) {
		default:
			break;
			
		case EVENT_MEDIA_BUFFERING_START:
			Logger.info("Hema.MainActivity", "onPlayEvent EVENT_MEDIA_BUFFERING_START");
			activity.uiController.showLoading();
			break;
			
		case EVENT_MEDIA_BUFFERING:
			// Without a bundle the event is ignored, so the loading view is only shown when a
			// percent is available.
			if (bundle != null) {
				Logger.info(
					"Hema.MainActivity",
					(new StringBuilder())
						.append("onPlayEvent EVENT_MEDIA_BUFFERING")
						.append(bundle.getInt("percent"))
						.toString());
				activity.uiController.showLoading();
			}
			break;
			
		case EVENT_MEDIA_BUFFERING_END:
			Logger.info("Hema.MainActivity", "onPlayEvent EVENT_MEDIA_BUFFERING_END");
			activity.uiController.hideLoading();
			break;
			
		case EVENT_MEDIA_STARTPLAY:
			Logger.info("Hema.MainActivity", "onPlayEvent EVENT_MEDIA_STARTPLAY");
			// Only during live playback does the started source become selectedIndex, and
			// resetRotation is called.
			if (!activity.lookbackController.isPlaying()) {
				MainActivity.currentChannel.selectedIndex = MainActivity.currentChannel.currentIndex;
				MainActivity.currentChannel.resetRotation();
			}
			
			activity.uiController.hideLoading();
			break;
			
		case EVENT_MEDIA_PLAY_ERROR:
			Logger.info("Hema.MainActivity", "onPlayEvent EVENT_MEDIA_PLAY_ERROR");
			// With no network only the toast is shown; nothing is retried or switched.
			if (activity.networkType == -1) {
				DeviceUtils.showToastRes(R.string.check_net, activity.getApplicationContext());
				return;
			}
			
			if (activity.player == null) {
				return;
			}
			
			/**
			 * Play retry.
			 */
			if (takeRetry()) {
				playRetry();
				break;
			}
			
			if (!activity.lookbackController.isPlaying()) {
				// Once replay credits are used up, a live error is logged as HWError for the
				// native player and SWError otherwise, tagged with the channel name and play
				// source.
				if (activity.player.getType() == PlayerType.NATIVE_PLAYER) {
					DebugLog.logEvent(
						MainActivity.currentChannel.name,
						activity.currentPlayFrom, "HWError");
				} else {
					DebugLog.logEvent(
						MainActivity.currentChannel.name, activity.currentPlayFrom, "SWError");
				}
				
				// If the failing source is the selected one, the selection is cleared to -1 so
				// that it stops being the channel's selected source.
				if (MainActivity.currentChannel.currentIndex == MainActivity.currentChannel.selectedIndex) {
					MainActivity.currentChannel.selectedIndex = -1;
				}
				
				if (MainActivity.currentChannel != null)
					activity.showNextSourceHint();
				
				activity.autoChangeSource();
			} else {
				// In lookback an error falls back to live playback with the lookback-failed toast.
				// No replay is tried, since takeRetry refuses during lookback.
				activity.lookbackController.playLiveFallback();
				DeviceUtils.showToastRes(R.string.lookback_play_false,
					activity.getApplicationContext());
			}
			break;
		case EVENT_MEDIA_PLAY_COMPLETE:
			Logger.info("Hema.MainActivity", "onPlayEvent EVENT_MEDIA_PLAY_COMPLETE");
			// In live mode a completed stream goes straight to autoChangeSource, without using a
			// replay credit.
			if (!activity.lookbackController.isPlaying()) {
				activity.autoChangeSource();
			}
			break;
		case EVENT_MEDIA_PREPARED:
			// Each prepare earns one replay credit, with no upper bound on the count.
			activity.retriesLeft++;
			break;
		}
		
		activity.lookbackController.onPlayEvent(eventCode, bundle);
	}
	
	private void playRetry() {
		Logger.debug("Hema.MainActivity", "playRetry");
		// Replays the URL and info that MainHandler's code 4 stored.
		if (activity.player != null) {
			activity.player
				.setDataSourceAndPlay(
					activity.currentVideoUrl,
					activity.currentPlayInfo, 0L);
		}
	}
	
	private boolean takeRetry() {
		boolean ret = false;
		// Credits are spent only during live playback. In lookback this returns false and leaves
		// retriesLeft unchanged.
		if (!activity.lookbackController.isPlaying()) {
			if (activity.retriesLeft > 0) {
				activity.retriesLeft--;
				ret = true;
			}
		}
		return ret;
	} 
}
