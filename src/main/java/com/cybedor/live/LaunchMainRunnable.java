/*
 * Starts MainActivity from the startup activity, then finishes the startup activity so it leaves
 * the back stack.
 */
package com.cybedor.live;

import android.content.Intent;

class LaunchMainRunnable implements Runnable{
    private final StartupActivity activity;
    LaunchMainRunnable(StartupActivity activity){this.activity = activity;}

    @Override
    public void run() {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
