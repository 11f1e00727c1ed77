package com.belravex.player.core;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.belravex.parser.model.MediaInfo;
import com.belravex.player.PlayerConfig;
import com.belravex.player.VideoPlayer;
import com.belravex.player.support.PlayerAgentCallback;
import com.belravex.player.util.LoadAction;
import com.belravex.player.util.Logger;
import com.belravex.proxy.HttpAgentManager;

/**
 * The VideoPlayer over a MediaListPlayer: NATIVE_PLAYER is the system player, THRID_PARTY_PLAYER
 * the ffplay player (the system one while the library is missing). Once setPlayTimeout was called,
 * a prepare that takes longer than defaultTimeout, or a buffering longer than maxTimeout, reaches
 * the callback as error 109 with type ERROR_CUSTOM_TIMEOUT_PREPARE or _BUFFERING.
 */
public class MoreTvPlayerImpl implements VideoPlayer, LoadAction.LoadTimeoutListener {
	private static final String TAG = "MoreTvPlayerImpl";

	private MediaListPlayer mPlayer;
	private MediaEventCallback mCallback;
	private PlayerAgentCallback mAgent;
	private LoadAction mLoadAction;
	private volatile int mTimeoutType;
	private boolean mDestroyed;

	public MoreTvPlayerImpl(PlayerType type, Context context, FrameLayout layout,
			MediaEventCallback callback, Rect screenSize) {
		mCallback = callback;
		mPlayer = new MediaListPlayer(toMediaPlayerType(type), context, layout,
				new TimeoutEventCallback(), screenSize);
		mAgent = HttpAgentManager.getInstance();
		mPlayer.setHttpAgentCallback(mAgent);
	}

	private static MediaPlayerType toMediaPlayerType(PlayerType type) {
		return type == PlayerType.THRID_PARTY_PLAYER ? MediaPlayerType.INSTANCE_FFPLAY
				: MediaPlayerType.INSTANCE_SYS;
	}

	@Override
	public PlayerType getType() {
		return mPlayer.getType() == MediaPlayerType.INSTANCE_SYS ? PlayerType.NATIVE_PLAYER
				: PlayerType.THRID_PARTY_PLAYER;
	}

	@Override
	public boolean switchType(PlayerType type) {
		return mPlayer.switchType(toMediaPlayerType(type));
	}

	/**
	 * A URL that comes with parsed media info is played through the local agent.
	 */
	@Override
	public void setDataSourceAndPlay(String url, MediaInfo info, long timeoutThread) {
		boolean useAgent = info != null && PlayerConfig.enabled;
		mAgent.setMediaInfo(info);
		armTimeout(MediaEventCallback.ERROR_CUSTOM_TIMEOUT_PREPARE, LoadAction.defaultTimeout);
		mPlayer.setDataSourceAndPlay(url, useAgent, 0);
	}

	@Override
	public void resume() {
		mPlayer.resume();
	}

	@Override
	public void pause() {
		disarmTimeout();
		mPlayer.pause();
	}

	@Override
	public void stop() {
		disarmTimeout();
		mPlayer.stop();
	}

	/** A second call (exitApp, then onPause) does nothing. */
	@Override
	public void destroy() {
		if (mDestroyed)
			return;
		mDestroyed = true;
		if (mLoadAction != null) {
			mLoadAction.release();
			mLoadAction = null;
		}
		mPlayer.destroy(false);
	}

	/** The inner player counts a paused one as playing; callers resume when this is false. */
	@Override
	public boolean isPlaying() {
		return mPlayer.isPlaying() && !mPlayer.isPaused();
	}

	@Override
	public void setDisplayMode(int mode, boolean force) {
		mPlayer.setDisplayMode(mode, force);
	}

	@Override
	public long getTotalTime() {
		return mPlayer.getLength();
	}

	/** Times in ms; they are kept in LoadAction's defaultTimeout and maxTimeout. */
	@Override
	public void setPlayTimeout(long defaultTimeout, long maxTimeout) {
		LoadAction.defaultTimeout = defaultTimeout;
		LoadAction.maxTimeout = maxTimeout;
		if (mLoadAction == null) {
			mLoadAction = new LoadAction(this);
		}
	}

	@Override
	public void seekTo(long ms) {
		mPlayer.setTime(ms);
	}

	private void armTimeout(int type, long ms) {
		if (mLoadAction != null) {
			mTimeoutType = type;
			mLoadAction.startLoad(ms);
		}
	}

	private void disarmTimeout() {
		if (mLoadAction != null) {
			mLoadAction.pauseTimeout();
		}
	}

	/** Runs on LoadAction's thread; the error is posted to the player's event handler. */
	@Override
	public void loadTimeoutCallback() {
		Logger.error(TAG, "load timeout " + mTimeoutType);
		Bundle bundle = new Bundle();
		bundle.putInt("type", mTimeoutType);
		mPlayer.simulateMessage(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, bundle);
	}

	/** Arms the buffering timeout on 103 and disarms on the events that end a load. */
	private class TimeoutEventCallback implements MediaEventCallback {
		@Override
		public void onPlayEvent(int what, Bundle bundle) {
			switch (what) {
			case EVENT_MEDIA_BUFFERING_START:
				armTimeout(ERROR_CUSTOM_TIMEOUT_BUFFERING, LoadAction.maxTimeout);
				break;
			case EVENT_MEDIA_BUFFERING_END:
			case EVENT_MEDIA_PREPARED:
			case EVENT_MEDIA_STARTPLAY:
			case EVENT_MEDIA_PLAY_ERROR:
			case EVENT_MEDIA_PLAY_COMPLETE:
				disarmTimeout();
				break;
			default:
				break;
			}
			mCallback.onPlayEvent(what, bundle);
		}
	}
}
