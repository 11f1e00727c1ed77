/*
 * Turns P2P client events into ParseCallback results for one page url. onStarted wraps a non-empty
 * play url in a MediaInfo with a single "SD" source and reports success. A null or empty play url
 * is reported as an IO failure with MediaInfo.EMPTY. The pre-start and stop events do nothing.
 */
package com.belravex.parser;

import android.util.Log;

import com.dranorix.peertopeer.p2p.P2PClient;
import com.belravex.parser.model.MediaInfo;
import com.belravex.parser.callback.ParseCallback;
import com.belravex.parser.callback.ParseCallback.ErrorCode;
import com.belravex.parser.callback.ParseCallback.ParseResult;

public class P2PCallback implements P2PClient.P2PCallback
{
    private String pageUrl = "";
    private ParseCallback callback = null;
    
    public P2PCallback(final String pageUrl, final ParseCallback callback) {
        this.pageUrl = pageUrl;
        this.callback = callback;
        Log.e("VP2PCallBack", "###############");
    }
    
    @Override
    public void onPreStarted(final String ccode) {
    }
    
    /**
     * With a null callback nothing is reported, whatever the play url is.
     */
    @Override
    public void onStarted(final String ccode, final String playUrl) {
        if (this.callback != null) {
            if (playUrl != null && !"".equals(playUrl)) {
                final MediaInfo info = new MediaInfo();
                // The page url is set on the MediaInfo and is also passed as the url argument to
                // onResult.
                info.addSource("SD", playUrl);
                info.setPageUrl(this.pageUrl);
                this.callback.onResult(ParseResult.PARSE_OK, ErrorCode.ERROR_PARSER_NOERROR, info, this.pageUrl);
            }
            else {
                Log.w("VP2PCallBack", "start p2p for channel code: " + ccode + " failed,  playurl: " + playUrl);
                this.callback.onResult(ParseResult.PARSE_FAILED, ErrorCode.ERROR_PARSER_IO, MediaInfo.EMPTY, this.pageUrl);
            }
        }
    }
    
    @Override
    public void onStopped() {
    }
}
