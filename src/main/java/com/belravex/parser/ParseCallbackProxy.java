/*
 * Sits between a parser and the client's callback. Each result is logged by outcome, its error
 * code is written into the MediaInfo, and it is forwarded with a reported url in place of the url
 * the parser passes. paramsMode is a public flag that LuaParser.submit copies to choose its Lua
 * entry function.
 */
package com.belravex.parser;

import android.util.Log;

import com.belravex.parser.model.MediaInfo;
import com.belravex.parser.callback.ParseCallback;

public class ParseCallbackProxy implements ParseCallback
{
    public boolean paramsMode = false;
    private ParseCallback delegate = null;
    private String reportedUrl = null;
    
    public ParseCallbackProxy(final ParseCallback callback, final String pageUrl) {
        this.delegate = callback;
        this.reportedUrl = pageUrl;
    }
    
    @Override
    public void onResult(final ParseResult result, final ErrorCode ec, MediaInfo mInfo, final String url) {
        if (result == ParseResult.PARSE_OK) {
            Log.d("ParseCallbackProxy", "parser success");
        }
        else {
            Log.e("ParseCallbackProxy", "parser error. error code: " + ec.getCode());
        }
        // Without a delegate the result is only logged and then dropped.
        if (this.delegate == null) {
            Log.e("ParseCallbackProxy", "parse callback not registed!");
        }
        else {
            // The first result fixes the reported url. With no page url given, it becomes the url
            // plus "&flag=.moretv" (e.g. "p?id=1" gives "p?id=1&flag=.moretv") and is reused
            // afterwards.
            if (this.reportedUrl == null) {
            	this.reportedUrl = url + "&flag=.moretv";
            }
            // A null MediaInfo is replaced by a fresh one so the error code can always be recorded
            // before forwarding.
            if (mInfo == null) {
                mInfo = new MediaInfo();
            }
            mInfo.setErrorCode(ec);
            this.delegate.onResult(result, ec, mInfo, this.reportedUrl);
        }
    }
}
