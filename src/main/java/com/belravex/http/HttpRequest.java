package com.belravex.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A request read from a client socket: the query parameters (values kept as sent, still
 * percent-encoded) and the headers. post writes the answer back on the same socket.
 */
public class HttpRequest
{
    private final Socket socket;
    private final PairList parameters = new PairList();
    private final PairList headers = new PairList();

    public HttpRequest(Socket socket) throws IOException {
        this.socket = socket;
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        // "GET /agent?id=1&url=... HTTP/1.1"
        String line = reader.readLine();
        String[] parts = line == null ? new String[0] : line.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line: " + line);
        }
        int query = parts[1].indexOf('?');
        if (query >= 0) {
            for (String param : parts[1].substring(query + 1).split("&")) {
                int eq = param.indexOf('=');
                parameters.add(eq < 0 ? new NameValuePair(param, "")
                        : new NameValuePair(param.substring(0, eq), param.substring(eq + 1)));
            }
        }
        while ((line = reader.readLine()) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.add(new HttpHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
            }
        }
    }

    /** An absent parameter reads as "". */
    public String getParameterValue(String name) {
        return parameters.getValue(name);
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public HttpHeader getHeader(int n) {
        return (HttpHeader)headers.get(n);
    }

    public boolean hasHeader(String name) {
        return headers.findPair(name) != null;
    }

    /** "Range: bytes=500-999" gives 500. */
    public long getRangeFirstPosition() {
        String range = headers.getValue("Range");
        int from = range.indexOf('=') + 1;
        int to = range.indexOf('-', from);
        return LongParser.parseLong(to < 0 ? range.substring(from) : range.substring(from, to));
    }

    public void post(HttpResponse response) throws IOException {
        post(response, false);
    }

    /** The whole response, body included, is written before this returns. */
    public void post(HttpResponse response, boolean bClose) throws IOException {
        OutputStream out = socket.getOutputStream();
        response.write(out);
        out.flush();
        if (bClose) {
            socket.close();
        }
    }
}
