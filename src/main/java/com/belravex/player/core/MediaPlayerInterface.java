package com.belravex.player.core;

import com.belravex.player.support.PlayerAgentCallback;

/**
 * One playback backend (system MediaPlayer or ffplay). Times are in milliseconds.
 */
public interface MediaPlayerInterface {
	public void destroy(boolean isAsyn);
	public void setDataSourceAndPlay(String url, boolean useAgent, long startTime);
	public boolean isPlaying();
	public boolean isPaused();
	public boolean isSeekable();
	public void resume();
	public void pause();
	public void stop();
	public long getTime();
	public void setTime(long time);
	public long getLength();
	public void setDisplayMode(int mode, boolean force);
	public int getDisplayMode();
	public MediaPlayerType getType();
	public void setVideoRegion(int x, int y, int w, int h);
	public void setHttpAgentCallback(PlayerAgentCallback callback);
	public int getVideoWidth();
	public int getVideoHeight();
}
