/*
 * Parses one proxy request into the values FileProxy needs: the target path decoded from the url
 * parameter, a token from id, the headers to forward, the Range start, timing values and a
 * RequestType. All of this happens in the constructor, which also keeps the HttpRequest so that
 * sendResponse can post the reply on it. A null request leaves every default in place and no
 * request stored, so sendResponse then only prints the resulting exception.
 */
package com.belravex.proxy2;

import android.util.Base64;

import com.belravex.http.HttpHeader;
import com.belravex.http.HttpRequest;
import com.belravex.http.HttpResponse;
import com.belravex.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class RequestInfo {
    
    public enum RequestType {
        TYPE_UNKNOWN,
        TYPE_SINGLEFILE,
        TYPE_M3U8;
    }
    
    private String url = "";
    private String token = "";
    private Map<String, String> headers = new HashMap<String, String>();
    private HttpRequest request;
    private RequestType type = RequestType.TYPE_UNKNOWN;

    private long rangeStart = 0;
    private int duration = 0;
    private int preDuration = 0;
    
    public RequestInfo(HttpRequest r, Map<String, String> extraHeaders) {
        if (r == null) return;
        try {
            url = r.getParameterValue("url");
            LogUtil.debug("RequestInformation", "url_base64 = " + url);
            // The url value is first URL-decoded and then Base64-decoded (URL-safe, no wrap),
            // matching the flags FileProxy.buildPlaylist encodes with.
            url = URLDecoder.decode(url, "UTF-8");
            LogUtil.debug("RequestInformation", "url_base64 2 = " + url);
            url = new String(Base64.decode(url, Base64.URL_SAFE | Base64.NO_WRAP));
            LogUtil.debug("RequestInformation", "url_base64 decode = " + url);
            
            String tmp_token = r.getParameterValue("id");
            // escape '%' signs not followed by two hex digits so decoding does not fail
            String regex = "%(?![0-9a-fA-F]{2})";
            Pattern p = Pattern.compile(regex);
            // For example "a%zz%41" becomes "a%25zz%41", which decodes to "a%zzA".
            tmp_token = p.matcher(tmp_token).replaceAll("%25");
            setToken(URLDecoder.decode(tmp_token, "UTF-8"));
        }catch(UnsupportedEncodingException e){
            LogUtil.debug("RequestInformation", "UnsupportedEncodingException realUrl = " + url);
            e.printStackTrace();
            url = "";
        }catch(IllegalArgumentException e){
            LogUtil.debug("RequestInformation", "IllegalArgumentException realUrl = " + url);
            e.printStackTrace();
            url = "";
        }
        LogUtil.debug("RequestInformation", "realUrl = " + url);
        
        request = r;
        
        int nHeaders = request.getHeaderCount();
        for(int i = 0; i < nHeaders; ++i){
            HttpHeader header = request.getHeader(i);
            String key = header.getName();
            String value = header.getValue();
            // Host is left out of the copied headers; extraHeaders are added afterwards and
            // replace a request header with exactly the same name.
            if(!key.equalsIgnoreCase("Host")){
                headers.put(key, value);
            }
        }
        if(extraHeaders != null)
            headers.putAll(extraHeaders);
        if(request.hasHeader("Range")){
            rangeStart = request.getRangeFirstPosition();
        } else {
            // -1 marks that no Range header was sent, which keeps it distinct from a range
            // starting at byte 0.
            rangeStart = -1;
        }
        
        duration = parseDuration(request);
        preDuration = parsePreDuration(request);
        

        String curExt = request.getParameterValue("curExt");
       
        // Without curExt the type comes from the decoded url: a value starting with "/" or "http"
        // is TYPE_M3U8 if it ends with ".m3u8", otherwise TYPE_SINGLEFILE, and anything else stays
        // TYPE_UNKNOWN. With curExt, only "m3u8" in any case gives TYPE_M3U8, so curExt=ts from a
        // rewritten playlist gives TYPE_SINGLEFILE.
        if (curExt.equalsIgnoreCase("")) {
            if (url.startsWith("/")) {
                if (url.endsWith(".m3u8")) {
                    setType(RequestType.TYPE_M3U8);
                } else {
                    setType(RequestType.TYPE_SINGLEFILE);
                }
            } else if (url.startsWith("http")) {
                if (url.endsWith(".m3u8")) {
                    setType(RequestType.TYPE_M3U8);
                } else {
                    setType(RequestType.TYPE_SINGLEFILE);
                }
            }
        } else {
            if (curExt.equalsIgnoreCase("m3u8")) {
                setType(RequestType.TYPE_M3U8);
            }else {
                setType(RequestType.TYPE_SINGLEFILE);
            }
        }
    }
    
    /**
     * Parses the duration parameter as a double and truncates it toward zero, e.g. "9.97" gives 9;
     * an empty or unparsable value gives 0.
     */
    private static int parseDuration(HttpRequest req) {
        int duration = 0;
        String len = req.getParameterValue("duration");
        if (len.length() > 0) {
            try {
                duration = (int)Double.parseDouble(len);
            } catch (NumberFormatException e) {}
        }
        return duration;
    }
    
    /**
     * Parsed the same way as duration, so a preDur of 18.5 arrives as 18.
     */
    private static int parsePreDuration(HttpRequest req) {
        int preDuration = 0;
        String len = req.getParameterValue("preDur");
        if (len.length() > 0) {
            try {
                preDuration = (int)Double.parseDouble(len);
            } catch (NumberFormatException e) {}
        }
        return preDuration;
    }
    
    public String getUrl(){
        return url;
    }
    
    public Map<String, String> getHeaders(){
        return this.headers;
    }
    
    /**
     * Exceptions from posting are printed and not rethrown, so callers cannot tell whether the
     * reply was sent.
     */
    public void sendResponse(HttpResponse response) {
        try {
            request.post(response);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same as sendResponse, but bClose is passed through to the two-argument post.
     */
    public void sendResponseWithFlag(HttpResponse response,boolean bClose) {
        try {
            request.post(response,bClose);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RequestType getType() {
        return type;
    }

    public void setType(RequestType type) {
        this.type = type;
    }

    public void setToken(String mToken) {
        this.token = mToken;
    }
}
