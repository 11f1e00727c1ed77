/*
 * One playable stream of a channel, read from a playList entry; needLog defaults to 0.
 */
package com.veltavel.b;

public class PlaySource {
	public String url;
	public String source;
    public String alias;
    public int srcId;
    public int needLog = 0;
}
