/*
 * Callbacks a player reports through: an error code, progress as a percent, and stop, pause or
 * resume commands.
 */
package com.belravex.player;

public interface PlayerListener {
	
	public enum PlaybackCommand {
		STOP, PAUSE, RESUME
	}

	public void onError(int errorCode);
	public void onProgress(int percent);
	public void onCommand(PlaybackCommand cmd);
}
