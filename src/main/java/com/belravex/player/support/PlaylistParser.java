package com.belravex.player.support;

import com.belravex.player.core.MediaList;

public abstract class PlaylistParser {
	String m3u8Url;

	/**
	 * Called on the parser thread. items is null when fetching or parsing fails or no segments are
	 * found.
	 */
	public abstract void onParseResult(MediaList items);

	public void parseUrl(String m3u8Url){
		this.m3u8Url = m3u8Url;
		// Returns at once; the result arrives only through onParseResult.
		new Thread(new PlaylistParseTask(this),"PlayListParser_Thread").start();
	}
}
