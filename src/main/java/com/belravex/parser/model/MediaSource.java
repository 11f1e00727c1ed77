package com.belravex.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One definition of a parsed media (such as "SD") with its play urls in order.
 */
public class MediaSource {

	public static class PlayUrl {
		public String url;

		public PlayUrl(String url) {
			this.url = url;
		}
	}

	public String definition;
	public List<PlayUrl> playUrls = new ArrayList<PlayUrl>();

	public MediaSource(String definition) {
		this.definition = definition;
	}
}
