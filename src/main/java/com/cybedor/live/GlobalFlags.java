/*
 * Process-wide flag, set once the user accepts mobile data at startup. MainHandler's network
 * message reads it to skip asking again.
 */
package com.cybedor.live;

public class GlobalFlags {
	public static boolean networkAccepted;

	static {
		networkAccepted = false;
	}
}
