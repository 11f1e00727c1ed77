/*
 * Holds fixed version numbers, with static getters for major and minor.
 */
package com.dranorix.peertopeer.service;

public class Version {
	private static int major = 3;
	private static int minor = 310;
	private static String versionName = "3.0.10";
	public static int getMajor() {
		return major;
	}

	public static int getMinor() {
		return minor;
	}
}
