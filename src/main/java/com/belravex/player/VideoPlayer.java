/*
 * Contract for a playback instance: load a URL with its MediaInfo, play, pause, resume, stop and
 * destroy, seek in milliseconds, and switch among the kinds in PlayerType.
 */
package com.belravex.player;

import com.belravex.parser.model.MediaInfo;

public interface VideoPlayer {

	public enum PlayerType {
		NATIVE_PLAYER,
		THRID_PARTY_PLAYER,
		SOHU_ONLY_PLAYER
	}

	public PlayerType getType();
	public boolean switchType(PlayerType type);
	public void setDataSourceAndPlay(String url,MediaInfo info,long timeoutThread);
	public void resume();
	public void pause();
	public void stop();
	public void destroy();
	public boolean isPlaying();
	public void setDisplayMode(int mode, boolean force);
	public long getTotalTime();
	public void setPlayTimeout(long defaultTimeout,long maxTimeout);
	public void seekTo(long ms);

}
