/*
 * Passes parse results to the activity. A successful parse hands the MediaInfo to
 * scheduleResultMessage; any other result posts empty message 11 to uiHandler, but only while a
 * player exists. errorCode and detail are not used.
 */
package com.cybedor.live;

import com.belravex.parser.callback.ParseCallback;
import com.belravex.parser.model.MediaInfo;

class ParseResultListener implements ParseCallback {

    ParseResultListener(MainActivity act) {
        this.activity = act;
    }
    @Override
    public void onResult(ParseCallback.ParseResult parseResult, ParseCallback.ErrorCode errorCode, MediaInfo mediaInfo, String detail) {

        if (parseResult == ParseCallback.ParseResult.PARSE_OK) {

            activity.scheduleResultMessage(mediaInfo);
        }
        else {

            if (activity.player != null) {

                activity.uiHandler.sendEmptyMessage(11);
            }
        }
    }

    final MainActivity activity;
}
