/*
 * Runnable that waits one second, then parses playUrl with the VideoParser singleton and reports
 * to the activity's parseCallback, or reports PARSE_FAILED with null error, media and detail when
 * Lua is not ready.
 */
package com.cybedor.live;

import com.belravex.parser.VideoParser;
import com.belravex.parser.callback.ParseCallback;

class DelayedParseTask implements Runnable {

    DelayedParseTask(MainActivity main, String url) {
        activity = main;
        playUrl = url;

    }

    @Override
    public void run() {

        try {
            // The sleep blocks whichever thread runs this task; an interrupt is only printed, and
            // the parse still goes ahead.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (VideoParser.getInstance().isLuaReady()) {
            VideoParser.getInstance().parse(playUrl, activity.parseCallback);
        } else {
            activity.parseCallback.onResult(ParseCallback.ParseResult.PARSE_FAILED, null, null, null);
        }
    }

    final MainActivity activity;
    final String playUrl;

}
