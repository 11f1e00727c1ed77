package com.cybedor.live;

import com.belravex.parser.VideoParser;

class ParserInitThread extends Thread {
	final StartupActivity activity;
	
	ParserInitThread(StartupActivity activity) {
		this.activity = activity;
	}
	
	public void run() {
		// Calls init once more if it returns false. There is no third attempt.
		boolean status = VideoParser.getInstance().init();
		if (status == false) {
			status = VideoParser.getInstance().init();
		}
	}
}
