/*
 * Runs Lua-based page parsing on its own worker thread around an existing native Lua state.
 * loadScript reads conf.json from the script directory and records the module lists and the
 * entrance script, then runs those files in the Lua state. submit hands the thread a url and a
 * callback under lock. The run loop wakes, calls the Lua entry functions through callFunction, and
 * reports either the parsed text in a MediaInfo or an error code to the callback. Failures travel
 * as strings that begin with "err", and the loop checks that prefix to choose success or failure.
 */
package com.belravex.parser;

import com.belravex.parser.model.MediaInfo;
import com.belravex.parser.util.Logger;
import com.belravex.parser.callback.ParseCallback;
import com.belravex.parser.callback.ParseCallback.ErrorCode;
import com.belravex.parser.callback.ParseCallback.ParseResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;
import org.keplerproject.luajava.exception.LuaException;

public class LuaParser extends Thread
{
    private final String tag = "LuaParseTask";
    private String scriptPath;
    private final String confFileName = "conf.json";
    /**
     * Gates only logInfo and logError; Logger calls are unconditional.
     */
    private boolean logEnabled = true;
    /**
     * run keeps looping while this is true.
     */
    private boolean running = true;
    /**
     * Guarded by lock. submit sets it, run waits while it is false, and run clears it after the
     * result is delivered.
     */
    private boolean pending = false;
    /**
     * Set when the entrance script loads; getLoaded reads it under synchronized(this).
     */
    private boolean loaded = false;
    /**
     * Set from the "Encrypted" key of conf.json; when true, every script goes through LdoEncFile
     * instead of LdoFile.
     */
    private boolean encrypted = false;
    /**
     * Copied from the proxy in submit. It selects which Lua function callParse calls and is stored
     * in each MediaInfo.
     */
    private boolean paramsMode = false;
    private Object lock = new Object();
    /**
     * File name of the script run last, relative to scriptPath.
     */
    private String entrance = "";
    private ParseCallback callback = null;
    private String url = "";
    /**
     * Reset to "" on each pass of run; when non-empty it is appended to the url as a
     * "#targetBittype=" fragment.
     */
    private String bitType = "";
    private LuaState luaState;
    /**
     * Module file-name lists from conf.json, each relative to scriptPath, and null until parseConf
     * gets that far.
     */
    private String sysModules[] = null;
    private String baseModules[] = null;
    private String socketModules[] = null;
    private String bigSites[] = null;
    private String middleSites[] = null;
    private String smallSites[] = null;
    private String liveSites[] = null;
    
    public LuaParser(int stateIndex)
    {
        this.scriptPath = "";
        Logger.info("LuaParseTask", "init LuaParseTask....");
        // Wraps an already created native state identified by stateIndex rather than creating a new one.
        this.luaState = LuaStateFactory.getExistingState(stateIndex);
        // Opens the standard Lua libraries on the wrapped state before any script runs.
        this.luaState.openLibs();
    }
    
    public boolean getLoaded() {
        synchronized (this) {
            return this.loaded;
        }
    }
    
    /**
     * Stays true from submit until the callback for that request has returned.
     */
    public boolean getPending() {
        synchronized (this.lock) {
            return this.pending;
        }
    }
    
    /**
     * Normalises the directory first, because readConf and every module path append names directly
     * to scriptPath. Returns true only when the entrance script ran.
     */
    public boolean loadScript(String scriptPath) {
        this.setScriptPath(scriptPath);
        return this.loadConfig();
    }
    
    /**
     * url and callback are written before pending is set and notify wakes run; the proxy's
     * paramsMode is copied at this moment.
     */
    public void submit(String url,ParseCallbackProxy callback) {
    	this.url = url;
        this.callback = callback;
        this.paramsMode = callback.paramsMode;
        
        synchronized (this.lock) {
            this.pending = true;
            
            this.lock.notify();
        }
    }
    
    /** Waits for a url handed over by submit() and parses it through the Lua scripts. */
    @Override
    public void run() {
        // Each iteration handles exactly one submitted request and then goes back to waiting.
        while (this.running) {
            try {
            	String data = "";
                
                // Each pass clears the bit type and waits until a request is pending; pending is
                // cleared once that request is answered, so a request submitted before the wait
                // is kept.
                synchronized (this.lock) {
                    this.bitType = "";
                    while (!this.pending) {
                        this.lock.wait();
                    }
                }

                // Example: url "u" with bitType "hd" becomes "u#targetBittype=hd", while onResult
                // still reports the unmodified this.url.
                String tempUrl = this.url;
                if(bitType != "")
                {
                    tempUrl = tempUrl + "#targetBittype=" + this.bitType;
                }
                // Any LuaException from here skips the result handling below and lands in the
                // catch block.
                data = this.callParse(tempUrl, paramsMode);

                MediaInfo info = new MediaInfo();
                info.paramsMode = paramsMode;
                
                // callParse and callFunction encode every failure as text starting with "err"; a
                // "#page_status:404" marker in that text narrows the code to not-found.
                if (data.startsWith("err")) {
                    Logger.warn("LuaParseTask", "error's occured in task! Lua parse failed. Maybe page url is invalid.");
                    
                    ErrorCode code = ErrorCode.ERROR_PARSER_LUA;
                    if (data.contains("#page_status:404")) {
                        code = ErrorCode.ERROR_PARSER_NOTFOUND;
                    }
                    this.callback.onResult(ParseResult.PARSE_FAILED, code, info, this.url);
                }
                else {
                    info.setData(data);
                    this.callback.onResult(ParseResult.PARSE_OK, ErrorCode.ERROR_PARSER_NOERROR, info, this.url);
                }
            }
            catch (Exception e) {
                // Any exception is reported as a Lua failure with a fresh empty MediaInfo.
                this.callback.onResult(ParseResult.PARSE_FAILED, ErrorCode.ERROR_PARSER_LUA, new MediaInfo(), this.url);
                
                e.printStackTrace();
            }
            // Clearing pending only after reporting keeps getPending true for the whole
            // parse-and-report cycle.
            synchronized (this.lock) {
                this.pending = false;
            }
        }
    }
    
    /**
     * In params mode, the text from the params function is the result. Otherwise main(url) runs
     * first and getFinalResult() supplies the returned text.
     */
    private String callParse(String url, boolean isSohu) throws LuaException {
        final String[] args = { url };
        String callStr = null;
        
        if (isSohu) {
            callStr = this.callFunction("get_params_for_sohu", args);
        }
        else {
            callStr = this.callFunction("main", args);
        }
        if (callStr == null) {
            callStr = this.formatError("0109", "null pointer!");
        }
        else {
            // The text from main only gates this step; getFinalResult is called with no arguments
            // and its text replaces it.
            if (!isSohu) {            	
                callStr = this.callFunction("getFinalResult", null);
            }
            // An empty string, "[]" or "{}" counts as no result and becomes error 0103.
            if (callStr.equals("") || callStr.equalsIgnoreCase("[]") || callStr.equals("{}")) {
                callStr = this.formatError("0103", "empty json object");
            }
            Logger.info("LuaParseTask", callStr);
        }
        
        return callStr;
    }
    
    /**
     * Writes straight to android.util.Log under the given tag, bypassing Logger.
     */
    private void logInfo(String tag, String msg) {
        if (this.logEnabled) {
            android.util.Log.i(tag, msg);
        }
    }
    
    private void logError(String tag, String msg) {
        if (this.logEnabled) {
            android.util.Log.e(tag, msg);
        }
    }
    
    /**
     * Example: ("0103", "empty json object") gives "err#errno:0103#errmsg:empty json object",
     * matching the "err" prefix that run checks.
     */
    private String formatError(String errno, String errmsg) {
        return String.format("err#errno:%s#errmsg:%s", errno, errmsg);
    }
    
    /**
     * Reads scriptPath + "conf.json" line by line and joins the lines without separators, so the
     * lines "{" and "}" give "{}". A missing file returns "", and the IO exceptions and Throwable
     * are caught, each returning the text read so far.
     */
    private String readConf() {
        String ret = "";
        try {
            final File f = new File(this.scriptPath + "conf.json");
            if (!f.exists()) {
                Logger.warn("LuaParseTask", "error's occured in loadConf()! missed conf.json!    script path is: " + this.scriptPath);
                return ret;
            }
            BufferedReader bufread;
            final FileInputStream in = new FileInputStream(f);
            if (in != null) {
                final InputStreamReader inputreader = new InputStreamReader(in);
                bufread = new BufferedReader(inputreader);
                String line = "";
                try {
                    while ((line = bufread.readLine()) != null) {
                        ret = ret + line;
                    }
                } finally {
                    // Closing the underlying stream in finally releases the file even when
                    // readLine throws.
                    in.close();
                }
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e2) {
            e2.printStackTrace();
        }
        catch (Throwable th) {
            return ret;
        }
        return ret;
    }
    
    /**
     * Any element for which getString throws is left null in the returned array.
     */
    private String[] toStringArray(JSONArray jsonArray) {
        final int size = jsonArray.length();
        final String[] sArray = new String[size];
        for (int i = 0; i < size; ++i) {
            try {
                sArray[i] = jsonArray.getString(i);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sArray;
    }
    
    /**
     * Empty text gives false. "Encrypted" is optional, and only the exact string "true" enables
     * it. SysModule.Android, BaseModule, SocketModule, the four site arrays and Entrance are
     * required, and a missing one throws JSONException, which returns false.
     */
    private boolean parseConf(final String conf) {
        boolean ret = false;
        if (conf.equals("")) {
            return ret;
        }
        JSONObject confObject;
        JSONArray aSysModule;
        JSONArray aBaseModule;
        JSONArray aSocketModule;
        JSONArray aBigSite;
        JSONArray aMiddleSite;
        JSONArray aSmallSite;
        JSONArray aLiveSite;
        try {
            confObject = new JSONObject(conf);
            if (confObject.has("Encrypted")) {
                final String tmp = confObject.getString("Encrypted");
                if (tmp.equals("true")) {
                    this.encrypted = true;
                }
                else {
                    this.encrypted = false;
                }
            }
            aSysModule = confObject.getJSONObject("SysModule").getJSONArray("Android");
            aBaseModule = confObject.getJSONArray("BaseModule");
            aSocketModule = confObject.getJSONArray("SocketModule");
            aBigSite = confObject.getJSONArray("BigSite");
            aMiddleSite = confObject.getJSONArray("MiddleSite");
            aSmallSite = confObject.getJSONArray("SmallSite");
            aLiveSite = confObject.getJSONArray("LiveSite");
            // Every lookup happens before any list field is assigned, so a missing key leaves the
            // previous entrance and module lists untouched, although encrypted may already have
            // changed.
            this.entrance = confObject.getString("Entrance");
            this.sysModules = this.toStringArray(aSysModule);
            this.baseModules = this.toStringArray(aBaseModule);
            this.socketModules = this.toStringArray(aSocketModule);
            this.bigSites = this.toStringArray(aBigSite);
            this.middleSites = this.toStringArray(aMiddleSite);
            this.smallSites = this.toStringArray(aSmallSite);
            this.liveSites = this.toStringArray(aLiveSite);
            ret = true;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Loads base and socket modules (their status is ignored), then system modules, all of which
     * must succeed, then site modules, then the entrance script. Returns true and sets loaded only
     * when the entrance loads with status 0.
     */
    private boolean loadLuaScripts() throws LuaException {
        boolean ret = false;
        this.loadBaseModules();
        this.loadSocketModules();
        if (this.loadSysModules() != 0) {
            return ret;
        }
        if (this.loadSiteModules() == 0) {
            int err = 0;
            if (this.encrypted) {
                err = this.luaState.LdoEncFile(this.scriptPath + this.entrance);
            }
            else {
                err = this.luaState.LdoFile(this.scriptPath + this.entrance);
            }
            if (err != 0) {
                Logger.warn("LuaParseTask", "error's occured when loading lua! script: " + this.entrance);
                // A failed load leaves its error on top of the stack, and it is logged only when
                // it is a string.
                if (this.luaState.isString(-1)) {
                    final String error = this.luaState.toString(-1);
                    this.logError("LuaParseTask", error);
                }
                return ret;
            }
            Logger.info("LuaParseTask", "all lua script loaded successfully!");
            this.loaded = true;
            ret = true;
        }
        return ret;
    }
    
    private int loadSysModules() {
        return this.loadModules(this.sysModules, true);
    }
    
    private int loadBaseModules() {
        return this.loadModules(this.baseModules, true);
    }
    
    private int loadSocketModules() {
        return this.loadModules(this.socketModules, true);
    }
    
    // Site scripts are optional: failures are logged but never reported.
    private int loadSiteModules() {
        int err = 0;
        this.loadModules(this.bigSites, false);
        this.loadModules(this.middleSites, false);
        this.loadModules(this.smallSites, false);
        this.loadModules(this.liveSites, false);
        return err;
    }
    
    /**
     * Runs each scriptPath + name file in order and ORs the status codes, so the result is nonzero
     * if any load failed (statuses 0 and 3 give 3). With stopOnError the loop ends at the first
     * failure; otherwise later files still run. An exception is printed and the status gathered so
     * far is returned.
     */
    private int loadModules(String[] modules, boolean stopOnError) {
        int ret = 0;
        try {
            for (int i = 0; i < modules.length; ++i) {
                final String module = modules[i];
                int err;
                if (this.encrypted) {
                    err = this.luaState.LdoEncFile(this.scriptPath + module);
                }
                else {
                    err = this.luaState.LdoFile(this.scriptPath + module);
                }
                ret |= err;
                if (err != 0) {
                    Logger.warn("LuaParseTask", "error's occured when loading lua! script: " + module);
                    // setField pops the error value left by the failed load into the global
                    // "result", which is then read back as a string for logging.
                    this.luaState.setField(LuaState.LUA_GLOBALSINDEX, "result");
                    this.logError("lua err: ", this.luaState.getLuaObject("result").getString());
                    if (stopOnError) {
                        break;
                    }
                    continue;
                }
                else {
                    Logger.info("LuaParseTask", "load module success, script: " + module);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Guarantees a trailing slash, so "/sdcard/lua" becomes "/sdcard/lua/".
     */
    private void setScriptPath(String scriptPathName) {
        if (scriptPathName.endsWith("/")) {
            this.scriptPath = scriptPathName;
        }
        else {
            this.scriptPath = scriptPathName + "/";
        }
    }
    
    /**
     * Needs a script path and non-empty conf text. A parse failure or a LuaException during
     * loading ends in false.
     */
    private boolean loadConfig() {
        boolean ret = false;
        if (this.scriptPath != "") {
            final String conf = this.readConf();
            if (conf != "") {
                Logger.info("LuaParseTask", "analyse lua configuration: " + conf);
                if (!this.parseConf(conf)) {
                    Logger.warn("LuaParseTask", "analyse lua configuration failed! return false.");
                }
                else {
                    try {
                        ret = this.loadLuaScripts();
                        if (ret) {
                            synchronized (this) {
                                this.loaded = true;
                            }
                        }
                    }
                    catch (LuaException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * Calls g_setVersion(version) and then g_setDevice(device), reusing one argument array. Their
     * returned texts are ignored, and a LuaException from the first call skips the second.
     */
    public void setVersionDevice(final String version, final String device) {
        try {
            final String[] args = { version };
            this.callFunction("g_setVersion", args);
            args[0] = device;
            this.callFunction("g_setDevice", args);
        }
        catch (LuaException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Calls the global Lua function func with the strings in args (none when args is null) and asks for
     * one result. A string result is returned, and nil or any other type becomes an "err#errno:6"
     * text.
     */
    public String callFunction(String func, String[] args) throws LuaException {
        String ret = "";
        logInfo("LuaParseTask", "callFunction, func => " + func);
        // Pushes the global function and then each argument. call pops them and leaves one result,
        // which every branch below pops, so the stack ends as it began.
        this.luaState.getField(LuaState.LUA_GLOBALSINDEX, func);
        if (args != null) {
            for (int i = 0; i < args.length; ++i) {
                this.luaState.pushString(args[i]);
            }
            this.luaState.call(args.length, 1);
        }
        else {
            this.luaState.call(0, 1);
        }
        if (this.luaState.isString(-1)) {
            ret = this.luaState.toString(-1);
            this.luaState.pop(1);
        }
        else if (this.luaState.isNil(-1)) {
            final String error = "Lua call function return nil, func: " + func;
            this.logError("LuaParseTask", error);
            ret = "err#errno:6#errmsg:" + error;
            this.luaState.pop(1);
        }
        else {
            final String error = "call lua function err, func: " + func;
            this.logError("LuaParseTask", error);
            ret = "err#errno:6#errmsg:" + error;
            this.luaState.pop(1);
        }
        return ret;
    }
}
