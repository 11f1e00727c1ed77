/*
 * Holds one process-wide query string that the HLS rewriter appends to variant and segment URLs;
 * the empty default means nothing is appended.
 */
package com.belravex.proxy;

public class ProxyConfig {
    private static String extraQuery = "";

    public static String getExtraQuery() {
		return extraQuery;
	}
	public static void setExtraQuery(String extraQuery) {
		ProxyConfig.extraQuery = extraQuery;
	}
}
