/*
 * Passes player library download and install events to the log and keeps the activity's
 * libDownloading flag current. A download error or a finished install clears the flag, while
 * install errors leave it set.
 */
package com.cybedor.live;

import com.hema.live.R;
import com.veltavel.util.DeviceUtils;
import com.veltavel.util.Logger;
import com.belravex.libs.OnLibEventListener;

class LibEventListener implements OnLibEventListener {

    LibEventListener(MainActivity act) {
        this.activity = act;
    }
    @Override
    public void onLibEvent(int eventCode, int param1, int param2) {

        // Event codes 11, 12, 20, 21 and 22 are logged; 12 and 22 end libDownloading; any other code is ignored.
        switch (eventCode) {
            case 11:
                Logger.info("Hema.MainActivity", "CyberPlayer -> download percent : " + param1);
                break;
            case 12:
                Logger.warn("Hema.MainActivity", "CyberPlayer -> Download error.");
                activity.libDownloading = false;
                break;
            case 20:
                Logger.debug("Hema.MainActivity", "CyberPlayer -> Start Intall.");
                break;
            case 21:
                Logger.warn("Hema.MainActivity", "CyberPlayer -> Intall Error.");
                break;
            case 22:
                Logger.debug("Hema.MainActivity", "CyberPlayer -> Intall Finish.");
                // The toast appears only if the flag is still set, meaning no download error came
                // first; clearing it afterwards makes a repeated finish event skip the toast.
                if (activity.libDownloading)
                    DeviceUtils.showToastRes(R.string.cyber_lib_downloaded, activity.getApplicationContext());
                activity.libDownloading = false;
                break;
        }
    }

    final MainActivity activity;
}
