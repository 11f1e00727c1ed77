/*
 * Builds HttpResponse objects for the proxy and copies headers into them from an HttpURLConnection
 * or from a map.
 */
package com.belravex.util;

import com.belravex.http.HttpResponse;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;

public class HttpResponses {

  /**
   * Builds a text/html reply with Connection: close and the content set through
   * setContent(content, true); buildResponse differs only in its Server string and a content type
   * chosen by the caller.
   */
  public static HttpResponse buildTextResponse(int status, String content) {
    HttpResponse result = new HttpResponse();
    result.init();
    result.setServer("Linux/2.6.34-g4150423-dirty HTTP/1.0");
    result.setContentType("text/html");
    result.setContent(content, true);
    result.setConnection("close");
    result.setStatusCode(status);
    return result;
  }
  
  public static HttpResponse buildResponse(int status, String content, String contentType) {
      HttpResponse result = new HttpResponse();
      result.init();
      result.setServer("Linux/2.6.34-g4150423-dirty HTTP/1.1");
      result.setContentType(contentType);
      result.setContent(content, true);
      result.setConnection("close");
      result.setStatusCode(status);
      return result;
  }

  /**
   * Copies fields in index order and stops at the first null value.
   */
  public static void copyHeadersFromConnection(HttpResponse response, HttpURLConnection conn) {
    int i = 0;
    String value;
    // index 0 may be the status line, whose key is null: the values end the list
    while ((value = conn.getHeaderField(i)) != null) {
      String key = conn.getHeaderFieldKey(i);
      if (key != null) {
        response.setHeader(key, value);
      }
      i++;
    }
  }
  
  public static void copyHeadersFromMap(HttpResponse response, Map<String, String> map) {
      Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
      while (it.hasNext()) {
          Map.Entry<String, String> entry = it.next();
          String key = entry.getKey();
          String value = entry.getValue();
          
          // Entries whose name is empty are left out.
          if (!key.equals("")) {
              response.setHeader(key, value);
          }
      }
  }
}
