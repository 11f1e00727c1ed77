package com.belravex.player.core;

/**
 * One entry of a MediaList; duration is in seconds.
 */
class MediaItem {
	String url;
	int duration;
}
