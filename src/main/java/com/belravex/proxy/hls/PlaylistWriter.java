/*
 * Collects playlist text line by line, ending each line with CRLF; toString returns the lines in
 * the order they were appended, so the rewritten playlist uses CRLF whatever the upstream's line
 * endings.
 */
package com.belravex.proxy.hls;

public class PlaylistWriter {
	private String header = "";
	private LineType lineType = LineType.Unknown;
	private StringBuffer buffer = new StringBuffer();
	private boolean expectMore = true;
	
	public static enum LineType {
		Unknown,
		Index, 
		Url
	};

	public void setLineType(LineType lineType) {
		this.lineType = lineType;
	}
	
	public void setExpectMore(boolean expectMore) {
		this.expectMore = expectMore;
	}
	
	public void append(String line) {
		buffer.append(line + "\r\n");
	}
	
	public String toString() {
		return buffer.toString();
	}
	
}
