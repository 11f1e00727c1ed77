/*
 * Holds the main screen's views and their visibility logic as one shared instance that the
 * activity and click listeners reach through getInstance. bind must run first: it looks up every
 * view in the activity, loads the slide and shake animations, configures the tag, channel and
 * playbill lists, and wires the two arrow buttons. The public groupIndex and channelPosition
 * fields hold the current selection. The arrow listeners and the selection and focus methods read
 * and update them. Timed hides and deferred focus are requested by posting numbered messages to
 * the activity's Handler, whose handling is defined outside this class.
 */
package com.cybedor.live;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hema.live.R;
import com.veltavel.adapter.ChannelListAdapter;
import com.veltavel.adapter.TagListAdapter;
import com.veltavel.b.ChannelManager;
import com.veltavel.lookback.LookBackManager;
import com.veltavel.lookback.PlaySeekBar;
import com.veltavel.util.Logger;
import com.veltavel.view.ChannelTipsView;
import com.veltavel.view.LoadingProgressBar;

public class MainViewHolder {

  /**
   * Created on the first getInstance call and kept afterwards; its view fields point into
   * whichever activity was last passed to bind.
   */
  private static MainViewHolder instance;

  MainActivity activity;
  private ImageView  arrowLeft, arrowRight,lockIcon,unlockIcon;
  private LinearLayout channelLayout;
  private LinearLayout playbillLayout;
  private TextView noPlaybillText;
  private PlaySeekBar playSeekBar;
  private TextView programTitleText;
  private TextView programTimeText;
  private TextView programDateText;
  private ImageView lookingBackTips;
  private ImageView playButton;
  RecyclerView playbillRecycler;

  /**
   * Index of the selected group in the tag list; the channel lookup uses it together with
   * channelPosition.
   */
  public int groupIndex = 0;
  public int channelPosition = 0; // channel index

  private Animation translateLeftAnim, translateRightAnim,translateLeftInAnim,translateLeftOutAnim;
  private Animation shakeLeftAnim, shakeRightAnim,shakeUpAnim,shakeDownAnim;
  private Animation  translateRightInAnim, translateRightOutAnim;

  private RecyclerView tagRecyclerView = null;
  private RecyclerView channelRecyclerView = null;
  private TextView noChannelText;
  private LinearLayout menuLayout = null;
  private ListView menuListView = null;
  private ListView subMenuListView = null;
  private TextView menuVersionText = null;
  private LinearLayout liveLayout = null;
  private FrameLayout videoHolder;
  private RelativeLayout loadingLayout;
  private LoadingProgressBar loadingProgressBar;
  private LinearLayout tagRecyclerviewGroup;

  private ChannelTipsView channelTipsView;
  private Handler handler;
  public int currentProgramIndex = 0;
  private LookBackManager lookbackCallback;
  /**
   * Set through setNoPlaybill. setPlaybillShown passes it to setPlaybillEmptyVisible, so the empty
   * text or the list is chosen from it when the panel opens.
   */
  private boolean noPlaybill = false;


  /**
   * Spare view that can be given focus on demand and made unfocusable again.
   */
  private View tmpView;
  private TagListAdapter tagAdapter = null;
  private ChannelListAdapter channelAdapter = null;


  /**
   * Private so that getInstance is the only way to obtain the holder.
   */
  private MainViewHolder() {
  }

  /**
   * Call after the activity has set its content view, since findViews looks ids up in it. Views
   * must be found before setupRecyclerViews and setListeners, which use them.
   */
  public void bind(final MainActivity activity, Handler handler) {
    this.activity = activity;
    this.handler = handler;
    findViews();
    loadAnimations();
    setupRecyclerViews();
    setListeners();
  }

  /**
   * The returned holder has null views until bind has been called on it.
   */
  public static MainViewHolder getInstance() {
    if (instance == null)
      instance = new MainViewHolder();
    return instance;
  }

  /**
   * Each animation is loaded once and reused; startAnimation restarts it on each show or hide.
   */
  private void loadAnimations() {
    translateLeftAnim = AnimationUtils.loadAnimation(activity, R.anim.translate_left);
    translateRightAnim = AnimationUtils.loadAnimation(activity, R.anim.translate_right);
    translateLeftInAnim = AnimationUtils.loadAnimation(activity, R.anim.translate_left_in);
    translateLeftOutAnim = AnimationUtils.loadAnimation(activity, R.anim.translate_left_out);
    translateRightInAnim = AnimationUtils.loadAnimation(activity, R.anim.translate_right_in);
    translateRightOutAnim = AnimationUtils.loadAnimation(activity, R.anim.translate_right_out);
    shakeLeftAnim = AnimationUtils.loadAnimation(activity, R.anim.shake_left);
    shakeRightAnim = AnimationUtils.loadAnimation(activity, R.anim.shake_right);
    shakeUpAnim = AnimationUtils.loadAnimation(activity, R.anim.shake_up);
    shakeDownAnim = AnimationUtils.loadAnimation(activity, R.anim.shake_down);
  }

    /**
     * These return null until bind has loaded the animations.
     */
    public Animation getShakeLeftAnimation(){return  shakeLeftAnim;}
    public Animation getShakeRightAnimation(){return  shakeRightAnim;}
    public Animation getShakeUpAnimation(){return  shakeUpAnim;}
    public Animation getShakeDownAnimation(){return  shakeDownAnim;}


  /**
   * A missing id leaves the field null, and a view of another type makes the cast throw.
   */
  private void findViews() {
    tagRecyclerView = (RecyclerView) activity.findViewById(R.id.tag_recyclerview);
    channelRecyclerView = (RecyclerView) activity.findViewById(R.id.channel_recyclerview);
    noChannelText = (TextView) activity.findViewById(R.id.tv_no_channelList);
    channelLayout = (LinearLayout) activity.findViewById(R.id.channel_layout);
    videoHolder = (FrameLayout) activity.findViewById(R.id.videoHolder);
    menuLayout = (LinearLayout) activity.findViewById(R.id.menu_layout);
    menuListView = (ListView) activity.findViewById(R.id.menu_listview);
    menuVersionText = (TextView) activity.findViewById(R.id.menu_tv);
    tmpView = activity.findViewById(R.id.tmp_view);
    // The menu text becomes the menu_version string followed directly by the package's version
    // name. If the package lookup fails, the stack trace is printed and the layout's own text
    // stays.
    try {
      String appVersion = activity.getPackageManager().getPackageInfo(
          activity.getPackageName(), 0).versionName;
      menuVersionText.setText(activity.getString(R.string.menu_version) + appVersion);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    subMenuListView = (ListView) activity.findViewById(R.id.sub_menu_listview);
    loadingLayout = (RelativeLayout) activity.findViewById(R.id.layout_loading);
    loadingProgressBar = (LoadingProgressBar) activity.findViewById(R.id.pb_loading);
    channelTipsView = (ChannelTipsView) activity.findViewById(R.id.channel_tips_view);
    liveLayout = (LinearLayout) activity.findViewById(R.id.live_layout);
    lockIcon = (ImageView) activity.findViewById(R.id.iv_lock);
    unlockIcon = (ImageView) activity.findViewById(R.id.iv_unlock);
    playbillRecycler = (RecyclerView) activity.findViewById(R.id.playbill_recycler);
    arrowLeft = (ImageView) activity.findViewById(R.id.iv_arrow_l);
    arrowRight = (ImageView) activity.findViewById(R.id.iv_arrow_r);
    playbillLayout = (LinearLayout) activity.findViewById(R.id.recyler_layout);
    noPlaybillText =  (TextView)activity.findViewById(R.id.tv_no_playbill);
    playSeekBar = (PlaySeekBar) activity.findViewById(R.id.sb_look_back);
    playButton = (ImageView) activity.findViewById(R.id.iv_play);
    lookingBackTips = (ImageView) activity.findViewById(R.id.iv_looking_back_tips);
    programTitleText = (TextView) activity.findViewById(R.id.tv_program_title);
    programTimeText = (TextView) activity.findViewById(R.id.tv_program_time);
    programDateText = (TextView) activity.findViewById(R.id.tv_program_date);
    tagRecyclerviewGroup = (LinearLayout) activity.findViewById(R.id.tag_recyclerview_grop);
  }

  /**
   * Each list gets its own LinearLayoutManager because a layout manager can serve only one
   * RecyclerView. setHasFixedSize lets RecyclerView skip re-measuring itself when the adapter
   * contents change. A changed row is rebound in place, so a focused row keeps the focus.
   */
  private void setupRecyclerViews() {
    LinearLayoutManager playbillLayoutManager = new LinearLayoutManager(activity);
    playbillLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    playbillRecycler.setLayoutManager(playbillLayoutManager);
    playbillRecycler.setItemAnimator(new DefaultItemAnimator());
    ((SimpleItemAnimator) playbillRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
    playbillRecycler.setHasFixedSize(true);


    LinearLayoutManager tagLayoutManager = new LinearLayoutManager(activity);
    tagLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    tagRecyclerView.setLayoutManager(tagLayoutManager);
    tagRecyclerView.setItemAnimator(new DefaultItemAnimator());
    ((SimpleItemAnimator) tagRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    tagRecyclerView.setHasFixedSize(true);

    LinearLayoutManager channelLayoutManager = new LinearLayoutManager(activity);
    tagLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    channelRecyclerView.setLayoutManager(channelLayoutManager);
    channelRecyclerView.setItemAnimator(new DefaultItemAnimator());
    ((SimpleItemAnimator) channelRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    channelRecyclerView.setHasFixedSize(true);
  }


  /**
   * Only stores the adapter for selectChannel, which marks the selected tag. It is not attached to
   * the RecyclerView here.
   */
  public void setTagAdapter(TagListAdapter adapter) {
    this.tagAdapter = adapter;
  }

  /**
   * Stored so isChannelListEmpty can count rows; not attached to the RecyclerView here.
   */
  public void setChannelAdapter(ChannelListAdapter adapter) {
    this.channelAdapter = adapter;
  }

  /**
   * Both listeners keep a reference to this holder, so they act on its current groupIndex and
   * channelPosition when clicked.
   */
  private void setListeners() {
      arrowLeft.setOnClickListener(new ArrowLeftClickListener(this));
      arrowRight.setOnClickListener(new ArrowRightClickListener(this));
  }

  public void setLookbackCallback(LookBackManager callback) {
    this.lookbackCallback = callback;
  }

  /**
   * Each branch first checks the current panel state, so asking for the state already shown
   * replays no animation. Opening slides the channel list left, moves the tag group out and brings
   * the playbill in. The tag group is then set to GONE, and the close branch reverses all of this.
   */
  public void setPlaybillShown(boolean show) {
    if (show) {
      if (!isPlaybillShown()) {
        channelLayout.startAnimation(translateLeftAnim);
        tagRecyclerviewGroup.startAnimation(translateLeftInAnim);
        playbillLayout.startAnimation(translateRightOutAnim);
        // Must be VISIBLE before the next line, because setPlaybillEmptyVisible only acts while
        // isPlaybillShown is true.
        playbillLayout.setVisibility(View.VISIBLE);
        setPlaybillEmptyVisible(noPlaybill);
        tagRecyclerviewGroup.setVisibility(View.GONE);
      }
    } else {
      if (isPlaybillShown()) {
        channelLayout.startAnimation(translateRightAnim);
        tagRecyclerviewGroup.startAnimation(translateLeftOutAnim);
        playbillLayout.startAnimation(translateRightInAnim);
        playbillLayout.setVisibility(View.GONE);
        setPlaybillEmptyVisible(noPlaybill);
        tagRecyclerviewGroup.setVisibility(View.VISIBLE);
      }
    }
      // Runs on every call, even when the panel state did not change.
      setArrowsVisible(show);
  }

  /**
   * Reads the tag list's own visibility flag, not that of its enclosing group, which
   * setPlaybillShown hides and shows.
   */
  public boolean isTagRecyclerVisible() {
    return tagRecyclerView.getVisibility() == View.VISIBLE;
  }


  /**
   * Shown only while the play button is GONE, so the loading indicator and the play button are
   * never shown by this call together.
   */
  public void showLoading() {
    if (playButton.getVisibility() == View.GONE) {
      loadingProgressBar.setVisibility(View.VISIBLE);
      loadingLayout.setVisibility(View.VISIBLE);
    }
  }

  public void setLoadingProgress(int progress) {
    loadingProgressBar.setProgress(progress);
  }

  public void hideLoading() {
    loadingProgressBar.setVisibility(View.GONE);
    loadingLayout.setVisibility(View.GONE);
  }

  /**
   * Null or empty names are ignored. Any pending message 3 is removed before a new one is posted
   * 3000 ms later, so repeated calls restart one 3 s timer instead of queueing several.
   */
  public void showChannelName(String channelName) {
    if (channelName != null && !"".equals(channelName)) {
      channelTipsView.setChannelName(channelName);
      channelTipsView.setVisibility(View.VISIBLE);
      handler.removeMessages(3);
      handler.sendEmptyMessageDelayed(3, 3000L);
    }
  }

  public void hideChannelTips() {
    channelTipsView.setVisibility(View.GONE);
  }

  /**
   * Showing removes any pending message 1 and posts a new one 5000 ms later. Hiding leaves a
   * pending message in place.
   */
  public void setLiveLayoutVisible(boolean show) {
    if (show) {
      liveLayout.setVisibility(View.VISIBLE);
      handler.removeMessages(1);
      handler.sendEmptyMessageDelayed(1, 5000L);
    } else {
      liveLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Shares message 12 with setUnlockIconVisible, so showing either icon restarts the same 3 s
   * timer.
   */
  public void setLockIconVisible(boolean show) {
    if (show) {
      lockIcon.setVisibility(View.VISIBLE);
      handler.removeMessages(12);
      handler.sendEmptyMessageDelayed(12, 3000L);
    } else {
      lockIcon.setVisibility(View.GONE);
    }
  }
  /**
   * Same message 12 and 3000 ms delay as the lock icon. Hiding does not remove the pending
   * message.
   */
  public void setUnlockIconVisible(boolean show) {
    if (show) {
      unlockIcon.setVisibility(View.VISIBLE);
      handler.removeMessages(12);
      handler.sendEmptyMessageDelayed(12, 3000L);
    } else {
      unlockIcon.setVisibility(View.GONE);
    }
  }
  /**
   * The arrows mirror the panel state. With show true (panel open), only the left arrow, which
   * closes it, is visible. With false, only the right arrow, which opens it, is visible.
   */
  public void setArrowsVisible(boolean show) {
    if (show) {
        arrowLeft.setVisibility(View.VISIBLE);
      arrowRight.setVisibility(View.GONE);
    } else {
        arrowLeft.setVisibility(View.GONE);
      arrowRight.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Only stores the flag; the screen follows it on the next setPlaybillShown or
   * setPlaybillEmptyVisible call.
   */
  public void setNoPlaybill(boolean noPlaybill){
    this.noPlaybill = noPlaybill;
  }
  public boolean hasPlaybill(){
    return !noPlaybill;
  }
  /**
   * Does nothing while the panel is closed. When open, exactly one of the empty text and the list
   * is visible.
   */
  public void setPlaybillEmptyVisible(boolean show){
    if(isPlaybillShown()) {
      if (show) {
        noPlaybillText.setVisibility(View.VISIBLE);
        playbillRecycler.setVisibility(View.GONE);
      } else {
        noPlaybillText.setVisibility(View.GONE);
        playbillRecycler.setVisibility(View.VISIBLE);
      }
    }
  }

  public void setCurrentProgramIndex(int index) {
    currentProgramIndex = index;
  }

  public void setLookingBackTipsVisible(boolean show) {
    if (show) {
      lookingBackTips.setVisibility(View.VISIBLE);
    } else {
      lookingBackTips.setVisibility(View.GONE);
    }
  }

  /**
   * Showing the controls also hides the loading indicator. Hiding them leaves the loading
   * indicator as it is.
   */
  public void setPlaybackControlsVisible(boolean show) {
    if (show) {
      playSeekBar.setVisibility(View.VISIBLE);
      programTitleText.setVisibility(View.VISIBLE);
      programTimeText.setVisibility(View.VISIBLE);
      programDateText.setVisibility(View.VISIBLE);
      hideLoading();
    } else {
      playSeekBar.setVisibility(View.GONE);
      programTitleText.setVisibility(View.GONE);
      programTimeText.setVisibility(View.GONE);
      programDateText.setVisibility(View.GONE);
    }
  }

  public void setPlayButtonVisible(boolean show) {
    if (show) {
      playButton.setVisibility(View.VISIBLE);
    } else {
      playButton.setVisibility(View.GONE);
    }
  }

  public int getSeekBarVisibility() {
    return playSeekBar.getVisibility();
  }

  public void setProgramInfo(String title, String time, String date) {
    programTitleText.setText(title);
    programTimeText.setText(time);
    programDateText.setText(date);
  }

  /**
   * Hides loading first, so the button never appears over the loading indicator; resId becomes the
   * button's background.
   */
  public void showPlayButton(int resId) {
    hideLoading();
    playButton.setVisibility(View.VISIBLE);
    playButton.setBackgroundResource(resId);
  }

  public int getLoadingVisibility() {
    return loadingProgressBar.getVisibility();
  }

  /**
   * Derived from the layout's visibility, so it stays correct however the panel was shown or
   * hidden.
   */
  public boolean isPlaybillShown() {
    return playbillLayout.getVisibility() == View.VISIBLE;
  }

  /**
   * The panel is open and shows its list rather than the empty text.
   */
  public boolean isPlaybillFocusable() {
    return isPlaybillShown() && playbillRecycler.getVisibility() == View.VISIBLE;
  }
  public PlaySeekBar getPlaySeekBar() {
    return playSeekBar;
  }

  public ImageView getLockIcon() {
    return lockIcon;
  }
  public ImageView getUnlockIcon() {
    return unlockIcon;
  }

  public int getLiveLayoutVisibility() {
    return liveLayout.getVisibility();
  }

  public boolean isLiveLayoutShown() {
    return  liveLayout.getVisibility() == View.VISIBLE;
  }

  public RecyclerView getTagRecyclerView() {
    return tagRecyclerView;
  }

  public RecyclerView getChannelRecyclerView() {
    return channelRecyclerView;
  }

  public ListView getMenuListView() {
    return menuListView;
  }

  public ListView getSubMenuListView() {
    return subMenuListView;
  }

  public FrameLayout getVideoHolder() {
    return videoHolder;
  }

  public int getMenuLayoutVisibility() {
    return menuLayout.getVisibility();
  }

  public boolean isMenuShown() {
    return menuLayout.getVisibility() == View.VISIBLE;
  }

    public void setMenuVisible(boolean show) {
        if(show){
            menuLayout.setVisibility(View.VISIBLE);
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 5000L);
        } else {
            menuLayout.setVisibility(View.GONE);
        }
    }
    public  RecyclerView getPlaybillRecycler(){return playbillRecycler;}
 
    /**
     * findViewByPosition returns null when that row is not currently laid out. In that case the
     * list is scrolled, and message 66 carries the position in arg1 instead of focusing the row
     * directly.
     */
    public void focusCurrentChannel() {
      View childView = channelRecyclerView.getLayoutManager().findViewByPosition(channelPosition);
      if(childView==null) {
        // item not laid out yet: scroll to it and let the handler focus it later
        channelRecyclerView.scrollToPosition(channelPosition);
        Message msg = handler.obtainMessage();
        msg.arg1 = channelPosition;
        msg.what = 66;
        handler.sendMessage(msg);
      } else
        childView.requestFocus();

        // Runs in both branches, so a special group opens the playbill whether or not the row was
        // focused immediately.
        if (ChannelManager.getInstance().isSpecialGroup(groupIndex))
            setPlaybillShown(true);
    }

    /**
     * Does nothing unless several groups exist. Example: with groupIndex 0, selectChannel(2, 5)
     * stores 2 and 5 and marks tag 2 as selected. It scrolls the tag list if row 2 is not laid
     * out, has the activity load group 2's channels, then scrolls the channel list to 5 and sends
     * message 6. Within the same group, only channelPosition changes before the scroll and the
     * message.
     */
    public void selectChannel(int tagPos, int channelPos){
      if(ChannelManager.getInstance().hasMultipleGroups()) {
        // A special group opens the playbill, but only while the tag list reports itself visible.
        if(ChannelManager.getInstance().isSpecialGroup(tagPos) && isTagRecyclerVisible()){
          setPlaybillShown(true);
        }
        // A normal group closes the playbill when the tag list reports itself hidden.
        if(!ChannelManager.getInstance().isSpecialGroup(tagPos) && !isTagRecyclerVisible())
          setPlaybillShown(false);
        setLiveLayoutVisible(true);
        if (groupIndex != tagPos) {
          groupIndex = tagPos;
          channelPosition = channelPos;

          tagAdapter.setSelectedIndex(tagPos);
          if(tagRecyclerView.getLayoutManager().findViewByPosition(tagPos) == null)
            tagRecyclerView.scrollToPosition(tagPos);

            activity.showChannelsOfGroup(tagPos);
        } else {
          if (channelPosition != channelPos) {
            channelPosition = channelPos;
          }
        }
        // Runs for both a new group and the same group, so the chosen channel is always brought
        // into view.
        channelRecyclerView.scrollToPosition(channelPos);
        handler.sendEmptyMessage(6);
      }
    }

    /**
     * Chooses where focus enters the channel list. DPAD_UP goes to the last channel of the current
     * group, for example 9 in a group of 10, and DPAD_DOWN goes to channel 0. Other keys keep the
     * current position.
     */
    public void requestChannelFocus(int keyCode) {
      if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
        channelPosition = activity.channelManager.getChannelCount(groupIndex) - 1;
      } else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        channelPosition = 0;
      }
      Logger.info("MainViewHolder",
              "channel list request focus & position is " + channelPosition);
      // Scrolls only when the target row is not laid out yet. The message below is sent either
      // way.
      if(channelRecyclerView.getLayoutManager().findViewByPosition(channelPosition) == null)
        channelRecyclerView.scrollToPosition(channelPosition);

      // Message 8 carries the target position in arg1 for the handler.
      Message msg = handler.obtainMessage(8);
      msg.arg1 = channelPosition;
      handler.sendMessage(msg);

      if(ChannelManager.getInstance().isSpecialGroup(groupIndex) && isTagRecyclerVisible())
        setPlaybillShown(true);
    }

  /**
   * Reads the channel adapter, so setChannelAdapter must have been called first.
   */
  public boolean isChannelListEmpty(){
    return channelAdapter.getItemCount() == 0;
  }

  public void setNoChannelTextVisible(boolean show) {
    if(show)
      noChannelText.setVisibility(View.VISIBLE);
    else
      noChannelText.setVisibility(View.GONE);
  }

  /**
   * Same test as at the end of requestChannelFocus: the playbill opens only for a special group
   * while the tag list reports itself visible.
   */
  public void showPlaybillIfFocused(){
    if(ChannelManager.getInstance().isSpecialGroup(groupIndex) && isTagRecyclerVisible())
      setPlaybillShown(true);
  }

  /**
   * Focusability is turned on first, because requestFocus does not give focus to a view that is
   * not focusable.
   */
  public void requestTmpViewFocus() {
    tmpView.setFocusable(true);
    tmpView.requestFocus();
  }

  /**
   * Turning focusability off makes the view give up focus if it holds it. Later focus requests
   * then land on other views.
   */
  public void clearTmpViewFocus() {
    if(tmpView.hasFocus())
      tmpView.setFocusable(false);
    tmpView.setFocusable(false);
  }
}
