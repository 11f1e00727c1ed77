/*
 * Runs a full-screen live TV screen. It fetches a channel list, restores the last played channel
 * or picks a starting one, and plays one of that channel's play sources through a VideoPlayer.
 * Key, touch and list callbacks lead into playChannel, switchSource, changeSource, stepChannel,
 * changeChannel or restoreLastPlayRecord. Each of these reaches playSource, which queues message 9
 * on uiHandler with the chosen source; parseAndPlay then either parses the URL with VideoParser or
 * hands it straight to the player. Program guides follow a separate path: scheduleUpdatePlaybill
 * posts a debounced message 2002, loadEpg issues a request, and applyPlaybill fills the list only
 * if that channel is still focused. The methods share the playing indexes, the focused indexes in
 * uiController and the static currentChannel. onCreate must create the player before the lookback
 * and list controllers, and must bind views before modules.
 */
package com.cybedor.live;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.hema.live.R;
import com.umeng.analytics.MobclickAgent;
import com.veltavel.adapter.ChannelListAdapter;
import com.veltavel.adapter.ChannelListListener;
import com.veltavel.adapter.PlaybillAdapter;
import com.veltavel.adapter.PlaybillSourceAdapter;
import com.veltavel.adapter.SubmenuAdapter;
import com.veltavel.adapter.TagBaseAdapter;
import com.veltavel.adapter.TagFocusListener;
import com.veltavel.adapter.TagListAdapter;
import com.veltavel.c.ApiUrls;
import com.veltavel.c.DebugLog;
import com.veltavel.c.LivePrefs;
import com.veltavel.c.RequestManager;
import com.veltavel.lookback.LookBackManager;
import com.veltavel.lookback.ProgramItem;
import com.veltavel.b.Channel;
import com.veltavel.b.ChannelManager;
import com.veltavel.b.LastPlayRecord;
import com.veltavel.b.PlaySource;
import com.veltavel.d.StatsReporter;
import com.veltavel.e.UpdateManager;
import com.veltavel.util.DeviceUtils;
import com.veltavel.util.Logger;
import com.veltavel.util.NetworkChangeReceiver;
import com.veltavel.util.TrafficSpeedMonitor;
import com.belravex.libs.LibManagerFactory;
import com.belravex.libs.LibManagerInterface;
import com.belravex.libs.OnLibEventListener;
import com.belravex.parser.VideoParser;
import com.belravex.parser.callback.ParseCallback;
import com.belravex.parser.model.MediaInfo;
import com.belravex.player.PlayerManager;
import com.belravex.player.VideoPlayer;
import com.belravex.player.core.MediaEventCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Keeps two index pairs apart. groupIndex and channelIndex name what is playing, while
 * uiController.groupIndex and uiController.channelPosition name what the lists have focused. Many
 * methods compare the two pairs to decide whether a selection means a new channel or only a change
 * on the playing one.
 */
public class MainActivity extends Activity {
    ChannelListListener channelFocusListener;
    /**
     * Set to this activity in onCreate; StatsReporter.reportEvent calls receive it as their
     * context.
     */
    public static Context appContext;

    private RecyclerView playbillListView;
    private PlaybillSourceAdapter playbillSourceAdapter;
    public PlaybillAdapter playbillAdapter;
    private RequestQueue requestQueue;

    VideoPlayer player;

	public int channelIndex = 0;//选中频道
	public int groupIndex = 0;//选中分组
	/**
	 * Recomputed from playSources.size() before most uses; showMenuOptions forces it to 1 while
	 * lookback is playing.
	 */
	private int sourceCount = 0;//准备播放的切换源的总数

    /**
     * Remembered so that the MENU key reopens the menu at the entry last shown.
     */
    protected int selectedMenuIndex = 0;// 菜单的索引
    protected int selectedOptionIndex = 0;
    // 用于检测两次back键按下的间隔，应该小于3秒钟
    private long lastBackTime = 0;

    private ListView menuListView = null;
    private ListView optionListView = null;
    private TagBaseAdapter menuAdapter = null;
    private SubmenuAdapter optionAdapter = null;

    RecyclerView groupListView = null;//分组列表视图
    RecyclerView channelListView = null;//频道列表视图

    private TagListAdapter groupAdapter = null;//频道分组视图适配器
    ChannelListAdapter channelAdapter = null;//频道适配器

    /**
     * Stored by recordPlayingChannel; refreshOptionSelection passes it back in, so message 20 is
     * restarted without changing the stored name.
     */
    private String recordedChannelName;
    String currentPlayFrom = "";//当前播放的视频源
    String currentChannelName = "";//当前播放的频道名称

    public static Channel currentChannel = null;//当前要播放的频道
    /**
     * The channel whose playbill or source list the right-hand list shows now; it is compared by
     * reference to skip reloading the same channel.
     */
    private Channel selectedChannel;//当前选中的频道
    public ChannelManager channelManager = null;
    private LivePrefs playerSettings = null;
    LibManagerInterface libManager = null;
    /**
     * Set only by the second back press in exitApp, just before the activity finishes.
     */
    boolean exitRequested = false;

    /**
     * Starts at 1 and is overwritten by NetworkTypeListener just before message 30 is sent.
     */
    int networkType = 1;
    String playerType;//当前使用的播放器的类型

    NetworkChangeReceiver networkReceiver = null;
    private TrafficSpeedMonitor speedMonitor;

    public MainViewHolder uiController;
    public ChannelListController navigationController;
    public LookBackManager lookbackController;
    /**
     * Created at field initialisation on the main thread, so it already exists when onCreate posts
     * to it and schedules delayed messages.
     */
    public Handler uiHandler = new MainHandler(this);


    /**
     * Cleared when a URL is played directly, so null means the current stream came from no parse
     * result.
     */
    protected MediaInfo currentPlayInfo;
    protected String currentVideoUrl;
    /**
     * Reset to 1 at the start of each parseAndPlay call.
     */
    int retriesLeft;
    String pendingChannelCode = null;
    /**
     * Set when switchPlayer starts fetching the missing player library.
     */
    boolean libDownloading = false;

    /**
     * Each listener is built once with a reference to this activity and reused for every request,
     * parse and player event.
     */
    OnLibEventListener libEventListener = new LibEventListener(this);
    ParseCallback parseCallback = new ParseResultListener(this);

    private MediaEventCallback playerCallback = new PlayEventCallback(this);
    /**
     * Shared by channel-end hints (3 s throttle) and the next-source hint (5 s throttle), so a
     * toast on one path also holds back the other.
     */
    private long lastToastTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // RequestManager must be initialised before its queue is read on the next line and before
        // loadConfig adds a request.
        RequestManager.getInstance().init(getApplicationContext());
        requestQueue = RequestManager.getInstance().getRequestQueue();
        appContext = this;
        // The runnable is posted to the main looper, so it runs only after onCreate has returned.
        scheduleInit();
        // Asynchronous; the channel-list response arrives later through
        // ChannelListResponseListener, after the startup channel choice below has already run
        // against the current ChannelManager contents.
        loadConfig();


		channelManager = ChannelManager.getInstance();
		playerSettings = LivePrefs.getInstance(this);
		uiController = MainViewHolder.getInstance();
		// uiController must be bound before initPlayer, which takes its video holder as the player
		// surface.
		uiController.bind(this, uiHandler);

        // Must run before the next line, because LookBackManager receives the player instance.
        initPlayer();
        lookbackController = new LookBackManager(this, uiController, player);
        // Built after lookbackController, which it receives.
        navigationController = new ChannelListController(this, uiController, lookbackController);

        // Message 7 is queued to arrive 30000 ms after startup.
        uiHandler.sendEmptyMessageDelayed(7, 30000);

        uiController.getVideoHolder().setKeepScreenOn(true);
        DeviceUtils.hideSystemUi(uiController.getVideoHolder());

        try {
            // FLAG_NEEDS_MENU_KEY is read by reflection as a static int (hence getInt(null));
            // platforms that lack the field throw NoSuchFieldException, which is ignored and
            // leaves the window flags unchanged.
            this.getWindow().addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
        } catch (NoSuchFieldException e) {
            // field not present on this platform
        } catch (IllegalAccessException e) {
            Logger.warnWithThrowable("app.example", "Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()", e);
        }

        // Views are bound before initModules, because loadChannelList uses groupListView and
        // channelListView.
        bindViews();
        // Needs navigationController and lookbackController from above, and starts playback of the
        // first channel through loadCurrentChannel.
        initModules();
        initConfigLoader();
		initNetworkReceiver();

        // Message 2011 is due after 30 × 60 × 1000 = 1,800,000 ms, and the next line queues
        // message 2021 after 180,000 ms.
        uiHandler.sendEmptyMessageDelayed(2011, 30 * 60 * 1000);
        uiHandler.sendEmptyMessageDelayed(2021, 3 * 60 * 1000);
    }

    private void loadConfig(){
        // A GET with no body; success and failure are handled by listener objects holding this
        // activity.
        JsonObjectRequest request = new JsonObjectRequest(ApiUrls.getChannelListUrl(), null, new ChannelListResponseListener(this), new ChannelListErrorListener(this));
        RequestManager.getInstance().getRequestQueue().add(request);
    }

    /**
     * Both buttons share one DialogClickListener, which tells them apart by view id.
     */
    final void showNetCheckDialog() {
        Logger.info("Hema.MainActivity", "new show net check result dialog.");
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.net_notify_dialog);
        Button okButton = (Button) dialog.findViewById(R.id.net_notify_dialog_bt_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.net_notify_dialog_bt_cancel);

        DialogClickListener listener = new DialogClickListener(dialog);
        okButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);
		dialog.show();
    }

	private void initNetworkReceiver() {
		// The receiver is registered only while the network prompt has not been accepted;
		// DialogClickListener sets the static flag, so later creations of this activity skip
		// registration.
		if (!GlobalFlags.networkAccepted) {
			networkReceiver = new NetworkChangeReceiver();
			networkReceiver.register(this, new NetworkTypeListener());
        }
    }

    /**
     * Setting 0 selects the native player and any other value the third-party player; both get the
     * same pair of timeouts, 8000 ms and 10000 ms.
     */
    private void initPlayer() {
        PlayerManager.init(this);
        if (playerSettings.getPlayerType() == 0) {
			player = PlayerManager.createPlayer(
					VideoPlayer.PlayerType.NATIVE_PLAYER, this,
					uiController.getVideoHolder(), playerCallback, null);
            player.setPlayTimeout(8000L, 10000L);
        } else {
			player = PlayerManager.createPlayer(
					VideoPlayer.PlayerType.THRID_PARTY_PLAYER, this,
					uiController.getVideoHolder(), playerCallback, null);
            player.setPlayTimeout(8000L, 10000L);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes only when a player exists and is idle; onPause destroys and nulls the player, so
        // after a pause this check skips the resume.
        if (null != player && false == player.isPlaying())
            player.resume();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // onPause always nulls the player, so every resume after a pause rebuilds it and replays
        // the stored playing indexes.
        if (player ==null) {
            initPlayer();
            playChannel(groupIndex, channelIndex);
            Logger.verbose("Hema.MainActivity", "mMoreTvPlayer == null");
        } else {
            Logger.verbose("Hema.MainActivity", "mMoreTvPlayer is not null");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // The player never outlives a pause; onResume relies on the null here to know it must
        // recreate and restart playback.
        player.destroy();
        player = null;
    }

    private void scheduleInit() {
        uiHandler.post(new SecurityInitRunnable(this));
    }

    private void initConfigLoader() {
        UpdateManager.getInstance().init(this, requestQueue);
    }

    /**
     * Caches the list views that uiController owns; it must run after uiController.bind.
     */
    private void bindViews() {
        groupListView = uiController.getTagRecyclerView();
        channelListView = uiController.getChannelRecyclerView();
        menuListView = uiController.getMenuListView();
        optionListView = uiController.getSubMenuListView();
		playbillListView = uiController.getPlaybillRecycler();
    }

    private void initModules() {
        DebugLog.logRequest(requestQueue);
        // The monitor receives uiHandler and is stopped in onDestroy.
        speedMonitor = new TrafficSpeedMonitor(this, uiHandler);
        speedMonitor.start();
        uiController.setLookbackCallback(lookbackController);
        navigationController.setTouchListener();
        navigationController.setClickListeners();
        // Starts playback first and builds the lists afterwards; initMenu then wires the menu
        // lists.
        loadCurrentChannel();
        initMenu();
    }

    private void loadCurrentChannel() {
        // Falls back to the preferred group when there is no usable record; channelIndex is still
        // its default 0 at startup. playChannel does nothing if the player is null.
        if (!restoreLastPlayRecord()) {
            groupIndex = channelManager.getPreferredGroupIndex();
            playChannel(groupIndex, channelIndex);
        }
        // The adapters are built only here, so a restore on first launch skips its selectGroup
        // step because groupAdapter is still null, and this call shows the playing group's
        // channels instead.
        loadChannelList();
    }

    /**
     * 加载频道列表项目
     */
    final void loadChannelList() {
        ArrayList<String> groupTags = new ArrayList<String>();
        int groupCount = channelManager.getGroupCount();
        for (int i = 0; i < groupCount; i++)
            groupTags.add(channelManager.getGroupName(i));
        // groupTags is never null here; with zero groups nothing is bound and no focus listeners
        // are installed.
        if (groupTags != null && groupTags.size() > 0) {
            // The group adapter is created once and reused on reloads, while the channel adapter
            // and its focus listener are rebuilt on every call.
            if (groupAdapter == null) {
                groupAdapter = new TagListAdapter(this);
                uiController.setTagAdapter(groupAdapter);
            }
            groupAdapter.setTags(groupTags);
            groupListView.setAdapter(groupAdapter);
            groupAdapter.notifyDataSetChanged();
            groupAdapter.setSelectedIndex(groupIndex);
            TagFocusListener groupFocusListener = new TagFocusListener(uiController, groupListView, uiHandler, groupAdapter);
            groupAdapter.setListener(groupFocusListener);
            groupListView.setOnFocusChangeListener(groupFocusListener);

            channelFocusListener = new ChannelListListener(this, channelListView, uiController);
            channelListView.setOnFocusChangeListener(channelFocusListener);
            channelAdapter = new ChannelListAdapter(this);
            channelListView.setAdapter(channelAdapter);
            uiController.setChannelAdapter(channelAdapter);
            channelAdapter.setListener(channelFocusListener);
            // Shows the playing group's channels and then aligns the focused indexes with the
            // playing ones.
            showChannelsOfGroup(groupIndex);
            uiController.channelPosition = channelIndex;
            uiController.groupIndex = groupIndex;
            // The live layout is shown at load only when there is more than one group.
            if (ChannelManager.getInstance().getGroupCount() > 1)
                uiController.setLiveLayoutVisible(true);
            uiHandler.sendEmptyMessage(6);
        }
    }

    /**
     * Requires channelAdapter, so it must not be called before loadChannelList has built it.
     */
    public void showChannelsOfGroup(int index) {
        LinkedList<Channel> channels = channelManager.getChannels(index);
        channelAdapter.setChannels(channels);
        channelAdapter.notifyDataSetChanged();
    }

    /**
     * Debounces guide loading: each call removes any pending message 2002 before posting a new one
     * 15 ms later. If focus crosses three channels within 15 ms, only the third channel's playbill
     * is requested.
     */
    public void scheduleUpdatePlaybill(int index, Channel channel) {
        Logger.verbose("", "updatePlaybill " + channel.code);
        uiHandler.removeMessages(2002);
        Message msg = uiHandler.obtainMessage();
        msg.what = 2002;
        msg.arg1 = index;
        msg.obj = channel;
        uiHandler.sendMessageDelayed(msg, 15);
    }

    final void loadEpg(int gIndex, Channel channel) {
		// Special groups show the channel's source list instead of a guide and empty any existing
		// playbill adapter.
		if (channelManager.isSpecialGroup(gIndex)) {
			showProgramList(channel);
			if (null != playbillAdapter) {
				playbillAdapter.setPlaybills(null);
            }
        } else {
			// The guide URL carries the channel code and today's date from
			// DeviceUtils.getCurrentDate, wrapped by ApiUrls.server.
			String url = ApiUrls.server(String.format("https://live.example/epg/?c=%s&d=%s", channel.code,
					DeviceUtils.getCurrentDate()));
			requestEpg(url, channel);
        }
    }

	private void showProgramList(Channel channel) {
		// If the same channel object is already shown, only the selected-source mark and index are
		// refreshed; otherwise the list is rebuilt with the source adapter.
		if (null != playbillSourceAdapter && selectedChannel == channel) {
			// The mark is visible only when the shown channel, matched by code, is the one
			// playing.
			PlaybillSourceAdapter.setSelectedMarkVisible(channel.code.equals(currentChannel.code));
			playbillSourceAdapter.setSelectedIndex(channel.currentIndex);
		} else {
			uiController.setNoPlaybill(false);
			if (null == playbillSourceAdapter) {
				playbillSourceAdapter = new PlaybillSourceAdapter(this);
            }
			// Old item views are removed before the adapter is swapped in.
			playbillListView.removeAllViews();
			playbillListView.setAdapter(playbillSourceAdapter);
			playbillSourceAdapter.setChannel(channel);
			PlaybillSourceAdapter.setSelectedMarkVisible(channel.code.equals(currentChannel.code));
			playbillSourceAdapter.notifyDataSetChanged();
			uiController.setPlaybillEmptyVisible(false);
			selectedChannel = channel;
		}
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

	/**
	 * A guide response can arrive after focus has moved, so it is applied only when the focused
	 * channel's code equals the code of the channel the request was made for; otherwise it is
	 * logged and dropped.
	 */
	void applyPlaybill(JSONObject jsonResult, Channel channel) {
		Channel focusedChannel = this.channelManager.getChannel(uiController.groupIndex, uiController.channelPosition);//当前选中的项目
		if (null != focusedChannel && focusedChannel.code.equals(channel.code)) {
			// For a repeat response for the channel already shown with a non-empty list, only the
			// current-program highlight is recomputed.
			if (selectedChannel == channel && playbillAdapter != null && !playbillAdapter.getPlaybills().isEmpty()) {
                Logger.warn("Hema.MainActivity", "channel already load, pass");
				channelAdapter.setCurrentChannel(currentChannel.code);
				highlightCurrentProgram(playbillAdapter.getPlaybills());
            } else {
				channelAdapter.setCurrentChannel(currentChannel.code);
				selectedChannel = channel;
				ArrayList<ProgramItem> playbillList = channelManager.parseLookbackList(jsonResult);
				Logger.info("Hema.MainActivity",
						"playbillList.size = " + playbillList.size());
				// An empty guide shows the no-playbill state; the channel row's program text is
				// cleared only when this channel is the one playing.
				if (null == playbillList || playbillList.size() == 0) {
					uiController.setNoPlaybill(true);
					uiController.setPlaybillEmptyVisible(true);

					if (channel.code.equals(currentChannel.code))
						channelAdapter.setCurrentProgram("");

					if (null != playbillAdapter)
						playbillAdapter.setPlaybills(null);
				} else {
					uiController.setNoPlaybill(false);
					if (null == playbillAdapter) {
						playbillAdapter = new PlaybillAdapter(this);
                    }
					playbillListView.removeAllViews();
					playbillListView.setAdapter(playbillAdapter);
					playbillAdapter.setPlaybills(playbillList);
					playbillAdapter.notifyDataSetChanged();
					highlightCurrentProgram(playbillList);
					// Lookback callbacks are bound to the new list together with the channel code.
					navigationController.bindLookbackCallbacks(playbillAdapter, playbillList, channel.code);
					uiController.setPlaybillEmptyVisible(false);
					// While lookback plays on the focused channel, the list scrolls to the
					// lookback item. Otherwise it scrolls one row above the current program so
					// that program is not at the top edge: currentProgramIndex 5 scrolls to 4, and
					// 0 stays at 0.
					if (lookbackController.isPlaying() && channelIndex == uiController.channelPosition) {
						playbillListView.scrollToPosition(lookbackController.getCurrentIndex());
                    } else {
						playbillListView.scrollToPosition(uiController.currentProgramIndex == 0 ? uiController.currentProgramIndex
								: uiController.currentProgramIndex - 1);
                    }
                }
            }
        } else {
            Logger.warn("Hema.MainActivity", "channel is not select, pass");
        }
    }

	/**
	 * Caching lets Volley answer a repeated URL from its cache; the channel travels with the
	 * listeners so applyPlaybill can check it is still focused.
	 */
	private void requestEpg(String url, Channel channel) {
		JsonObjectRequest request = new JsonObjectRequest(
				url,
				null,
                new PlaybillResponseListener(this, channel),
                new PlaybillErrorListener(this, channel));
        request.setShouldCache(true);
        requestQueue.add(request);
    }

    /**
     * Program ids are parsed as numbers and compared with the current date-time as a long. Item i
     * counts as current when now lies between its id and the next item's id, both ends inclusive.
     * With ids 100, 200, 300 and now 250, only i = 1 matches. With now 200, both i = 0 and i = 1
     * match and i = 1 is applied last. The final item is never chosen, because the loop stops one
     * short of the end.
     */
    void highlightCurrentProgram(ArrayList<ProgramItem> playbillInfo) {
        if (null == playbillInfo || playbillInfo.isEmpty())
            return;

        long nowTime = Long.parseLong(DeviceUtils.getCurrentDateTime());
		for (int i = 0; i < playbillInfo.size() - 1; i++) {
            //得到正在播放的节目,并且高亮显示
			ProgramItem programItem = playbillInfo.get(i);
			ProgramItem nextProgramItem = playbillInfo.get(i + 1);
			if (programItem.id != null && playbillInfo.get(i + 1).id != null) {
				if (nowTime >= Long.parseLong(programItem.id)
						&& nowTime <= Long
								.parseLong(nextProgramItem.id)) {
                    playbillAdapter.setCurrentIndex(i);
                    uiController.setCurrentProgramIndex(i);
                    navigationController.setPosition(i);
                    lookbackController.setProgramCount(i);
					// The channel row's program text is updated only when the focused channel is
					// the playing one and lookback is not playing.
					if (uiController.channelPosition == channelIndex && uiController.groupIndex == groupIndex && !lookbackController.isPlaying())
						channelAdapter.setCurrentProgram(playbillInfo.get(i).title);
                }
            }
        }
    }

    /**
     * Copies the focused indexes into the playing ones and resets the channel's source rotation;
     * it does not start playback itself.
     */
    public void syncCurrentChannel() {
        groupIndex = uiController.groupIndex;
        channelIndex = uiController.channelPosition;
		currentChannel = channelManager.getChannel(groupIndex, channelIndex);
		currentChannel.resetRotation();
    }

    public void setCurrentProgram(String program) {
        channelAdapter.setCurrentChannel(currentChannel.code);
        channelAdapter.setCurrentProgram(program);
    }

    /**
     * Moves only the focused group and its channel list; playback is unchanged.
     */
    public void selectGroup(int index) {
        uiController.groupIndex = index;
        groupAdapter.setSelectedIndex(index);
        showChannelsOfGroup(index);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return super.dispatchKeyShortcutEvent(event);
    }

    /**
     * 初始化菜单
     */
    private void initMenu() {
        // The string array makes menuList non-null, so the size check decides whether any wiring
        // happens.
        ArrayList<String> menuList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.menu_list_no_app)));
        if (menuList != null && menuList.size() > 0) {
            if (menuAdapter == null)
                menuAdapter = new TagBaseAdapter(this);
            menuAdapter.setTags(menuList);
            menuListView.setAdapter(menuAdapter);
            menuAdapter.notifyDataSetChanged();

            //设置事件处理流程
            navigationController.setItemSelectedListener(menuListView, 13);
            navigationController.setKeyListener(optionListView, menuListView, 14);
            navigationController.setKeyListener(menuListView, optionListView, 13);
            navigationController.setFocusListener(menuListView, 13);

            navigationController.setItemSelectedListener(optionListView, 14);
            navigationController.setItemClickListener(menuListView, 13);
            navigationController.setItemClickListener(optionListView, 14);
        }
    }

    /**
     * 显示右侧的选项菜单
     *
     */
    public void showMenuOptions(int index) {
        this.selectedMenuIndex = index;
        menuAdapter.setSelectedIndex(index);
        menuAdapter.notifyDataSetChanged();
        ArrayList<String> optionList = new ArrayList<String>();
        if (currentChannel != null) {
            sourceCount = currentChannel.playSources.size();
        }
		if (lookbackController.isPlaying()) {
            sourceCount = 1;
        }
        switch (index) {
            case 0: {
                optionList.clear();
                for (int i = 0; i < sourceCount; i++) {
					if (currentChannel.playSources.get(i).alias.isEmpty()) {
                        optionList.add("源 " + (i + 1));
                    } else {
						optionList.add(currentChannel.playSources.get(i).alias);
                    }
                }
                break;
            }
            case 1: {
                optionList.clear();
                optionList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.scale_list)));
                break;
            }
            case 2: {
                optionList.clear();
                optionList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.decode_list)));
                break;
            }
            case 3: {
                break;
            }
        }
        // optionList is never null here, so the option adapter is always rebound and its selection
        // refreshed.
        if (optionList != null) {
            if (optionAdapter == null)
                optionAdapter = new SubmenuAdapter(this);
            optionListView.setAdapter(optionAdapter);
            optionAdapter.setItems(optionList);
            optionAdapter.notifyDataSetChanged();
            refreshOptionSelection(index);
        }
    }

    /**
     * Case 0 resets an out-of-range currentIndex to 0 before using it as a list position. Every
     * call also restarts the message 20 timer through recordPlayingChannel.
     */
    private void refreshOptionSelection(int index) {
        if (optionAdapter != null) {
            switch (index) {
                case 0: {
                    if (currentChannel.currentIndex >= currentChannel.playSources.size()) {
                        currentChannel.currentIndex = 0;
                    }
                    optionAdapter.setSelectedIndex(currentChannel.currentIndex);
                    optionListView.setSelection(currentChannel.currentIndex);
                    break;
                }
                case 1: {
                    getResources().getStringArray(R.array.scale_list);
                    // The scale option's position equals the stored player-screen value, the same
                    // ratio that setVideoRatio saves.
                    optionAdapter.setSelectedIndex(playerSettings.getPlayerScreen());
                    optionListView.setSelection(playerSettings.getPlayerScreen());
                    break;
                }
                case 2: {
                    getResources().getStringArray(R.array.decode_list);
                    // The decode option's position equals the stored player type, 0 for native and
                    // 1 for the third-party player.
                    optionAdapter.setSelectedIndex(playerSettings.getPlayerType());
                    optionListView.setSelection(playerSettings.getPlayerType());
                    break;
                }
                default:
                    break;
            }
			recordPlayingChannel(recordedChannelName);
            optionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing while the player is null, that is between onPause and onResume. It sets
     * currentChannel and the playing indexes before startChannel, so the guide request uses the
     * new group.
     */
    public void playChannel(int gIndex, int chIndex) {
        if (player == null) {
            return;
        }
        // An unknown index pair is logged and leaves both the current channel and the indexes
        // unchanged.
        Channel sourceChannel = this.channelManager.getChannel(gIndex, chIndex);
        if (null != sourceChannel) {
			currentChannel = sourceChannel;
			currentChannel.resetRotation();
            channelIndex = chIndex;
            groupIndex = gIndex;
            startChannel(sourceChannel);
        } else {
			Logger.error("Hema.MainActivity",
					String.format("playChannel get null,index is %s,%s",
							gIndex, chIndex));
        }
    }

    /**
     * Starts from the channel's saved selectedIndex when it is set and in range, otherwise from
     * source 0. With three sources, selectedIndex 2 plays source 2 and selectedIndex 5 plays
     * source 0. A channel without sources plays nothing but is still recorded.
     */
    private void startChannel(Channel sourceChannel) {
        scheduleUpdatePlaybill(groupIndex, sourceChannel);
        //切换播放源
        sourceCount = sourceChannel.playSources.size();
        if (sourceCount > 0) {
            if (sourceChannel.selectedIndex != -1
                    && sourceChannel.selectedIndex < sourceCount)
                currentChannel.currentIndex = sourceChannel.selectedIndex;
            else
                currentChannel.currentIndex = 0;
            Logger.info("Hema.MainActivity", "start play channel");
            if (!sourceChannel.playSources.isEmpty()) {
				playSource(sourceChannel.playSources.get(currentChannel.currentIndex), sourceChannel.chid, sourceChannel.name);
            }
        }
        recordPlayingChannel(sourceChannel.name);
    }

    /**
     * If the focused channel is the playing one, only the source changes. Otherwise the focused
     * channel becomes the playing one with the requested source, falling back to source 0 when the
     * index is too large: index 3 on a two-source channel plays source 0.
     */
    public void switchSource(int index) {
        if (groupIndex == uiController.groupIndex
                && channelIndex == uiController.channelPosition) {
            changeSource(index);
        } else {
            channelAdapter.setCurrentProgram("");
            groupIndex = uiController.groupIndex;
            channelIndex = uiController.channelPosition;
			currentChannel = channelManager.getChannel(groupIndex, channelIndex);
			currentChannel.resetRotation();
			currentChannel.currentIndex = index;
            PlaybillSourceAdapter.setSelectedMarkVisible(true);
			sourceCount = currentChannel.playSources.size();
            if (index < sourceCount) {
				playSource(currentChannel.playSources.get(index),
						currentChannel.chid, currentChannel.name);
            } else {
				currentChannel.currentIndex = 0;
				playSource(currentChannel.playSources.get(0),
						currentChannel.chid, currentChannel.name);
            }
			recordPlayingChannel(currentChannel.name);
        }
    }

    /**
     * Ignores the index already playing and any index at or beyond the source count. Otherwise it
     * pauses the player, resets the rotation and plays the new source.
     */
    public void changeSource(int sourceIndex) {
        if (sourceIndex != currentChannel.currentIndex) {
            if (sourceIndex < currentChannel.playSources.size() && !currentChannel.playSources.isEmpty()) {
				currentChannel.resetRotation();
                player.pause();
                currentChannel.currentIndex = sourceIndex;
				PlaySource curSource = currentChannel.playSources.get(sourceIndex);
				playSource(curSource, currentChannel.chid, currentChannel.name);
				sourceCount = currentChannel.playSources.size();
				StatsReporter.reportEvent(appContext, "SwitchSource");
            }
        }
    }

    /**
     * 自动切换节目源
     */
    final void autoChangeSource() {
        if (player == null) {
            return;
        }
        player.stop();
        if (null == currentChannel) {
            cleanupPlayer();
            stepChannel(true);
        } else {
			PlaySource nextSource = currentChannel.nextSource();
            if (null == nextSource) {
                cleanupPlayer();
                stepChannel(true);
            } else {
                showNextSourceHint();
                playSource(nextSource, currentChannel.chid, currentChannel.name);
            }
            Logger.debug("Hema.MainActivity", String.format("autoChangeSource to %s, %s,", currentChannel.code, currentChannel.currentIndex));
        }
    }

    /**
     * 根据频道索引切换频道
     */
    final void changeChannel() {
        // Stops the player before anything else, including the record restore below.
        player.stop();
        // The reloaded list holds new channels, so a saved record is applied again with its source.
        if (restoreLastPlayRecord())
            return;
		// On this path the channel always starts at source 0, ignoring its selectedIndex, unlike
		// startChannel.
		Channel sourceChannel = channelManager.getChannel(groupIndex, channelIndex);
        currentChannel = sourceChannel;
        if (sourceChannel != null) {
			currentChannel.currentIndex = 0;
			sourceCount = sourceChannel.playSources.size();
            if (sourceCount > 0) {
                Logger.info("Hema.MainActivity", "ChangeChannel start play.");
				if (!sourceChannel.playSources.isEmpty()) {
					playSource(sourceChannel.playSources.get(0), sourceChannel.chid, sourceChannel.name);
                }
            }
        } else {
			// When the stored indexes no longer point at a channel, it tries the record and then
			// channel 0 of the preferred group.
			if (!restoreLastPlayRecord()) {
				groupIndex = ChannelManager.getInstance().getPreferredGroupIndex();
                channelIndex = 0;
				sourceChannel = channelManager.getChannel(groupIndex,
						channelIndex);
				currentChannel = sourceChannel;
                if (sourceChannel != null) {
					currentChannel.currentIndex = 0;
                    sourceCount = sourceChannel.playSources.size();
                    if (sourceCount > 0) {
                        Logger.info("Hema.MainActivity", "ChangeChannel checkPlayRecord true to start play");
						if (!sourceChannel.playSources.isEmpty()) {
							playSource(sourceChannel.playSources.get(0),
                                    sourceChannel.chid, sourceChannel.name);
                        }
                    }
                }
            }
        }
    }

    /**
     * Also derives the playerType label from settings. Message 20 is removed and re-queued 30000
     * ms ahead on every call, so switching channels every 10 s keeps pushing it back; it arrives
     * only after 30 s with no further call.
     */
    private void recordPlayingChannel(String channelName) {
        if (playerSettings.getPlayerType() == 0) {
            playerType = "hardplayer";
        } else {
            playerType = "softplayer";
        }
        recordedChannelName = channelName;
        if(uiHandler.hasMessages(20)){
            uiHandler.removeMessages(20);
        }
        uiHandler.sendEmptyMessageDelayed(20,30000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

    }

    /**
     * Unlike stepChannel, this does not wrap. At the last channel it moves to the first channel of
     * the next group, unless that group is empty. In that case it shows a hint and returns false
     * without playing. It also returns false when hasGroups is false.
     */
    private boolean nextChannel() {
        boolean success = true;
        ChannelManager channelData = ChannelManager.getInstance();
		if (channelData.hasGroups()) {
            // At the last channel of the group. For example, with five channels in group 2 and
            // channelIndex 4, the next channel is channel 0 of group 3.
            if (channelIndex == channelManager.getChannelCount(groupIndex) - 1) {// 组内最后一个
				if (channelManager.isGroupEmpty(groupIndex + 1)) {
					long time = System.currentTimeMillis();
					// The end-of-list toast appears at most once per 3000 ms, sharing
					// lastToastTime with the other hints.
					if (time - lastToastTime >= 3000) {
						lastToastTime = time;
						DeviceUtils.showToast(getResources().getString(
								R.string.change_channel_is_end), this);
					}
					return false;
				}
				groupIndex++;
				channelIndex = 0;
            } else {
                channelIndex++;
            }
			playChannel(groupIndex, channelIndex);
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Mirror of nextChannel: at the first channel it moves to the last channel of the previous
     * group unless that group is empty, in which case it shows a throttled hint and returns false.
     * It also returns false when hasGroups is false.
     */
    private boolean previousChannel() {
        boolean success = true;
        ChannelManager channelData = ChannelManager.getInstance();
		if (channelData.hasGroups()) {
			if (channelIndex == 0) {// 第一个
				if (channelManager.isGroupEmpty(groupIndex - 1)) {
					long time = System.currentTimeMillis();
					if (time - lastToastTime >= 3000) {
						lastToastTime = time;
						DeviceUtils.showToast(getResources().getString(
								R.string.change_channel_is_first), this);
					}
					return false;
				}
				groupIndex--;
				channelIndex = channelManager
						.getChannelCount(groupIndex) - 1;
			} else {
				channelIndex--;
			}
			playChannel(groupIndex, channelIndex);
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Wraps both ways. Stepping forward past the last channel of the last group goes to group 0,
	 * channel 0. Stepping back from group 0, channel 0 goes to the last channel of the last group.
	 * A channel with no sources is skipped by stepping again in the same direction.
	 */
	private void stepChannel(boolean goNext) {
		player.stop();
        int currentChannelIndex = channelIndex;
		int count = channelManager.getChannelCount(groupIndex);
        if (goNext) {
            currentChannelIndex++;
        } else {
            currentChannelIndex--;
        }
        if (currentChannelIndex >= count) {
            groupIndex++;
            if (groupIndex >= channelManager.getGroupCount()) {
                groupIndex = 0;
            }
            currentChannelIndex = 0;
        }

        if (currentChannelIndex < 0) {
            groupIndex--;
            if (groupIndex < 0) {
                groupIndex = channelManager.getGroupCount() - 1;
            }
            currentChannelIndex = channelManager.getChannelCount(groupIndex) - 1;
        }
        channelIndex = currentChannelIndex;
		currentChannel = channelManager.getChannel(groupIndex, channelIndex);
		// The indexes are already updated when it returns here without playing.
		if (currentChannel == null || currentChannel.name == null)
			return;
		currentChannel.resetRotation();
		// A selectedIndex of -1 passes this test and becomes currentIndex -1, which the check
		// below turns into 0.
		if (currentChannel.selectedIndex < currentChannel.playSources.size())
			currentChannel.currentIndex = currentChannel.selectedIndex;
		else
			currentChannel.currentIndex = 0;
		sourceCount = currentChannel.playSources.size();
		if (sourceCount == 0)
            stepChannel(goNext);
        else {
			if (-1 == currentChannel.currentIndex)
				currentChannel.currentIndex = 0;
			if (currentChannel.currentIndex < currentChannel.playSources.size()
					&& currentChannel.currentIndex >= 0
					&& !currentChannel.playSources.isEmpty()) {
				playSource(currentChannel.playSources.get(currentChannel.currentIndex),
						currentChannel.chid, currentChannel.name);
			}
			recordPlayingChannel(currentChannel.name);
        }
    }

    /**
     * 恢复上一次播放的记录
     */
    private boolean restoreLastPlayRecord() {
        boolean result = false;
        LastPlayRecord record = playerSettings.loadPlayRecord();
		if (record.isValid()) {
			int tagIndex = channelManager.indexOfTagId(record.tagId);
			// This local shadows the field, so the field is written through this.channelIndex
			// below.
			int channelIndex = channelManager.indexOfChannelCode(tagIndex,
					record.channelCode);
			if (channelIndex == -1 || tagIndex == -1)
				return false;
			// Both the playing and the focused index pairs are set, so the lists open on the
			// restored channel.
			groupIndex = tagIndex;
			this.channelIndex = channelIndex;
			uiController.groupIndex = groupIndex;
			uiController.channelPosition = this.channelIndex;
			currentChannel = channelManager.getChannel(tagIndex, channelIndex);
			currentChannel.resetRotation();
			int size = currentChannel.playSources.size();
            // Picks the source whose srcId matches the saved one; with duplicates, the last match
            // wins. With no match, selectedIndex keeps its earlier value.
            for (int i = 0; i < size; i++) {
				if (currentChannel.playSources.get(i).srcId == record.sourceId) {
					currentChannel.selectedIndex = i;
                }
            }
			if (currentChannel.selectedIndex == -1)
				currentChannel.currentIndex = 0;
			else
				currentChannel.currentIndex = currentChannel.selectedIndex;
			playSource(currentChannel.playSources.get(currentChannel.currentIndex),
					currentChannel.chid, currentChannel.name);
            // On large screens the group list is not moved to the restored group.
            if (groupAdapter != null && !DeviceUtils.isLargeScreen(this)) {
                selectGroup(groupIndex);
            }
			recordPlayingChannel(currentChannel.name);
            result = true;
        }
        return result;
    }

    /**
     * Maps the menu's ratio to a player display mode: 1→1, 2→5, 3→3, 4→2, and any other value,
     * such as 0, → 0. Nothing is applied or stored while the player is null. Both the ratio (for
     * the menu selection) and the mode are saved.
     */
    public void setVideoRatio(int ratio) {
        Logger.debug("Hema.MainActivity", "切换视频比例：" + ratio);
        int mode = 0;
        switch (ratio) {
            case 1: {
                mode = 1;
                break;
            }
            case 2: {
                mode = 5;
                break;
            }
            case 3: {
                mode = 3;
                break;
            }
            case 4: {
                mode = 2;
                break;
            }
        }
		if (player != null) {
			player.setDisplayMode(mode, true);
            playerSettings.setPlayerScreen(ratio);
            playerSettings.setPlayScale(mode);
            refreshOptionSelection(1);
        }
    }

    /**
     * The library manager is created on first use.
     */
    public void switchPlayer(int type) {
        if (libManager == null) {
            libManager = LibManagerFactory
                    .getLibManager(this, LibManagerFactory.LibTypes.LIB_CYBERPLAYER);
        }
        // With the library present, the requested type is applied. The type the player then
        // reports is what gets stored as 0 or 1, so the setting follows the player rather than the
        // request.
        if (libManager.isLibExist()) {
            Logger.debug("Hema.MainActivity", "CyberPlayer No Need Download");
            player.getType();
            if (type == 0) {
                player.switchType(VideoPlayer.PlayerType.NATIVE_PLAYER);
            }
            if (type == 1) {
                player.switchType(VideoPlayer.PlayerType.THRID_PARTY_PLAYER);
                StatsReporter.reportEvent(appContext, "SwitchSoftPlay");
            }
            VideoPlayer.PlayerType newPlayerType = player.getType();
            if (newPlayerType == VideoPlayer.PlayerType.NATIVE_PLAYER) {
                playerSettings.setPlayerType(0);
            } else if (newPlayerType == VideoPlayer.PlayerType.THRID_PARTY_PLAYER) {
                playerSettings.setPlayerType(1);
            }
            refreshOptionSelection(2);
        } else {
            // Without the library, only a request for type 1 starts a download with a toast and
            // libEventListener; a request for type 0 does nothing.
            if (type == 1) {
                DeviceUtils.showToastRes(R.string.cyber_lib_downloading,
                        this);
                libDownloading = true;
                libManager.setOnLibEventListener(libEventListener);
                libManager.checkUpdateOnline();
            }
        }
    }

    /**
     * Up and down change channel only when both the live layout and the menu are hidden; during
     * lookback they step through programs instead. Keys that return early skip both
     * lookbackController.onKeyEvent and super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: {
					// Up goes to the previous channel when no overlay is shown and lookback is
					// idle; with no overlay during lookback it moves to the previous program. With
					// an overlay shown it only reaches the list views through super.
					if (View.GONE == uiController.getLiveLayoutVisibility()
							&& View.GONE == uiController.getMenuLayoutVisibility()
							&& !lookbackController.isPlaying()) {
                        previousChannel();
                    } else if (lookbackController.isPlaying()
                            && View.GONE == uiController.getLiveLayoutVisibility()
                            && View.GONE == uiController.getMenuLayoutVisibility()) {
                        lookbackController.playPrevious();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN: {
					if (View.GONE == uiController.getLiveLayoutVisibility()
							&& View.GONE == uiController.getMenuLayoutVisibility()
							&& !lookbackController.isPlaying()) {
                        nextChannel();
                    } else if (View.GONE == uiController.getLiveLayoutVisibility()
                            && View.GONE == uiController.getMenuLayoutVisibility()
                            && lookbackController.isPlaying()) {
                        lookbackController.playNext();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER: {
                    // With no overlay shown, OK or Enter opens the channel list on the playing
                    // channel and consumes the key.
                    if (!uiController.isLiveLayoutShown() && !uiController.isMenuShown()) {
                        uiController.selectChannel(groupIndex, channelIndex);
						return result;
					}
                    break;
                }
                case KeyEvent.KEYCODE_BACK: {
					// Back closes the live layout first, then the menu. Next it hands the key to
					// lookback when the seek bar is shown, or the player is idle without a loading
					// view. Otherwise it goes to exitApp. Every branch returns true, so the system
					// never finishes the activity on back by itself.
					if (uiController.getLiveLayoutVisibility() == View.VISIBLE) {
						uiController.setLiveLayoutVisible(false);
                        lookbackController.resumePlayback();
						return result;
					} else if (uiController.getMenuLayoutVisibility() == View.VISIBLE) {
						uiController.setMenuVisible(false);
                        lookbackController.resumePlayback();
						return result;
					} else if (uiController.getSeekBarVisibility() == View.VISIBLE
                            || (null != player && !player.isPlaying() && uiController.getLoadingVisibility() == View.GONE)) {
                        lookbackController.onKeyEvent(event);
						return result;
					} else {
                        exitApp();
						return result;
					}
				}
                case KeyEvent.KEYCODE_MENU: {
					// MENU opens the menu at the last menu entry and hides the live layout, unless
					// editing is active or the menu is already open, in which case it closes the
					// menu. Nothing happens before a channel has been chosen.
					if (null != currentChannel) {
						if (View.GONE == uiController.getMenuLayoutVisibility()
								&& !navigationController.editMode) {
							showMenuOptions(selectedMenuIndex);
							uiController.setLiveLayoutVisible(false);
							uiController.setMenuVisible(true);
							menuListView.requestFocus();
                        } else {
							uiController.setMenuVisible(false);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
			// Any key-down while an overlay is visible calls its setter with true again, as
			// dispatchTouchEvent does for touches.
			if (uiController.getLiveLayoutVisibility() == View.VISIBLE) {
				uiController.setLiveLayoutVisible(true);
            }
			if (uiController.getMenuLayoutVisibility() == View.VISIBLE) {
				uiController.setMenuVisible(true);
            }
        }
        // Key-ups and keys that did not return early reach both lookback and the normal dispatch.
        lookbackController.onKeyEvent(event);
        result = super.dispatchKeyEvent(event);
        return result;
    }

	/**
	 * Every touch sets ChannelListController.touchUsed to true before the event is dispatched.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		ChannelListController.touchUsed = true;
		// On ACTION_DOWN the visible overlay is set visible again; the live layout is checked
		// before the menu.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (uiController.getLiveLayoutVisibility() == View.VISIBLE) {
				uiController.setLiveLayoutVisible(true);
			} else if (uiController.getMenuLayoutVisibility() == View.VISIBLE) {
				uiController.setMenuVisible(true);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While lookback plays outside edit mode, touches go to lookbackController and its result
		// is returned in place of the default handling.
		if (!navigationController.editMode && lookbackController.isPlaying()) {
			return lookbackController.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * 退出应用
     */
    private void exitApp() {
        long curTime = System.currentTimeMillis();
        if (curTime - lastBackTime > 3000) {
            DeviceUtils.showToastRes(R.string.exit_app,
                    getApplicationContext());
            lastBackTime = curTime;
        } else {
			exitRequested = true;
			if (null != currentChannel) {
                // The record stores ids rather than positions — group tag id, channel code and
                // source id — which restoreLastPlayRecord resolves back to indexes.
                LastPlayRecord record = new LastPlayRecord();
				record.tagId = channelManager.getGroupTagId(groupIndex);
				record.channelCode = currentChannel.code;
				record.sourceId = currentChannel.getSourceId(currentChannel.currentIndex);
                playerSettings.savePlayRecord(record);
            }
            if (null != networkReceiver) {
				networkReceiver.unregister(this);
				networkReceiver = null;
            }
            // Stops and destroys the player and releases the parser before finish.
            player.stop();
            player.destroy();
            VideoParser.getInstance().release();
            this.finish();
        }
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return super.onCreatePanelView(featureId);
    }

    /**
     * Cancels queued Volley requests whose tag is this activity. The message 20 timer is also
     * dropped and restarts with the next recordPlayingChannel call.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The player is only paused here; onPause has already destroyed it unless onStop runs
        // without a pause.
        if (player != null)
		player.pause();
        DebugLog.clear();
        requestQueue.cancelAll(this);
        if (uiHandler.hasMessages(20)) {
            uiHandler
                    .removeMessages(20);
        }
    }

    /**
     * Releases what onCreate started and no pause stops: the speed monitor's Timer and the change
     * receiver, unless exitApp or consent has already unregistered it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        speedMonitor.stop();
        if (null != networkReceiver) {
            networkReceiver.unregister(this);
            networkReceiver = null;
        }
    }

	/**
	 * Builds the on-screen label from a zero-padded three-digit number: chid 7 with name "News"
	 * gives "007   News".
	 */
	private void playSource(PlaySource source, int chid, String name) {
		currentPlayFrom = source.source;
		currentChannelName = String.format("%03d", chid) + "   " + name;
        Logger.info("Hema.MainActivity", "mCurrentPlayChannelName : " + currentChannelName);
        // Message 13 is replaced rather than queued twice, so only one is ever pending.
        uiHandler.removeMessages(13);
        uiHandler.sendEmptyMessage(13);
        // Any new source ends lookback mode, then the stored ratio is applied again and the source
        // selection is refreshed.
        lookbackController.setPlaying(false);
        setVideoRatio(playerSettings.getPlayerScreen());
        refreshOptionSelection(0);
        Message msg = uiHandler.obtainMessage();
        
        // A pending message 9 is dropped before the new one is queued 100 ms ahead, so fast
        // switching starts only the last source chosen.
        if(uiHandler.hasMessages(9)) {
        	uiHandler.removeMessages(9);
        }
        msg.what = 9;
        msg.obj = source;
        uiHandler.sendMessageDelayed(msg, 100);
    }

    /**
     * 解析地址, 并使用解析的播放地址进行播放
     */
	void parseAndPlay(PlaySource source) {
        retriesLeft = 1;
        Logger.info("Hema.MainActivity", "parseAndPlay : " + source.url);
		if (null != source.source && source.source.endsWith("mtv")) {// 解析影视资源
            String parserUrl = source.url + "&flag=.moretv";// 自定义url参数
			if (VideoParser.getInstance().isLuaReady()) {
				VideoParser.getInstance().parse(parserUrl, parseCallback);
            } else {
                Logger.info("Hema.MainActivity", "VideoParser is UnAvailable");
				(new Thread(new DelayedParseTask(this, parserUrl))).start();
            }
		} else if (null != source.url && source.url.startsWith("mp2p://")) {//解析mp2p协议
			String parserUrl = source.url;
            Logger.debug("Hema.MainActivity", "Start parser " + parserUrl);
			if (VideoParser.getInstance().isLuaReady()) {
				VideoParser.getInstance().parse(parserUrl, parseCallback);
            } else {
                // A parser that is not ready is reported as PARSE_FAILED through the same
                // callback, so this case takes the normal failure path.
                parseCallback.onResult(ParseCallback.ParseResult.PARSE_FAILED, null, null, null);
            }
		} else {//直接播放
			if (player != null) {
				player.setDataSourceAndPlay(source.url, null, 0L);
				// Direct playback records the URL and clears currentPlayInfo, since no parse
				// result exists.
				currentVideoUrl = source.url;
				currentPlayInfo = null;
            }
        }
    }

    /**
     * Replaces any pending message 4 with this MediaInfo 100 ms ahead; nothing is queued while the
     * player is null.
     */
    void scheduleResultMessage(MediaInfo pinfo) {
        if (player != null) {
            uiHandler.removeMessages(4);
            Message msg = uiHandler.obtainMessage();
            msg.what = 4;
            msg.obj = pinfo;
            uiHandler.sendMessageDelayed(msg, 100);
        }
    }

    private void cleanupPlayer() {
    }

    final void showNextSourceHint() {
        long curTime = System.currentTimeMillis();
        // Throttled to one hint per 5000 ms, sharing lastToastTime with the channel-end hints.
        if (curTime - lastToastTime >= 5000) {
            lastToastTime = curTime;
            DeviceUtils.showToast(
                    (String) getResources().getText(R.string.next_source),
                    getApplicationContext());
        }
    }

    /**
     * Shifts the focused group by one and shows its channels; playback is unchanged.
     */
    public void moveFocus(boolean next) {
        if (next)
            uiController.groupIndex++;
        else
            uiController.groupIndex--;
        selectGroup(uiController.groupIndex);
    }

    /**
     * 定位到对应的分组
     */
    public void focusCurrentGroup() {
        groupAdapter.setSelectedIndex(uiController.groupIndex);
        // If the group's row is laid out, it takes focus at once. Otherwise the list scrolls there
        // and message 40 carries the group index, since the row view exists only after the list
        // lays it out.
        View view = groupListView.getLayoutManager().findViewByPosition(uiController.groupIndex);
        if(null != view) {
            view.requestFocus();
        }else{
            groupListView.scrollToPosition(uiController.groupIndex);
            Message msg = uiHandler.obtainMessage();
            msg.what = 40;
            msg.arg1 = uiController.groupIndex;
            uiHandler.sendMessage(msg);
        }
    }

    public boolean isLastGroup() {
        // Compares the focused group with the adapter's item count, so it is correct only after
        // loadChannelList has set the tags.
        if (uiController.groupIndex == groupAdapter.getItemCount() - 1)
            return true;
        return false;
    }

    /**
     * 选择频道
     *
     */
    public void onChannelSelected(int position) {
        // Replays only when the position or the focused group differs from what is playing.
        // Selecting position 3 in group 2 while group 1, channel 3 plays switches channels;
        // reselecting the playing channel does nothing.
        if (channelIndex != position
                || groupIndex != uiController.groupIndex) {
            lookbackController.clearPrograms();
            channelAdapter.setCurrentProgram("");
			playChannel(uiController.groupIndex, position);
        }
    }

    /**
     * Passes the reported value through networkType and message 30, but only while a player exists.
     */
    class NetworkTypeListener implements NetworkChangeReceiver.NetworkListener {
        @Override
        public void onNetworkType(int value) {
            if (MainActivity.this.player != null) {
                MainActivity.this.networkType = value;
                MainActivity.this.uiHandler.sendEmptyMessage(30);
            }
        }
    }

    /**
     * OK accepts the network: it unregisters the receiver, sets the global flag so later launches
     * skip the check, resumes the player and dismisses the dialog. Cancel goes through exitApp, so
     * a single press only shows the exit toast and leaves the dialog open unless pressed again
     * within 3 s.
     */
    private class DialogClickListener implements View.OnClickListener {
        Dialog dialog;

        public DialogClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.net_notify_dialog_bt_ok) {
                if (MainActivity.this.networkReceiver != null) {
                    MainActivity.this.networkReceiver.unregister(MainActivity.this);
                    MainActivity.this.networkReceiver = null;
                }
                GlobalFlags.networkAccepted = true;
                MainActivity.this.player.resume();
                dialog.dismiss();
            } else if (view.getId() == R.id.net_notify_dialog_bt_cancel) {
                MainActivity.this.exitApp();
            }
        }
    }
}
