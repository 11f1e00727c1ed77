/*
 * Wraps one concrete player, either the system or the ffplay implementation, and adds playlist
 * playback that shows several URLs as one timeline, two external subtitle tracks, aspect-ratio
 * layout and switching between player types. Every event from the inner player passes first
 * through WrapperMediaEventCallback. It pauses or resumes the subtitles, moves to the next
 * playlist item on completion or error, turns item-relative positions into list-wide ones and then
 * forwards the event to the caller's callback. VideoPlayerEventHandler runs posted messages on its
 * thread: it relays layout changes and simulated events. After destroy, mPlayer is null, so only
 * getTime and simulateMessage stay callable.
 */
package com.belravex.player.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.widget.FrameLayout;

import com.dranorix.library.CpuInfo;
import com.belravex.libs.LibManagerFactory;
import com.belravex.libs.LibManagerInterface;
import com.belravex.player.util.Logger;
import com.belravex.player.support.OwnerHandler;
import com.belravex.player.support.PlayerAgentCallback;
import com.belravex.subtitle.SubtitleController;
import com.belravex.subtitle.SubtitleInfo;

class MediaListPlayer implements MediaListPlayerInterface  {
	private final static String TAG = "MediaListPlayer";

	/**
	 * The only concrete player; switchType replaces it and destroy sets it to null.
	 */
	private MediaPlayerInterface mPlayer;
	/**
	 * Non-null only between playMediaList and the next setDataSourceAndPlay; getTime, setTime and
	 * getLength use it to choose between list-wide and single-stream timing.
	 */
	private MediaList curList;
	private int playIndex;
	/**
	 * Milliseconds of all items before playIndex; adding mPlayer.getTime() to it gives the
	 * position on the whole list.
	 */
	private long playeditemtime;
	private boolean playlistAsSingleFile;
	

	private FrameLayout mViewHolder;
	private Context mContext;
	private SubtitleController mExtSubtitleOne;
	private SubtitleController mExtSubtitleTwo;
	
	private MediaEventCallback wrapperMediaEventCallback;
	private MediaEventCallback wrappedMediaEventCallback;
	private VideoPlayerEventHandler videoEventHandler;
	/**
	 * Cleared by every playUrlInternal call; while set, the next EVENT_MEDIA_PLAY_COMPLETE is
	 * swallowed instead of forwarded.
	 */
	private volatile boolean skip_complete_message;
	/**
	 * Region from setVideoRegion with inclusive right and bottom edges; null means the whole view
	 * holder is used.
	 */
	private Rect videoRect;
	private int mCurrentSize;
	/**
	 * Remembered so that switchType can restart the same stream on the new player.
	 */
	private String lastPlayURl;
	private boolean lastUseAgent;
	private boolean hasOpenGLES20;
	private boolean isSupportFfplay;
	private PlayerAgentCallback agentImplementation;
	private LibManagerInterface mCyberPlayerManager;
	/**
	 * Pause state captured when setTime moves to another playlist item, so that the new item's
	 * STARTPLAY can pause it again.
	 */
	private boolean mIsPaused;
	
	MediaListPlayer(MediaPlayerType type, Context context,
			FrameLayout viewHolder, MediaEventCallback callback, Rect region) {

		mPlayer = null;
		curList = null;
		playIndex = 0;
		playeditemtime = 0;
		playlistAsSingleFile = false;
		
		mViewHolder = null;
		mContext = null;
		mExtSubtitleOne = null;
		mExtSubtitleTwo = null;
		
		wrapperMediaEventCallback = null;
		videoEventHandler = null;
		skip_complete_message = false;
		videoRect = null;
		mCurrentSize = 0;
		
		lastPlayURl = null;
		lastUseAgent = false;
		
		hasOpenGLES20 = true;
		isSupportFfplay = true;
		agentImplementation = null;
		mCyberPlayerManager = null;
		mIsPaused = false;

		// The wrapper callback and the lib manager must exist before createPlayer: the player is
		// built around the wrapper, and the ffplay branch queries mCyberPlayerManager.
		mContext = context;
		mViewHolder = viewHolder;
		wrappedMediaEventCallback = callback;
		wrapperMediaEventCallback = new WrapperMediaEventCallback();
		videoEventHandler = new VideoPlayerEventHandler(this);

		mCyberPlayerManager = LibManagerFactory.getLibManager(context, LibManagerFactory.LibTypes.LIB_CYBERPLAYER);
		hasOpenGLES20 = detectOpenGLES20(context);
		if (!hasOpenGLES20) {
			Logger.error(TAG, "this device do not support opengl es 2.0");
		}
		isSupportFfplay = isSupportFfplay(context);
		if (!isSupportFfplay) {
			Logger.error(TAG, "this device do not support ffplay");
		}
		
		mPlayer = createPlayer(type, context, mViewHolder, wrapperMediaEventCallback, region);

	}
	
	/**
	 * A FFPLAY request falls back to the system player when the library is missing; any type other
	 * than INSTANCE_SYS and INSTANCE_FFPLAY returns null.
	 */
	private MediaPlayerInterface createPlayer(MediaPlayerType type, Context context,
			FrameLayout viewHolder, MediaEventCallback callback, Rect region) {
		MediaPlayerInterface player = null;
		if (type == MediaPlayerType.INSTANCE_SYS) {
			player = new SysMediaPlayer(context, viewHolder, callback, region);
			Logger.info(TAG, "create SYS_INSTANCE MediaPlayer");
		} else if (type == MediaPlayerType.INSTANCE_FFPLAY) {
			Logger.debug(TAG, "request INSTANCE_FFPLAY");
			if (mCyberPlayerManager.isLibExist()) {
					player = new FfplayMediaPlayer(context, viewHolder, callback, region);
				Logger.debug(TAG, "create INSTANCE_FFPLAY");
			} else {
				player = new SysMediaPlayer(context, viewHolder, callback, region);
				Logger.debug(TAG, "create INSTANCE_SYS MediaPlayer");
			}
		}
		return player;
	}
	
	private boolean detectOpenGLES20(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 is 2.0 and, for
		// example, 0x30000 (3.0) also passes.
		return (info.reqGlEsVersion >= 0x20000);
	}
	
	private boolean isSupportFfplay(Context context) {
		CpuInfo.Features cpuInfo = CpuInfo.getInstance();
		// All four conditions must hold: the exact ABI string, NEON, GLES 2.0 and the static EGL
		// flag of FfplayMediaPlayer.
		return "armeabi-v7a".equals(cpuInfo.abi) && cpuInfo.hasNeon && detectOpenGLES20(context) && FfplayMediaPlayer.FfplayEglSupport;
	}
	
	/**
	 * Each subtitle controller is handled on its own, and tracks never loaded are skipped.
	 */
	private void pauseSubtitle(boolean isPause) {
		if (isPause) {
			if (mExtSubtitleOne != null) {
				mExtSubtitleOne.pause();
			}
			
			if (mExtSubtitleTwo != null) {
				mExtSubtitleTwo.pause();
			}
		} else {
			if (mExtSubtitleOne != null) {
				mExtSubtitleOne.resume();
			}
			
			if (mExtSubtitleTwo != null) {
				mExtSubtitleTwo.resume();
			}
		}
	}
	

	
	@Override
	public void destroy(boolean isAsyn) {
		// Queued messages are dropped first, so posted events cannot reach the caller after
		// teardown.
		videoEventHandler.removeCallbacksAndMessages(null);
		mPlayer.destroy(isAsyn);
		
		mPlayer = null;
		
		if (mExtSubtitleOne != null) {
			mExtSubtitleOne.release();
			mExtSubtitleOne = null;
		}
		
		if (mExtSubtitleTwo != null) {
			mExtSubtitleTwo.release();
			mExtSubtitleTwo = null;
		}
		
		wrapperMediaEventCallback = null;
		videoEventHandler = null;
		mViewHolder = null;
	}

	@Override
	public void setDataSourceAndPlay(String input, boolean useAgent, long startPos) {
		// Clearing curList returns getTime, setTime and getLength to plain single-stream
		// behaviour.
		playlistAsSingleFile = false;
		curList = null;
		playUrlInternal(input, useAgent, startPos);
	}
	
	@Override
	public void playMediaList(MediaList urllist) {
		if (urllist == null) {
			// A null list is reported asynchronously as a play error instead of throwing.
			simulateMessage(MediaEventCallback.EVENT_MEDIA_PLAY_ERROR, null);
			return;
		}
		playlistAsSingleFile = true;
		playIndex = 0;
		playeditemtime = 0;
		curList = urllist;
		// The list must hold at least one item, because get(0) on an empty list throws
		// IndexOutOfBoundsException.
		playUrlInternal(curList.list.get(0).url, false, 0);
	}
	
	@Override
	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	@Override
	public boolean isPaused() {
		return mPlayer.isPaused();
	}

	@Override
	public boolean isSeekable() {
		return mPlayer.isSeekable();
	}

	@Override
	public void resume() {
		pauseSubtitle(false);
		mPlayer.resume();
	}

	@Override
	public void pause() {
		pauseSubtitle(true);
		mPlayer.pause();
	}

	@Override
	public void stop() {
		mPlayer.stop();
	}
	
	/**
	 * Target of a list-wide seek: the item index and the millisecond offset inside that item.
	 */
	private class SeekInfo {
		public int index;
		public long seektime;
		SeekInfo(int i, long l) {
			index = i;
			seektime = l;
		}
		public String toString() {
			return "SeekInfo index " + index + "seektime " + seektime;
		}
	}
	
	/**
	 * Walks the items and adds up their start times. With durations of 10 s and 20 s and time
	 * 25000, item 0 ends at 10000, which is below 25000; item 1 ends at 30000, which is at least
	 * 25000, giving index 1 and seektime 15000. The >= test maps a time exactly at an item's end
	 * to that item, and a time past the last item returns null.
	 */
	private SeekInfo getSeekInfo(long time) {
		SeekInfo seek = null;
		Logger.info(TAG, "getSeekInfo:" + time);
		long start = 0, seektime;
		for (int i = 0; i < curList.size(); i++) {
			if (curList.get(i).duration*1000+start >= time) {
				seektime = time - start;
				Logger.info(TAG, "getSeekInfo:item"+i+",itemtime:"+start+", seektime:"+seektime);
				seek = new SeekInfo(i, seektime);
				break;
			}
			start += curList.get(i).duration*1000;
		}
		return seek;
	}
	
	@Override
	public long getTime() {
		if (mPlayer == null)
			return 0;
		
		// In list mode, the item's own position is offset by the time of the items already played.
		return curList != null ? playeditemtime + mPlayer.getTime() : mPlayer.getTime();
	}

	@Override
	public void setTime(long time) {
		if (mPlayer != null) {
			Logger.info(TAG, "setTime" + time);
			if (curList != null) {
				// Times beyond the duration set on the list are ignored, not clamped.
				if (time > curList.getDuration())
					return;
				SeekInfo seek = getSeekInfo(time);
				if (seek != null) {
					Logger.debug(TAG, "playindexnow:" + playIndex
							+ ", seek index:" + seek.index + ",seektime:"
							+ seek.seektime);
					// A seek within the current item stays a plain seek. Otherwise the target item
					// starts at the offset. Continuing the example, playing item 0 and calling
					// setTime(25000) sets playIndex to 1 and playeditemtime to 10000, then starts
					// item 1 at 15000.
					if (playIndex == seek.index) {
						mPlayer.setTime(seek.seektime);
					} else {
						playIndex = seek.index;
						playeditemtime = time - seek.seektime;
						mIsPaused = mPlayer.isPaused();
						Logger.debug(TAG, "settime:"+mIsPaused);
						playUrlInternal(curList.get(playIndex).url, false, seek.seektime);
					}
				}
			} else {
				mPlayer.setTime(time);
			}
		}
	}

	@Override
	public long getLength() {
		// The list length is the value from MediaList.setDuration, not a sum of the item
		// durations.
		return playlistAsSingleFile&&curList!=null ? curList.totalDuration : mPlayer.getLength();
	}

	
	@Override
	public void setDisplayMode(int ratio, boolean force) {
		// Only modes 0–5 are accepted. Without force, the layout is recomputed only when the next
		// EVENT_MEDIA_SIZE_CHANGED arrives.
		if (ratio < 0 || ratio > 5) {
			Logger.debug(TAG, "invalid setDisplayMode: " + ratio);
			return;
		}
		mCurrentSize = ratio;
		
		mPlayer.setDisplayMode(ratio, force);
		Logger.debug(TAG, "setDisplayMode:" + ratio);
		if (force) {
			changeVideoSize();
		}

	}
	
	
	@Override
	public int getDisplayMode() {
		return mCurrentSize;
	}
	
	@Override
	public MediaPlayerType getType() {
		return mPlayer.getType();
	}
	
	@Override
	public void setVideoRegion(int x, int y, int w, int h) {
		if (x >= 0 && y >= 0 && w >= 0 && h >=0) {
			// Right and bottom are inclusive, so videoRect.width() returns w - 1. A negative
			// argument makes the layout use the whole holder.
			videoRect = new Rect(x,y,x+w-1,y+h-1);
		} else {
			videoRect = null;
		}
		mPlayer.setVideoRegion(x, y, w, h);
	}
	
	@Override
	public void setHttpAgentCallback(PlayerAgentCallback agent) {
		agentImplementation = agent;
		mPlayer.setHttpAgentCallback(agent);
	}
	
	private static final double SURFACE_ASPECT_16_9 = 1.77777777777777777778;
	private static final double SURFACE_ASPECT_4_3 = 1.33333333333333333333;
	private static final double SURFACE_ASPECT_2_35 = 2.35;
	 
	/**
	 * Fits the area to the display mode and centres the result. Mode 0 keeps the video's own
	 * aspect ratio once its size is known, 2, 3 and 5 force 16:9, 4:3 and 2.35, 4 uses the native
	 * pixel size, and 1 or any other mode fills the area. Example: a 1920x1080 area in mode 3 has
	 * a ratio of 1.78, which is at least 1.33, so dw = 1440 and margin_x = 240.
	 */
	private void changeVideoSize() {
		int margin_x, margin_y;
		int dw, dh, w, h;

		if (videoRect != null) {
			margin_x = videoRect.left;
			margin_y = videoRect.top;
			dw = videoRect.width();
			dh  = videoRect.height();
		} else {
			margin_x = 0;
			margin_y = 0;
			dw = mViewHolder.getWidth();
			dh = mViewHolder.getHeight();
		}
		// size of the available area, before it is fitted to the display mode
		int width = dw;
		int height = dh;

		w = mPlayer.getVideoWidth();
		h = mPlayer.getVideoHeight();
		Logger.debug(TAG, "changeSurfaceSizeInternal dw " + dw + "dh " + dh + " mode=" + mCurrentSize);
		// Stops on a zero-width or zero-height area before the ratio is divided.
		if (dw*dh == 0) {
			Logger.error(TAG, "Invalid surface size");
			return;
		}
		double surfaceRatio = (double)dw / (double)dh;
		double mediaRatio;
		
		switch (mCurrentSize) {
		case 0:
			if (w > 0 && h > 0) {
				mediaRatio = (double) w / (double) h;
				if (surfaceRatio < mediaRatio)
					dh = (int) (dw / mediaRatio);
				else
					dw = (int) (dh * mediaRatio);
			}
			break;
		case 2:
			if (surfaceRatio < SURFACE_ASPECT_16_9)
				dh = (int) (dw / SURFACE_ASPECT_16_9);
			else
				dw = (int) (dh * SURFACE_ASPECT_16_9);
			break;
		case 3:
			if (surfaceRatio < SURFACE_ASPECT_4_3)
				dh = (int) (dw / SURFACE_ASPECT_4_3);
			else
				dw = (int) (dh * SURFACE_ASPECT_4_3);
			break;
		case 4:
			if (w > 0 && h > 0) {
			dw = w;
			dh = h;
			}
			break;
		case 5:
			if (surfaceRatio < SURFACE_ASPECT_2_35)
				dh = (int) (dw / SURFACE_ASPECT_2_35);
			else
				dw = (int) (dh * SURFACE_ASPECT_2_35);
			break;
		default:
			break;
		}
		// When mode 4 makes the video larger than the area, these margins go negative.
		margin_x = margin_x + (width - dw) / 2;
		margin_y = margin_y + (height - dh) / 2;
		
		Logger.debug(TAG, "changeSurfaceSizeInternal final width/height="
				+ dw + "/" + dh + "margin_w/margin_h=" + margin_x + "/"
				+ margin_y);
		
		// The inner player receives the mode unforced, then the computed rectangle.
		mPlayer.setDisplayMode(mCurrentSize, false);
		mPlayer.setVideoRegion(margin_x, margin_y, dw, dh);

	}

	@Override
	public int getVideoWidth() {
		return mPlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return mPlayer.getVideoHeight();
	}

	@Override
	public void simulateMessage(int what, Bundle data) {
		// Does nothing after destroy. Data that is given travels in a Message, and the handler
		// reads it back through getData.
		if (videoEventHandler != null) {
			if (data == null) {
				videoEventHandler.sendEmptyMessage(what);
			} else {
				Message msg = Message.obtain();
				msg.what = what;
				msg.setData(data);
				videoEventHandler.sendMessage(msg);
			}
		}
	}
	
	@Override
	public void setSubtitleOne(SubtitleInfo sub, SubtitleController.TextListener listener) {
		// The controller is created on the first call and reused afterwards, so a listener passed
		// in a later call is not used.
		if (mExtSubtitleOne == null) {
			mExtSubtitleOne = new SubtitleController(this, listener);
		}
		
		mExtSubtitleOne.loadSubtitle(sub);
	}
	
	@Override
	public void setSubtitleOne(String sub, long offset, SubtitleController.TextListener listener) {
		if (mExtSubtitleOne == null) {
			mExtSubtitleOne = new SubtitleController(this, listener);
		}
		
		mExtSubtitleOne.loadFromPath(sub, offset);
		
	}

	@Override
	public void setSubtitleOneDelay(long delayms) {
		// Does nothing until a first subtitle has been set.
		if (mExtSubtitleOne != null) {
			mExtSubtitleOne.setTimeOffset(delayms);
		}
		
	}
	
	@Override
	public void setSubtitleTwo(SubtitleInfo sub, SubtitleController.TextListener listener) {
		if (mExtSubtitleTwo == null) {
			mExtSubtitleTwo = new SubtitleController(this, listener);
		}
		
		mExtSubtitleTwo.loadSubtitle(sub);
	}
	
	@Override
	public void setSubtitleTwo(String sub, long offset, SubtitleController.TextListener listener) {
		if (mExtSubtitleTwo == null) {
			mExtSubtitleTwo = new SubtitleController(this, listener);
		}
		
		mExtSubtitleTwo.loadFromPath(sub, offset);
		
	}

	@Override
	public void setSubtitleTwoDelay(long delayms) {
		if (mExtSubtitleTwo != null) {
			mExtSubtitleTwo.setTimeOffset(delayms);
		}
		
	}

	@Override
	public boolean switchType(MediaPlayerType type) {
		boolean result = false;
		Logger.debug(TAG, "switchType to:" + type);
		// Refuses the current type, INSTANCE_B_CYBER, and FFPLAY on devices without GLES 2.0.
		if (mPlayer.getType() == type) {
			Logger.debug(TAG, "the same type, switch failed");
			return result;
		} else if (type == MediaPlayerType.INSTANCE_B_CYBER) {
			// createPlayer builds no player of this type
			Logger.debug(TAG, "switchType to MediaPlayerType.INSTANCE_B_CYBER fail");
			return result;
		} else if (type == MediaPlayerType.INSTANCE_FFPLAY && hasOpenGLES20 == false) {
			Logger.debug(TAG, "switchType to MediaPlayerType.INSTANCE_B_CYBER fail");
			return result;
		}
		// The position is read before stop and destroy, because the new player starts the stream
		// again from this offset.
		long offset = mPlayer.getTime();
		pauseSubtitle(true);
		mPlayer.stop();
		mPlayer.destroy(true);
		// The new player gets the same wrapper callback, the remembered region and the agent, then
		// the layout is computed again.
		mPlayer = createPlayer(type, mContext, mViewHolder, wrapperMediaEventCallback, videoRect);
		mPlayer.setHttpAgentCallback(agentImplementation);
		changeVideoSize();
		if (lastPlayURl != null && lastPlayURl.length() > 0) {
			// In playlist mode this restarts the current item, so playIndex and playeditemtime
			// stay valid. The caller is sent BUFFERING_START through the handler. The method
			// returns true even when there was no URL to replay.
			playUrlInternal(lastPlayURl, lastUseAgent, offset);
			videoEventHandler.sendEmptyMessage(MediaEventCallback.EVENT_MEDIA_BUFFERING_START);
		}
		
		result = true;
		return result;
	}

	/**
	 * Common entry for every playback start. It records the URL and agent flag for switchType, and
	 * does nothing after destroy.
	 */
	private void playUrlInternal(String url, boolean useAgent, long offset_ms) {
		if (mPlayer != null) {
			Logger.debug(TAG, "playUrlInternal " + url + " offset is " + offset_ms
					+ " useAgent " + useAgent);
			lastUseAgent = useAgent;
			lastPlayURl = url;
			skip_complete_message = false;
			mPlayer.setDataSourceAndPlay(url, useAgent, offset_ms);
		}
	}
	
	/**
	 * Runs posted messages on its thread and drops them once getOwner() yields null. Size changes
	 * trigger a relayout; all other codes go to the caller's callback.
	 */
	static class VideoPlayerEventHandler extends OwnerHandler<MediaListPlayer> {
		public VideoPlayerEventHandler(MediaListPlayer owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			MediaListPlayer player = getOwner();
			if (player != null) {

				switch (msg.what) {
				case MediaEventCallback.EVENT_MEDIA_SIZE_CHANGED:
					if (player.mPlayer != null) {
						player.changeVideoSize();
					}
					break;
					
				default:
					player.wrappedMediaEventCallback.onPlayEvent(msg.what, msg.getData());
					break;
				}
			}
		}
	}

	/**
	 * Handles inner-player events in four steps: subtitle state, suppression of a flagged
	 * completion, playlist advance, then forwarding. Events that arrive after destroy are ignored.
	 */
	private class WrapperMediaEventCallback implements MediaEventCallback {
		
		@Override
		public void onPlayEvent(int what, Bundle bundle) {
			if (mPlayer == null) {
				return;
			}
			
			switch (what) {
			case EVENT_MEDIA_BUFFERING_START:
				Logger.debug(TAG, "EVENT_MEDIA_BUFFERING_START");
				pauseSubtitle(true);
				break;
			case EVENT_MEDIA_BUFFERING_END:
				Logger.debug(TAG, "EVENT_MEDIA_BUFFERING_END");
				pauseSubtitle(false);
				break;
			case EVENT_MEDIA_PLAY_STOP:
				Logger.debug(TAG, "EVENT_MEDIA_PLAY_STOP");
				pauseSubtitle(true);
				break;
			case EVENT_MEDIA_PREPARED:
				Logger.debug(TAG, "EVENT_MEDIA_PREPARED");
				pauseSubtitle(false);
				break;
			case EVENT_MEDIA_STARTPLAY:
				pauseSubtitle(false);
				Logger.debug(TAG, "EVENT_MEDIA_STARTPLAY:"+mIsPaused);
				// Applies the pause that setTime captured before it moved to another item.
				if (mIsPaused == true) {
					mIsPaused = false;
					pause();
				}
				break;
			case EVENT_MEDIA_PLAY_ERROR:
				Logger.debug(TAG, "EVENT_MEDIA_PLAY_ERROR");
				pauseSubtitle(true);
				//notify core to switch to systemplayer
				if (mPlayer.getType() == MediaPlayerType.INSTANCE_FFPLAY) {
					if (!FfplayMediaPlayer.FfplayEglSupport) {
						Logger.error(TAG,"this device do do support opengl2.0, ffplay fail, switch to system player");
						switchType(MediaPlayerType.INSTANCE_SYS); 
						return;
					}
				}
				break;
			case EVENT_MEDIA_PLAY_COMPLETE:
				Logger.debug(TAG, "EVENT_MEDIA_PLAY_COMPLETE");
				pauseSubtitle(true);
				break;
			case EVENT_MEDIA_NOT_SEEKABLE:
				Logger.debug(TAG, "EVENT_MEDIA_NOT_SEEKABLE");
				break;
			default:
				break;
			}

			// This check comes after the subtitle step, so a suppressed completion still pauses
			// the subtitles.
			if (skip_complete_message && what == EVENT_MEDIA_PLAY_COMPLETE) {
				Logger.debug(TAG, "skip_complete_message");
				skip_complete_message = false;
				return;
			}

			// Both completion and error move to the next item. Example: when item 0 (10 s) ends,
			// playIndex becomes 1 and playeditemtime grows by 10000. Once the last item ends, the
			// event is forwarded. For later items, PREPARED is replaced by BUFFERING_END, so the
			// caller sees one continuous stream.
			if (playlistAsSingleFile == true) {
				if (what == EVENT_MEDIA_PLAY_ERROR
						|| what == EVENT_MEDIA_PLAY_COMPLETE) {
					Logger.debug(TAG, "deal with m3u8Playback");
					playIndex++;
					if (curList != null && curList.size() > playIndex) {
						playUrlInternal(curList.get(playIndex).url, false, 0);
						videoEventHandler.sendEmptyMessage(EVENT_MEDIA_BUFFERING_START);
						playeditemtime += curList.get(playIndex-1).duration*1000L;
						return;
					}
				} else if (what == EVENT_MEDIA_PREPARED && playIndex > 0) {
					Logger.debug(TAG, "deal with m3u8Playback");
					Logger.info(TAG, "m3u8Playback & playindex > 0 & prepared");
			        videoEventHandler.sendEmptyMessage(EVENT_MEDIA_BUFFERING_END);
					return;
				}
			}

			// The relayout is posted to the handler, while the caller receives the event directly
			// below.
			if (what == EVENT_MEDIA_SIZE_CHANGED) {
				Message msg = Message.obtain();
				msg.what = what;
				msg.setData(bundle);
				videoEventHandler.sendMessage(msg);
			} else if (what == EVENT_MEDIA_POSITION_CHANGED) {
				// The caller's bundle is rewritten in place, so a position event in playlist mode
				// needs a non-null bundle.
				if (curList != null && playlistAsSingleFile == true && curList != null) {
					long total = curList.totalDuration;

					bundle.putLong("time", playeditemtime + bundle.getLong("time"));
					bundle.putLong("totaltime", total);
				}
			}
			// Forwarded directly, unlike the events this class posts to the handler.
			wrappedMediaEventCallback.onPlayEvent(what, bundle);
		}
	}
}
