/*
 * Handles ApkDownloader messages for an UpdateManager on the thread whose looper the handler was
 * created on. Progress is logged only at a new multiple of 5 percent, with owner.lastPercent
 * holding the last one logged. On success it records the downloaded version and shows the update
 * dialog; a failure is only logged.
 */
package com.veltavel.e;

import android.os.Handler;
import android.os.Message;

import com.veltavel.util.Logger;

class DownloadHandler extends Handler {

    final UpdateManager owner;

    DownloadHandler(UpdateManager updateManager) {
        this.owner = updateManager;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {	//	下载进度
                ApkDownloader.DownloadProgress progress = (ApkDownloader.DownloadProgress)msg.obj;
                // Both conditions must hold: 37 percent is never logged, and 40 arriving twice is
                // logged once.
                if(progress.getPercent() != owner.lastPercent)
                if (progress.getPercent() % 5 == 0) {
                    owner.lastPercent = progress.getPercent();
                    Logger.info("UpdateManager", "Downloading progress : " + owner.lastPercent + " size : " + progress.getDownloaded() + "/" + progress.getTotal());
                }
                break;
            }
            case 1:
                Logger.info("UpdateManager", "Download file failed.");
                break;
            case 2:
                owner.saveDownloadVersion();
                Logger.info("UpdateManager", "Download file success.");
                owner.showUpdateDialog();
                break;
        }
    }
}
