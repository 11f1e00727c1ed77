/*
 * Wraps a native peer-to-peer library loaded from a folder set at runtime. setLibFolder must get a
 * non-empty path before getInstance, which otherwise returns null; the first instance loads the
 * library from that folder. start runs the native start and play-URL lookup on an AsyncTask and
 * broadcasts P2P_MSG_ACTION intents before and after it. The other methods call native functions
 * on the caller's thread.
 */
package com.dranorix.peertopeer.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

public class P2PJni {
	private static final String TAG = "P2PJni";
	
	private static P2PJni sInstance = null;
	public  static final String P2P_MSG_ACTION = "com.belravex.peertopeer.msg";
	
	/**
	 * Writes the shared mContext field, so the context of the latest start call is the one
	 * broadcasts use.
	 */
	private class StartTask extends AsyncTask {

		private String url;
		public StartTask(String url, Context context) {
			this.url = url;
			mContext = context;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Intent intent = new Intent();
    		intent.setAction(P2P_MSG_ACTION);
    		intent.putExtra("type", "onPreStarted");
    		intent.putExtra("code", "code");
    		intent.putExtra("url", "");
    		mContext.sendBroadcast(intent);
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return startNative((Void[]) params);
		}

		protected String startNative(Void... params) {
			String result = "";
			Log.d(TAG, "starting " + url);
			// The play URL is fetched only if the native start succeeds; otherwise the result is
			// an empty string.
			boolean ret = nativeStart(url);
			if (ret)
				result = nativeGetPlayUrl(url);
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			broadcastResult((String) result);
		}

		protected void broadcastResult(String result) {
    		Intent intent = new Intent();
    		intent.setAction(P2P_MSG_ACTION);
    		intent.putExtra("type", "onStartedCompleted");
    		// Here code holds the requested url and url holds the play URL, empty on failure.
    		intent.putExtra("code", url);
    		intent.putExtra("url", result);
    		mContext.sendBroadcast(intent);
			super.onPostExecute(result);
		}
	}

	public static void setLibFolder(String path){
		sLibFolder = path;
	}
	
	public static String getLibFolder()
	{
		return sLibFolder;
	}
	
	/**
	 * With an empty library folder no instance is made and null is returned, so a later call after
	 * setLibFolder can still create it.
	 */
	public static P2PJni getInstance(){
		if(sInstance == null){
			synchronized (P2PJni.class) {
				if(sInstance == null){
					if(!sLibFolder.isEmpty())
					    sInstance = new P2PJni();
				}
			}
		}
		return sInstance;
	}

	static private String sLibFolder = "";
	
	private P2PJni() {
		if(!sLibFolder.isEmpty())
			System.load(sLibFolder + "/libmoretvp2p.so");
	}
	
	public void setContext( Context context )
	{
		mContext = context;
	}
	
	public void initP2P( String dataPath ) {
		nativeInit(dataPath);
	}

	public String getP2pPlayUrl(String url) {
		return nativeGetPlayUrl(url);
	}

	private Context mContext = null;
	
	public void start(String url , Context context) {
		(new StartTask(url, context)).execute(new Void[0]);
	}

	public void stop(String url) {
		nativeStop(url);
	}

	public void destroy() {
		nativeUninit();
	}
	
	private native void nativeInit(String dataPath);
	private native boolean nativeStart(String url);
	private native boolean nativeStop(String url);
	private native String nativeGetPlayUrl(String url);
	private native void nativeUninit();
}
