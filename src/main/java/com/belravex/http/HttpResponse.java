package com.belravex.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Status, headers and a body stream; HttpRequest.post writes it out. A body is sent chunked
 * when the headers say "Transfer-Encoding: chunked" (as a relayed upstream answer may).
 */
public class HttpResponse
{
    private int statusCode = 200;
    private final PairList headers = new PairList();
    private InputStream content = null;

    public void init() {
        statusCode = 200;
        headers.clear();
        content = null;
    }

    public void setStatusCode(int code) {
        statusCode = code;
    }

    /** Replaces the value of a header of the same name. */
    public void setHeader(String name, String value) {
        NameValuePair header = headers.findPair(name);
        if (header == null) {
            headers.add(new HttpHeader(name, value));
        } else {
            header.setValue(value);
        }
    }

    public void setServer(String server) {
        setHeader("Server", server);
    }

    public void setContentType(String type) {
        setHeader("Content-Type", type);
    }

    public void setConnection(String connection) {
        setHeader("Connection", connection);
    }

    /** The text goes out as UTF-8; with setLength its byte count becomes the Content-Length. */
    public void setContent(String text, boolean setLength) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        setContentInputStream(new ByteArrayInputStream(bytes));
        if (setLength) {
            setHeader("Content-Length", "" + bytes.length);
        }
    }

    public void setContentInputStream(InputStream in) {
        content = in;
    }

    void write(OutputStream out) throws IOException {
        String reason = statusCode == 200 ? "OK" : statusCode == 206 ? "Partial Content" : statusCode == 404 ? "Not Found" : "";
        StringBuilder head = new StringBuilder("HTTP/1.1 " + statusCode + " " + reason + "\r\n");
        for (int i = 0; i < headers.size(); i++) {
            head.append(headers.getPair(i).getName()).append(": ").append(headers.getPair(i).getValue()).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        if (content == null) {
            return;
        }
        boolean chunked = "chunked".equalsIgnoreCase(headers.getValue("Transfer-Encoding"));
        byte[] buf = new byte[8192];
        int n;
        while ((n = content.read(buf)) > 0) {
            if (chunked) {
                out.write((Integer.toHexString(n) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            out.write(buf, 0, n);
            if (chunked) {
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        if (chunked) {
            out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
