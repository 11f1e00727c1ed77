/*
 * A named group of channels, with the tag id and weight read from the channel list.
 */
package com.veltavel.b;

import java.util.LinkedList;

public class ChannelGroup {
	public String name;
	public LinkedList<Channel> channels;
	public int tagId = -1;
	public int weight = -1;
}
