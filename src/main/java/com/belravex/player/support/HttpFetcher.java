/*
 * Downloads the text body of a URL with an HTTP GET and returns it with every line ended by
 * "\r\n". Failures come back as marker strings rather than exceptions. A non-200/206 status gives
 * "Response status Error" and any exception gives "Error"; callers detect both by looking for
 * "Error".
 */
package com.belravex.player.support;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 该工具类用于获取 M3U8 链接的文本内容，供 m3u8 文本解析使用
 */
@SuppressWarnings("deprecation")
public class HttpFetcher {

    private static InputStreamReader in = null;

    public static String fetch(String urlStr){
        String result = "";
        StringBuilder buffer = null;
        HttpClient client = new DefaultHttpClient();
        HttpParams httpParam = client.getParams();
        BasicHeader agent = new BasicHeader("User-Agent","Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.12 (KHTML, like Gecko) Maxthon/3.0 Chrome/18.0.966.0 Safari/535.12");
        // This limits only how long establishing the connection may take, 5000 ms; it does not
        // bound reading the body.
        HttpConnectionParams.setConnectionTimeout(httpParam, 5000);
        try {
            HttpGet httpGet = new HttpGet(urlStr);
            httpGet.addHeader(agent);
            HttpResponse httpResp = client.execute(httpGet);

            // 200 and 206 are both treated as success; any other status skips reading the body.
            if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK
                    || httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {

                if (httpResp.toString() != null && httpResp.toString() != "") {
                    buffer = new StringBuilder();
                    in = new InputStreamReader(httpResp.getEntity()
                            .getContent(), "utf-8");
                    BufferedReader reader = new BufferedReader(in);
                    String line = reader.readLine();
                    while (line != null) {
                        // readLine strips terminators, so each line is re-ended with "\r\n"; a
                        // three-line body comes back with three "\r\n".
                        buffer.append(line).append("\r\n");
                        line = reader.readLine();
                    }
                    result = buffer.toString();
                }

                in.close();
            } else {
                result = "Response status Error";
            }
        } catch (Exception e) {
            // Any exception, such as a bad URL, an unreachable host or a connect timeout, is
            // turned into the "Error" marker.
            e.printStackTrace();
            result = "Error";
        } finally {
            // closes the connection, read to the end or not, and the stream on it
            client.getConnectionManager().shutdown();
        }
        return result;
    }
}
