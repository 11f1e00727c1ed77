/*
 * Answers local HLS proxy requests by fetching the upstream playlist or segment and replying
 * through the RequestInfo. Playlists are downloaded whole. They are then rewritten so that each
 * variant and segment URI points back at proxyUrl, with the absolute upstream URL Base64-encoded
 * in a url parameter. Every other request streams the upstream body straight into the response.
 * Both paths share the same header setup, 302 handling and 404 error reply. State shared across
 * calls is the per-instance proxyUrl, the static extra query in ProxyConfig, and the process-wide
 * default SSL socket factory, which is replaced before each https request.
 */
package com.belravex.proxy.hls;

import android.util.Base64;

import com.belravex.http.HttpResponse;
import com.belravex.proxy.ProxyConfig;
import com.belravex.proxy2.RequestInfo;
import com.belravex.util.DurationParser;
import com.belravex.util.HttpResponses;
import com.belravex.util.LogUtil;
import com.belravex.security.Security;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class HttpStreamProxy {

	/**
	 * proxyUrl is the base of every rewritten playlist line; parameters are appended to it with
	 * '&', so it is expected to already hold a query string.
	 */
	public HttpStreamProxy(String url) {
		proxyUrl = url;
	}
		
	public void handleRequest(RequestInfo request){
		try {
			// Only TYPE_M3U8 requests get the playlist rewrite; every other type is relayed as a
			// raw segment. IOExceptions are answered inside each handler, so this catch only sees
			// other exceptions, which are printed without sending a response from here.
			if (request.getType() == RequestInfo.RequestType.TYPE_M3U8 ) {
				handleM3u8Request(request);
			}else {
				handleTsRequest(request);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	private void applyHeaders(HttpURLConnection urlConnection,Map<String, String> headers){
		// The fixed User-Agent and Connection headers are set first so that a caller header with
		// the same name replaces them, since setRequestProperty overwrites an existing value.
		urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.64 Safari/537.31");
		urlConnection.setRequestProperty("Connection", "close");
		
		Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();  
			String key = entry.getKey();
			String val = entry.getValue();
			// Null or empty names are skipped because setRequestProperty rejects a null key.
			if (key != null && !key.equals("")) {
				urlConnection.setRequestProperty(key, val); 
			}
		}
		
		// Timeouts apply per connection, so each redirect hop gets its own connect and read limit.
		urlConnection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
		urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);
		
		LogUtil.debug(TAG, "setConnectionProperty printConnectMap");
		logHeaders(urlConnection.getRequestProperties());
	}
	
	private void handleM3u8Request(RequestInfo request){
		String mURL = request.getUrl();
		// The default SSL socket factory must be installed before openConnection so that the new
		// HTTPS connection picks it up.
		if (request.getUrl().startsWith("https")) {
			installSslSocketFactory();
		}
		URL url = null;
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;

		try {
			url = new URL(mURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setInstanceFollowRedirects(true);
			applyHeaders(urlConnection,request.getHeaders());
			
			// A 302 that the platform did not follow itself still shows here. Each hop replaces
			// the connection and reapplies the headers. mURL is updated so that relative playlist
			// lines are later resolved against the final location.
			while (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
				LogUtil.info(TAG,"redirect to " + urlConnection.getHeaderField("Location"));
				mURL = urlConnection.getHeaderField("Location");
				url = new URL(mURL);
				urlConnection.disconnect();
				urlConnection = (HttpURLConnection) url.openConnection();
			    applyHeaders(urlConnection,request.getHeaders());
			}
			int responseCode = urlConnection.getResponseCode();

			LogUtil.debug(TAG, "urlConnection.getHeaderFields() printConnectMap");
			logHeaders(urlConnection.getHeaderFields());
			
			// Any 2xx counts as success; every failure path answers 404 with the same text.
			boolean success = responseCode >= 200 && responseCode < 300;
			if (success) {
				inputStream = urlConnection.getInputStream();
	            ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
	            byte[] buff = new byte[1024];
	            int rc = 0;
	            // The whole playlist is buffered in memory, since rewriteM3u8 scans the full text
	            // for the end-list tag before parsing.
	            while ((rc = inputStream.read(buff)) > 0) {
	                swapStream.write(buff, 0, rc);
	            }
	            byte[] vdata = swapStream.toByteArray();
	            String in_m3u8 = "";
	            in_m3u8 = new String(vdata, "UTF-8");
	            swapStream.close();
	            
	            
	            String prefix = getParentUrl(mURL);
				String m3u8Ret = rewriteM3u8(in_m3u8,proxyUrl, prefix);
				LogUtil.debug(TAG, "handleM3u8Request---> m3u8Ret:\r\n" + m3u8Ret);
				
				HttpResponse response;
				// Rewriting always copies the first input line unchanged, so this checks that the
				// upstream body itself began with the playlist header; an empty body fails it.
				if(m3u8Ret.startsWith("#EXTM3U")){
					response = HttpResponses.buildResponse(HttpURLConnection.HTTP_OK, m3u8Ret
							, urlConnection.getContentType());
					request.sendResponse(response);
				}else {
					request.sendResponse(HttpResponses.buildTextResponse(HttpURLConnection.HTTP_NOT_FOUND, "Get M3u8 Error : IOException!"));
				}
			} else {
				HttpResponse response = HttpResponses.buildTextResponse(HttpURLConnection.HTTP_NOT_FOUND, "Get M3u8 Error : IOException!");
				request.sendResponse(response);
			}
		} catch (IOException e) {
			e.printStackTrace();
			HttpResponse response = HttpResponses.buildTextResponse(HttpURLConnection.HTTP_NOT_FOUND, "Get M3u8 Error : IOException!");
			request.sendResponse(response);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
					LogUtil.debug(TAG, "handleM3u8Request inputStream.close()");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	/**
	 * Timeouts in milliseconds, used for every upstream connection.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 15000;
	private static final int DEFAULT_READ_TIMEOUT = 30000;
	private void handleTsRequest(RequestInfo request) {
		String mURL = request.getUrl();
		if (request.getUrl().startsWith("https")) {
			installSslSocketFactory();
		}

		URL url = null;
		HttpURLConnection urlConnection = null;

		try {
			url = new URL(mURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setInstanceFollowRedirects(true);
		    applyHeaders(urlConnection,request.getHeaders());
			while (urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
				LogUtil.info(TAG, "redirect to " + urlConnection.getHeaderField("Location"));
				mURL = urlConnection.getHeaderField("Location");
				url = new URL(mURL);
				urlConnection.disconnect();
				urlConnection = (HttpURLConnection) url.openConnection();
				applyHeaders(urlConnection,request.getHeaders());
			}
			int responseCode = urlConnection.getResponseCode();
			LogUtil.debug(TAG, "urlConnection.getHeaderFields() printConnectMap 1");
			logHeaders(urlConnection.getHeaderFields());

			LogUtil.debug(TAG, "urlConnection.getHeaderFields() printConnectMap 2");
			boolean success = responseCode >= 200 && responseCode < 300;
			if (success) {
				// Upstream headers, status and body stream are handed to the response without
				// being buffered here.
				InputStream inputStream = urlConnection.getInputStream();
				HttpResponse response = new HttpResponse();
				response.init();
				HttpResponses.copyHeadersFromConnection(response, urlConnection);
				response.setStatusCode(responseCode);
				response.setContentInputStream(inputStream);
				request.sendResponseWithFlag(response, true);								
			} else {
				HttpResponse response = HttpResponses.buildTextResponse(HttpURLConnection.HTTP_NOT_FOUND, "Get M3u8 Error : IOException!");
				request.sendResponse(response);
			}
		} catch (IOException e) {
			e.printStackTrace();
			HttpResponse response = HttpResponses.buildTextResponse(HttpURLConnection.HTTP_NOT_FOUND, "Get M3u8 Error : IOException!");
			request.sendResponse(response);
		} finally {
			// The connection is disconnected as soon as sendResponseWithFlag returns, so the body
			// stream handed over is only usable during that call.
			if (urlConnection != null) {
				try {
					urlConnection.disconnect();
					LogUtil.debug(TAG, "handleTsRequest urlConnection.disconnect()");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	 /**
	  * Sets the default factory for every HttpsURLConnection created afterwards in the process,
	  * not just this proxy's, using a fresh TLS context with PlatformTrustManager; if setup
	  * throws, the previous default stays in place.
	  */
	 private void installSslSocketFactory() {
	        TrustManager[] trustManagers = new TrustManager[]{new PlatformTrustManager(this)};

	        SSLContext sc = null;
	        try {
	            sc = SSLContext.getInstance("TLS");

	            sc.init(null, trustManagers, new SecureRandom());
	            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	
	
	/**
	 * Logs each header as "name:v1, v2, "; the status line, which HttpURLConnection stores under a
	 * null key, is logged without a name.
	 */
	private void logHeaders(Map<String, java.util.List<String>> map) {
		if (map != null) {

			Iterator<Map.Entry<String, java.util.List<String>>> iterator = map
					.entrySet().iterator();


			// Steps the iterator exactly map.size() times, one entry per pass.
			for (int i = 0; i < map.size(); i++) {
				Map.Entry<String, java.util.List<String>> entry = iterator.next();
				String keyStr = "";
				String key = entry.getKey();
				if (key != null) {
					keyStr = keyStr + key + ":";
				}
				java.util.List<String> list = entry.getValue();
				Iterator<String> it = list.iterator();
				while (it.hasNext()) {
					keyStr = keyStr + it.next()+ ", ";
				}
				LogUtil.debug(TAG, keyStr);
			}
		}
	}

	/**
	 * Copies tags line by line and turns each variant and segment URI into a proxy URL; location
	 * is the directory used to resolve relative URIs.
	 */
	private String rewriteM3u8(String inputStr,String proxyUrl, String location)
			throws IOException {
		String line, newLine;
        double time = 0;
        double startTime = 0;

		// This check covers the whole text before parsing starts, so with the end-list tag every
		// segment gets timing parameters, including segments that come before the tag.
		boolean isKeepTs = inputStr.contains("#EXT-X-ENDLIST");
		BufferedReader reader = new BufferedReader(new StringReader(inputStr));

		PlaylistWriter w = new PlaylistWriter();
		while ((line = reader.readLine()) != null) {
			newLine = "";
			// The URI line after a variant tag gets the extra query before resolution; a following
			// line that is empty or is itself a tag is consumed without being written.
			if (line.startsWith(EXT_X_STREAM)) {//判断是否含有#EXT-X-STREAM-INF:
				w.setLineType(PlaylistWriter.LineType.Index);
				w.append(line);
				newLine = reader.readLine();
				if (ProxyConfig.getExtraQuery().length() > 0 && newLine != null && !newLine.equals(""))
				{
					// A '?' at index 0 counts as no query, so '&' is used only when something
					// precedes the '?'.
					if (newLine.indexOf("?") > 0) 
					{
						newLine = newLine + "&" + ProxyConfig.getExtraQuery();
					}
					else
					{
						newLine = newLine + "?" + ProxyConfig.getExtraQuery();
					}
				}
				if (newLine != null && !newLine.equals("") && !newLine.startsWith("#")) {

					String absUrl = toAbsoluteUrl(newLine, location);
					// URL_SAFE with NO_WRAP yields a single line using '-' and '_', so the encoded
					// URL can sit in a query parameter; '=' padding is kept.
					byte[] encoded = Base64.encode(absUrl.getBytes(),
							Base64.URL_SAFE | Base64.NO_WRAP//将请求的URL转成Base64
							);
					String encodedUrl = new String(encoded);
					String proxiedUrl = proxyUrl + "&url=" + encodedUrl +"&curExt=m3u8";
					w.append(proxiedUrl);
				}

			} else if (line.startsWith("#EXTINF:")) {		
				w.setLineType(PlaylistWriter.LineType.Url);
				w.append(line);
                // The duration is parsed from the text between the first and second colon, e.g.
                // "#EXTINF:10.0," passes "10.0,".
                String[] s = line.split(":");
                time = DurationParser.parseLeadingNumber(s[1]);
				newLine = reader.readLine();
				// tags between the segment info and its URL are copied unchanged
				while (newLine != null && newLine.startsWith("#")) {
					w.append(newLine);
					newLine = reader.readLine();
				}
				// A segment whose URI line is missing or empty is dropped and does not advance
				// startTime.
				if (newLine != null && !newLine.equals("") && !newLine.startsWith("#")) {
                    String absUrl = toAbsoluteUrl(newLine, location);
					// For segments the extra query goes onto the already absolute URL, unlike
					// variants, where it is added before resolution.
					if (ProxyConfig.getExtraQuery().length() > 0)
					{
						if (absUrl.indexOf("?") > 0) {
							absUrl = absUrl + "&" + ProxyConfig.getExtraQuery();
						}
						else {
							absUrl = absUrl + "?" + ProxyConfig.getExtraQuery();
						}
					}

					// Security.GetUrl receives the URL after the extra query is added, and its
					// result is what gets encoded.
					absUrl = Security.GetInstance().GetUrl(absUrl, Security.ALG_MOGUV_CDN);
					
					LogUtil.debug(TAG, "modifyRemoteM3u8String: absUrl= " + absUrl);
					byte[] encoded = Base64.encode(absUrl.getBytes(),
							Base64.URL_SAFE | Base64.NO_WRAP);
					String encodedUrl = new String(encoded);
					LogUtil.debug(TAG, "modifyRemoteM3u8String: 1absUrl= " + encodedUrl);
					String proxiedUrl;
					// preDur is the sum of earlier durations: for segments of 10.0 and 6.0, the
					// first gets preDur=0.0&duration=10.0 and the second preDur=10.0&duration=6.0.
					if (isKeepTs) {
						proxiedUrl = proxyUrl + "&url=" + encodedUrl + "&preDur=" + startTime + "&duration=" + time + "&curExt=ts";
					}else {
						proxiedUrl = proxyUrl + "&url=" + encodedUrl + "&curExt=ts";
					}
					LogUtil.debug(TAG, "modifyRemoteM3u8String: line = " + proxiedUrl);
					startTime = startTime + time;
					w.append(proxiedUrl);
				}
			} else if (line.indexOf(END_LIST) != -1) {
				w.setExpectMore(false);
				w.append(line);
				break;
			} else {
				w.append(line);
			}
		}

		LogUtil.info(TAG, "ParserString end =======>");

		return w.toString();
	}

	/**
	 * URLs starting with "http" (which also covers https) are returned unchanged; others are
	 * joined to location, which is expected to end in '/'.
	 */
	private static String toAbsoluteUrl(String url,String location) {
		if (url == null || url.equals("")) {
			return "";
		}
		if (!url.startsWith("http")) {
			// 这里用来处理相对路径，很多相对路径也用"/"来书写的
			String absUrl;
			if (url.startsWith("/")) {
				// first "/" after the scheme's "//" ends the host part
				int off = location.indexOf("/", 8);
				absUrl = location.substring(0, off) + url;
			} else {
				absUrl = location + url;
			}
			LogUtil.info(TAG, "toAbsUrl url " + url +" location " +location + " ret " + absUrl);
			url = absUrl;
		}
		return url;
	}

	/**
	 * Returns the directory of the URL, always ending in '/'.
	 */
	private String getParentUrl(String url) {

		String parentURL = "";
		if (url == null || url.equals("")) {
			return "";
		}
		int lastIndex = 0;
		if (url.startsWith("http")) {
			// For http(s) URLs the query is cut off first so that slashes inside it are not taken
			// as path separators; when there is no '?', the last '/' is used directly.
			lastIndex = url.indexOf("?");
		} else {
			lastIndex = url.lastIndexOf("/");
		}
		if (lastIndex == -1) {
			lastIndex = url.lastIndexOf("/");
			parentURL = url.substring(0, lastIndex);
		} else {
			url = url.substring(0, lastIndex);
			lastIndex = url.lastIndexOf("/");
			parentURL = url.substring(0, lastIndex);
		}
		if (!parentURL.endsWith("/")) {
			parentURL = parentURL + "/";
		}
		return parentURL;
	}

	static final String TAG = "HttpStreamProxy";

	private static final String EXT_X_STREAM = "#EXT-X-STREAM-INF";
	private static final String END_LIST = "#EXT-X-ENDLIST";

	/**
	 * Set once in the constructor and shared by every request this instance handles.
	 */
	private String proxyUrl = null;
}
