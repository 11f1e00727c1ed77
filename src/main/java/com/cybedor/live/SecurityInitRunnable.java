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
		
		// Same setup as StartupActivity.initSecurity, but here init2 and InitModule run in order
		// on one thread. init2 is retried once on false.
		VideoParser.getInstance().setContext(activity.getApplicationContext());
		status = VideoParser.getInstance().init2();
		if (status == false)
			VideoParser.getInstance().init2();
		
		Security.GetInstance().InitModule(activity.getApplicationContext(), 3);
		Security.GetInstance().SetUserID("");
	}
}
