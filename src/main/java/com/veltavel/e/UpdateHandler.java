/*
 * Decides what happens once update data has arrived. It does nothing when parsing failed or the
 * version is not newer, shows the dialog when the matching package is already downloaded, and
 * otherwise starts a background download whose results go to the owner's download handler.
 */
package com.veltavel.e;

import android.os.Handler;
import android.os.Message;

class UpdateHandler extends Handler {

    final UpdateManager owner;

    UpdateHandler(UpdateManager updateManager) {
        this.owner = updateManager;
    }

    @Override
    public void handleMessage(Message msg) {
        if (owner.updateInfo != null) {
            if (owner.isNewerVersion()) {
                if (owner.isApkDownloaded()) {
                    owner.showUpdateDialog();
                } else {
                    ApkDownloader downloader = new ApkDownloader(owner.context, owner.updateInfo, owner.downloadHandler);
                    downloader.start();
                }
            }
        }
    }
}
