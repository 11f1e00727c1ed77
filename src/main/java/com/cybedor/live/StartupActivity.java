/*
 * Splash screen that gates entry to MainActivity. onCreate sets up the parser and security
 * modules, shows the splash image, checks connectivity, queues the channel-list request and
 * reports device info, then posts delayedNext after splashDelayMs (3 s). enterMainIfReady needs
 * both dataLoaded, set by LiveListResponseListener, and netReady, set for non-mobile networks or
 * when the user accepts mobile data. With no network, a declined mobile prompt, or a back or home
 * key press, the whole process is ended through exitApp.
 */
package com.cybedor.live;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.android.volley.toolbox.JsonObjectRequest;
import com.hema.live.R;
import com.veltavel.c.ApiUrls;
import com.veltavel.c.RequestManager;
import com.veltavel.d.StatsReporter;
import com.veltavel.util.DeviceUtils;
import com.veltavel.util.Logger;
import com.belravex.parser.VideoParser;
import com.belravex.security.Security;

public class StartupActivity extends Activity {
	private View splashView = null;
	boolean dataLoaded = false;
	private boolean netReady = false;
	private long splashDelayMs = 3000;

	Handler handler = new Handler();
	/**
	 * Posted from onCreate once splashDelayMs has passed.
	 */
	Runnable delayedNext = new LaunchMainRunnable(StartupActivity.this);

	/**
	 * Built during construction, so the channel-list URL is read once per activity instance and
	 * both listeners hold this activity.
	 */
	private JsonObjectRequest
		liveListRequest =
			new JsonObjectRequest(
				ApiUrls.getChannelListUrl(), null,
				new LiveListResponseListener(this),
				new LiveListErrorListener(this));

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initSecurity();
		initViews();
		checkNetwork();
		startLiveListRequest();
		StatsReporter.reportDeviceInfo(this);
		handler.postDelayed(delayedNext, splashDelayMs);
	}
	
	private void startLiveListRequest() {
		// The manager is initialized with the application context before its queue is fetched.
		RequestManager.getInstance().init(getApplicationContext());
		RequestManager.getInstance().getRequestQueue().add(liveListRequest);
	}

	public void initSecurity() {
		// The context is handed to VideoParser before ParserInitThread starts, while the security
		// module is initialized on the calling thread.
		VideoParser.getInstance().setContext(getApplicationContext());
		(new ParserInitThread(StartupActivity.this)).start();
		Security.GetInstance().InitModule(getApplicationContext(), 3);
		Security.GetInstance().SetUserID("");
	}

	private void initViews() {
		setContentView(R.layout.activity_startup);
		splashView = findViewById(R.id.img);
		DeviceUtils.hideSystemUi(splashView);
		setSplashBackground();
	}
	
	private void checkNetwork() {
		ConnectivityManager cm =
			(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// A null or unavailable network opens the no-network dialog. Mobile data asks for consent
		// and leaves netReady false until OK is pressed. Any other type sets netReady at once.
		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo(); 
		
		String tag = "StartupActivity";
		
		if (activeNetInfo != null && activeNetInfo.isAvailable()) {
			if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				Logger.warn(tag, "net check result : mobile");
				showNetDialog();
			} else {
				Logger.debug(tag, "net check result : ok");
				netReady = true;
			}
		} else {
			Logger.warn(tag, "net check result : no net");
			showNoNetDialog();
		}
	}
	
	private void showNoNetDialog() {
		String tag = "StartupActivity";
		Logger.info(tag, "show net check result dialog.");
		
		Dialog noNetDialog = new Dialog(this);
		noNetDialog.setContentView(R.layout.nonet_notify_dialog);
		Button noNetOkBt = (Button)noNetDialog.findViewById(R.id.nonet_notify_dialog_bt_ok);
		// Both the back key and the OK button dismiss the dialog and end the app, so there is no
		// path onward without a network.
		noNetDialog.setOnKeyListener(new BackKeyListener(StartupActivity.this, noNetDialog));
		noNetOkBt.setOnClickListener(new DismissClickListener(StartupActivity.this, noNetDialog));
		noNetDialog.show();
	}
	
	private void showNetDialog() {
		String tag = "StartupActivity";
		Logger.info(tag, "show net check result dialog.");
		
		Dialog netDialog = new Dialog(this);
		netDialog.setContentView(R.layout.net_notify_dialog);
		// One listener serves both buttons and tells them apart by view id.
		NetDialogClickListener l = new NetDialogClickListener(netDialog);
		Button netOkBt = (Button)netDialog.findViewById(R.id.net_notify_dialog_bt_ok);
		Button netCancelBt = (Button)netDialog.findViewById(R.id.net_notify_dialog_bt_cancel);
		netOkBt.setOnClickListener(l);
		netCancelBt.setOnClickListener(l);
		netDialog.show();
	}

	private class NetDialogClickListener implements View.OnClickListener {
		Dialog dialog;
		
		public NetDialogClickListener(Dialog dialog) {
			this.dialog = dialog;
		}
		
		public void onClick(View view) {
			if (view.getId() == R.id.net_notify_dialog_bt_ok) {
				// OK sets netReady and the global consent flag, then enters MainActivity only if
				// the channel list has already loaded. The dialog is dismissed either way.
				netReady = true;

				GlobalFlags.networkAccepted = true;
				
				enterMainIfReady();
				if (dialog != null)
					dialog.dismiss();
			} else if (view.getId() == R.id.net_notify_dialog_bt_cancel) {
				exitApp();
			}
		}
	}

	private void enterMainIfReady() {
		if (dataLoaded && netReady) {
			startActivity(new Intent(StartupActivity.this, MainActivity.class));
			finish();
		}
	}

	private void setSplashBackground() {
		splashView.setBackgroundResource(R.drawable.background);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events count. BACK or HOME exits the app, and the event is still passed to
		// the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_HOME:
				exitApp();
				break;
			default:

			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Package-visible so that the dialog listeners can call it. It finishes the activity, then
	 * kills its own process.
	 */
	final void exitApp() {
		finish();
		Process.killProcess(Process.myPid());
		System.exit(0);
	}
}
