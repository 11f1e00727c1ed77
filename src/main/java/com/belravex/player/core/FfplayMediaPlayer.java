/*
 * Adapts the LibFfplay player to MediaPlayerInterface and builds its own view tree inside the host
 * FrameLayout: a RelativeLayout holding a SurfaceView container plus a bottom-aligned subtitle
 * TextView. A play request stores the URL, but sets the data source and prepares only once a
 * surface exists; surfaceCreated replays the stored request, and surfaceDestroyed saves the
 * position before stopping. Library callbacks move the integer mPlayerState and forward events to
 * MediaEventCallback, while the public controls either act at once or leave flags for onPrepared
 * to apply. A Timer polls position and duration every second on its own thread, and SYNC_STRING
 * guards mSurfaceHolder between the surface callbacks and setDataSourceAndPlay.
 */
package com.belravex.player.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belravex.player.util.Logger;
import com.belravex.player.support.PlayerAgentCallback;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.ffmpeg.ffplay.IMediaPlayer;
import org.ffmpeg.ffplay.LibFfplay;

class FfplayMediaPlayer implements MediaPlayerInterface {
	public static boolean FfplayEglSupport = true;
	private static final String TAG = "NewFfplayPlayer";
	/**
	 * Taken from LibFfplay.getInstance() in the constructor and set to null by destroy; resume,
	 * pause, stop, getTime, setTime and getLength check it first and do nothing or return 0 when
	 * it is null.
	 */
	LibFfplay mMediaPlayer = null;
	private Context mContext = null;
	MediaEventCallback mediaEventCallback = null;
	private RelativeLayout mPlayerArea = null;
	private FrameLayout mSurfaceContainer = null ;
	private FrameLayout mViewHolder = null;
	private SurfaceView mSurfaceView = null ;
	SurfaceHolder mSurfaceHolder = null ;
	/**
	 * Video region in holder pixels; -1 means none was given, and changeVideoSize then uses the
	 * holder's full size instead, since it needs both region_w and region_h above 0.
	 */
	private int region_x = -1 ;
	private int region_y = -1 ;
	private int region_w = -1 ;
	private int region_h = -1 ;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	/**
	 * Display mode chosen by setDisplayMode; changeVideoSize handles 0, 2, 3, 4 and 5, and any
	 * other value keeps the whole display area.
	 */
	private int mCurrentSize = 0;
	/**
	 * True between the library's buffering-start and buffering-end info events; it gates
	 * buffering-percent events and makes onPrepared defer its ready event.
	 */
	private boolean isBuffering = false;	
	/**
	 * Set by onPrepared when it ran during buffering, so the buffering-end handler sends the
	 * deferred prepared and start-play events once and then clears it.
	 */
	private boolean skipOnprepareNotifyWhileBuffering = false;
	/**
	 * Last URL passed to setDataSourceAndPlay, before any agent rewrite; surfaceCreated replays
	 * it, and destroy clears it.
	 */
	String url_to_play = null;
	/**
	 * Set by stop so the completion and error callbacks that follow a stop are not forwarded;
	 * cleared when a new prepare starts or by postSourceError.
	 */
	private boolean skip_complete_message = false;
	/**
	 * Position captured by the error listener; getTime returns it while the state is -1, and
	 * setDataSourceAndPlay resets it to 0.
	 */
	private int timeWhenErrorOccurred = 0;
	private boolean mSeekable = true;
	private TextView mSubtitleView;
	boolean mUseAgent = false ;
	PlayerAgentCallback mHttpAgentCallback = null ;
	/**
	 * Whether onPrepared leaves the player running (true) or pauses it; resume sets it, and pause
	 * clears it while the player is not yet prepared.
	 */
	private boolean mStartWhenPrepared;
	/**
	 * Seek target in milliseconds that onPrepared applies once and then resets to 0; 0 means no
	 * seek.
	 */
	int mSeekWhenPrepared;
	/**
	 * Duration cache, where -1 means unknown; getLength refills it until a positive value is read.
	 */
	long mDuration;
	/**
	 * State codes as the code uses them: 0 idle or stopped, 1 after prepareAsync, 2 while
	 * onPrepared runs, 3 playing, 4 paused, 5 completed, -1 error, 7 destroyed. Volatile because
	 * the timer thread reads it.
	 */
	volatile int mPlayerState;
	
	public static final int MSG_PLAY = 1 ;
	public static final int MSG_PAUSE = 2 ;
	public static final int MSG_RESUME = 3 ;
	public static final int MSG_STOP = 4 ;
	public static final int MSG_DESTROY = 5 ;
	public static final int MSG_SEEK = 6 ;
	public static final int MSG_GET_CURRENT_TIME = 7 ;
	public static final int MSG_BUFFERING_START = 8 ;
	public static final int MSG_BUFFERING_END = 9 ;
	public static final int MSG_PREPARED = 10 ;

	/**
	 * Lock shared by the surface callbacks and setDataSourceAndPlay, so the holder cannot be
	 * cleared between the null check and setDataSource/setDisplay.
	 */
	private static final String SYNC_STRING = "FfplayMediaPlayerSync";

	private Timer CallBackTimer ;
	private TimerTask TimeCallBackTask ;
	/**
	 * Last known position, set by the timer, setTime and onSeekComplete; the timer reports it in
	 * its position event.
	 */
	long m_CurrentTime = 0;

	private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.debug(TAG, "surfaceDestroyed");
			if(mMediaPlayer != null ){
				// Saves the position so surfaceCreated can restart the same URL there; stop then
				// also stops the agent and marks the following completion as one to skip.
				mSeekWhenPrepared = (int) mMediaPlayer.getCurrentPosition();
				stop() ;
			}
			synchronized (SYNC_STRING) {
				Logger.debug(TAG, "surfaceDestroyed SYNC_STRING");
				// Cleared under the lock, so a setDataSourceAndPlay running on another thread
				// returns instead of using this holder.
				mSurfaceHolder = null;
			}
			Logger.debug(TAG, "surfaceDestroyed SYNC_STRING end");
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
            Logger.info(TAG, "surfaceCreate");
			if (mMediaPlayer == null) {
                Logger.info(TAG, "mMediaPlayer is null");
				return;
			}
			mMediaPlayer.setDisplay(holder);
			synchronized (SYNC_STRING) {
				Logger.debug(TAG, "surfaceCreated SYNC_STRING");
				mSurfaceHolder = holder;
				// A surface that arrives before any URL only has its holder kept, and the next
				// setDataSourceAndPlay will use it.
				if (url_to_play == null)
				{
					Logger.debug(TAG, "surfaceCreated SYNC_STRING inner");
					return;
				}
			}
			Logger.debug(TAG, "surfaceCreated SYNC_STRING end");
			// Replays the last request with its agent flag and mSeekWhenPrepared as the offset,
			// which restarts playback where it stood when the surface was destroyed.
			setDataSourceAndPlay(url_to_play,mUseAgent,mSeekWhenPrepared);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
            Logger.info(TAG, "surfaceChanged" + width + " " + height);
			mMediaPlayer.setDisplay(holder);
		}
	};

	/**
	 * Builds every listener, registers them with the library, attaches the view tree to the holder
	 * and starts the one-second position timer; destroy cancels the timer and detaches the views.
	 */
	public FfplayMediaPlayer(Context context, FrameLayout frameLayout, MediaEventCallback observer,Rect region) {
		mContext = context;
		mediaEventCallback = observer;
		mViewHolder = frameLayout;

		mMyOnBufferingUpdateListener = new MyOnBufferingUpdateListener();;
		mMyOnCompletionListener = new MyOnCompletionListener();
		mMyOnErrorListener = new MyOnErrorListener();
		mMyOnInfoListener = new MyOnInfoListener();
		mMyOnPreparedListener = new MyOnPreparedListener(); 
		mMyOnSeekCompleteListener =  new MyOnSeekCompleteListener(); 
		mMyOnVideoSizeChangedListener = new MyOnVideoSizeChangedListener();;
		mMyOnSetSubtitleListener = new MyOnSetSubtitleListener();
	
		mMediaPlayer = LibFfplay.getInstance() ;
		mMediaPlayer.setOnBufferingUpdateListener(mMyOnBufferingUpdateListener);
		mMediaPlayer.setOnCompletionListener(mMyOnCompletionListener);
		mMediaPlayer.setOnErrorListener(mMyOnErrorListener);
		mMediaPlayer.setOnInfoListener(mMyOnInfoListener);
		mMediaPlayer.setOnPreparedListener(mMyOnPreparedListener);
		mMediaPlayer.setOnSeekCompleteListener(mMyOnSeekCompleteListener);
		mMediaPlayer.setOnVideoSizeChangedListener(mMyOnVideoSizeChangedListener);
		mMediaPlayer.setOnSetSubtitleListener(mMyOnSetSubtitleListener);
		
		mPlayerArea =  new RelativeLayout(mContext) ;
		mSurfaceContainer = new FrameLayout(mContext) ;
		mSurfaceView = new SurfaceView(mContext) ;
		mSubtitleView = new TextView(mContext);
	
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
		// A region fixes the player area's margins and size, with the Rect's right and bottom
		// treated as inclusive: Rect(100, 50, 739, 409) gives 640 by 360 at (100, 50). Without a
		// region the area fills the holder.
		if(region != null){
			region_x = region.left ;
			region_y = region.top ;
			region_w = region.right - region.left + 1 ;
			region_h = region.bottom - region.top + 1 ;
			lp.leftMargin = region_x ;
			lp.topMargin = region_y ;
			lp.rightMargin = 0 ;
			lp.bottomMargin = 0 ;
			lp.width = region_w ;
			lp.height = region_h ;
		}
		mSubtitleView.getPaint().setFakeBoldText(true);
		mSubtitleView.setText("");
		mSubtitleView.setTextSize(30.0f);
		mSurfaceContainer.addView(mSurfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		mPlayerArea.addView(mSurfaceContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams subtitlelp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		subtitlelp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mPlayerArea.addView(mSubtitleView, subtitlelp);
		mViewHolder.addView(mPlayerArea, lp);
		// Playback starts from these callbacks, since setDataSourceAndPlay does nothing with the
		// library until surfaceCreated has stored a holder.
		mSurfaceView.getHolder().addCallback(mSurfaceHolderCallback);
	
		// Initial flags: start once prepared, no pending seek, unknown duration, idle state.
		mStartWhenPrepared = true;
		mSeekWhenPrepared = 0;
		mDuration = -1;
		mPlayerState = 0;
		
		CallBackTimer = new Timer();
		// Runs on the Timer's thread, not the main thread, so onPlayEvent is called from there
		// too.
		TimeCallBackTask = new TimerTask() {
			@Override
			public void run() {    
				// Polls the library only in states 2 to 4 but posts the event only while playing,
				// so when paused the values are refreshed without being reported.
				if(mPlayerState == 2 || mPlayerState == 3 || mPlayerState == 4){
					m_CurrentTime = mMediaPlayer.getCurrentPosition();
					mDuration = mMediaPlayer.getDuration();
				}
				if (mPlayerState == 3 ) {
					Bundle bundle = new Bundle();
					bundle.putLong("time", m_CurrentTime);
					bundle.putLong("totaltime", mDuration);
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_POSITION_CHANGED,bundle);
				}
			}
		};
		// First run after 1000 ms, then every 1000 ms until destroy cancels the timer.
		CallBackTimer.schedule(TimeCallBackTask,1000, 1000);
	}


	@Override
	public void destroy(boolean cleartextureview /*not necessary for ffplay*/) {
		// Cancelled first, so the task stops polling before the library is deinitialised; when the
		// player is already null this is all destroy does.
		if (null != CallBackTimer)
			CallBackTimer.cancel();
		if(mMediaPlayer != null ){
			Logger.debug(TAG, "destroy in");
			// stop runs before the listeners are removed, so any completion it triggers is marked
			// to be skipped.
			stop();
			mMediaPlayer.setOnBufferingUpdateListener(null);
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.setOnErrorListener(null);
			mMediaPlayer.setOnInfoListener(null);
			mMediaPlayer.setOnPreparedListener(null);
			mMediaPlayer.setOnSeekCompleteListener(null);
			mMediaPlayer.setOnVideoSizeChangedListener(null);
			mMediaPlayer.setOnSetSubtitleListener(null);
			mMediaPlayer.deinit() ;
			mMediaPlayer = null;
			Logger.debug(TAG, "destroy mMediaPlayer.release()");
			// No state check accepts 7, so every state-gated method does nothing afterwards.
			mPlayerState = 7;  
			url_to_play = null ;
			mViewHolder.removeView(mPlayerArea);
			mViewHolder = null ;
			Logger.debug(TAG, "destroy mViewHolder.removeView(mSurfaceView)");

		}
	}
	
	@Override
	public void setDataSourceAndPlay(String realUrl,boolean useAgent,long seekTime) {

		// A null or empty URL is ignored, with no event and no state change.
		if( realUrl == null || realUrl.length() == 0 )
			return;
		// Stored as given, with the agent flag, before the surface check so surfaceCreated can
		// replay it together with mSeekWhenPrepared and start the agent again.
		url_to_play = realUrl;
		mUseAgent = useAgent;
		// The agent rewrites only the local URL handed to the library; url_to_play keeps the
		// original, so a replay starts the agent again.
		if(mHttpAgentCallback != null && useAgent ){
			realUrl = mHttpAgentCallback.startAgent(realUrl);
		}
		Logger.debug(TAG, "setDataSourceAndPlay real_url:" + realUrl + " useAgent:" +useAgent + " offset:" + seekTime);
		// Every failure path below ends in postSourceError, so a bad source still reaches the
		// observer as a play-error event.
		try {
			// Resets all per-source state; the seek time is cut to int milliseconds.
			mSeekWhenPrepared = (int)seekTime;
			mStartWhenPrepared = true;
			isBuffering = false;		
			skipOnprepareNotifyWhileBuffering = false;
			timeWhenErrorOccurred = 0 ;
			mDuration = -1;
			mVideoWidth = 0 ;
			mVideoHeight = 0 ;
			if( mMediaPlayer != null ){
				// Calls the library's stop rather than this.stop(), which would also stop the
				// agent just started above.
				mMediaPlayer.stop();
				mPlayerState = 0;  
				synchronized (SYNC_STRING) {
					Logger.debug(TAG, "setDataSourceAndPlay SYNC_STRING");
					// Without a surface the request stays pending in state 0, and surfaceCreated
					// calls this method again with the stored URL.
					if (null == mSurfaceHolder) {
						Logger.debug(TAG, "setDataSourceAndPlay SYNC_STRING return");
						return;
					}
					mMediaPlayer.setDataSource(realUrl);
					mMediaPlayer.setDisplay(mSurfaceHolder);
				}
				Logger.debug(TAG, "setDataSourceAndPlay SYNC_STRING end");
				
				// State 1 is set only after prepareAsync returns. If any call above throws, the
				// state stays 0 and the error is reported as the player's own.
				mMediaPlayer.prepareAsync();
				mPlayerState = 1;  
				// Re-enables the completion and error reporting that an earlier stop switched off.
				skip_complete_message = false;
			}
			Logger.debug(TAG, "play url end ");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			postSourceError();
		} catch (SecurityException e) {
			e.printStackTrace();
			postSourceError();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			postSourceError();
		} catch (IOException e) {
			e.printStackTrace();
			postSourceError();
		}catch (NullPointerException e) {
			e.printStackTrace();
			postSourceError();
		}
	}

	/**
	 * Reports a source that could not be set or prepared through the error listener, after the
	 * caller has returned, unless another source or a destroy came first.
	 */
	private void postSourceError() {
		// Posting to the main looper lets the caller return first and delivers the report on the
		// main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A later successful prepare (state 1) or a destroy (state 7 and a null player)
				// cancels the report.
				if (mMediaPlayer != null && mPlayerState == 0) {
					// Cleared so that an earlier stop does not suppress this report.
					skip_complete_message = false;
					// Goes through the real error listener, which sets state -1, records the
					// position and sends what MEDIA_ERROR_UNKNOWN with extra 0.
					mMyOnErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				}
			}
		});
	}

	@Override
	public boolean isPlaying() {
		// The library is asked only in states 2 to 4; the completed, error and idle states report
		// false.
		if(mMediaPlayer != null && (mPlayerState == 2 ||mPlayerState == 3 || mPlayerState == 4)){
			return mMediaPlayer.isPlaying() ;
		}
		return false;
	}
	
	@Override
	public boolean isPaused(){
		// Reads the library directly without consulting mPlayerState, so it is true in any state
		// where the library is not playing, such as idle or completed.
		return !mMediaPlayer.isPlaying();
	}
	
	@Override
	public boolean isSeekable() {
		return mSeekable;
	}

	@Override
	public void resume() {
		if(mMediaPlayer == null )
			return ;
		Logger.debug(TAG,"play called in state " + mPlayerState);
        // Prepared, paused or completed players start at once; otherwise the flag makes onPrepared
        // start the player, and in state 3 setting it has no effect.
        if (mPlayerState == 2 || mPlayerState == 4 || mPlayerState == 5) {
            mMediaPlayer.start();
            mPlayerState = 3;
        } else {
            mStartWhenPrepared = true;
        }
	}

	@Override
	public void pause() {
		if(mMediaPlayer == null )
			return ;
		Logger.debug(TAG,"pause called in state " + mPlayerState);
		// Already paused, so there is nothing to do.
		if (mPlayerState == 4)
			return;
		// Before preparation this clears mStartWhenPrepared, so onPrepared pauses the player
		// (state 4) and sends no event 106.
		if (mPlayerState == 3 || mPlayerState == 5){
			mMediaPlayer.pause();
			mPlayerState = 4;
		} else
			mStartWhenPrepared = false;
	}

	@Override
	public void stop() {
		// The agent is stopped even when the player is null or idle.
		if(mHttpAgentCallback != null){
			mHttpAgentCallback.stopAgent();
		}
		if(mMediaPlayer == null )
			return ;
		Logger.debug(TAG,"stop called in state " + mPlayerState);
		try {
			// Acts in states 1 to 5 only; a stop in state 0, -1 or 7 does nothing.
			if(mPlayerState == 2 || mPlayerState == 1 || mPlayerState == 3 || mPlayerState == 4 || mPlayerState == 5 ){
				skip_complete_message = true;
				mMediaPlayer.stop();
				mPlayerState = 0;

			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			// A failing stop leaves the player in the error state without sending an event.
			mPlayerState = -1;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mPlayerState = -1;
		}
	}

	@Override
	public long getTime() {
		if(mMediaPlayer == null )
			return 0 ;
		// Live position in states 2 to 4; after an error, the position captured by the error
		// listener; otherwise 0.
		if(mPlayerState == 2 || mPlayerState == 3|| mPlayerState == 4){
			return mMediaPlayer.getCurrentPosition() ;
		} else if (mPlayerState == -1){
			if(timeWhenErrorOccurred > 0){
				return timeWhenErrorOccurred;
			}
			else 
				return 0 ;
		}
		return 0;
	}

	@Override
	public void setTime(long time) {
		if(mMediaPlayer == null )
			return ;
		Logger.debug(TAG,"setTime called in state:" + mPlayerState + "seek time:" +time );
        // In states 2 to 5 the seek is immediate and m_CurrentTime is set ahead of onSeekComplete;
        // otherwise the value is kept for onPrepared and replaces any offset given to
        // setDataSourceAndPlay.
        if (mPlayerState == 2 || mPlayerState == 3|| mPlayerState == 4 || mPlayerState == 5) {
            mMediaPlayer.seekTo((int)time);
            m_CurrentTime = time;
        } else {
            mSeekWhenPrepared = (int)time;
        }
	}

	@Override
	public long getLength() {
		if(mMediaPlayer == null )
			return 0 ;
		// The first positive duration is cached; a value of 0 or below is fetched again on each
		// call.
		if(mPlayerState == 2 || mPlayerState == 3|| mPlayerState==4){
			if( mDuration > 0 )
				return mDuration ;
			mDuration = mMediaPlayer.getDuration();
            Logger.info(TAG, "mDuration is " + mDuration);
			return mDuration ;
		}
		else{
			// Outside states 2 to 4, including completed, the cache is reset and -1 is returned.
			mDuration = -1;
			return mDuration ;
		}
	}

	@Override
	public int getVideoWidth() {
		return mVideoWidth ;
	}

	@Override
	public int getVideoHeight() {
		return mVideoHeight ;
	}

	@Override
	public void setDisplayMode(int mode,boolean force) {
		// Without force, the new mode waits for the next changeVideoSize, which onPrepared or a
		// video size change runs.
		mCurrentSize = mode;
		if(force){
			changeVideoSize();
		}
	}
	@Override
	public int getDisplayMode() {
		return mCurrentSize ;
	}
	@Override
	public MediaPlayerType getType() {
		return MediaPlayerType.INSTANCE_FFPLAY;
	}

	@Override
	public void setVideoRegion(int x, int y, int w, int h) {
		Logger.debug(TAG, "setVideoRegion x" + x + " y "+ y + " w " + w + " h " +h);
		// An unchanged region is ignored. Unlike the constructor, this method takes w and h as
		// sizes rather than deriving them from an inclusive Rect.
		if (region_x == x && region_y == y && region_w == w && region_h == h) {
            Logger.debug(TAG,"setVideoRegion same return");
			return;
		} else {
			region_x = x;
			region_y = y;
			region_w = w;
			region_h = h;
			// Only the player area moves here; the aspect fitting of changeVideoSize is not redone
			// until it next runs.
			FrameLayout.LayoutParams rp = (FrameLayout.LayoutParams)mPlayerArea.getLayoutParams();
			// A region that matches the holder's size becomes MATCH_PARENT, so the area follows
			// later holder resizes.
			if (w == mViewHolder.getWidth() && h == mViewHolder.getHeight()) {
					w = FrameLayout.LayoutParams.MATCH_PARENT;
					h = FrameLayout.LayoutParams.MATCH_PARENT;
			}
			rp.width = w;
			rp.height = h;
			rp.leftMargin = x;
			rp.topMargin = y;
			mPlayerArea.setLayoutParams(rp);
		}
	}

	@Override
	public void setHttpAgentCallback(PlayerAgentCallback callback) {
		mHttpAgentCallback = callback ;
	}
	
	/**
	 * Fits the player area for the current mode inside the region, or inside the holder when there
	 * is no region, centres it and applies the result as FrameLayout margins and size.
	 */
	private void changeVideoSize() {
		int dw = 0 ;
		int dh = 0 ;
		int final_w = 0 ;
		int final_h = 0 ;
		int margin_w = 0 ;
		int margin_h = 0 ;

		final double ratio_2_35 = 2.35d;
		final double ratio_16_by_9 = 1.7777777777777777d;
		final double ratio_4_by_3 = 1.3333333333333333d;

		// With a region, the margins start at its origin and the centring offset is added on top.
		if (region_w > 0 && region_h > 0) {
			margin_w = region_x;
			margin_h = region_y;
			dw = region_w;
			dh = region_h;
		} else {
			dw = mViewHolder.getWidth();
			dh = mViewHolder.getHeight();
		}
		// modes that do not resize keep the whole display area
		final_w = dw;
		final_h = dh;

		int videoWidth = this.getVideoWidth();
		int videoHeight = this.getVideoHeight();

        Logger.debug(TAG, "mVideoWidth=" + videoWidth + " mVideoHeight="
                + videoHeight);
        Logger.debug(TAG, "changeSurfaceSizeInternal dw " + dw + "dh " + dh + " mode=" + mCurrentSize);

		// A zero width or height, for example before the holder is laid out, leaves the layout
		// unchanged.
		if (dw * dh == 0) {
            Logger.error(TAG, "Invalid surface size");
			return;
		}

		// Each fitting case compares this display ratio with a target ratio: a narrower display
		// keeps full width and shrinks the height, and a wider one keeps full height and shrinks
		// the width.
		double ar = (double) dw / (double) dh;
		switch(mCurrentSize){
			case 0:
				// fit the video's own aspect ratio
				if (videoWidth > 0 && videoHeight > 0) {
					// For 720x576 in 1920x1080: 1.78 is not below 1.25, so the size becomes
					// 1350x1080 with margin_w 285.
					double videoRatio = (double) videoWidth / (double) videoHeight;
					if (ar < videoRatio) {
						final_h = (int) (dw / videoRatio);
						final_w = dw;
					} else {
						final_w = (int) (dh * videoRatio);
						final_h = dh;
					}
				}
				break;
			case 2:
				if (ar < ratio_16_by_9) {
					final_h = (int) (dw / ratio_16_by_9);
					final_w = dw;
				} else {
					final_w = (int) (dh * ratio_16_by_9);
					final_h = dh;
				}
				break;
			case 3:
				// On 1920x1080, 1.78 is not below 1.33, which gives 1440x1080 with margin_w 240.
				if (ar < ratio_4_by_3) {
					final_h = (int) (dw / ratio_4_by_3);
					final_w = dw;
				} else {
					final_w = (int) (dh * ratio_4_by_3);
					final_h = dh;
				}
				break;
			case 4:
				// the video's own pixel size
				if (videoWidth > 0 && videoHeight > 0) {
					// The area can be larger than the display, which gives negative margins: a
					// 2560-wide video in a 1920-wide display gives margin_w -320.
					final_h = videoHeight;
					final_w = videoWidth;
				}
				break;
			case 5:
				// On 1920x1080, 1.78 is below 2.35, so final_h = (int)(1920 / 2.35) = 817 and
				// margin_h = (1080 - 817) / 2 = 131.
				if (ar < ratio_2_35) {
					final_h = (int) (dw / ratio_2_35);
					final_w = dw;
				} else {
					final_w = (int) (dh * ratio_2_35);
					final_h = dh;
				}
				break;
			// Mode 1 and any unknown mode keep the full display size.
			default:
				break;
		}
        // Integer halves centre the area; an odd difference rounds toward zero.
        margin_w += (dw - final_w) / 2;
        margin_h += (dh - final_h) / 2;
		Logger.debug(TAG, "changeSurfaceSizeInternal final width/height="
				+ final_w + "/" + final_h + "margin_w/margin_h=" + margin_w
				+ "/" + margin_h);
	
		FrameLayout.LayoutParams rp = (FrameLayout.LayoutParams) mPlayerArea
				.getLayoutParams();
		if (final_w == mViewHolder.getWidth()
				&& final_h == mViewHolder.getHeight()) {
			// Here we use -1 instead of dw/dh, because sometime dw & dh are not
			// equal to mViewHolder's width/height
			final_w = FrameLayout.LayoutParams.MATCH_PARENT;
			final_h = FrameLayout.LayoutParams.MATCH_PARENT;
		}
		rp.width = final_w;
		rp.height = final_h;
		rp.leftMargin = margin_w;
		rp.topMargin = margin_h;
		mPlayerArea.setLayoutParams(rp);
		mPlayerArea.requestLayout();

	}

	
	/**
	 * Created in the constructor and registered with the library; destroy unregisters them, and
	 * postSourceError also calls the error listener directly.
	 */
	private MyOnBufferingUpdateListener mMyOnBufferingUpdateListener;
	private MyOnCompletionListener mMyOnCompletionListener;
	private MyOnErrorListener mMyOnErrorListener;
	private MyOnInfoListener mMyOnInfoListener;
	private MyOnPreparedListener mMyOnPreparedListener;
	private MyOnSeekCompleteListener mMyOnSeekCompleteListener;
	private MyOnVideoSizeChangedListener mMyOnVideoSizeChangedListener;
	private MyOnSetSubtitleListener mMyOnSetSubtitleListener;

	private class MyOnBufferingUpdateListener implements IMediaPlayer.OnBufferingUpdateListener {

		@Override
		public void onBufferingUpdate(IMediaPlayer mp, int percent) {
				// Percent events are forwarded only between buffering start and buffering end.
				if(isBuffering){
					Bundle bundle = new Bundle();
					bundle.putInt("percent", percent);
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING, bundle);
				}
		}
	}

	private class MyOnCompletionListener implements IMediaPlayer.OnCompletionListener {

		@Override
		public void onCompletion(IMediaPlayer mp) {
            Logger.info(TAG, "onCompletion");
			// Ignored after an error or a stop; otherwise the state becomes 5, from which resume
			// can restart playback and setTime can seek.
			if (mPlayerState != -1 && !skip_complete_message) {
				mPlayerState = 5;  
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_COMPLETE,null);
			}else{
                Logger.debug(TAG, "skip onCompletion");
			}
		}
	}

	private class MyOnErrorListener implements IMediaPlayer.OnErrorListener {
		@Override
		public boolean onError(IMediaPlayer mp, int what, int extra) {
            Logger.info(TAG, "onError what=" + what + " extra=" + extra);
            Logger.info(TAG, "onError mPlayerState=" + mPlayerState);
            // Only the first error is handled until the state leaves -1, so repeated errors send
            // one event.
            if (mPlayerState != -1) {
				mPlayerState = -1;
				timeWhenErrorOccurred = (int) mp.getCurrentPosition() ;
				// After a stop the state still becomes -1, but no event is sent.
				if(!skip_complete_message ){
					Bundle bundle = new Bundle();
					bundle.putInt("type", MediaEventCallback.ERROR_PLAYER_FFPLAY);
					bundle.putInt("what",what);
					bundle.putInt("extra",extra);
					// Type, what and extra joined by underscores, so what 1 with extra 0 gives a
					// string ending in _1_0.
					bundle.putString("BIString", String.valueOf(MediaEventCallback.ERROR_PLAYER_FFPLAY)+ "_" + what + "_" + extra);
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR,bundle);
				}
			}
			return true;
		}
	}

	private class MyOnInfoListener implements IMediaPlayer.OnInfoListener {

		@Override
		public boolean onInfo(IMediaPlayer mp, int what, int extra) {
			// The what codes are compared against android.media.MediaPlayer's info constants.
			switch (what) {
				case MediaPlayer.MEDIA_INFO_BUFFERING_START: 
                    Logger.debug(TAG, "MEDIA_INFO_BUFFERING_START");
					isBuffering = true;
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING_START, null);
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    Logger.debug(TAG, "MEDIA_INFO_BUFFERING_END");
					isBuffering = false;
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_BUFFERING_END, null);
					// Sends the prepared and start-play events that onPrepared held back, once.
					if(skipOnprepareNotifyWhileBuffering){
						mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PREPARED, null);
						mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_STARTPLAY, null);
						skipOnprepareNotifyWhileBuffering = false;
					}
					break;
				case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_NOT_SEEKABLE, null);
					break;
				default:
                    Logger.debug(TAG, "onInfo what " + what + " extrat " + extra);
					break;
				}
			return false;
		}
	}
	
	private class MyOnPreparedListener implements IMediaPlayer.OnPreparedListener {

		@Override
		public void onPrepared(IMediaPlayer mp) {
            Logger.debug(TAG, "onPrepared mSeekWhenPrepared " + mSeekWhenPrepared + " mStartWhenPrepared " + mStartWhenPrepared);
			// Order matters: state 2 comes first so getLength and the timer read the duration,
			// then the layout, then the ready event or its deferral, the one-shot seek, and
			// finally the start or the pause.
			mPlayerState = 2;
			mDuration = mMediaPlayer.getDuration();
			// The size is taken only when both dimensions are positive, and the surface buffer is
			// then fixed to the video's size.
			if(mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0){
		
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				mSurfaceView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
		
			}		
            Logger.debug(TAG, "onPrepared video size: " + mVideoWidth + "/" + mVideoHeight);
			// With no known size, the layout keeps its current parameters.
			if(mVideoWidth != 0 && mVideoHeight != 0)
				changeVideoSize();	

			/*****
			*Although the player is prepared, it could still be buffering;
			*then the ready and start events are sent when buffering ends.
			****/
			if(isBuffering){
				skipOnprepareNotifyWhileBuffering = true;
			}else{
				mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_PREPARED, null);
			}
			// Because 0 means no seek, a pending seek to position 0 is never issued; the reset
			// makes the seek one-shot for this source.
			if (mSeekWhenPrepared != 0) 
			{
                Logger.debug(TAG, "onPrepared seekTo " + mSeekWhenPrepared);
				mMediaPlayer.seekTo(mSeekWhenPrepared);
				mSeekWhenPrepared = 0;
			}
			
			if (mStartWhenPrepared) {
                Logger.debug(TAG, "onPrepared start");
				mPlayerState = 3;
				// When the ready event was deferred, the buffering-end handler sends start-play
				// instead.
				if(!skipOnprepareNotifyWhileBuffering){
					mediaEventCallback.onPlayEvent(MediaEventCallback.EVENT_MEDIA_STARTPLAY, null);
				}
			} else {
				// The player starts by itself once prepared, so a pause asked for while preparing
				// is made here.
				mMediaPlayer.pause();
				mPlayerState = 4;
			}
		}
	}
	
	private class MyOnSeekCompleteListener implements IMediaPlayer.OnSeekCompleteListener {

		@Override
		public void onSeekComplete(IMediaPlayer mp) {
            Logger.info(TAG, "onSeekComplete");
			// The actual position after the seek replaces the target that setTime stored.
			if(mp != null)
				m_CurrentTime = (int) mp.getCurrentPosition();
		}
	}
	
	private class MyOnVideoSizeChangedListener implements IMediaPlayer.OnVideoSizeChangedListener {
		@Override
		public void onVideoSizeChanged(IMediaPlayer mp ,int width, int height, int sarNum, int sarDen) {
            Logger.info(TAG, "onVideoSizeChanged" + width + " " + height);
			// Reacts only to a real change to positive sizes, then refits the surface buffer and
			// the layout; sarNum and sarDen are not used.
			if( (mVideoWidth != width  || mVideoHeight != height) && height > 0 && width > 0){
				mVideoWidth = width;
				mVideoHeight = height ;
				mSurfaceView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
				changeVideoSize();
				}
			}
	}
	
	private class MyOnSetSubtitleListener implements IMediaPlayer.OnSetSubtitleListener {

		@Override
		public void onSetSubtitle(IMediaPlayer mp, String subContent) {
            Logger.info(TAG, "onSetSubtitle" + subContent);
			// Non-empty text is shown in white across its whole length, and an empty string clears
			// the view.
			if(subContent.length()>0){
				Spannable spanStr = Spannable.Factory.getInstance()
						.newSpannable(subContent);	
				spanStr.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				mSubtitleView.setText(spanStr);		
			}else{
				mSubtitleView.setText(subContent);		
			}
		}
		
	}

}
