/*
 * Wraps android.media.MediaPlayer so that commands from any thread are queued on one
 * HandlerThread, which makes the setDataSource, start, pause, seek, stop and release calls. An int
 * state (0 idle, 8 data source set, 1 preparing, 2 prepared, 3 started, 4 paused, 6 stopped, 7
 * destroyed, -1 error) is written by the handler and the MediaPlayer listeners. The public methods
 * read that state to decide which messages to send. Starting needs both a prepared player and a
 * created surface, so onPrepared, onSeekComplete, buffering end and surfaceCreated each queue a
 * resume once their own condition holds. A one-second Timer polls the position through the handler
 * and reports it while playing, and an optional agent callback can rewrite the URL and receive
 * pause and resume notices.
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
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcel;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.belravex.player.util.Logger;
import com.belravex.player.support.PlayerAgentCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class NativeMediaPlayer implements MediaPlayerInterface {
	private final static String TAG = "NativeMediaPlayer";

	public final static int MSG_PLAY = 0X01;
	public final static int MSG_PAUSE = 0X02;
	public final static int MSG_RESUME = 0X03;
	public final static int MSG_STOP = 0X04;
	public final static int MSG_DESTROY = 0X05;
	public final static int MSG_SEEK = 0X06;
	public final static int MSG_GET_CURRENT_TIME = 0X07;
	
	public final static int MSG_BUFFERING_START = 0X08;
	public final static int MSG_BUFFERING_END = 0X09;
	public final static int MSG_PREPARED = 0X0a;
	private static final int HI_ASPECT_RATIO_FULLSCREEN = 0;
	private static final int HI_ASPECT_RATIO_4TO3 = 1;
	private static final int HI_ASPECT_RATIO_16TO9 = 2;
	private static final int HI_ASPECT_RATIO_SQUARE = 3;

	/**
	 * Same numeric value as MSG_BUFFERING_START, but the two are compared against different
	 * things: this is a value of mPlayerState, not a message code.
	 */
	public final static int PlayerStates_Initialized = 0X08;
	public final static int PlayerStates_Buffering = 0X09;

	SurfaceHolder mSurfaceHolder = null;
	MediaPlayer mMediaPlayer = null;
	FrameLayout mViewHolder = null;
	MediaEventCallback mediaEventCallback = null;
	PlayerAgentCallback mHttpAgentCallback = null;
	/**
	 * Region fields stay -1 until a Rect or setVideoRegion supplies them, so the first
	 * setVideoRegion call never matches the "same region" check.
	 */
	private int region_x = -1;
	private int region_y = -1;
	private int region_w = -1;
	private int region_h = -1;

	Context mContext = null;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	int m_CurrentTime = 0;
	private long mDuration = -1;
	private int mCurrentSize = 0;
	String url_to_play = null;
	boolean mUseAgent = false;
	/**
	 * Start offset in milliseconds from MSG_PLAY. A nonzero value makes onPrepared seek first, and
	 * onSeekComplete resets it to 0 after it queues the start.
	 */
	int mSeekWhenPrepared = 0;
	private MyOnBufferingUpdateListener mMyOnBufferingUpdateListener;
	private MyOnCompletionListener mMyOnCompletionListener;
	private MyOnErrorListener mMyOnErrorListener;
	private MyOnInfoListener mMyOnInfoListener;
	private MyOnPreparedListener mMyOnPreparedListener;
	private MyOnSeekCompleteListener mMyOnSeekCompleteListener;
	private MyOnVideoSizeChangedListener mMyOnVideoSizeChangedListener;
	
	/**
	 * Volatile because the caller's thread, the Timer thread, the listeners and the handler thread
	 * all read or write it.
	 */
	volatile int mPlayerState;
	/**
	 * isBuffering is set between MEDIA_INFO_BUFFERING_START and END. isSeekBuffering marks a start
	 * that was put off because the first seek finished while buffering.
	 */
	private boolean isBuffering = false;
	private boolean isSeekBuffering = false;
	SurfaceView mSurfaceView;
	HandlerThread  mVideoThread = new HandlerThread("VideoThread");
	Handler mActionHandler = null;
	private Timer CallBackTimer;
	private TimerTask TimeCallBackTask;

   

	public NativeMediaPlayer(Context context, FrameLayout frameLayout,
			MediaEventCallback callback, Rect rect) {
		mContext = context;
		this.mediaEventCallback = callback;
		this.mViewHolder = frameLayout;
		mMyOnBufferingUpdateListener = new MyOnBufferingUpdateListener();
		mMyOnCompletionListener = new MyOnCompletionListener();
		mMyOnErrorListener = new MyOnErrorListener();
		mMyOnInfoListener = new MyOnInfoListener();
		mMyOnPreparedListener = new MyOnPreparedListener();
		mMyOnSeekCompleteListener = new MyOnSeekCompleteListener();
		mMyOnVideoSizeChangedListener = new MyOnVideoSizeChangedListener();

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnBufferingUpdateListener(mMyOnBufferingUpdateListener);
		mMediaPlayer.setOnCompletionListener(mMyOnCompletionListener);
		mMediaPlayer.setOnErrorListener(mMyOnErrorListener);
		mMediaPlayer.setOnInfoListener(mMyOnInfoListener);
		mMediaPlayer.setOnPreparedListener(mMyOnPreparedListener);
		mMediaPlayer.setOnSeekCompleteListener(mMyOnSeekCompleteListener);
		mMediaPlayer.setOnVideoSizeChangedListener(mMyOnVideoSizeChangedListener);

		mSurfaceView = new SurfaceView(mContext);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if (rect != null) {
			region_x = rect.left;
			region_y = rect.top;
			// Rect edges are treated as inclusive, so left 0 and right 1279 give a width of 1280.
			region_w = rect.right - rect.left + 1;
			region_h = rect.bottom - rect.top + 1;
			params.leftMargin = region_x;
			params.topMargin = region_y;
			params.rightMargin = 0;
			params.bottomMargin = 0;
			params.width = region_w;
			params.height = region_h;
		}

		mViewHolder.addView(mSurfaceView, params);
		mSurfaceView.getHolder().addCallback(mSurfaceHolderCallback);
		// Before API 11 a SurfaceView for video needs SURFACE_TYPE_PUSH_BUFFERS, and later
		// versions set this type themselves.
		if (Build.VERSION.SDK_INT < 11)
			mSurfaceView.getHolder().setType(
					SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceView.getHolder().setFormat(PixelFormat.RGBX_8888);

		// The thread must be started before getLooper(), which waits for the looper to exist. The
		// handler below then runs every MediaPlayer command in the order it was sent.
		mVideoThread.start();
		mActionHandler = new Handler(mVideoThread.getLooper()) {
			
			public void doMsgPlay(Message msg) {
				String url = (String) msg.obj;
				// arg2 carries the useAgent flag and arg1 the start offset, both packed by
				// setDataSourceAndPlay.
				mUseAgent = msg.arg2 == 1;
				if (mHttpAgentCallback != null && msg.arg2 == 1) {
					url = mHttpAgentCallback
							.startAgent((String) msg.obj);
				}
				Logger.debug(TAG, "MSG_PLAY  action " + url + " useAgent:"
						+ msg.arg2 + " offset:" + msg.arg1);

				// The state moves 0 to 8 after setDataSource and to 1 after prepareAsync. If
				// setDataSource throws, it stays 0 and an error event is sent. If prepareAsync
				// throws, it stays 8, which doMsgStop still accepts.
				mPlayerState = 0;
				try {
					
					mMediaPlayer.setDataSource(mContext, Uri.parse(url));
					mPlayerState = PlayerStates_Initialized;
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mSeekWhenPrepared = msg.arg1;
					mMediaPlayer.prepareAsync();
					mPlayerState = 1;
				} catch (IllegalArgumentException e) {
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
				}
			}

			public void doMsgPause(Message msg) {
				if (mPlayerState == 3) {
					mMediaPlayer.pause();
					mPlayerState = 4;
					if (mHttpAgentCallback != null) {
						// The position goes to the agent in whole seconds, so 65400 ms is reported
						// as 65.
						mHttpAgentCallback
								.NotifyPlayBuffering(mMediaPlayer
										.getCurrentPosition() / 1000);
					}
				} else
					Logger.debug(TAG, "State Error doMsgPause on "
							+ mPlayerState);
			}

			public void doMsgResume(Message msg) {
				// Besides resuming from pause, this does the first start from prepared (2).
				// Without a surface it only logs, and surfaceCreated sends the resume again later
				// while the state is still 2.
				if (mPlayerState == 2 || mPlayerState == 4 || mPlayerState == 5) {
					try {
						if (mSurfaceHolder != null) {
							mMediaPlayer.setDisplay(mSurfaceHolder);
							Logger.debug(TAG, "mMediaPlayer.setDisplay");
							mMediaPlayer.setScreenOnWhilePlaying(true);
							mMediaPlayer.start();
							mPlayerState = 3;
							if (mHttpAgentCallback != null) {
								mHttpAgentCallback.NotifyPlayBufferDone();
							}
							mediaEventCallback
									.onPlayEvent(
											MediaEventCallback.EVENT_MEDIA_STARTPLAY,
											null);
						} else {
							Logger.debug(TAG,
									"mMediaPlayer.start() Error no SerfaceHolder");
						}
					} catch (Exception e) {
						Logger.debug(TAG, "mMediaPlayer.start() Error "
								+ e.toString());
					}
				} else
					Logger.debug(TAG, "State Error doMsgResume on "
							+ mPlayerState);
			}

			public void doMsgStop(Message msg) {
				try {

					// States 0, 6 and 7 are not listed, so a stop on an idle, stopped or destroyed
					// player does nothing.
					if (mPlayerState == 2 || mPlayerState == 1
							|| mPlayerState == 3 || mPlayerState == 4
							|| mPlayerState == 5 || mPlayerState == -1
							|| mPlayerState == PlayerStates_Initialized) {
						// Stop is skipped while preparing (state 1), after an error (-1) and before
						// prepareAsync (Initialized), because MediaPlayer.stop() is not valid there.
						// reset() alone returns the player to idle.
						if(mPlayerState != 1 && mPlayerState != -1 && mPlayerState != PlayerStates_Initialized){
							mMediaPlayer.stop();
							mPlayerState = 6;
						}
						mMediaPlayer.reset();
						// The display is detached only after reset() so the next setDataSource
						// starts without the old surface. The agent is stopped only if this
						// playback was started through it.
						mMediaPlayer.setDisplay(null);		
						mPlayerState = 0;
						if (mHttpAgentCallback != null && mUseAgent) {
							mHttpAgentCallback.stopAgent();
						}
					}
				} catch (IllegalArgumentException e) {
					Logger.debug(TAG, "mMediaPlayer.reset() Error");
				}

			}

			public void doMsgSeek(Message msg) {
				// The target comes from arg1 in milliseconds. Completion arrives later through
				// MyOnSeekCompleteListener, which starts playback only for the first seek after
				// prepare.
				if (mPlayerState == 2 || mPlayerState == 3 || mPlayerState == 4
						|| mPlayerState == 5) {
					try {
						mMediaPlayer.seekTo(msg.arg1);
					} catch (Exception e) {
						Logger.debug(TAG, "mMediaPlayer.seekTo() Error");
					}
				} else
					Logger.debug(TAG, "State Error doMsgSeek on "
							+ mPlayerState);
			}

			public void doMsgDestroy(Message msg) {
				// Pending messages are dropped first, so a queued play or seek can't run on a
				// player that is about to be released.
				mActionHandler.removeCallbacksAndMessages(null);
				doMsgStop(msg);
				try {
					// quit() lets this message finish. The looper stops taking messages
					// afterwards, so later sendMessage calls are dropped.
					mVideoThread.quit();
					mMediaPlayer.setOnBufferingUpdateListener(null);
					mMediaPlayer.setOnCompletionListener(null);
					mMediaPlayer.setOnErrorListener(null);
					mMediaPlayer.setOnInfoListener(null);
					mMediaPlayer.setOnPreparedListener(null);
					mMediaPlayer.setOnSeekCompleteListener(null);
					mMediaPlayer.setOnVideoSizeChangedListener(null);

					// This runs on the handler thread; the view is removed on the UI thread.
					final FrameLayout holder = mViewHolder;
					holder.post(new Runnable() {
						public void run() {
							holder.removeView(mSurfaceView);
						}
					});
					// The holder is nulled right after the post is queued. The posted runnable
					// keeps its own final copy, so it still removes the view.
					mViewHolder = null;
					mMediaPlayer.release();
				} catch (IllegalArgumentException e) {
					Logger.debug(TAG, "mMediaPlayer.release() Error");
				} catch (UnsupportedOperationException e) {
					Logger.info(TAG, "sVideoThread stop Error");
				} finally {
					// The finally block nulls the player and marks the state 7 even if release
					// threw, so handleMessage ignores anything that still arrives.
					mMediaPlayer = null;
					mPlayerState = 7;
					url_to_play = null;
				}
			}

			public void doMsgGetCurrentTime(Message msg) {
				try {
					// Only states 2, 3 and 4 are polled. State 8 fails the upper bound, so nothing
					// is read before prepareAsync.
					if (mMediaPlayer != null && mPlayerState > 1
							&& mPlayerState < 5) {
						m_CurrentTime = mMediaPlayer.getCurrentPosition();
					}
				} catch (Exception e) {
					Logger.debug(TAG,
							"mMediaPlayer.getCurrentPosition() Error");
				}
			}

			@Override
			public final void handleMessage(android.os.Message msg) {
				// After destroy the player is null, and every message is ignored here instead of
				// failing.
				if (mMediaPlayer == null) {
					Logger.info(TAG, "invalid  action ");
					return;
				}
				switch (msg.what) {
				case MSG_PLAY:
					Logger.info(TAG, "MSG_PLAY  action ");
					doMsgPlay(msg);
					break;
				case MSG_PAUSE:
					Logger.info(TAG, "MSG_PAUSE  action ");
					doMsgPause(msg);
					break;
				case MSG_RESUME:
					Logger.info(TAG, "MSG_RESUME  action ");
					doMsgResume(msg);
					break;
				case MSG_STOP:
					Logger.info(TAG, "MSG_STOP  action ");
					doMsgStop(msg);
					break;
				case MSG_DESTROY:
					Logger.info(TAG, "MSG_DESTORY  action ");
						doMsgDestroy(msg);
						Logger.debug(TAG, "MSG_DESTORY  action Over");
					break;
					
				case MSG_SEEK:
					Logger.info(TAG, "MSG_SEEK  action ");
					doMsgSeek(msg);
					break;
				case MSG_GET_CURRENT_TIME:
					Logger.info(TAG, "MSG_GET_CURRENT_TIME  action " + m_CurrentTime + " " + mPlayerState  );
					doMsgGetCurrentTime(msg);
					break;
				default:
					Logger.info(TAG, "unknown  action ");
				}
			}
		};

		CallBackTimer = new Timer();
		TimeCallBackTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread. The position in the bundle is whatever
				// m_CurrentTime held at this point, because the message just sent may not have run
				// yet.
				Message msg = new Message();
				msg.what = MSG_GET_CURRENT_TIME;
				mActionHandler.sendMessage(msg);
				if (mPlayerState == 3) {
					Bundle data = new Bundle();
					data.putInt("time", m_CurrentTime);
					mediaEventCallback
							.onPlayEvent(
									MediaEventCallback.EVENT_MEDIA_POSITION_CHANGED,
									data);
				}
			}
		};
		mPlayerState = 0;
		
		// First tick after one second, then one per second, until destroy() cancels the timer.
		CallBackTimer.schedule(TimeCallBackTask, 1000, 1000);
	}

	private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

			Logger.info(TAG, "surfaceChanged" + width + " " + height + " "
					+ format);
			if (mMediaPlayer != null) {
			}
			// While a video of known size is playing, the surface buffer stays at the video's
			// pixel size, for example 720x576, and the view scales it. Otherwise the buffer
			// follows the surface's reported size.
			if (mMediaPlayer != null && holder != null && isPlaying()
					&& mMediaPlayer.getVideoHeight() > 0
					&& mMediaPlayer.getVideoWidth() > 0) {
				holder.setFixedSize(mMediaPlayer.getVideoWidth(),
						mMediaPlayer.getVideoHeight());
			} else {
				holder.setFixedSize(width, height);
			}
			// These calls run on the surface callback thread, not through mActionHandler.
			if (mMediaPlayer != null && holder != null
					&& holder.getSurface().isValid())
				mMediaPlayer.setDisplay(holder);
		}

		public void surfaceCreated(SurfaceHolder holder) {
			Logger.info(TAG, "surfaceCreated");
			mSurfaceHolder = holder;

			// State 2 here means onPrepared found no surface and did not start, so this supplies
			// the start.
			if (mPlayerState == 2 /* MEDIA_PLAYER_PREPARED */) {
				Message msg = new Message();
				msg.what = MSG_RESUME;
				mActionHandler.sendMessage(msg);
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			Logger.info(TAG, "surfaceDestroyed");
			// When the surface is destroyed the whole player is torn down, so this instance can't
			// play again afterwards.
			destroy(false);
			mSurfaceHolder = null;
		}
	};

	public void destroy(boolean isWait) {
		// The timer is cancelled before DESTROY is queued, so no new position polls or events
		// follow the teardown.
		if (CallBackTimer != null) {
			CallBackTimer.cancel();
		}
		
		Message msg = new Message();
		msg.what = MSG_DESTROY;
		mActionHandler.sendMessage(msg);
	}

	public void setDataSourceAndPlay(String url, boolean useAgent,
			long offset) {
		// A null or empty URL is ignored without any event.
		if (null == url || url.length() == 0)
			return;
		// If the player is not idle, STOP is queued ahead of PLAY, and the handler runs them in
		// that order. The state check reads the volatile value, so it may not yet reflect messages
		// still queued.
		if (mPlayerState != 0) {
			Logger.debug(TAG, "State Error setDataSourceAndPlay on "
					+ mPlayerState);
			Message msg = new Message();
			msg.what = MSG_STOP;
			mActionHandler.sendMessage(msg);
			
		}
		isBuffering = false;

		Message msg = new Message();
		msg.what = MSG_PLAY;
		// The offset is narrowed to int, so values above Integer.MAX_VALUE milliseconds, about
		// 24.8 days, don't survive the cast.
		msg.arg1 = (int) offset;
		msg.arg2 = useAgent == true ? 1 : 0;
		msg.obj = url;
		mActionHandler.sendMessage(msg);
	}

	public void resume() {
		if (mPlayerState == 4) {
			Message msg = new Message();
			msg.what = MSG_RESUME;
			mActionHandler.sendMessage(msg);
		} else
			Logger.debug(TAG, "State Error resume on " + mPlayerState);
	}

	public void pause() {
		if (mPlayerState == 3) {
			Message msg = new Message();
			msg.what = MSG_PAUSE;
			mActionHandler.sendMessage(msg);
		} else
			Logger.debug(TAG, "State Error pause on " + mPlayerState);
	}

	public void stop() {
		if (mPlayerState != -1) {
			m_CurrentTime = 0;
			Logger.debug(TAG, "stop on " + mPlayerState);
			// Any STOP still pending is removed before one new STOP is queued. m_CurrentTime is
			// cleared at once so getTime() reads 0 before the handler runs.
			mActionHandler.removeMessages(MSG_STOP);
			Message msg = new Message();
			msg.what = MSG_STOP;
			mActionHandler.sendMessage(msg);

		} else
			Logger.debug(TAG, "State Error stop on " + mPlayerState);
	}

	public boolean isPlaying() {
		if (mMediaPlayer != null) {
			// Prepared and paused count as playing here. surfaceChanged depends on this when
			// choosing the buffer size.
			if (mPlayerState == 2 /* MEDIA_PLAYER_PREPARED */
					|| mPlayerState == 3 /* MEDIA_PLAYER_STARTED */
					|| mPlayerState == 4 /* MEDIA_PLAYER_PAUSE */) {
				return true;
			}
		}
		return false;
	}

	public long getTime() {
		return m_CurrentTime;
	}

	public void setTime(long time) {
		// Seeks asked for outside states 2 to 5 are dropped without a log or an event.
		if (mPlayerState == 2/* MEDIA_PLAYER_PREPARED */
				|| mPlayerState == 3 /* MEDIA_PLAYER_STARTED */
				|| mPlayerState == 4 /* MEDIA_PLAYER_PAUSE */
				|| mPlayerState == 5) {
			Message msg = new Message();
			msg.what = MSG_SEEK;
			msg.arg1 = (int) time;
			mActionHandler.sendMessage(msg);
		}
	}

	public long getLength() {
		// Stays -1 until onPrepared stores MediaPlayer.getDuration().
		return mDuration;
	}

	public void setDisplayMode(int mode, boolean force) {
		// Only stores the mode, and force is not read. The mode takes effect only when
		// setVideoRegion applies it on a platform whose cpuinfo contains "godbox".
		mCurrentSize = mode;
	}
	
	public int getDisplayMode() {
		return mCurrentSize;
	}

	public boolean isSeekable() {
		if (mPlayerState == 2/* MEDIA_PLAYER_PREPARED */
				|| mPlayerState == 3 /* MEDIA_PLAYER_STARTED */
				|| mPlayerState == 4 /* MEDIA_PLAYER_PAUSE */
				|| mPlayerState == 5) {
			return true;
		}
		return false;
	}

	public MediaPlayerType getType() {
		return MediaPlayerType.INSTANCE_SYS;
	}

	public void setHttpAgentCallback(PlayerAgentCallback callback) {
		Logger.debug(TAG, "setHttpAgentCallback " + callback);
		mHttpAgentCallback = callback;
	}

	public boolean isPaused() {
		return mPlayerState == 4 /* MEDIA_PLAYER_PAUSE */;
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	 public static String getStringFromFile(File file) throws FileNotFoundException, IOException {   
		 BufferedReader br = new BufferedReader(new FileReader(file));
		 StringBuilder sb = new StringBuilder();
		 String line;
		 // Lines are joined without separators, so a search string can match across the end of one
		 // line and the start of the next.
		 while((line = br.readLine()) != null) {
		 sb.append(line);
		 }
		 br.close();
		 return sb.toString();
		 }
	 
	 
	 private static boolean isPlatformContainFeature(String feature) {
		 boolean ret = false;
		 try {
           // /proc/cpuinfo is read again on every call. Any exception, including an unreadable
           // file, gives false.
           String str = getStringFromFile(new File("/proc/cpuinfo"));
               if (str != null) {
                   if (str.contains(feature)) {
                       ret = true;
                   }
               }
           } catch (Exception e) {
        	   ret = false;
           }
		return ret;
	 }
	 
	 private void setVideoRatioForHisi(int ratio){
    	 int aspectratio = 0;
  		 // Mode 0 maps to the square value, 2 to 16:9 and 3 to 4:3. Mode 1 and any other value
  		 // fall to the default of 0, the fullscreen constant.
  		 switch (ratio) {		
  		 case 0:
       	   aspectratio = HI_ASPECT_RATIO_SQUARE;
           break;
  		 case 2:
       	   aspectratio = HI_ASPECT_RATIO_16TO9;
  		   break;
         case 3:
       	   aspectratio = HI_ASPECT_RATIO_4TO3;
  		   break;				
         default:
  			   break;
  		 }
    	 try{
	       	 int KEY_PARAMETER_AML_PLAYER_SET_3D_MODE=26;
	         Parcel request = Parcel.obtain();
	       	 request.writeInterfaceToken("android.media.IMediaPlayer");
	       	 request.writeInt(KEY_PARAMETER_AML_PLAYER_SET_3D_MODE);
	       	 request.writeInt(aspectratio);
	       	 Parcel reply = Parcel.obtain();
	       	 // The request holds the interface token, a parameter key and the ratio. Both parcels
	       	 // are recycled after invoke, and both catch blocks only print, so a failure changes
	       	 // nothing else.
	       	 invoke(request,reply);
	       	 request.recycle();
	       	 reply.recycle();
    	 }catch (Error e) {
             e.printStackTrace();
         } catch (Exception e) {
      	   e.printStackTrace();
         }
    }
     public int invoke(Parcel request, Parcel reply){
   		try{
   			// MediaPlayer.invoke(Parcel, Parcel) is looked up by reflection. -1 is returned when
   			// there is no player or when the lookup or the call throws.
   			Method method = MediaPlayer.class.getMethod("invoke",Parcel.class,Parcel.class);
   	     	if (mMediaPlayer!=null){
   	     		int ret = (Integer) method.invoke(mMediaPlayer, request,reply);
   	     	    Logger.debug(TAG,"invoke "+ret);
   	     		return ret;
   	     	}
   	    }
   		catch (Exception e) {
   			e.printStackTrace();
   	    }	
   	return -1;
   	}
     
	public void setVideoRegion(int x, int y, int w, int h) {
		Logger.debug(TAG, "setVideoRegion x" + x + " y " + y + " w " + w
				+ " h " + h);
		// A call that repeats the stored region returns before touching the layout or the platform
		// ratio.
		if (region_x == x && region_y == y && region_w == w && region_h == h) {
			Logger.debug(TAG, "setVideoRegion same return");
			return;
		}
		region_x = x;
		region_y = y;
		region_w = w;
		region_h = h;

		FrameLayout.LayoutParams mLayoutParams = (FrameLayout.LayoutParams) mSurfaceView
				.getLayoutParams();

		// A region equal to the container's current size becomes MATCH_PARENT. For a 1920x1080
		// holder, (0,0,1920,1080) gives width and height of MATCH_PARENT, while the region fields
		// keep the pixel values.
		if (w == mViewHolder.getWidth() && h == mViewHolder.getHeight()) {
			h = LayoutParams.MATCH_PARENT;
			w = LayoutParams.MATCH_PARENT;
		}

		mLayoutParams.width = w;
		mLayoutParams.height = h;
		mLayoutParams.leftMargin = x;
		mLayoutParams.topMargin = y;

		mSurfaceView.setLayoutParams(mLayoutParams);
		if(isPlatformContainFeature("godbox")){
			Logger.debug(TAG, "set aspectratio for godbox platform");
			setVideoRatioForHisi(mCurrentSize);
			mSurfaceView.invalidate();			
		}
		
	}

	private class MyOnBufferingUpdateListener implements
			OnBufferingUpdateListener {

		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Updates at 100 percent are not forwarded.
			if (percent < 100) {
				Bundle data = new Bundle();
				data.putInt("percent", percent);
				mediaEventCallback.onPlayEvent(
						MediaEventCallback.EVENT_MEDIA_BUFFERING, data);
			}
		}
	}

	private class MyOnCompletionListener implements OnCompletionListener {

		public void onCompletion(MediaPlayer mp) {
			Logger.info(TAG, "onCompletion");
			mediaEventCallback.onPlayEvent(
					MediaEventCallback.EVENT_MEDIA_PLAY_COMPLETE, null);
		}
	}

	private class MyOnErrorListener implements OnErrorListener {

		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning true keeps MediaPlayer from also calling the completion listener. A what
			// code of -38 still sets the error state but sends no event.
			mPlayerState = -1; /* MEDIA_PLAYER_ERROR */
			Logger.info(TAG, "onError what=" + what + " extra=" + extra);
			Bundle data = new Bundle();
			data.putInt("type", MediaEventCallback.ERROR_PLAYER_SYS);
			data.putInt("what", what);
			data.putInt("extra", extra);
			data.putString("BIString", "" + MediaEventCallback.ERROR_PLAYER_SYS + "_" + what + "_" + extra);
			if(what != -38)
				mediaEventCallback.onPlayEvent(
						MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, data);
			return true;
		}
	}

	private class MyOnInfoListener implements OnInfoListener {
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			Logger.info(TAG, "onInfo what=" + what + " extra=" + extra);
			Bundle data = new Bundle();
			data.putInt("type", MediaEventCallback.ERROR_PLAYER_SYS);
			data.putInt("what", what);
			data.putInt("extra", extra);
			data.putString("BIString", "" + MediaEventCallback.ERROR_PLAYER_SYS + "_" + what + "_" + extra);
			switch (what) {
			// A warning only: the decoder falls behind for a while and playback goes on.
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				isBuffering = true;
				mediaEventCallback.onPlayEvent(
						MediaEventCallback.EVENT_MEDIA_BUFFERING_START,
						data);
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				isBuffering = false;
				// Set when the first seek after prepare finished during buffering, and the put-off
				// start is queued here.
				if (isSeekBuffering) {
					isSeekBuffering = false;
					Message msg = new Message();
					msg.what = MSG_RESUME;
					mActionHandler.sendMessage(msg);
				}
				mediaEventCallback.onPlayEvent(
						MediaEventCallback.EVENT_MEDIA_BUFFERING_END,
						data);
				mediaEventCallback
						.onPlayEvent(
								MediaEventCallback.EVENT_MEDIA_PREPARED,
								data);
				mediaEventCallback
						.onPlayEvent(
								MediaEventCallback.EVENT_MEDIA_STARTPLAY,
								data);
				break;
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				mPlayerState = -1; /* MEDIA_PLAYER_ERROR */
				mediaEventCallback.onPlayEvent(
						MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, data);
				// After the error event the player is reset and set back to 0, so a new
				// setDataSourceAndPlay is accepted without a STOP.
				mMediaPlayer.reset();
				mPlayerState = 0;
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				mediaEventCallback.onPlayEvent(
						MediaEventCallback.EVENT_MEDIA_NOT_SEEKABLE, data);
				break;
			default:
				Logger.debug(TAG, "default what " + what + " " + extra);
				break;
			}
			return false;
		}
	}

	private class MyOnPreparedListener implements OnPreparedListener {

		public void onPrepared(MediaPlayer mp) {
			Logger.info(TAG, "onPrepared mPlayerState = " + mPlayerState);
			mPlayerState = 2; /* MEDIA_PLAYER_PREPARED */
			// Listeners run on the looper of the thread that built the MediaPlayer, or on the main
			// looper, not on VideoThread. Commands they need go back through mActionHandler.
			mDuration = mp.getDuration();
			
			// With a start offset, the seek is queued here and the start waits for onSeekComplete,
			// so playback does not begin at 0 and jump.
			if (mSeekWhenPrepared != 0) {
				Logger.info(TAG, "onPrepared will seekto");
				Message msg = new Message();
				msg.what = MSG_SEEK;
				msg.arg1 = mSeekWhenPrepared;
				mActionHandler.sendMessage(msg);
			} else {
				if (mSurfaceHolder != null && mSeekWhenPrepared == 0) {
					Message msg = new Message();
					msg.what = MSG_RESUME;
					mActionHandler.sendMessage(msg);
					mediaEventCallback
							.onPlayEvent(
									MediaEventCallback.EVENT_MEDIA_PREPARED,
									null);
				} else {
					Logger.info(TAG, "onPrepared mSurfaceHolder is null");
				}

			}
		}
	}

	private class MyOnSeekCompleteListener implements OnSeekCompleteListener {
		public void onSeekComplete(MediaPlayer mp) {
			Logger.info(TAG, "onSeekComplete: mPlayerState = " + mPlayerState);
			if (mp != null) {
				// The position is refreshed at once, so getTime() shows the seek target before the
				// next timer poll.
				m_CurrentTime = mp.getCurrentPosition();
			}

			{
				// Seeks made through setTime leave mSeekWhenPrepared at 0, so only the first seek
				// after prepare starts playback here.
				if (mSeekWhenPrepared != 0) {
					if (mSurfaceHolder != null) {
						// If buffering is still in progress, the resume is deferred until
						// MEDIA_INFO_BUFFERING_END sees isSeekBuffering.
						if (isBuffering) {
							isSeekBuffering = true;
						} else {
							Message msg = new Message();
							msg.what = MSG_RESUME;
							mActionHandler.sendMessage(msg);
							mediaEventCallback
									.onPlayEvent(
											MediaEventCallback.EVENT_MEDIA_PREPARED,
											null);
							mediaEventCallback
									.onPlayEvent(
											MediaEventCallback.EVENT_MEDIA_STARTPLAY,
											null);
						}

					} else {
						Logger.info(TAG,
								"onSeekComplete: mSurfaceHolder is null ");
					}
					// Cleared on every path, including a missing surface. In that case
					// surfaceCreated still starts playback, because the state is still 2.
					mSeekWhenPrepared = 0;
				}

			}
		}
	}

	private class MyOnVideoSizeChangedListener implements
			OnVideoSizeChangedListener {

		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			Logger.info(TAG, "onVideoSizeChanged" + width + " " + height);
			mVideoWidth = width;
			mVideoHeight = height;
			// Sets the surface buffer to the video's pixel size, while the view's on-screen size
			// still comes from its layout params.
			mSurfaceView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
			mSurfaceView.requestLayout();
			mSurfaceView.invalidate(); // 通知View组件重绘
		}
	}
}
