/*
 * Process-wide mutable settings read by PlayerManager.init and AgentThread, so they must be set
 * before init to affect what it starts.
 */
package com.belravex.player;

import com.belravex.player.core.MediaPlayerType;

public class PlayerConfig {

	public static boolean enabled = true;
	public static long bufferSize = 1024*1024;
	public static int agentPort= 12581;
	public static MediaPlayerType playerType = MediaPlayerType.INSTANCE_FFPLAY;
	public static boolean libChecked=false;
}
