package com.belravex.player.core;

public enum MediaPlayerType {
	INSTANCE_SYS,
	INSTANCE_FFPLAY,
	INSTANCE_B_CYBER
}
