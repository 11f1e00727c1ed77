/*
 * Runs player commands one at a time on a dedicated HandlerThread. Public methods post numbered
 * messages, and CommandHandler calls the matching PlayerActions method on that thread in queue
 * order. play, stop and destroy first drop queued open, resume, pause and seek messages so they do
 * not run after the new command. After doDestroy the looper quits, so no later command is handled
 * and the instance cannot be reused.
 */
package com.belravex.player.support;

import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class PlayerCommandHelper {

	private CommandHandler handler;
	private PlayerActions commands;
	private HandlerThread thread;

	public interface PlayerActions {
		public void doResume();
		public void doPause();
		public void doSetTime(long time);
		public void doStop();
		public void doDestroy();
		public void doGetTime();
		public void doSetDataSourceAndPlay(String m3u8url,boolean needAgent,long startTime);
	}

	public PlayerCommandHelper(String name,PlayerActions commands) {

		this.commands = commands;
		thread = new HandlerThread(name);
		// As a daemon, this thread does not keep the process's JVM from exiting.
		thread.setDaemon(true);
		thread.start();
		// getLooper blocks until the thread has prepared its looper, so the handler can be built
		// right after start.
		handler = new CommandHandler(this,thread.getLooper());
	}

	// Message codes: 0 open url, 1 resume, 2 pause, 3 set time, 4 stop, 5 destroy, 6 get time
	public void play(String m3u8Url,boolean needAgent,long startTime){
		// Drops pending open, resume, pause and seek messages so that they cannot act on the new
		// source; queued stop and time requests are kept.
		if(handler.hasMessages(0)){
			handler.removeMessages(0);
		}
		if(handler.hasMessages(1)){
			handler.removeMessages(1);
		}
		if(handler.hasMessages(2)){
			handler.removeMessages(2);
		}
		if(handler.hasMessages(3)){
			handler.removeMessages(3);
		}
		Bundle bundle = new Bundle();
		bundle.putString("key-url", m3u8Url);
		bundle.putBoolean("key-agent", needAgent);
		bundle.putLong("key-offset", startTime);
		Message msg = Message.obtain();

		msg.what = 0;
		msg.setData(bundle);
		handler.sendMessage(msg);

	}

	public void requestTime(){
		handler.sendEmptyMessage(6);
	}

	public void stop(){
		if(handler.hasMessages(0)){
			handler.removeMessages(0);
		}
		if(handler.hasMessages(1)){
			handler.removeMessages(1);
		}
		if(handler.hasMessages(2)){
			handler.removeMessages(2);
		}
		if(handler.hasMessages(3)){
			handler.removeMessages(3);
		}
		// Any earlier queued stop is removed, so only this one stop stays pending.
		if(handler.hasMessages(4)){
			handler.removeMessages(4);
		}
		handler.sendEmptyMessage(4);

	}

	public void resume(){
		handler.sendEmptyMessage(1);
	}

	public void pause(){
		handler.sendEmptyMessage(2);
	}

	public void seek(long time){
		if(time == 0){
			// A zero position is sent as 1000, so seek(0) reaches doSetTime(1000).
			time = 1000;
		}
		Bundle bundle = new Bundle();
		bundle.putLong("key-offset", time);

		Message msg = Message.obtain();
		msg.what = 3;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	public void destroy(){
		if(handler.hasMessages(0)){
			handler.removeMessages(0);
		}
		if(handler.hasMessages(1)){
			handler.removeMessages(1);
		}
		if(handler.hasMessages(2)){
			handler.removeMessages(2);
		}
		if(handler.hasMessages(3)){
			handler.removeMessages(3);
		}
		// Pending stop and time requests are not removed, so they still run before doDestroy.
		handler.sendEmptyMessage(5);
	}

	private static class CommandHandler extends OwnerHandler<PlayerCommandHelper>{

		public CommandHandler(PlayerCommandHelper owner, Looper looper) {
			super(owner, looper);
		}

		@Override
		public void handleMessage(Message msg) {
			PlayerCommandHelper owner = getOwner();
			// If the helper has been collected, the message is only logged and dropped.
			if(owner == null){
				Log.e("PlayerCommandHelper", "owner is null");
			}else if(owner.commands == null){
				Log.e("PlayerCommandHelper", "owner.realCommand is null");
			}else{
				switch (msg.what) {
				case 1:
					owner.commands.doResume();
					break;
				case 2:
					owner.commands.doPause();
					break;
				case 3:
					owner.commands.doSetTime(msg.getData().getLong("key-offset"));
					break;
				case 4:
					owner.commands.doStop();
					break;
				case 5:
					owner.commands.doDestroy();
					// Quitting ends the thread's loop and discards any messages still queued.
					owner.thread.getLooper().quit();
					break;
				case 6:
					owner.commands.doGetTime();
					break;
				case 0:{
					owner.commands.doSetDataSourceAndPlay(msg.getData().getString("key-url"),
							msg.getData().getBoolean("key-agent"),
							msg.getData().getLong("key-offset"));
					break;
				}
				}
			}

		}

	}

}
