package com.belravex.parser.util;

/**
 * The parser's logger: the app's Logger (info, warn, error) with the banner TAG that framed log
 * lines use.
 */
public class Logger extends com.veltavel.util.Logger {
	public static String TAG = "********";
}
