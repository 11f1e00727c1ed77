/*
 * Plays a media URL through the Android MediaPlayer and shows its video in a SurfaceView that the
 * constructor adds to the given FrameLayout. Public requests such as play, pause, seek and stop go
 * to a PlayerCommandHelper, which is built with SysWrappedPlayerCommand as its actions, and those
 * actions drive the MediaPlayer. The MediaPlayer's listener callbacks update the shared state
 * fields (mPlayerState, mStartWhenPrepared, mSeekWhenPrepared, buffering flags, video size) and
 * pass events on to the MediaEventCallback. Playback needs a surface: a play request without one
 * only stores the URL, and surfaceCreated replays it. A timer polls the position once a second and
 * reports progress.
 */
package com.belravex.player.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.belravex.player.util.Logger;
import com.belravex.player.support.PlayerAgentCallback;
import com.belravex.player.support.PlayerCommandHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class SysMediaPlayer implements MediaPlayerInterface {
	private static final String TAG = "SysMediaPlayer";
	/**
	 * Interned string literal used as a lock, guarding mSurfaceHolder between the surface
	 * callbacks and doSetDataSourceAndPlay.
	 */
	private static final String SYNC_STRING = "SystemMediaPlayerSync";
	
	/**
	 * Values for the aspect-ratio request that setVideoRatioForHisi builds; FULLSCREEN is also the
	 * value any unmapped display mode gets, since its local starts at 0.
	 */
	private static final int HI_ASPECT_RATIO_FULLSCREEN = 0;
	private static final int HI_ASPECT_RATIO_4TO3 = 1;
	private static final int HI_ASPECT_RATIO_16TO9 = 2;
	private static final int HI_ASPECT_RATIO_SQUARE = 3;
	
	/**
	 * Holder of the live surface, set in surfaceCreated and cleared in surfaceDestroyed; while it
	 * is null, doSetDataSourceAndPlay stops after storing the URL.
	 */
	SurfaceHolder mSurfaceHolder = null;


	/**
	 * Replaced by renewMediaplayer and set to null by doDestroy, which is why nearly every method
	 * checks it for null first.
	 */
	MediaPlayer mMediaPlayer = null; 
	private FrameLayout mViewHolder = null;
	private SurfaceView mSurfaceView;
	/**
	 * Last video region in pixels; -1 marks "never set", so the first setVideoRegion call only
	 * takes its early return if it asks for -1 values.
	 */
	private int region_x = -1;
	private int region_y = -1;
	private int region_w = -1;
	private int region_h = -1;
	/**
	 * Video size reported by the player; 0 means not known yet, and each new source resets it to
	 * 0.
	 */
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	
	/**
	 * Display mode stored by setDisplayMode and read only by setVideoRegion's aspect-ratio step.
	 */
	private int mCurrentSize = 0;
	
	MediaEventCallback mediaEventCallback = null;
	/**
	 * Length in ms, -1 while unknown; refreshed by onPrepared and by each doGetTime poll, and the
	 * progress event is sent only while it is above 0.
	 */
	long mDuration = -1;
	/**
	 * True between MEDIA_INFO_BUFFERING_START and MEDIA_INFO_BUFFERING_END; buffering percentages
	 * are forwarded only while it is set.
	 */
	private boolean isBuffering = false;
	/**
	 * Set when onPrepared arrives during buffering, so the PREPARED and STARTPLAY events are held
	 * back until BUFFERING_END sends them.
	 */
	private boolean skipOnprepareNotifyWhileBuffering = false;
	
	

	/**
	 * URL kept so surfaceCreated can start it once a surface exists; stop and doDestroy clear it.
	 */
	String url_to_play = null;
	boolean mUseAgent = false;
	/**
	 * Set by doStop so the completion and error callbacks caused by stopping send no events;
	 * cleared only after a new prepareAsync has begun.
	 */
	private boolean skip_complete_message = false;
	
	PlayerAgentCallback mHttpAgentCallback = null;
	/**
	 * Runs once prepareAsync finishes: records the length, applies any pending seek, fixes the
	 * surface buffer to the video size, then attaches the display and starts only if a surface
	 * exists and a start is still wanted.
	 */
	private class MyOnPreparedListener implements OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			Logger.debug(TAG, "onPrepared mSeekWhenPrepared " + mSeekWhenPrepared + " mStartWhenPrepared " + mStartWhenPrepared);

			mPlayerState = STATE_PREPARED;
			// Known from here on, so the start event already gives the length.
			mDuration = mp.getDuration();
			// While buffering, the PREPARED event is deferred to the BUFFERING_END branch of
			// onInfo instead of being sent now.
			if( isBuffering == true ){
				skipOnprepareNotifyWhileBuffering  = true;
			}else{
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PREPARED, null);
			}


			// A start offset from doSetDataSourceAndPlay, doSetTime or surfaceDestroyed is applied
			// here; clearing it to 0 keeps it from being applied again on the next prepare.
			if( mSeekWhenPrepared != 0 ){
				mMediaPlayer.seekTo(mSeekWhenPrepared);
				mSeekWhenPrepared = 0 ;
			}

			// Audio-only streams report 0 by 0, so the size is taken only when both sides are
			// positive and the surface keeps its own size otherwise.
			if( (mp.getVideoWidth() > 0) && (mp.getVideoHeight() > 0 )){
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				mSurfaceView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
			}

			// Sent even when the size stayed 0, so a listener always learns the size state after
			// preparing.
			mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_SIZE_CHANGED, null);
			Logger.debug(TAG, "onPrepared video size: " + mVideoWidth + "/" + mVideoHeight);

			try{
				// Without a surface, or after a pause while preparing, the player stays
				// STATE_PREPARED, and doResume can start it later.
				if( mSurfaceHolder != null ){
					// The display is attached again here because reset in doSetDataSourceAndPlay
					// clears it from the player.
					mMediaPlayer.setDisplay(mSurfaceHolder);
					mMediaPlayer.setScreenOnWhilePlaying(true);
					if( mStartWhenPrepared == false ){
						return;
					}
					mMediaPlayer.start();
					mPlayerState = STATE_PLAYING;

					if( skipOnprepareNotifyWhileBuffering == false ){
						mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_STARTPLAY, null);
					}


				}
			}
			catch (Exception e) {
				Logger.debug(TAG, " onPrepared Exception: " + mPlayerState);
				mPlayerState = STATE_PREPARED;
			}
			

		}
	}

	/**
	 * Converts a MediaPlayer error into one EVENT_MEDIA_PLAY_ERROR, whose bundle carries type,
	 * what, extra and a joined "type_what_extra" string; returning true tells MediaPlayer the
	 * error was handled, so it does not also call onCompletion.
	 */
	private class MyOnErrorListener implements OnErrorListener {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Logger.info(TAG, "onError what=" + what + " extra=" + extra);
			// A second error before the state leaves STATE_ERROR is swallowed, so the listener
			// gets one error event per failure.
			if( mPlayerState == STATE_ERROR ){
				return true;
			}

			mPlayerState = STATE_ERROR;

			// Remembers the playback position at the moment of failure, only when the player was
			// still playing.
			if( mp.isPlaying() ){
				timeWhenErrorOccurred = mp.getCurrentPosition(); 
			}

			// Errors raised while a stop is in progress send no event and also skip the recovery
			// steps below.
			if( skip_complete_message == false){
			
				Bundle bundle = new Bundle();
				bundle.putInt("type", MediaEventCallback.ERROR_PLAYER_SYS);
				bundle.putInt("what", what);
				bundle.putInt("extra", extra);
				bundle.putString("BIString", String.valueOf(MediaEventCallback.ERROR_PLAYER_SYS) + "_" + String.valueOf(what) + "_" + String.valueOf(extra) );
				
			
				// A dead media server leaves the instance unusable, so it is replaced by a fresh
				// one in STATE_IDLE, with its listeners attached again.
				if(( MediaPlayer.MEDIA_ERROR_SERVER_DIED == what )){
					bundle.putInt("media_error_server_idle", what );
					renewMediaplayer();
				} else if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN) && (extra == MediaPlayer.MEDIA_ERROR_SYSTEM)) {
					// reset returns the player to its Idle state, the one state in which
					// setDataSource is allowed again.
					mMediaPlayer.reset();
					mPlayerState = STATE_IDLE;
				} else if ( ( what == MediaPlayer.MEDIA_ERROR_IO)){
					mMediaPlayer.reset();
					mPlayerState = STATE_IDLE;
				} 

				// An error whose what code is -38 changes the state but sends no event.
				if( what != -38){
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, bundle);			
				}
			}

			return true;
		}
	}
	
	/**
	 * Start or resume position in ms, used by onPrepared once the player is ready; 0 means none.
	 */
	int mSeekWhenPrepared;

	/**
	 * Forwards the buffered percent in a "percent" bundle, only during a buffering phase marked by
	 * onInfo.
	 */
	private class MyOnBufferingUpdateListener implements OnBufferingUpdateListener {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if( isBuffering == true ){
				Bundle bundle = new Bundle();
				bundle.putInt("percent", percent);
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING, bundle);
			}

		}
	}
	
	/**
	 * Maps MediaPlayer info codes to player events and keeps isBuffering in step; returning false
	 * leaves the codes to any other handling MediaPlayer does.
	 */
	private class MyOnInfoListener implements OnInfoListener {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			
			switch( what ){
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				Logger.debug(TAG, "MEDIA_INFO_BUFFERING_START");
				isBuffering = true;

				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING_START, null);
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				Logger.debug(TAG, "MEDIA_INFO_BUFFERING_END");
				isBuffering = false;

				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING_END, null);
				// Sends the events onPrepared held back. Example: onPrepared arrives with
				// isBuffering true, the flag is set, and here PREPARED then STARTPLAY are sent and
				// the flag is cleared.
				if( skipOnprepareNotifyWhileBuffering == true){					
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PREPARED, null);
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_STARTPLAY, null);
					skipOnprepareNotifyWhileBuffering  = false;
				}
				break;
			// Bad interleaving is reported as a play error with no bundle, unlike the errors from
			// onError.
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				Logger.debug(TAG, "MEDIA_INFO_BAD_INTERLEAVING");
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, null);
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				// A warning only: the decoder falls behind for a while and playback goes on.
				Logger.debug(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				Logger.debug(TAG, "MEDIA_INFO_NOT_SEEKABLE");
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_NOT_SEEKABLE, null);
				break;
			default:
				Logger.debug(TAG, "default what" + what + " " + extra);
				break;
			}
				
			// Returning false also applies to the codes handled above.
			return false;
		}
	}
	
	/**
	 * Starts playback after a seek finishes, unless a pause has cleared mStartWhenPrepared or the
	 * player is in another state.
	 */
	private class MyOnSeekCompleteListener implements OnSeekCompleteListener {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			Logger.info(TAG, "onSeekComplete: mPlayerState = " + mPlayerState);

			if( (mStartWhenPrepared == true) 
				&& (mPlayerState == STATE_PREPARED || mPlayerState == STATE_PLAYING) ){
				mMediaPlayer.start();
			}
		}
	}
	
	/**
	 * Reacts only to a real change with positive sides; an identical or zero size neither resizes
	 * the surface buffer nor sends an event.
	 */
	private class MyOnVideoSizeChangedListener implements OnVideoSizeChangedListener {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			Logger.info(TAG, "onVideoSizeChanged" + width + " " + height);
			if( (mVideoWidth != width || mVideoHeight != height) && height > 0 && width >0  ) {
				mVideoWidth = width;
				mVideoHeight = height;
				mSurfaceView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
				mSurfaceView.requestLayout();
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_SIZE_CHANGED, null);
			}
			
		}
	}
	
	/**
	 * Reports the end of playback unless an error came first or doStop is resetting the player.
	 */
	private class MyOnCompletionListener implements OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Logger.info(TAG, "onCompletion");
			
			if( mPlayerState!=STATE_ERROR  && skip_complete_message != true ) {
				mPlayerState = STATE_ENDED;
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_COMPLETE, null);
			}else{
				Logger.debug(TAG, "skip onCompletion");	
			}
		}
	}
	
	
	
	
	/**
	 * The actions the command helper calls; each one works on the current mMediaPlayer and keeps
	 * mPlayerState in line with MediaPlayer's state machine.
	 */
	private class SysWrappedPlayerCommand implements PlayerCommandHelper.PlayerActions
	{
		@Override
		public void doSetDataSourceAndPlay(String  mrl,boolean useAgent,long startTime) {

			// Stopping first sets skip_complete_message, so the old source's late completion or
			// error sends no event.
			doStop();
			try {
				// The parameters are stored before the surface check, so surfaceCreated can replay
				// this same request when the surface appears.
				mSeekWhenPrepared = (int) startTime;
				mUseAgent = useAgent;
				url_to_play = mrl;
				
				// Checked under the lock shared with the surface callbacks, so a surface being
				// created or destroyed at this moment is seen consistently.
				synchronized(SYNC_STRING){
					Logger.debug(TAG, "playUrlInternal SYNC_STRING");
					if(mSurfaceHolder == null ){
						Logger.debug(TAG, "playUrlInternal SYNC_STRING return");

						return;
					}
				}
				Logger.debug(TAG, "playUrlInternal SYNC_STRING end");
				
				String url = mrl;
				// With an agent callback and useAgent set, the URL handed to the player is the one
				// returned by startAgent, not mrl.
				if( (mHttpAgentCallback != null) && (useAgent == true)) {
					url = mHttpAgentCallback.startAgent(mrl);
				}
				
				Logger.debug(TAG,"doSetDataSourceAndPlay " + url + " useAgent:" + useAgent + " offset:" + startTime );

				// Per-source flags are reset here so a buffering phase, error or size from the
				// previous source does not leak into this one.
				mStartWhenPrepared = true;
				isBuffering = false;
				skipOnprepareNotifyWhileBuffering = false;
				timeWhenErrorOccurred = 0;
				mDuration = -1;
				mVideoWidth = 0;
				mVideoHeight = 0;
				if( mMediaPlayer != null ){
					// setDataSource is valid only in Idle, so the player is reset first whatever
					// state it was left in.
					mMediaPlayer.reset();
					mPlayerState = STATE_IDLE;
					mMediaPlayer.setDataSource(mContext, Uri.parse(url));
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);	
					// Preparation is asynchronous; onPrepared continues the start once it
					// finishes, and mPlayerState stays STATE_PREPARING until then.
					mMediaPlayer.prepareAsync();
					mPlayerState = STATE_PREPARING;
					// Cleared only after the new prepare has begun, so callbacks from the stopped
					// source stay suppressed.
					skip_complete_message = false;
				}
				Logger.debug(TAG, "play url end ");
				
				m_CurrentTime = -1;
				mDuration = -1;
			} catch (IllegalArgumentException e) {
				// Each failure is reported as a play error with no bundle and leaves mPlayerState
				// at whatever the last completed step set.
				e.printStackTrace();
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, null);
			} catch (SecurityException e) {
				e.printStackTrace();
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, null);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, null);
			} catch (IOException e) {
				e.printStackTrace();
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, null);
			} catch (NullPointerException e) {
				e.printStackTrace();
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, null);
			}
		}

		/**
		 * Stops and resets the player and stops the agent if one was used; in STATE_IDLE,
		 * STATE_ERROR or STATE_TOBEDESTROY it does nothing.
		 */
		@Override
		public void doStop() {
			if( mMediaPlayer  != null ){
				Logger.debug(TAG, "stop called in state " +mPlayerState);

				
				try{
					if( mPlayerState==STATE_PLAYING || mPlayerState==STATE_PREPARED || mPlayerState==STATE_PREPARING
						|| mPlayerState==STATE_PAUSED || mPlayerState==STATE_ENDED )
					{
						skip_complete_message = true;
						// MediaPlayer.stop is not valid in the Preparing state, so a pending
						// prepare is cancelled by reset alone.
						if( mPlayerState != STATE_PREPARING){
							mMediaPlayer.stop();
						}
						mMediaPlayer.reset();
						mPlayerState = STATE_IDLE;
						// The agent is stopped only when the current source was started through
						// it.
						if( (mHttpAgentCallback != null) && ( mUseAgent == true) ){
							mHttpAgentCallback.stopAgent();
						}
					}
				}catch(IllegalStateException e ) {
					e.printStackTrace();
					mPlayerState = STATE_ERROR;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					mPlayerState = STATE_ERROR;
				}
				
				Logger.debug(TAG, "stop end in state " +mPlayerState);

			}
		}

		@Override
		public void doResume() {
			if( mMediaPlayer  != null ){
				
				Logger.debug(TAG, "play called in state " +mPlayerState);
				
				// In any other state only the wish to play is recorded. It is read by
				// onPrepared, onSeekComplete and isPaused.
				if( (mPlayerState == STATE_PREPARED) || (mPlayerState == STATE_PAUSED) || (mPlayerState == STATE_ENDED)){
					// From STATE_PREPARED this is the start onPrepared held back, with its event 106.
					boolean heldStart = (mPlayerState == STATE_PREPARED);
					// Start is valid in Prepared, Paused and PlaybackCompleted, so a finished
					// source plays again.
					mMediaPlayer.start();
					mPlayerState = STATE_PLAYING;
					mStartWhenPrepared = true;

					// Tells the agent that playback is running again, the counterpart of
					// NotifyPlayBuffering in doPause.
					if( mHttpAgentCallback != null )
						mHttpAgentCallback.NotifyPlayBufferDone();
					if( heldStart )
						mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_STARTPLAY, null);
					
				}else {
					mStartWhenPrepared = true;
				}
			}
		}

		/**
		 * Pauses a running or finished player; before playback starts it only clears the wish to
		 * start, so onPrepared and onSeekComplete will not start it.
		 */
		@Override
		public void doPause() {

			if( mMediaPlayer  != null ){
				Logger.debug(TAG, "pause called in state " +mPlayerState);

				
				if( mPlayerState == STATE_PAUSED) {
					// already paused, nothing to do
				}else if( (mPlayerState == STATE_PLAYING) || (mPlayerState == STATE_ENDED) ){
					mMediaPlayer.pause();
					mPlayerState = STATE_PAUSED;
					// The position goes to the agent in whole seconds. Example: 65432 ms becomes
					// 65.
					if( mHttpAgentCallback != null )
						mHttpAgentCallback.NotifyPlayBuffering(mMediaPlayer.getCurrentPosition()/1000);
				}else {
					mStartWhenPrepared = false;
				}
			}
		}

		/**
		 * Refreshes m_CurrentTime and mDuration from the player; called from the timer through the
		 * command helper.
		 */
		@Override
		public void doGetTime() {
			Logger.debug(TAG, "doGetTime " + m_CurrentTime);
			try {
				// The state range works because of the constants' order: above 1 and below 5
				// admits exactly STATE_PREPARED, STATE_PLAYING and STATE_PAUSED (2, 3, 4).
				if(mMediaPlayer != null && mPlayerState > STATE_PREPARING && mPlayerState < STATE_ENDED){
					m_CurrentTime = mMediaPlayer.getCurrentPosition();
					mDuration = mMediaPlayer.getDuration();
				}

			} catch (Exception e) {
				Logger.debug(TAG,"mMediaPlayer.getCurrentPosition() Error");
			}
		}

		@Override
		public void doSetTime(long time) {
			if( mMediaPlayer  != null ){
				Logger.debug(TAG, "setTime called in state " + mPlayerState);
				
				// Seeking is only done in states where the player has a prepared source; otherwise
				// the offset waits for onPrepared.
				if( (mPlayerState == STATE_PREPARED) || (mPlayerState==STATE_PLAYING) || (mPlayerState == STATE_PAUSED) 
						|| (mPlayerState == STATE_ENDED ) ) {
					Logger.info(TAG, "do seek to " + time );		
					mMediaPlayer.seekTo((int)time);
					// Stored at once, so getTime returns the target before the next poll reads the
					// real position.
					m_CurrentTime = time;
				}else {
					mSeekWhenPrepared = (int) time;
				}
			}
		}

		/**
		 * Final teardown: cancels the polling timer, releases the player and sets
		 * STATE_TOBEDESTROY, a state in which the state-checking queries report not playing.
		 */
		@Override
		public void doDestroy() {
			if(CallBackTimer != null )
				CallBackTimer.cancel();
			
			if( (mMediaPlayer  ) != null ) {
	
				Logger.debug(TAG, "destroyInternal");
				
				try
				{
					mMediaPlayer.release();
				} catch (IllegalArgumentException e) {
					Logger.debug(TAG, "mMediaPlayer.release() Error");
				} finally {
					// In the finally block, so the reference is dropped and the state set even if
					// release throws.
					mMediaPlayer = null;
					mPlayerState = STATE_TOBEDESTROY;
					url_to_play = null;
				}
				Logger.debug(TAG, "destroyInternal end");
			}
		}
	 }

	
	
	/**
	 * Builds the view and player once: videoRegion, when not null, gives the surface's position
	 * and size inside the frame; otherwise the surface fills the frame.
	 */
	public SysMediaPlayer(Context context, FrameLayout surface, MediaEventCallback callback, Rect videoRegion){
		Logger.info(TAG, "SysMediaPlayer create");
		Logger.info(TAG, "Callback:" + callback);

		mContext = context;
		this.mediaEventCallback = callback;
		this.mViewHolder = surface;
	    // The listener objects are kept in fields so renewMediaplayer can attach the same ones to
	    // a replacement player.
	    myOnBufferingUpdateListener = new MyOnBufferingUpdateListener();
	    myOnCompletionListener = new MyOnCompletionListener();
	    myOnErrorListener = new MyOnErrorListener();
	    myOnInfoListener = new MyOnInfoListener();
	    myOnPreparedListener = new MyOnPreparedListener();
	    myOnSeekCompleteListener = new MyOnSeekCompleteListener();
	    myOnVideoSizeChangedListener = new MyOnVideoSizeChangedListener();
	    
	    mMediaPlayer = new MediaPlayer();
	    mMediaPlayer.setOnBufferingUpdateListener(myOnBufferingUpdateListener);
	    mMediaPlayer.setOnCompletionListener(myOnCompletionListener);
	    mMediaPlayer.setOnErrorListener(myOnErrorListener);
	    mMediaPlayer.setOnInfoListener(myOnInfoListener);
	    mMediaPlayer.setOnPreparedListener(myOnPreparedListener);
	    mMediaPlayer.setOnSeekCompleteListener(myOnSeekCompleteListener);
	    mMediaPlayer.setOnVideoSizeChangedListener(myOnVideoSizeChangedListener);

	    mSurfaceView = new SurfaceView(mContext);
        LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
                
        if( videoRegion != null ){
        	region_x = videoRegion.left;
        	region_y = videoRegion.top;
        	// Rect right and bottom are treated as inclusive. Example: left 10 and right 109 give
        	// a width of 100.
        	region_w = videoRegion.right - videoRegion.left+1;
        	region_h = videoRegion.bottom - videoRegion.top+1;
	    	lp.leftMargin = region_x;
	    	lp.topMargin = region_y;
	    	lp.rightMargin = 0;
	    	lp.bottomMargin = 0;
	    	lp.width = region_w;
	    	lp.height = region_h;
        }
	    mViewHolder.addView(mSurfaceView, lp);
	    
	    // Playback can only begin after this callback's surfaceCreated runs.
	    mSurfaceView.getHolder().addCallback(mSurfaceHolderCallback);
	    // Before API level 11 a SurfaceView used for video had to be given the push-buffer type.
	    if (Build.VERSION.SDK_INT < 11) {
	    	mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    }
	    mSurfaceView.getHolder().setFormat(PixelFormat.RGBX_8888);

		// Defaults before any command: start as soon as prepared, no start offset, length unknown,
		// player idle.
		mStartWhenPrepared = true;
		mSeekWhenPrepared = 0;
		mDuration = -1;
		mPlayerState = STATE_IDLE;

		// All command methods of this class go through this helper, which calls
		// SysWrappedPlayerCommand.
		mPlayerCommandHelper = new PlayerCommandHelper("sysmediaPlayer helper",new SysWrappedPlayerCommand());
		
		CallBackTimer = new Timer();
		TimeCallBackTask = new TimerTask() {  
         
			@Override  
            public void run() 
			{ 
				// Asks the helper for a time refresh, which reaches doGetTime; the lines below
				// report m_CurrentTime and mDuration as they stand when they run.
				mPlayerCommandHelper.requestTime();

				Logger.debug(TAG, "Current Time "+ m_CurrentTime);
				// Progress is reported only with a known positive length, in ms, under the keys
				// "time" and "totaltime".
				if( isPlaying() && mDuration >0 ){
					//do callback for progress
					Bundle bundle = new Bundle();
					bundle.putLong("time", m_CurrentTime);
					bundle.putLong("totaltime", mDuration);
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_POSITION_CHANGED, bundle);
				}
					
            }  
        }; 
		
		// First run after 1000 ms, then every 1000 ms until doDestroy cancels the timer.
		CallBackTimer.schedule(TimeCallBackTask, 1000, 1000);
	}

	
	/**
	 * Builds a short text with the first non-blank line of one "top" run and the VM memory figures
	 * in megabytes; any failure returns an empty string.
	 */
	String getCpu() {  
		 StringBuilder bu = new StringBuilder();  
		   try {  
		       
		      // Bytes are divided by 1024 twice to give megabytes. Example: 268435456 bytes gives
		      // 256.
		      int  maxMemory  = (int ) Runtime.getRuntime().maxMemory() /1024 / 1024;        
		      long  totalMemory = (int) Runtime.getRuntime().totalMemory() / 1024 / 1024; 
		      long  freeMemory = Runtime.getRuntime().freeMemory() /1024 / 1024; 
			   
			   Process process = Runtime.getRuntime().exec("top -n 1");  
		       // get the output line by line  
		       BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));  
		       String line = reader.readLine();  
		       while (line != null) { 
		          // Blank lines are skipped, and the loop ends after the first non-blank line.
		          if (line.trim().length() < 1) {  
		               line = reader.readLine();
		               continue;  
		          } 
		          
		          bu.append("CPU:" + line + "\n");
		          bu.append("MEM: max:"+ maxMemory + " total:" + totalMemory + " free:" + freeMemory + "\n");  
		           break;
		      }  
		  
		  } catch (Exception e) {  
		         bu.setLength(0);  
		  }  
		   return bu.toString();  

	}

	private Context mContext;
	private MyOnBufferingUpdateListener myOnBufferingUpdateListener;
	private MyOnCompletionListener myOnCompletionListener;
	private MyOnErrorListener myOnErrorListener;
	private MyOnInfoListener myOnInfoListener;
	private MyOnPreparedListener myOnPreparedListener;
	private MyOnSeekCompleteListener myOnSeekCompleteListener;
	private MyOnVideoSizeChangedListener myOnVideoSizeChangedListener;
	/**
	 * The wish to play once the player is ready: set by play and resume, cleared by pause before
	 * playback starts; isPaused also reports true when it is false.
	 */
	private boolean mStartWhenPrepared;
	/**
	 * Volatile because the timer thread reads it through isPlaying while the callbacks and
	 * commands change it.
	 */
	private volatile int mPlayerState ;

	
	/**
	 * Drives the once-a-second progress poll; cancelled in doDestroy.
	 */
	private Timer CallBackTimer ;
	private TimerTask TimeCallBackTask ;
	
	/**
	 * Last position in ms, updated by doGetTime and doSetTime, and set to -1 when a new source is
	 * started.
	 */
	long m_CurrentTime;

	/**
	 * Position in ms when an error hit a playing player; reset to 0 for each new source.
	 */
	private int timeWhenErrorOccurred = 0;
	
	PlayerCommandHelper mPlayerCommandHelper;
	
	/**
	 * The numeric order matters: doGetTime selects STATE_PREPARED to STATE_PAUSED with
	 * greater-than and less-than checks.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_ENDED = 5;
	private static final int STATE_TOBEDESTROY = 7;
	

	/**
	 * Detaches the view and the helper: the listeners are removed first so the player sends no
	 * more events, then the surface view leaves the frame and the helper is destroyed; it does
	 * nothing once mMediaPlayer is null.
	 */
	@Override
	public void destroy(boolean stopStillMode) {
		if( mMediaPlayer != null){
			mMediaPlayer.setOnBufferingUpdateListener(null);
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.setOnErrorListener(null);
		    mMediaPlayer.setOnInfoListener(null);
		    mMediaPlayer.setOnPreparedListener(null);
		    mMediaPlayer.setOnSeekCompleteListener(null);
		    mMediaPlayer.setOnVideoSizeChangedListener(null);
		    
		    mViewHolder.removeView(mSurfaceView);
		    mViewHolder = null;
		    
		    mPlayerCommandHelper.destroy();
	    }
	}


	/**
	 * Reads a text file and joins its lines with no separator. Example: a file of "a" and "b" on
	 * two lines gives "ab".
	 */
	public  static String getStringFromFile (File file) throws FileNotFoundException, IOException 
	{
	        FileReader fr=new FileReader(file);
	BufferedReader br = new BufferedReader(fr);
	StringBuilder sb = new StringBuilder();
	String line;
	while ((line = br.readLine()) != null) {
	    sb.append(line);
	}
	br.close();
	return sb.toString();
	}

	/**
	 * Reads /proc/cpuinfo on every call; any read failure counts as the feature being absent.
	 */
	private static boolean isPlatformContainFeature(String feature)
	{
		try {
			String value = getStringFromFile(new File("/proc/cpuinfo"));
			if( value != null && value.contains(feature))
				return true;
		}catch(Exception e)
		{			}

		return false;
	}
		
	
	/**
	 * Turns a display mode into an aspect value and sends it through invoke; modes 0, 2 and 3 map
	 * to SQUARE, 16TO9 and 4TO3, and any other mode sends 0, the FULLSCREEN value.
	 */
	private void setVideoRatioForHisi (int ratio) {
		
		int value = 0;
		
		switch(ratio)
		{
			case 0:
			value = HI_ASPECT_RATIO_SQUARE;
			break;
			case 2:
			value = HI_ASPECT_RATIO_16TO9;
			break;
			case 3:
			value = HI_ASPECT_RATIO_4TO3;
            break;
			default:
			break;
		}
        
        
		try
		{

			// The request is the interface token, then a command code, then the value; both
			// parcels are recycled after the call.
			Parcel request = Parcel.obtain();
			request.writeInterfaceToken("android.media.IMediaPlayer");
			
			request.writeInt(26);//ASPECT_RATIO 4:3 16:9 to driver for video aspect ratio
			request.writeInt(value);

			Parcel reply = Parcel.obtain();
			invoke(request, reply);
			request.recycle();
			reply.recycle();
		}catch (Error e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	   
	/**
	 * Calls MediaPlayer's invoke(Parcel, Parcel) by reflection and returns its result, or -1 when
	 * the method can't be found, the call fails or there is no player.
	 */
	public int invoke(Parcel request,Parcel reply)
	{
		int ret_val = -1;
		try
		{
			Method method = MediaPlayer.class.getMethod("invoke",Parcel.class,Parcel.class);
			if(mMediaPlayer != null )
			{
				ret_val = (Integer)method.invoke(mMediaPlayer, request,reply);
				Logger.debug(TAG,"invoke "+ ret_val);
			} 
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ret_val;
	}


	/**
	 * Returns the last polled or sought position in ms, or -1 outside the prepared, playing and
	 * paused states.
	 */
	@Override
	public long getTime() {
		if( mMediaPlayer  != null
				&& (mPlayerState==STATE_PLAYING || mPlayerState==STATE_PREPARED || mPlayerState==STATE_PAUSED) ) {
			return m_CurrentTime;
		}
		return -1;
	}


	@Override
	public void setTime(long time) {
		mPlayerCommandHelper.seek(time);
	}


	/**
	 * Returns the length in ms under the same state rule as getTime, else -1.
	 */
	@Override
	public long getLength() {
		if( mMediaPlayer  != null
				&& (mPlayerState==STATE_PLAYING || mPlayerState==STATE_PREPARED || mPlayerState==STATE_PAUSED) ) {
			return mDuration;
		}
		return -1;
	}


	/**
	 * Always reports not seekable, whatever the source, while setTime still performs seeks.
	 */
	@Override
	public boolean isSeekable() {
		return false;
	}


	@Override
	public boolean isPaused() {
		// Counts as paused both a real pause and a pending start that pause has cancelled before
		// preparing finished.
		return (mMediaPlayer  != null
				&& (mPlayerState==STATE_PAUSED || mStartWhenPrepared == false));
	}


	@Override
	public boolean isPlaying() {
		// True in prepared and paused as well as playing, so both the progress timer and the
		// surface callbacks treat a loaded source as active.
		return (mMediaPlayer  != null
				&& (mPlayerState==STATE_PLAYING || mPlayerState==STATE_PREPARED || mPlayerState==STATE_PAUSED) );
	}


	@Override
	public MediaPlayerType getType() {
		return MediaPlayerType.INSTANCE_SYS;
	}

	
	@Override
	public void resume() {
		mPlayerCommandHelper.resume();
	}


	/**
	 * Not supported; always throws.
	 */
	@Override
	public int getDisplayMode() {
		throw new UnsupportedOperationException();
	}


	@Override
	public void setDataSourceAndPlay(String url, boolean useAgent, long startTime ) {
		// A null or empty URL is ignored without any event.
		if(url == null || url.length() == 0 )return;
		
		mPlayerCommandHelper.play(url,useAgent,startTime);
	}


	@Override
	public void pause() {
		mPlayerCommandHelper.pause();
	}


	@Override
	public void stop() {
		// A stopped source is forgotten, so a new surface does not play it again.
		url_to_play = null;
		mPlayerCommandHelper.stop();
	}
	
	
	/**
	 * Moves and resizes the surface inside the frame; a request equal to the stored region changes
	 * nothing.
	 */
	@Override
	public void setVideoRegion(int x, int y, int w, int h){
		Logger.debug(TAG, "setVideoRegion x" + x + " y " + y + " w " + w + " h " + h );	
		if( region_x == x && region_y  == y 
			&& region_w == w && region_h == h ){
			Logger.debug(TAG, "setVideoRegion same return");	
			return;
		}

	    region_x = x;
	    region_y = y;
	    region_w = w;
	    region_h = h;

	    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mSurfaceView.getLayoutParams();
	    
	    // A region as large as the frame becomes MATCH_PARENT. Example: a 1280 by 720 request in a
	    // 1280 by 720 frame fills the parent instead of a fixed size.
	    if( w == mViewHolder.getWidth() && h == mViewHolder.getHeight() ){
	    	w=LayoutParams.MATCH_PARENT;
	    	h=LayoutParams.MATCH_PARENT;
	    }
		lp.width = w;
		lp.height = h;
	    lp.leftMargin = x;
	    lp.topMargin = y;

	    mSurfaceView.setLayoutParams(lp);
	    
	    // On a platform whose cpuinfo contains this feature string, the stored display mode is
	    // also sent to the player as an aspect value.
	    if( isPlatformContainFeature("godbox") ){
			Logger.debug(TAG, "set aspectratio for godbox platform");
			setVideoRatioForHisi(mCurrentSize);
			mSurfaceView.invalidate();
		}
	}
	
	/**
	 * Ties playback to the surface's life: the holder is stored under the lock, a stored URL is
	 * started when the surface appears, and playback is stopped with its position saved when it
	 * goes away.
	 */
	private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {

	  	@Override
	  	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Logger.info(TAG, "surfaceChanged" + width + " " + height);
			// While a source with a known video size is loaded, the surface buffer keeps the video
			// size; otherwise it follows the new surface size.
			if( mMediaPlayer != null
					&& holder != null 
					&& isPlaying() 
					&& mMediaPlayer.getVideoHeight() > 0 && mMediaPlayer.getVideoWidth() > 0) {
				holder.setFixedSize(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
			}else{
				holder.setFixedSize(width,height);
			}
		}
			
			
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Logger.info(TAG, "surfaceCreate");
			// After doDestroy there is no player to attach, so the holder is not even stored.
			if(mMediaPlayer == null ){
				Logger.info(TAG, "mMediaPlayer is null");
				return;
			}
			synchronized(SYNC_STRING){
				Logger.debug(TAG, "surfaceCreated SYNC_STRING");
				mSurfaceHolder = holder;
				
				mMediaPlayer.setDisplay(holder);
				
				// With no stored URL there is nothing to replay; the holder is still kept for a
				// later play request.
				if(url_to_play == null) {
					Logger.debug(TAG, "surfaceCreated SYNC_STRING inner");	
					return;
				}
			}
			Logger.debug(TAG, "surfaceCreated SYNC_STRING end");	

			// Replays the stored request with the saved offset, so a surface recreated during
			// playback resumes where surfaceDestroyed left off.
			if( isPlaying() == false ){
				setDataSourceAndPlay(url_to_play, mUseAgent, mSeekWhenPrepared);
			}
  	     }


		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Logger.debug(TAG, "surfaceDestroyed");
			// The last polled position becomes the start offset, and the player is stopped through
			// the helper since it can't render without a surface.
			if( mMediaPlayer != null && isPlaying() ){
				mSeekWhenPrepared = (int)m_CurrentTime;
				Logger.debug(TAG, "surfaceDestroyed at "+ mSeekWhenPrepared);
				mPlayerCommandHelper.stop();
			}
			// Cleared under the lock so a play request arriving now sees no surface and only
			// stores its URL.
			synchronized(SYNC_STRING){
				Logger.debug(TAG, "surfaceDestroyed SYNC_STRING");
				mSurfaceHolder = null;
			}
			
			Logger.debug(TAG, "surfaceDestroyed SYNC_STRING end");	
				

		}
		};


	/**
	 * Replaces the player with a fresh instance in STATE_IDLE, attaching the same listener objects
	 * and restoring the start defaults; the surface view is hidden during the swap.
	 */
	public void renewMediaplayer() {
		Logger.info(TAG, "renewMediaplayer");
		if (mMediaPlayer != null){
			mMediaPlayer.release();
			mMediaPlayer = null;
			mSurfaceView.setVisibility(View.GONE);
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnBufferingUpdateListener(myOnBufferingUpdateListener);
			mMediaPlayer.setOnCompletionListener(myOnCompletionListener);
			mMediaPlayer.setOnErrorListener(myOnErrorListener);
			mMediaPlayer.setOnInfoListener(myOnInfoListener);
			mMediaPlayer.setOnPreparedListener(myOnPreparedListener);
			mMediaPlayer.setOnSeekCompleteListener(myOnSeekCompleteListener);
			mMediaPlayer.setOnVideoSizeChangedListener(myOnVideoSizeChangedListener);
			mSurfaceView.setVisibility(View.VISIBLE);
			
			// Same defaults as the constructor, so the next play request starts cleanly.
			mStartWhenPrepared = true;
			mSeekWhenPrepared = 0;
			mDuration = -1;
			mMediaPlayer.reset();
			mPlayerState = STATE_IDLE;
		}
	}



	@Override
	public void setDisplayMode(int mode, boolean force) {

		// Only stored; it has an effect on the next setVideoRegion call on the platform checked
		// there.
		mCurrentSize = mode;
	}


	@Override
	public int getVideoWidth() {
		return mVideoWidth;
	}


	@Override
	public int getVideoHeight() {
		return mVideoHeight;
	}



	/**
	 * The agent callback, when set, rewrites URLs, is stopped by doStop and is told of pauses and
	 * resumes.
	 */
	@Override
	public void setHttpAgentCallback(PlayerAgentCallback callback) {		
		Logger.debug(TAG,"setHttpAgentCallback "+callback);
		mHttpAgentCallback = callback;
		
	}


}
