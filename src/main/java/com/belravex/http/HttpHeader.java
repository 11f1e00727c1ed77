package com.belravex.http;

/**
 * One header line of a request or response: a name and a value.
 */
public class HttpHeader extends NameValuePair
{
    public HttpHeader(String name, String value) {
        super(name, value);
    }
}
