/*
 * Routes a page URL to one of three outcomes: a direct single-source result, a P2P channel, or a
 * pool of Lua virtual machines running a parse script. init must run after setContext and before
 * parse: it builds the VM pool, picks the local or remote script, loads it into every VM and only
 * then sets luaReady, which parse checks first. P2P readiness is shared with UpdateListener
 * through p2pReady, guarded by this object's monitor, so whichever of init or the update callback
 * sees the library ready first initialises the client. Each parse first stops the channel recorded
 * in currentChannelUrl when P2P is ready.
 */
package com.belravex.parser;

import android.content.Context;
import android.util.Log;

import com.dranorix.library.LibraryManager;
import com.dranorix.peertopeer.p2p.P2PClient;
import com.belravex.parser.callback.ParseCallback;
import com.belravex.parser.callback.ParseCallback.ErrorCode;
import com.belravex.parser.callback.ParseCallback.ParseResult;
import com.belravex.parser.model.MediaInfo;
import com.belravex.parser.update.LuaScriptUpdater;
import com.belravex.parser.util.Logger;

import org.keplerproject.dynamic.DynamicManager;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

public class VideoParser {

	private static VideoParser instance = null;
	
	public Context context = null;
	public P2PClient p2pClient = null;
	public LibraryManager libraryManager;
	/**
	 * Package-private so UpdateListener can set it; init and the callback change it under this
	 * object's monitor, and release clears it.
	 */
	boolean p2pReady = false;

	/**
	 * Size of the Lua VM pool; both the LuaState loop and the LuaParser array use it.
	 */
	private final int vmCount = 3;
	private LuaParser[] luaParsers = null;
	/**
	 * Stays false if any VM failed to load the script, which makes every parse fail with
	 * ERROR_PARSER_LUANOTREADY.
	 */
	private boolean luaReady = false;
	/**
	 * Passed to LuaScriptUpdater as its encrypted flag.
	 */
	private boolean forceUpdate = false;
	/**
	 * When non-empty, init hands it to LuaScriptUpdater.setLibDir.
	 */
	private String libDir = "";
	private String deviceType = "";
	private String currentChannelUrl = "";
	
	public static VideoParser getInstance() {
		if (instance == null)
			instance = new VideoParser();
		return instance;
	}

	private VideoParser() {
		
	}
	
	public void setContext(Context context){
		this.context = context;
	}

	/**
	 * Returns true only when every VM loaded the chosen script; P2P setup errors are caught
	 * separately and do not change the result.
	 */
	public boolean init() {
		
		boolean initSuccess = false;
		try {
		
			if (deviceType == "") {
				deviceType = "moretv";
			}
			Logger.info("VideoParser",
					"lua module version: " + "LUA_ARCHITECTURE_3.0.0_ADVINCED");
			Logger.info("VideoParser", "lua module device: " + deviceType);
			
			Logger.info("VideoParser",
					"call VideoParser Init....");
			createVmGroup();

			LuaScriptUpdater localLua = new LuaScriptUpdater(context);
			localLua.encrypted = forceUpdate;
			localLua.deviceType = this.deviceType;

			if (this.libDir != "") {
				LuaScriptUpdater.setLibDir(this.libDir);
			}

			// Uses the local script when no update is needed or the update fails, otherwise the
			// remote one, marked new so it is committed only after the VMs accept it.
			String selectedLuaScript;
			boolean isNewVersion = false;
			if (!localLua.needsUpdate()) {
				selectedLuaScript = localLua.getLocalVersion();
				Logger.info("VideoParser", "no need to update! already in latest version");
			} else {
				Logger.info("VideoParser", "need update!");
				if (!localLua.update()) {
					Logger.info("VideoParser", "lua update fialed! use local version!");
					selectedLuaScript = localLua.getLocalVersion();
				} else {
					selectedLuaScript = localLua.loadRemote();
					isNewVersion = true;
				}
			}

			boolean isReady = true;
			// isReady short-circuits: if VM 0 loads and VM 1 fails, VM 2 is never loaded, no later
			// VM gets version info, and init returns false.
			for (int i = 0; i < vmCount; i++) {
				isReady = isReady && this.luaParsers[i].loadScript(selectedLuaScript);
				if (isReady) {
					this.luaParsers[i].setVersionDevice("LUA_ARCHITECTURE_3.0.0_ADVINCED", deviceType);
				}
			}

			if (isReady && isNewVersion) {
				localLua.commit();
			}
			this.luaReady = isReady;
			
			initSuccess = isReady;

			// Its own catch keeps a P2P setup failure from discarding the Lua result.
			try{
				
				DynamicManager.getInstance().init(context);
				
				libraryManager = LibraryManager.getInstance(context);
				p2pClient = P2PClient.getInstance();
				libraryManager.upgradeLibrary(p2pClient, updateListener);
				// When the library is not ready yet, p2pReady is set later by
				// UpdateListener.onLibraryUpdateSuccess; whichever comes first initialises P2P.
				synchronized (this) {
					if(!p2pReady && libraryManager.isLibraryReady(p2pClient)){
						p2pClient.init(context);
						p2pReady = true;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			Logger.error("VideoParser", Logger.TAG + " error's occured in Init() " + Logger.TAG);
			e.printStackTrace();
			Logger.error("VideoParser", Logger.TAG + " error end " + Logger.TAG);
		} catch (UnsatisfiedLinkError ex) {
			Logger.error("VideoParser",
					Logger.TAG + " error's occured in Init() when load library" + Logger.TAG);
			ex.printStackTrace();
			Logger.error("VideoParser", Logger.TAG + " error end " + Logger.TAG);
		} catch (Throwable t) {
			// any other error ends the initialisation
			t.printStackTrace();
		}
	
		return initSuccess;
	}
	
	/**
	 * Initialised when the singleton is constructed, so the listener already holds this instance
	 * when init passes it to upgradeLibrary.
	 */
	private LibraryManager.LibraryUpdateListener updateListener = new UpdateListener(this);
	
	/**
	 * Clears p2pReady so later P2P parses report failure; does nothing when no client was created.
	 */
	public void release(){
		Log.i("VideoParser", "mP2PClient = " + p2pClient);
		if(p2pClient != null){
			p2pClient.shutdown();
			p2pReady = false;
		}
	}
	
	private void startP2PChannel(String url, ParseCallback cb){

		if(p2pReady){
			Log.i("VideoParser", "startP2PChannel");
			currentChannelUrl = url.substring("mp2p://".length());
			P2PCallback p2pCallback = new P2PCallback(url, cb);
			p2pClient.startP2P(currentChannelUrl, p2pCallback);
		}else{
			MediaInfo resNull = new MediaInfo();
			if (cb!=null) {
				cb.onResult(ParseResult.PARSE_FAILED, ErrorCode.ERROR_PARSER_LUANOTREADY, resNull, url);

			}
		}
	
	}
	
	public void parse(String page, ParseCallback cb) {
		// Every result goes through the proxy, which also holds the original page.
		ParseCallbackProxy pcb = new ParseCallbackProxy(cb, page);
		
		if (!currentChannelUrl.equals("") && p2pReady) {
			p2pClient.stopP2P(currentChannelUrl);
			currentChannelUrl = "";
		}
		
		if (!this.isLuaReady()) {
			Logger.error("VideoParser", "error's occured in Parse()! Lua Module is not available. Maybe call Init() failed.");
			MediaInfo resNull = new MediaInfo();
			pcb.onResult(ParseResult.PARSE_FAILED, ErrorCode.ERROR_PARSER_LUANOTREADY, resNull, page);
			return;
		}
		
		// Only URLs ending in one of three flags reach the Lua VMs; other URLs go to P2P or come
		// back unchanged as a single SD source.
		if (!isSpecialFlagUrl(page)) {
			if (page.startsWith("mp2p://")) {
				startP2PChannel(page, pcb);
			} else {
				MediaInfo info = new MediaInfo();
				info.addSource("SD", page);
				info.setPageUrl(page);
				pcb.onResult(ParseResult.PARSE_OK, ErrorCode.ERROR_PARSER_NOERROR, info, page);
			}
			return;
		}
		
		// First VM that is not pending, or null when all three are busy.
		LuaParser parser = this.acquireFreeVm();
		if (parser != null) {
			String strippedPage = stripFlags(page);
			if (parser.getLoaded()) {
				Logger.info("VideoParser", "start parse, page: "+ page);
				parser.submit(strippedPage, pcb);
			} else {
				Logger.error("VideoParser", "error's occured in Parse()! Selected lua virtual machines is already running!");
			}
		} else {
			Logger.error("VideoParser", "error's occured in Parse()! Not enough lua virtual machines. Maybe call Parse() too fast.");
			MediaInfo rets = new MediaInfo();
			pcb.onResult(ParseResult.PARSE_FAILED, ErrorCode.ERROR_PARSER_NOVALIDLUAVM, rets, page);

		}
	}
	
	public boolean isLuaReady() {
		return this.luaReady;
	}
	
	private boolean isSpecialFlagUrl(String url) {
		// Suffix test only: a flag elsewhere in the URL does not count.
		return url.endsWith("&flag=.moretv") || url.endsWith("&flag=.analyze") || url.endsWith("&flag=.ganalyze");
	}
	
	/**
	 * replace removes every occurrence, not just the trailing one.
	 */
	private String stripFlags(String url) {
		String result = url;
		try {
			result = result.replace("&flag=.moretv", "");
			result = result.replace("&flag=.analyze", "");
			result = result.replace("&flag=.ganalyze", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private LuaParser acquireFreeVm() {
		for (int i = 0; i < this.luaParsers.length; i++) {
			if (!this.luaParsers[i].getPending()) {
				return this.luaParsers[i];
			}
		}
		return null;
	}
	
	/**
	 * Registers vmCount native Lua states with the factory, then starts one LuaParser per index.
	 */
	private void createVmGroup() {
		Logger.info("VideoParser", "create lua virtual machine group....");
		for (int i = 0; i < vmCount; i++) {
			LuaState s = LuaStateFactory.newLuaState();
			LuaStateFactory.insertLuaState(s);
		}
		this.luaParsers = new LuaParser[vmCount];
		for (int i = 0; i < this.luaParsers.length; i++) {
			LuaParser luaParser = new LuaParser(i);
			luaParser.start();
			this.luaParsers[i] = luaParser;
		}
	}

}
