package com.cybedor.live;

import com.belravex.parser.VideoParser;
import com.belravex.security.Security;

class SecurityInitRunnable implements Runnable {
	final MainActivity activity;
	
	SecurityInitRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
	public void run() {
		boolean status = false;
		
		// Same setup as StartupActivity.initSecurity, but here init and InitModule run in order
		// on one thread. init is retried once on false.
		VideoParser.getInstance().setContext(activity.getApplicationContext());
		status = VideoParser.getInstance().init();
		if (status == false)
			VideoParser.getInstance().init();
		
		Security.GetInstance().InitModule(activity.getApplicationContext(), 3);
		Security.GetInstance().SetUserID("");
	}
}
