/*
 * Holds the items of a playlist with a separately set total duration; MediaListPlayer scales item
 * durations by 1000 and compares totalDuration directly with millisecond times.
 */
package com.belravex.player.core;

import java.util.ArrayList;

public class MediaList {
	boolean treateAsSingleFile = true;
	long totalDuration = 0;
	
	ArrayList<MediaItem> list = new ArrayList<MediaItem>();
	public int size() {
		return list != null ? list.size() : 0;
	}
	
	public MediaItem get(int index) {
		return list != null ? list.get(index) : null;
	}
	
	public void setDuration(long duration) {
		totalDuration = duration;
	}
	
	public long getDuration() {
		return totalDuration;
	}

	public void addItem(String url, int duration) {
		MediaItem m = new MediaItem();
		m.url = url;
		m.duration = duration;
		list.add(m);
	}
}
