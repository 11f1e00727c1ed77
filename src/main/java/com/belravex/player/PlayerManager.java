/*
 * Static entry point for the player library. init runs its body once per process: it keeps the
 * Context, launches the library-update check when ffplay is the configured engine and not yet
 * checked, and always starts the agent thread. createPlayer reads none of that state.
 */
package com.belravex.player;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.belravex.player.VideoPlayer.PlayerType;
import com.belravex.player.core.MediaEventCallback;
import com.belravex.player.core.MediaPlayerType;
import com.belravex.player.core.MoreTvPlayerImpl;

public class PlayerManager {

	private static PlayerType playerType = PlayerType.NATIVE_PLAYER;
	private static boolean initialized=false;
	private static PlayerListener listener=null;	
	/**
	 * Written by LibUpdateThread after init returns, so it reads false until that check finishes.
	 */
	public static boolean libNeedsUpdate=false;
	
	static Context context = null;
	

	
	/**
	 * The playerType argument, not the static field, is what the new MoreTvPlayerImpl receives.
	 */
	public static VideoPlayer createPlayer(PlayerType playerType,final Context context,FrameLayout layout,MediaEventCallback callback,Rect screenSize) {
		
		return new MoreTvPlayerImpl(playerType,context,layout,callback,screenSize);  
		
	}
	

	public static PlayerListener getListener(){
		return listener;
	}

	public static boolean isLibNeedsUpdate(){
		return libNeedsUpdate;
	}
	
	public static void setLibNeedsUpdate(boolean flag){
		libNeedsUpdate = flag;
	}
	
	public static void init(Context c) {
		if(!initialized) {
			initialized = true;
			context = c;
			
			if( PlayerConfig.playerType==MediaPlayerType.INSTANCE_FFPLAY && !PlayerConfig.libChecked ) {
				LibUpdateThread thread = new LibUpdateThread();
				thread.start();
			}

			AgentThread agentThread = new AgentThread("agent_Thread");
			agentThread.start();
		}
	}

}
