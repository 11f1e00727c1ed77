/*
 * Serves local HLS content through the proxy: a playlist request reads the .m3u8 file from disk
 * and rewrites each segment URI into a proxy URL, and any other request streams the named file
 * back as binary. handleRequest picks the path from the RequestInfo type. The rewritten URLs carry
 * the url, preDur, duration and curExt parameters that RequestInfo parses, so segment requests
 * come back typed as single files. prefix is followed directly by "&url=", so it needs to end
 * inside a query string.
 */
package com.belravex.proxy2;

import android.util.Base64;

import com.belravex.http.HttpResponse;
import com.belravex.proxy.hls.PlaylistWriter;
import com.belravex.util.DurationParser;
import com.belravex.util.HttpResponses;
import com.belravex.util.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class FileProxy {
	private String prefix = null;

	public FileProxy(String prefix) {
		this.prefix = prefix;
	}
	
	/**
	 * Copies the playlist line by line and replaces only the URI that follows each #EXTINF tag;
	 * preDuration sums the durations of earlier segments, so with 10s and 8s segments the second
	 * gets preDur=10.0 and the third preDur=18.0.
	 */
	private String buildPlaylist(String playListData, String prefix, String path)
			throws IOException {
		LogUtil.debug("NativeFileProxy", "prefix: " + prefix);
		LogUtil.debug("NativeFileProxy", "folder: " + path);
		BufferedReader br = new BufferedReader(new StringReader(playListData));
		PlaylistWriter ret = new PlaylistWriter();
		String line;
		double preDuration = 0.0;
		while ((line = br.readLine()) != null) {
			if (line.startsWith("#EXTINF:")) {
				ret.append(line);
				
				String[] tmp_parts = line.split(":");
				// Takes the number after "#EXTINF:", e.g. "9.5,title" gives 9.5; when no number is
				// found DurationParser returns -1.0.
				double duration = DurationParser.parseLeadingNumber(tmp_parts[1]);
				
				String tmp_url = br.readLine();
				// tags between the segment info and its URL are copied unchanged
				while (tmp_url != null && tmp_url.startsWith("#")) {
					ret.append(tmp_url);
					tmp_url = br.readLine();
				}
				// An #EXTINF at the end of the file, or one followed by a blank line, produces no
				// segment URL and adds nothing to preDuration.
				if (tmp_url == null || tmp_url.equals("") || tmp_url.startsWith("#")) {
					continue;
				}
				
				// point the segment back at this proxy, carrying its path and timing
				String realUrl = new String(Base64.encode((path + tmp_url).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
				String newUrl = prefix + "&url=" + realUrl + "&preDur=" + preDuration + "&duration=" + duration + "&curExt=ts";
				preDuration += duration;
				ret.append(newUrl);
				
			}else {
				ret.append(line);
			}
		}
		return ret.toString();
	}

	private void handleM3u8Request(RequestInfo info) {
	    FileInputStream inStream = null;
		try {
			String url = info.getUrl();
			
			File file = new File(url);
			inStream = new FileInputStream(file);
			byte[] buf = new byte[1024];
			int len = 0;
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			while ((len = inStream.read(buf)) > 0) {
				arrayOutputStream.write(buf, 0, len);
			}
			// The whole file is buffered and decoded as UTF-8 before any rewriting.
			String data = arrayOutputStream.toString("UTF-8");
			arrayOutputStream.close();
			// base keeps the trailing slash, e.g. "/sdcard/v/index.m3u8" gives "/sdcard/v/", so
			// segment names can be appended directly.
			int last = url.lastIndexOf('/') + 1;
			String base = url.substring(0, last);

			// 构建playlist文件并返回
			String playlist = buildPlaylist(data, prefix, base);
			info.sendResponse(HttpResponses.buildTextResponse(HttpURLConnection.HTTP_OK, playlist));
		} catch (IOException e) {
			// Any read failure, including a missing file, is answered with 404.
			info.sendResponse(HttpResponses.buildTextResponse(HttpURLConnection.HTTP_NOT_FOUND, "Get M3u8 Error : IOException!"));
		}finally {
		    if (inStream != null){
		        try {
		            inStream.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		}
	}
	
	/**
	 * Answers with status 200 and the file's bytes as the body, with Content-Length taken from
	 * file.length(); the Range start parsed by RequestInfo is not used here.
	 */
	private void handleTsRequest(RequestInfo info){
	    FileInputStream inStream = null;
		String realurl = info.getUrl();
		try {
			File file = new File(realurl);
			inStream = new FileInputStream(file);
			long length = file.length();
			HttpResponse response = new HttpResponse();
			response.init();
			Map<String, String> headersMap = new HashMap<String, String>();
			headersMap.put("Content-Length", "" + length);
			headersMap.put("Server", "Tengine");
			headersMap.put("Connection", "close");
			headersMap.put("Content-Type", "application/octet-stream");
			headersMap.put("Accept-Ranges", "bytes");
			HttpResponses.copyHeadersFromMap(response, headersMap);
			response.setStatusCode(HttpURLConnection.HTTP_OK);
			response.setContentInputStream(inStream);
			info.sendResponse(response);
		} catch (IOException e) {
			info.sendResponse(HttpResponses.buildTextResponse(HttpURLConnection.HTTP_NOT_FOUND, "Get M3u8 Error : IOException!"));
		}finally {
		    if (inStream != null){
		        try {
		            inStream.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		}
	}
	
	/**
	 * Any type other than TYPE_M3U8, TYPE_UNKNOWN included, is served as a plain file.
	 */
	public void handleRequest(RequestInfo info) {
		if (info.getType() == RequestInfo.RequestType.TYPE_M3U8) {
			LogUtil.info("NativeFileProxy", "handleM3u8Request " + info.getUrl());
			handleM3u8Request(info);
		} else {
			LogUtil.info("NativeFileProxy", "handleTsRequest " + info.getUrl());
			handleTsRequest(info);
		}
	}
}
