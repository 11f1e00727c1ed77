/*
 * Runs on the parser's own thread. It fetches the m3u8 text, parses it, and converts a media
 * playlist's segments into a MediaList. The list, or null on a failed fetch, parse or IOException,
 * goes to the parser's onParseResult.
 */
package com.belravex.player.support;

import android.util.Log;

import com.belravex.player.core.MediaList;
import com.belravex.player.m3u8.M3u8Parser;
import com.belravex.player.m3u8.MediaPlaylist;

import java.io.IOException;
import java.util.ArrayList;

class PlaylistParseTask implements Runnable {
	final PlaylistParser parser;

	PlaylistParseTask(PlaylistParser parser) {
		this.parser = parser;
	}

	@Override
	public void run() {
		String m3u8Content = HttpFetcher.fetch(parser.m3u8Url);
		Log.d("PlayListParser","m3u8content:"+m3u8Content);
		// Both HttpFetcher failure markers contain "Error". The check runs on the whole returned
		// text.
		if(m3u8Content.contains("Error")){
			parser.onParseResult(null);
			return;
		}

		try {

		M3u8Parser m3u8Parser = new M3u8Parser();
		int result = m3u8Parser.parse(m3u8Content,parser.m3u8Url);
		Log.i("PlayListParser", "result:"+result+",type:"+m3u8Parser.playlistType);
		ArrayList<MediaPlaylist.Segment>  segments;
		MediaList items = null;
		// items stays null unless parse returns a positive result, the type is 2 and there is at
		// least one segment. That null then reaches onParseResult.
		if(result > 0 && m3u8Parser.playlistType == 2
				&& (segments = m3u8Parser.mediaPlaylist.segments) != null
				&& segments.size() > 0){
			items = new MediaList();
			for (MediaPlaylist.Segment segment : segments) {
				// The cast drops the fraction, so a segment duration of 9.97 is added as 9.
				items.addItem(segment.url, (int)segment.duration);
			}
			// The total is scaled by 1000 and truncated, so 125.5 becomes 125500.
			items.setDuration((long) (m3u8Parser.mediaPlaylist.totalDuration * 1000.0));
			Log.d("PlayListParser", "total duration:"+m3u8Parser.mediaPlaylist.totalDuration * 1000.0 );
		}
		parser.onParseResult(items);

		} catch (IOException e) {
			e.printStackTrace();
			parser.onParseResult(null);
		}
	}
}
