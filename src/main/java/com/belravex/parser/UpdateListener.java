package com.belravex.parser;

import android.util.Log;

import com.dranorix.library.LibraryManager;

/**
 * Passed to upgradeLibrary by VideoParser.init; turns a late library update into P2P readiness.
 */
class UpdateListener implements LibraryManager.LibraryUpdateListener {

    @Override
    public void onLibraryUpdateStart() {
        Log.i("VideoParser", "onLibraryUpdateStart");
    }

    @Override
    public void onLibraryUpdateSuccess() {
        // Initialises P2P only once, whether init or this callback gets there first.
        synchronized (videoParser) {
            if (!videoParser.p2pReady) {
                videoParser.p2pClient.init(videoParser.context);
                videoParser.p2pReady = true;
            }
        }
        Log.i("VideoParser", "onLibraryUpdateSuccess");
    }

    @Override
    public void onLibraryUpdateFailed() {

        Log.i("VideoParser", "onLibraryUpdateFailed");
    }

    @Override
    public void onLibraryUpdateProgress(int progress) {
        // Logs only multiples of 10, e.g. 0, 10, 20 … 100.
        if(progress % 10 == 0){
            Log.i("VideoParser", "onLibraryUpdateProgress " + progress);
        }
    }

    @Override
    public void onLibraryUpdateCancelled() {

        Log.i("VideoParser", "onLibraryUpdateCancelled");
    }

    UpdateListener(VideoParser videoParser) {
        this.videoParser = videoParser;
    }

    final VideoParser videoParser;

}
