package com.cybedor.live;

import com.belravex.parser.VideoParser;

class ParserInitThread extends Thread {
	final StartupActivity activity;
	
	ParserInitThread(StartupActivity activity) {
		this.activity = activity;
	}
	
	public void run() {
		// Calls init2 once more if it returns false. There is no third attempt.
		boolean status = VideoParser.getInstance().init2();
		if (status == false) {
			status = VideoParser.getInstance().init2();
		}
	}
}
