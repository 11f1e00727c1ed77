/*
 * Declares hooks to start and stop an agent for an m3u8 URL, pass media info and report buffering.
 */
package com.belravex.player.support;

import com.belravex.parser.model.MediaInfo;

public interface PlayerAgentCallback {
	String startAgent(String m3u8Url);
	void stopAgent();
	void setMediaInfo(MediaInfo info);

	void NotifyPlayBuffering(int position);
	void NotifyPlayBufferDone();
}
