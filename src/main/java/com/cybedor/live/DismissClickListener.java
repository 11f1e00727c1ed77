/*
 * Button handler for a startup dialog. A click dismisses the dialog and ends the app through
 * StartupActivity.exitApp, so acknowledging the no-network notice also quits.
 */
package com.cybedor.live;

import android.app.Dialog;
import android.view.View;

class DismissClickListener implements View.OnClickListener {
	final StartupActivity activity;
	final Dialog dialog;
	
	DismissClickListener(StartupActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	
	public void onClick(View view) {
		dialog.dismiss();
		activity.exitApp();
	}
}
