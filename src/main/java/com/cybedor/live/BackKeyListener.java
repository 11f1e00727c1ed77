/*
 * Closes the startup app when the back key reaches a dialog. The dialog is dismissed and
 * StartupActivity.exitApp ends the process. Returning false leaves other keys to the dialog's
 * default handling.
 */
package com.cybedor.live;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
	final StartupActivity activity;
	final Dialog dialog;
	
	BackKeyListener(StartupActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	
	public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialog.dismiss();
			activity.exitApp();
		}
		return false;
	}
}
