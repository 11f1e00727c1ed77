/*
 * Dispatches MainActivity's UI messages by their what code, acting on the activity's player, list
 * views, adapters and controller fields. Several codes move focus within lists: when the target
 * row is not laid out yet, the handler scrolls and posts a follow-up message a few milliseconds
 * later. Codes 20, 2011 and 2021 re-arm themselves as periodic timers. Code 99 runs after
 * ChannelListResponseListener has loaded the channel list. The fields written here, such as
 * currentVideoUrl, currentPlayInfo and retriesLeft, are read again by PlayEventCallback when it
 * replays a stream.
 */
package com.cybedor.live;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.hema.live.R;
import com.veltavel.b.Channel;
import com.veltavel.b.ChannelManager;
import com.veltavel.b.PlaySource;
import com.veltavel.b.PlayingRecord;
import com.veltavel.c.DebugLog;
import com.veltavel.d.StatsReporter;
import com.veltavel.util.DeviceUtils;
import com.veltavel.util.Logger;
import com.belravex.libs.LibManagerFactory;
import com.belravex.parser.model.MediaInfo;

class MainHandler extends Handler {
	final MainActivity activity;
	
	MainHandler(MainActivity activity) {
		this.activity = activity;
	}
	
	public void handleMessage(Message message) {
		super.handleMessage(message);
		switch (message.what) {
		case 1:
			activity.uiController.setLiveLayoutVisible(false);
			break;
		case 2:
			activity.uiController.setMenuVisible(false);
			break;
		case 3:
			activity.uiController.hideChannelTips();
			break;
		case 4:
			// A media-info message is dropped once exit has been requested or the player is gone.
			if (!activity.exitRequested && activity.player != null) {
				MediaInfo info = (MediaInfo)message.obj;

				// With no sources, the error marker is played and retriesLeft is reset so no
				// replay credit remains.
				if (info.getSources().size() < 1) {
					activity.player.setDataSourceAndPlay("error", info, 0L);
					activity.retriesLeft = 0;
					activity.currentVideoUrl = "error";
					activity.currentPlayInfo = info;
					return;
				}
				
				// Only the first play URL of the first source is used. A null or empty one calls
				// autoChangeSource instead of playing.
				String url = info.getSources().get(0).playUrls.get(0).url;
				Logger.info("Hema.MainActivity",
					(new StringBuilder()).append("\u64ad\u653eURL\uff1a ").append(url).toString());
				
				if (url == null || url.length() == 0) {
					activity.autoChangeSource();
				} else {
					// URL and info are stored so that a play error can replay exactly this pair
					// through PlayEventCallback.playRetry.
					activity.player.setDataSourceAndPlay(url, info, 0L);
					activity.currentVideoUrl = url;
					activity.currentPlayInfo = info;
					
					// Requires currentChannel to be set: the adapter marks it by code and its name
					// is shown.
					activity.channelAdapter.setCurrentChannel(MainActivity.currentChannel.code);
					activity.uiController.showChannelName(activity.currentChannelName);
				}
			}
			break;
		case 6:
			// Scrolls first so the row can be laid out, then focuses it. If the row is still
			// missing, code 60 tries once more after 150 ms.
			activity.channelListView.scrollToPosition(activity.channelIndex);
			
			View view = activity.channelListView.getLayoutManager().findViewByPosition(activity.channelIndex);
			if (view != null) {
				view.requestFocus();
			} else {
				activity.uiHandler.sendEmptyMessageDelayed(60, 150L);
				Logger.verbose("Hema.MainActivity", "aaaa v is null ");
			}
			break;
		case 8:
			activity.channelListView.scrollToPosition(message.arg1);
			
			view = activity.channelListView.getLayoutManager().findViewByPosition(message.arg1);
			if (view != null) {
				view.requestFocus();
				activity.uiController.clearTmpViewFocus();
				break;
			}
			
			Logger.warn("Hema.MainActivity",
				(new StringBuilder()).append("SET_SELECTION_MSG but view is null ").append(message.arg1).toString());
			// Reposts itself every 15 ms with the same arguments until the row view exists. A
			// position outside the list never gets a row, so it is not reposted.
			if (message.arg1 >= 0 && message.arg1 < activity.channelAdapter.getItemCount()) {
				Message message1 = activity.uiHandler.obtainMessage(message.what, message.arg1, message.arg2);
				activity.uiHandler.sendMessageDelayed(message1, 15L);
			}
			break;
		case 9:
			PlaySource source = (PlaySource)message.obj;
			activity.parseAndPlay(source);
			break;
		case 10:
			activity.uiController.setLoadingProgress(message.arg1);
			break;
		case 11:
			// networkType -1 shows the check-network toast instead of changing source.
			if (activity.networkType == -1) {
				DeviceUtils.showToastRes(R.string.check_net, activity.getApplicationContext());
			} else {
				if (MainActivity.currentChannel != null)
					DebugLog.logEvent(
						MainActivity.currentChannel.name,
						activity.currentPlayFrom, "ParserError");
				
				activity.autoChangeSource();
			}
			break;
		// Single delayed retry from case 6. It gives up silently if the row is still absent.
		case 60:
			View cirView = activity.channelListView.getLayoutManager()
				.findViewByPosition(activity.channelIndex);
			if (cirView != null)
				cirView.requestFocus();
			break;
		case 12:
			activity.uiController.setLockIconVisible(false);
			activity.uiController.setUnlockIconVisible(false);
			break;
		case 13:
			// Same marking as the success path of code 4, but without starting playback. It also
			// shows the loading indicator and assumes currentChannel is non-null.
			activity.channelAdapter.setCurrentChannel(MainActivity.currentChannel.code);
			activity.uiController.showChannelName(activity.currentChannelName);
			activity.uiController.showLoading();
			break;
		case 20:
			StatsReporter.reportChannelPlay(MainActivity.appContext, MainActivity.currentChannel, activity.playerType);
			// Reports the current channel and player type, then re-arms itself 30 s later, so the
			// report repeats until the message is removed from the queue.
			activity.uiHandler.sendEmptyMessageDelayed(20, 30000L);
			break;
		case 30:
			// Mobile (0) with consent unregisters networkReceiver, then nulls it. Without consent it
			// pauses and asks. No network (-1) pauses with a toast, and other networks (1) resume.
			if (activity.networkType == 0) {
				if (GlobalFlags.networkAccepted) {
					if (activity.networkReceiver != null) {
						activity.networkReceiver.unregister(activity);
						activity.networkReceiver = null;
					}
				} else {
					activity.player.pause();
					activity.showNetCheckDialog();
				}
			} else if (activity.networkType == -1) {
				DeviceUtils.showToastRes(R.string.check_net, activity.getApplicationContext());
				if (activity.player.isPlaying())
					activity.player.pause();
			} else if (activity.networkType == 1) {
				if (!activity.player.isPlaying()) {
					activity.player.resume();
				}
			}
			break;
		case 40:
			// Focus is tried first. On a miss the group list scrolls, and code 41 retries once
			// after 15 ms and then only logs.
			view = activity.groupListView.getLayoutManager().findViewByPosition(message.arg1);
			if (view != null) {
				view.requestFocus();
			} else {
				activity.groupListView.scrollToPosition(message.arg1);
				Message msg = activity.uiHandler.obtainMessage(
					41, message.arg1, message.arg2);
				activity.uiHandler.sendMessageDelayed(msg, 15L);
			}
			break;
		case 41:
			view = activity.groupListView.getLayoutManager().findViewByPosition(message.arg1);
			if (view != null) {
				view.requestFocus();
			} else
				Logger.error("Hema.MainActivity",
					(new StringBuilder())
						.append("msg 41: view is null and position is ")
						.append(message.arg1)
						.toString());
			break;
		case 50:
			view = (View)message.obj;
			// Enters the playbill list at the program on air (cleared).
			activity.channelFocusListener.enterList(view, true);
			break;
		case 66:
			int position = message.arg1;
			// Same pattern for channel rows: if focus fails, the list scrolls and code 67 retries
			// once after 20 ms.
			view = activity.channelListView.getLayoutManager().findViewByPosition(position);
			if (view != null) {
				view.requestFocus();
			} else {
				activity.channelListView.scrollToPosition(position);
				Message retryMsg = activity.uiHandler.obtainMessage(67, position, 0);
				activity.uiHandler.sendMessageDelayed(retryMsg, 20L);
			}
			break;
		case 67:
			position = message.arg1;
			view = activity.channelListView.getLayoutManager().findViewByPosition(position);
			if (view != null) {
				view.requestFocus();
			} else
				Logger.error("Hema.MainActivity",
					(new StringBuilder())
						.append("channelItemView ")
						.append(position)
						.append(" requestFocus false")
						.toString());
			break;
		case 7:
			
			// The library manager is created on first use and kept on the activity, so later 7
			// messages reuse it.
			if (activity.libManager == null) {
				activity.libManager = LibManagerFactory.getLibManager(activity,
					LibManagerFactory.LibTypes.LIB_CYBERPLAYER);
			}
			
			// The online update check runs only while the library is missing, and the activity's
			// listener is registered before it starts.
			if (!activity.libManager.isLibExist()) {
				activity.libManager.setOnLibEventListener(activity.libEventListener);
				activity.libManager.checkUpdateOnline();
			}
			break;
		case 1002:
			// arg1 is the group to display. When it is the playing group, the selection returns to
			// channelIndex; any other group starts at row 0. Example: with groupIndex 2 and
			// channelIndex 5, arg1 2 selects row 5 and arg1 3 selects row 0.
			activity.showChannelsOfGroup(message.arg1);

			if (activity.groupIndex == message.arg1) {
				activity.uiController.channelPosition = activity.channelIndex;
				activity.channelAdapter.setSelectedIndex(activity.channelIndex);
				activity.channelListView.scrollToPosition(activity.uiController.channelPosition);
			} else {
				activity.uiController.channelPosition = 0;
				activity.channelListView.scrollToPosition(0);
				activity.channelAdapter.setSelectedIndex(activity.uiController.channelPosition);
			}
			break;
		case 2002:
			// arg1 carries the group index and obj the Channel whose program guide is loaded.
			int groupIndex = message.arg1;
			Channel channel = (Channel)message.obj;
			activity.loadEpg(groupIndex, channel);
			break;
		case 2011:
			// Here 2011 only reschedules itself 30 minutes (1,800,000 ms) later.
			activity.uiHandler.sendEmptyMessageDelayed(
				2011, 1800000L);
			break;
		case 2021:
			// Every 3 minutes (180,000 ms) the on-air program is highlighted again. This is
			// skipped while no playbill adapter exists, but the timer re-arms either way.
			if (activity.playbillAdapter != null) {
				activity.highlightCurrentProgram(activity.playbillAdapter.getPlaybills());
			}
			activity.uiHandler.sendEmptyMessageDelayed(
				2021, 180000L);
			break;
		case 99:
			PlayingRecord record;
			// A pending channel code moves groupIndex and channelIndex to that channel before
			// changeChannel runs. An unknown or invalid code keeps the previous indices and only
			// logs.
			if (!TextUtils.isEmpty(activity.pendingChannelCode)) {
				record = ChannelManager.getInstance().findChannel(activity.pendingChannelCode);
				
				if (record != null && record.isValid()) {
					activity.groupIndex = record.groupIndex;
					activity.channelIndex = record.channelIndex;
				} else {
					Logger.warn("Hema.MainActivity", "get channnel by code error");
				}
			}
			
			activity.changeChannel();
			activity.loadChannelList();
		}
	}
}
