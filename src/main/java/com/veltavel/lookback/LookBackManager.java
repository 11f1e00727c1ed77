/*
 * Plays past programs and drives their seek bar, counting progress in whole seconds from the
 * program's start. playProgram builds the stream address from an entry's id and the next entry's
 * id, starts the player and resets progress. The player's start event then takes maxProgress from
 * the duration and begins a one-second tick that the handler re-posts. Holding a D-pad key or
 * scrolling starts a LookBackSkipper whose steps come back through ProgressListener and the
 * handler as seekBy calls, and key-up or touch-up calls commitSeek to move the player.
 * setProgramCount must come first, because every index at or past programCount ends look-back.
 */
package com.veltavel.lookback;

import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.hema.live.R;
import com.veltavel.adapter.PlaybillAdapter;
import com.veltavel.c.ApiUrls;
import com.veltavel.util.DeviceUtils;
import com.veltavel.util.Logger;
import com.cybedor.live.MainActivity;
import com.cybedor.live.MainViewHolder;
import com.belravex.player.VideoPlayer;
import com.belravex.player.core.MediaEventCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LookBackManager {
	private MainActivity activity;
	MainViewHolder controller;
	PlaybillAdapter callback;
	PlaySeekBar seekBar;
	private GestureDetector gestureDetector;
	private VideoPlayer player;

	private LookBackSkipper progressTimer;

	/**
	 * Last list and channel that played successfully; the play helpers and handler reuse them.
	 */
	ArrayList<ProgramItem> programs = new ArrayList<ProgramItem>();
	String channelCode = "";

	/**
	 * Position of the current entry in programs; only a successful playProgram changes it.
	 */
	int index = 0;
	/**
	 * An index equal to this count means switching to the live channel, and 0 makes every index
	 * take that path.
	 */
	private int programCount = 0;
	/**
	 * Program start as epoch milliseconds; adding progress * 1000 gives the clock text on the bar.
	 */
	private long startTimeMillis = 0;
	/**
	 * Length in seconds, 100 until the player's start event reports a nonzero duration.
	 */
	int maxProgress = 100;
	int progress = 0;
	/**
	 * Target second of a seek in progress, or -1 when none; seekBy starts it from progress and
	 * commitSeek resets it.
	 */
	private int nextProgress = -1;
	/**
	 * Key events and player events are ignored while this is false.
	 */
	private boolean playing = false;
	/**
	 * Set by a scroll so the following touch-up commits the seek.
	 */
	private boolean seeking = false;
	protected boolean forward = true;

	/**
	 * Bound to the looper of the thread that constructs the manager, so all timed work runs there.
	 */
	Handler handler = new LookBackHandler(this);

	private LookBackSkipper.SkipListener progressListener = new ProgressListener(this);

	public LookBackManager(MainActivity activity, MainViewHolder controller,
			VideoPlayer player) {
		this.activity = activity;
		this.controller = controller;
		this.player = player;
		this.seekBar = this.controller.getPlaySeekBar();
		this.gestureDetector = new GestureDetector(this.activity,
				new SeekGestureListener());

	}

	/**
	 * Stops the tick so progress holds still, shows the controls and popup, records the direction
	 * and starts the skipper. It runs again for each repeated key-down or scroll event. The
	 * skipper is built once, with maxProgress in milliseconds, and kept until the live branch of
	 * playProgram drops it.
	 */
	private void startFastSeek(boolean fastForward) {
		if (fastForward) {
			controller.showPlayButton(R.drawable.playing_icon_ff_normal);
		} else {
			controller.showPlayButton(R.drawable.playing_icon_rewind_normal);
		}
		this.handler.removeMessages(2);

		this.controller.setPlaybackControlsVisible(true);
		seekBar.showPopup();
		seekBar.setFastForwardFlag(fastForward);
		this.forward = fastForward;
		if (progressTimer == null) {
			progressTimer = new LookBackSkipper(progressListener,
					maxProgress * 1000);
		}
		progressTimer.start();
	}

	/**
	 * Moves the seek target by step milliseconds in whole seconds, clamped to 0..maxProgress, and
	 * only updates the display. Example: progress 120, forward, step 5000 gives 125 and the clock
	 * shows start + 125 s; a step of 800 adds nothing. Forward moves the secondary bar and
	 * backward the main bar, matching the value PlaySeekBar's popup follows in each direction.
	 */
	void seekBy(int step) {
		// the first seek
		if (-1 == nextProgress) {
			Logger.info("LookBackManager", "seek step = " + step);
			nextProgress = progress;
		}
		if (forward) {
			nextProgress = nextProgress + (step / 1000);
		} else {
			nextProgress = nextProgress - (step / 1000);
		}
		if (nextProgress > maxProgress) {
			nextProgress = maxProgress;
		}
		if (nextProgress < 0) {
			nextProgress = 0;
		}
		// progress follows the target, so commitSeek and later ticks continue from it.
		progress = nextProgress;

		Logger.info("LookBackManager", "mNextProgress : " + nextProgress);
		String time = formatTime(startTimeMillis + nextProgress * 1000);
		this.seekBar.setTimeProgress(time);
		if (forward) {
			this.seekBar.setSecondaryProgress(nextProgress);
		} else {
			this.seekBar.setProgress(nextProgress);
		}
	}

	/**
	 * Reaching either end switches program instead of seeking: 0 plays index - 1 (on the first
	 * program, playPrevious only shows its toast) and maxProgress plays index + 1. The code below
	 * then still runs.
	 */
	private void commitSeek() {
		if (nextProgress == 0) {
			// play previous program
			playPrevious();
		} else if (nextProgress == maxProgress) {
			// play next program
			playProgram(programs, channelCode, index + 1, callback);
		}

		// Stopping the skipper ends the seek steps before the player moves.
		if (progressTimer != null) {
			progressTimer.pause();
		}
		this.seekBar.setProgress(progress);
		// Seconds to milliseconds: progress 125 seeks to 125000.
		player.seekTo(progress * 1000);
		nextProgress = -1;
		// The controls hide three seconds after the seek is released.
		this.handler.sendEmptyMessageDelayed(3, 3000);
		controller.setPlayButtonVisible(false);
	}

	/**
	 * Advances one second and sets both bars to it, so the popup tracks playback in either
	 * direction, then refreshes the clock.
	 */
	final void tick() {
		progress = progress + 1;
		seekBar.setProgress(progress);
		seekBar.setSecondaryProgress(progress);

		String time = formatTime(startTimeMillis + progress * 1000);
		this.seekBar.setTimeProgress(time);
	}

	/**
	 * programCount as the index fails the range check in playProgram, and because it equals
	 * programCount it starts the live channel.
	 */
	public void playLiveFallback() {
		playProgram(programs, channelCode, programCount, callback);
	}

	public void playNext() {
		playProgram(programs, channelCode, index + 1, callback);
	}

	public void playPrevious() {
		if (index == 0) {
			DeviceUtils.showToastRes(R.string.lookback_notify_nomore_last, activity);
		} else {
			int prevIndex = index - 1;
			playProgram(programs, channelCode, prevIndex, callback);
		}
	}

	/**
	 * An index below both programCount and the list size starts that entry, unless its address is
	 * empty, which goes to live instead; buildUrl returns an empty address for the last entry, so
	 * that entry always goes to live. Any other index ends look-back: ticks stop and the skipper
	 * is dropped, so the next seek builds one with the current length. Only index == programCount
	 * switches to the live channel.
	 */
	public void playProgram(ArrayList<ProgramItem> programs, String channelCode,
			int index, PlaybillAdapter callback) {
		this.callback = callback;
		// normal index
		if (index >= 0 && index < (programCount) && index < programs.size()) {
			String url = buildUrl(programs, channelCode, index);
			if (null == url || 0 == url.length()) {
				Logger.info("LookBackManager", "url check false play loacal live");
				playLiveFallback();
			} else {
				Logger.info("LookBackManager", "start looking back");
				this.programs = programs;
				this.channelCode = channelCode;

				this.index = index;
				this.controller.showLoading();

				// Update title text
				this.controller.setLookingBackTipsVisible(true);
				this.controller.setPlayButtonVisible(false);

				// Time in next program is the end time in current, if it is the
				// last program, use the time info in current program.
				String nowTime = index == programs.size() - 1 ? programs.get(index).displayTime: programs.get(index).displayTime + "--"
						+ programs.get(index + 1).displayTime;
				// Example: displayTime 20:00 followed by 21:00 shows 20:00--21:00.
				this.controller.setProgramInfo(programs.get(index).description, nowTime, "今天");

				player.setDataSourceAndPlay(url, null, 0);
				this.playing = true;
				// The clock on the bar is this start plus progress seconds.
				startTimeMillis = parseStartMillis(programs.get(index).id);
				progress = 0;
				nextProgress = -1;
			}
		}
		// Exceed the last, play live
		else {
			this.playing = false;

			this.controller.setLookingBackTipsVisible(false);
			this.controller.setPlayButtonVisible(false);
			this.handler.sendEmptyMessage(3);
			this.handler.removeMessages(2);
			if (progressTimer != null) {
				progressTimer.stop();
				progressTimer = null;
			}
			// Other out-of-range values, such as -1, stop look-back without changing channel.
			if (index == programCount) {
				activity.playChannel(controller.groupIndex,
						this.controller.channelPosition);
			}
		}

		

		// The adapter is told about every index of the list, so it can mark the program looked back.
		if (index < programs.size() && index >= 0) {
			callback.updateLookback(index, this.playing, programs.get(index).description);
		}
	}

	/**
	 * Only acts while looking back. Back hides visible controls and resumes. Left and right, when
	 * the live and menu layouts are hidden, start or continue a rewind or fast-forward on
	 * key-down, then commit it on key-up and show the loading view.
	 */
	public void onKeyEvent(KeyEvent event) {
		if (playing) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					if (this.controller.getSeekBarVisibility() == View.VISIBLE) {
						this.handler.sendEmptyMessage(3);
					}
					this.resumePlayback();

					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (View.GONE == controller.getLiveLayoutVisibility()
							&& View.GONE == controller.getMenuLayoutVisibility()) {
						startFastSeek(false);
					}
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (View.GONE == controller.getLiveLayoutVisibility()
							&& View.GONE == controller.getMenuLayoutVisibility()) {
						startFastSeek(true);
					}
					break;
				default:
					break;
				}
			}
			if (event.getAction() == KeyEvent.ACTION_UP) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (View.GONE == controller.getLiveLayoutVisibility()
							&& View.GONE == controller.getMenuLayoutVisibility()) {
						commitSeek();
						controller.showLoading();
					}
				default:
					break;
				}
			}
		}
	}

	/**
	 * Touch-down toggles pause, so a drag pauses playback, and touch-up after a scroll commits the
	 * seek and resumes. Every event also goes to the gesture detector, whose answer is returned.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (seeking) {
				seeking = false;
				controller.showLoading();
				commitSeek();
				if (!player.isPlaying()) {
					player.resume();
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			togglePlayPause();
		}

		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Resuming needs the loading view hidden; it then restarts ticks and hides the controls after
	 * three seconds. A visible seek bar is hidden right away in either case.
	 */
	private void togglePlayPause() {
		if (player.isPlaying()) {
			player.pause();
			this.handler.removeMessages(2);
			controller.showPlayButton(R.drawable.playing_icon_pause_normal);
		} else {
			if (controller.getLoadingVisibility() == View.GONE) {
				player.resume();

				this.handler.sendEmptyMessage(2);
				this.handler.sendEmptyMessageDelayed(3, 3000);

				controller.showPlayButton(R.drawable.playing_icon_play_normal);
				controller.setPlayButtonVisible(false);
			}
		}
		if (seekBar.getVisibility() == View.VISIBLE) {
			this.handler.sendEmptyMessage(3);
		}
	}

	public void resumePlayback() {
		if (!player.isPlaying() && controller.getLoadingVisibility() == View.GONE) {
			player.resume();
			this.handler.sendEmptyMessage(2);
			controller.setPlayButtonVisible(false);
		}
	}

	/**
	 * Each scroll event marks a seek and starts or continues it; distanceX is the movement since
	 * the previous event, positive when the finger moves left.
	 */
	private class SeekGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// scroll move to left
			seeking = true;
			controller.setLiveLayoutVisible(false);
			if (distanceX > 0) {
				startFastSeek(false);

			}
			// scroll move to right
			else if (distanceX < 0) {
				startFastSeek(true);
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

	}

	/**
	 * Buffering stops the tick. Buffering end and start restart it and re-arm the three-second
	 * hide, and completion or an error both move on to the next entry.
	 */
	public void onPlayEvent(int what, Bundle bundle) {
		if (playing) {
			switch (what) {
			case MediaEventCallback.EVENT_MEDIA_STARTPLAY:
				Logger.info("LookBackManager", "onPlayEvent EVENT_MEDIA_STARTPLAY");
				// Total time in ms becomes seconds: 3,600,000 gives 3600. A duration of 0 leaves
				// maxProgress and the bar's max unchanged.
				if (player.getTotalTime() / 1000 != 0) {
					maxProgress = (int) (player.getTotalTime() / 1000);
					this.seekBar.setMax(maxProgress);
				}
				this.handler.sendEmptyMessage(2);
				this.handler.removeMessages(3);
				this.handler.sendEmptyMessageDelayed(3, 3000);
				Logger.info("LookBackManager", "mMaxProgress : " + maxProgress);

				break;
			case MediaEventCallback.EVENT_MEDIA_BUFFERING_START:
				Logger.info("LookBackManager", "onPlayEvent EVENT_MEDIA_BUFFERING_START");
				this.handler.removeMessages(2);
				break;
			case MediaEventCallback.EVENT_MEDIA_BUFFERING:
				Logger.info("LookBackManager", "onPlayEvent EVENT_MEDIA_BUFFERING");
				this.handler.removeMessages(2);
				break;
			case MediaEventCallback.EVENT_MEDIA_BUFFERING_END:
				Logger.info("LookBackManager", "onPlayEvent EVENT_MEDIA_BUFFERING_END");
				this.handler.sendEmptyMessage(2);
				this.handler.removeMessages(3);
				this.handler.sendEmptyMessageDelayed(3, 3000);
				break;
			case MediaEventCallback.EVENT_MEDIA_PLAY_COMPLETE:
				Logger.info("LookBackManager", "onPlayEvent EVENT_MEDIA_PLAY_COMPLETE");
				this.handler.removeMessages(2);
				playProgram(programs, channelCode, index + 1, callback);
				break;
			case MediaEventCallback.EVENT_MEDIA_PLAY_ERROR:
				Logger.info("LookBackManager", "onPlayEvent EVENT_MEDIA_PLAY_ERROR");
				this.handler.removeMessages(2);
				playProgram(programs, channelCode, index + 1, callback);
				break;
			}
		}
	}

	public void setProgramCount(int programCount) {
		this.programCount = programCount;
	}

	public int getProgramCount() {
		return this.programCount;
	}

	public int getCurrentIndex() {
		return index;
	}

	/**
	 * The next entry's id closes the range, giving channel/startId_nextId. A null or empty list, a
	 * negative index or the last entry give "".
	 */
	private String buildUrl(ArrayList<ProgramItem> programs, String channelCode,
			int index) {
		String url = "";
		if ((programs != null) && programs.size() != 0 && !(index >= programs.size()-1 || index < 0)) {
			url = ApiUrls.server(String.format("https://tv-provider.example/playback/%s/%s_%s",
					channelCode, programs.get(index).id, programs.get(index+1).id));
		}
		Logger.info("LookBackManager", "Looking Back URL : " + url);
		return url;
	}

	public boolean isPlaying() {
		return playing;
	}

	/**
	 * Stores the given flag and hides the look-back tips, controls and play button whatever the
	 * value.
	 */
	public void setPlaying(boolean playing) {
		this.playing = playing;
		this.controller.setLookingBackTipsVisible(false);
		this.handler.sendEmptyMessage(3);
		this.controller.setPlayButtonVisible(false);
	}

	/**
	 * Clock time in the default time zone; a 20:00 start plus 125 s gives 20:02:05.
	 */
	private String formatTime(long time) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		return format.format(new Date(time));
	}

	/**
	 * The id is read as local time in yyyyMMddHHmm form; an id in another form gives 0.
	 */
	private long parseStartMillis(String starttime) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
		Date date = null;
		long result = 0;
		try {
			date = format.parse(starttime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (date != null) {
			result = date.getTime();
		}
		return result;
	}

	/**
	 * Does nothing until playProgram has supplied an adapter; then it shows an empty playbill.
	 */
	public void clearPrograms() {
		if (this.callback != null) {
			this.programs = new ArrayList<ProgramItem>();
			this.callback.setPlaybills(this.programs);
			this.callback.notifyDataSetChanged();
			this.controller.setNoPlaybill(true);
			this.controller.setPlaybillEmptyVisible(true);
		}

	}

}
