package com.belravex.parser.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.belravex.parser.callback.ParseCallback.ErrorCode;

/**
 * What a parse gives: the sources by definition, each with its play urls, the page url and the
 * error code. The player plays the first url of the first source.
 */
public class MediaInfo {

	public static final MediaInfo EMPTY = new MediaInfo();

	public boolean paramsMode = false;
	private final List<MediaSource> sources = new ArrayList<MediaSource>();
	private String pageUrl = "";
	private ErrorCode errorCode = ErrorCode.ERROR_PARSER_NOERROR;

	/**
	 * Takes the text of the Lua getFinalResult: a JSON object whose keys are definitions, in
	 * order, each with a url or an array of urls, e.g. {"SD":["http://h/a.m3u8"]}.
	 */
	public void setData(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String def = keys.next();
			JSONArray urls = obj.optJSONArray(def);
			if (urls == null) {
				addSource(def, obj.getString(def));
			} else {
				for (int i = 0; i < urls.length(); i++) {
					addSource(def, urls.getString(i));
				}
			}
		}
	}

	/** Adds url to the source of that definition, creating the source on first use. */
	public void addSource(String definition, String url) {
		MediaSource source = null;
		for (MediaSource s : sources) {
			if (s.definition.equals(definition)) {
				source = s;
			}
		}
		if (source == null) {
			source = new MediaSource(definition);
			sources.add(source);
		}
		source.playUrls.add(new MediaSource.PlayUrl(url));
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public List<MediaSource> getSources() {
		return sources;
	}
}
