/*
 * Drives MainActivity with keys, taps and network changes, and checks views, toasts, the URL being
 * played and the analytics calls. setUp resets the singletons, serves the test's temporary folder
 * and stubs/data, and installs Decoder. It also sets wifi without mobile consent, stores an empty
 * play record and loads chlist.json into ChannelManager, so every start() finds a list and a
 * default channel. Helpers send a key's down and up or a tap, then idle so posted work runs. They
 * read views by id and wait until the last player's URL ends with a given path. tearDown destroys
 * a running activity and stops the server.
 */
package com.cybedor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.belravex.libs.FfplayLibManager;
import com.dranorix.library.LibraryManager;
import com.hema.live.R;
import com.umeng.analytics.MobclickAgent;
import com.veltavel.b.ChannelManager;
import com.veltavel.b.LastPlayRecord;
import com.veltavel.c.LivePrefs;
import com.veltavel.lookback.ProgramItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Await;
import standin.ContentServer;
import standin.Decoder;
import standin.TvBox;

/** The main screen's jobs, run the way the splash hands over: list loaded, then MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingAgent.class, instrumentedPackages = "com.umeng.analytics")
public class MainActivityTest {
    /** What the app hands the analytics SDK (which, with no app key, sends nothing). */
    @Implements(MobclickAgent.class)
    public static class RecordingAgent {
        /**
         * Static, so setUp clears it; a concurrent list, since the app may call the agent off the
         * test thread.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void onResume(Context context) {
            calls.add("onResume " + context.getClass().getName());
        }

        @Implementation
        protected static void onEventValue(Context context, String eventId, Map<String, String> params, int value) {
            // Recorded as event, the id and the map's toString, for example event base_Info {…};
            // reported() matches substrings such as {type=SwitchSource}. The value argument is not
            // kept.
            calls.add("event " + eventId + " " + params);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentServer server;
    private MainActivity a;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // the singletons outlive a test's app: its prefs and files folder
        for (Class<?> c : new Class<?>[] {LivePrefs.class, LibraryManager.class, FfplayLibManager.class}) {
            // Nulling each static instance makes the next getInstance build one for this test's
            // application.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Tests write extra answers, such as guide files under epg/, into the temporary folder.
        server = ContentServer.start(tmp.getRoot(), new File("stubs/data"));
        System.setProperty("live.server", server.url());
        Decoder.install();
        TvBox.setNetwork("wifi", false);
        // Consent given in one test must not carry into the next.
        GlobalFlags.networkAccepted = false;
        // An empty record makes start() begin from the default, channel zero of the preferred
        // group.
        prefs().savePlayRecord(new LastPlayRecord());
        RecordingAgent.calls.clear();
        // Loads the list as StartupActivity would before handing over, with the JSON fetched from
        // the server just started.
        ChannelManager.getInstance().load(new JSONObject(new String(
                new URL(server.url() + "/chlist.json").openStream().readAllBytes(), StandardCharsets.UTF_8)), 0);
    }

    @After
    public void tearDown() {
        // an activity left running keeps its player's threads, whose timeouts and errors reach later tests
        if (controller != null && !a.isDestroyed()) controller.pause().stop().destroy();
        server.stop();
        System.clearProperty("live.server");
    }

    private static LivePrefs prefs() {
        return LivePrefs.getInstance(RuntimeEnvironment.getApplication());
    }

    private MainActivity start() {
        // A second start() in one test must wait for a new player rather than accept the one from
        // before.
        int players = Decoder.players.size();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        Decoder.createSurfaces(a);
        Await.ticking(() -> Decoder.players.size() > players && playing() != null);
        return a;
    }

    /** The URL the decoder was last given. */
    private static String playing() {
        return Decoder.lastPlayer() == null ? null : Decoder.url(Decoder.lastPlayer());
    }

    private static void awaitPlaying(String path) {
        // Assumes a player exists, which start() has already waited for.
        Await.ticking(() -> playing().endsWith(path));
    }

    private void key(int code) {
        // A down then up pair, followed by 300 ms of idle time so the handlers the key posts have
        // run before the test reads the screen.
        TvBox.dispatch(a.getWindow(), new KeyEvent(KeyEvent.ACTION_DOWN, code));
        TvBox.dispatch(a.getWindow(), new KeyEvent(KeyEvent.ACTION_UP, code));
        Await.idle(300);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Starts on a channel as if the last session had exited there. */
    private MainActivity startOn(int tagId, String code, int srcId) {
        // For example, (1, drama, 2201) saves group 1, channel code drama and source id 2201.
        prefs().savePlayRecord(new LastPlayRecord(tagId, code, srcId));
        return start();
    }

    /** Lets the panels hide themselves, as they do 5 s after the last key. */
    private void quiet() {
        Await.idle(5500);
    }

    private View row(int listId, int position) {
        // findViewByPosition gives null for a row that is not laid out, so tests wait for rows
        // before reading them.
        return ((RecyclerView) a.findViewById(listId)).getLayoutManager().findViewByPosition(position);
    }

    private void tap() {
        View video = a.findViewById(R.id.videoHolder);
        // Touches the centre of the video holder with a down and an up, both at time 0.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, video.getWidth() / 2f, video.getHeight() / 2f, 0));
        Await.idle(300);
    }

    private static ArrayList<ProgramItem> programs(int... minutesFromNow) {
        ArrayList<ProgramItem> list = new ArrayList<>();
        for (int m : minutesFromNow) {
            ProgramItem p = new ProgramItem();
            // Each program id is its start time as yyyyMMddHHmm, m minutes from now; with m = -60
            // it is an hour ago and titled p-60.
            p.id = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis() + m * 60000L));
            p.title = "p" + m;
            list.add(p);
        }
        return list;
    }

    private View focus() {
        return a.getWindow().getDecorView().findFocus();
    }

    private static boolean reported(String text) {
        // Substring match over everything the agent recorded.
        return RecordingAgent.calls.stream().anyMatch(c -> c.contains(text));
    }

    @Test
    public void startPlaysChannelZeroOfThePreferredGroupWithItsTips() {
        start();
        awaitPlaying("/live/cctv1.m3u8");
        // The name line is the three-digit channel number, three spaces and the name.
        assertEquals("001   CCTV-1 综合", text(R.id.tv_channel_name));
        assertTrue(shown(R.id.channel_tips_view));
        assertTrue(shown(R.id.live_layout));
    }

    @Test
    public void upAndDownZapAcrossGroupsAndToastAtTheFirstChannel() {
        start();
        // The panels must be hidden first, or the arrows move inside the panel instead of zapping.
        quiet();
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("已经是第一个频道了", ShadowToast.getTextOfLatestToast());
        assertEquals("cctv1", MainActivity.currentChannel.code);
        // Four DOWNs from cctv1 land on hunan with groupIndex 1, so zapping runs past the end of
        // group 0 into group 1.
        for (int i = 0; i < 4; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("hunan", MainActivity.currentChannel.code);
        assertEquals(1, a.groupIndex);
        awaitPlaying("/live/hunan.m3u8");
    }

    @Test
    public void zappingStopsAtTheLastChannelAndGoesBackIntoThePreviousGroup() {
        // The record starts on drama in group 1, where DOWN only toasts and keeps the channel.
        startOn(1, "drama", 2201);
        quiet();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("已经是最后一个频道了", ShadowToast.getTextOfLatestToast());
        assertEquals("drama", MainActivity.currentChannel.code);
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_UP);
        // Two UPs from drama reach dongfang at channel index 2.
        assertEquals("dongfang", MainActivity.currentChannel.code);
        assertEquals(2, a.channelIndex);
    }

    @Test
    public void okOpensThePanelAndOkOnAnotherChannelPlaysIt() {
        start();
        quiet();
        assertFalse(shown(R.id.live_layout));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shown(R.id.live_layout));
        // Opening the panel focuses the current channel's row, row 0.
        assertEquals(row(R.id.channel_recyclerview, 0), focus());
        assertEquals("央视", ((TextView) row(R.id.tag_recyclerview, 0).findViewById(R.id.tv_tagName)).getText());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(row(R.id.channel_recyclerview, 1), focus());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("cctv2", MainActivity.currentChannel.code);
        assertEquals("002   CCTV-2 财经", text(R.id.tv_channel_name));
        // cctv2's first source plays /live/off.m3u8; once quiet, the panel hides again.
        awaitPlaying("/live/off.m3u8");
        quiet();
        assertFalse(shown(R.id.live_layout));
    }

    @Test
    public void rightOpensTheGuideWithTheCurrentProgramMarkedAndAnEmptyGuideSaysSo() throws Exception {
        // cctv2's guide answer has an empty data array and must give the no-guide view.
        File epg = new File(tmp.getRoot(), "epg/cctv2/_");
        epg.getParentFile().mkdirs();
        Files.write(epg.toPath(), "{\"data\":[]}".getBytes(StandardCharsets.UTF_8));
        // cctv3's guide answer has neither a data nor a list array
        new File(tmp.getRoot(), "epg/cctv3").mkdirs();
        Files.write(new File(tmp.getRoot(), "epg/cctv3/_").toPath(), "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
        start();
        quiet();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Waits until the guide shows and its ninth row is laid out.
        Await.ticking(() -> shown(R.id.playbill_recycler) && row(R.id.playbill_recycler, 8) != null);
        // The expected current row is the hour of day divided by 3, capped at 7; at 14:30 it is
        // row 4, at 23:10 row 7.
        int now = Math.min(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 3, 7);
        View current = row(R.id.playbill_recycler, now);
        assertEquals(current, focus());
        assertEquals(R.drawable.icon_living, shadowOf(current.findViewById(R.id.iv_type).getBackground()).getCreatedFromResId());
        // Row 0, already over, has the look-back icon, and the row after the current one shows no
        // icon.
        assertEquals(R.drawable.icon_look_back, shadowOf(row(R.id.playbill_recycler, 0).findViewById(R.id.iv_type).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, row(R.id.playbill_recycler, now + 1).findViewById(R.id.iv_type).getVisibility());
        String title = ((TextView) current.findViewById(R.id.tv_title)).getText().toString();
        // The current program's title is also shown on channel row 0.
        assertEquals(title, ((TextView) row(R.id.channel_recyclerview, 0).findViewById(R.id.tv_program)).getText().toString());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // LEFT returns to the channel list and DOWN moves to cctv2, whose empty guide hides the
        // guide list.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        Await.ticking(() -> shown(R.id.tv_no_playbill));
        assertFalse(shown(R.id.playbill_recycler));
        key(KeyEvent.KEYCODE_DPAD_UP);
        Await.ticking(() -> shown(R.id.playbill_recycler));
        // two quick DOWNs ask only for cctv3's guide
        for (int i = 0; i < 4; i++) TvBox.dispatch(a.getWindow(), new KeyEvent(i % 2, KeyEvent.KEYCODE_DPAD_DOWN));
        // i % 2 yields 0, 1, 0, 1, the values of ACTION_DOWN and ACTION_UP, sent with no idle
        // between them; a guide with neither array must also give the no-guide view.
        Await.ticking(() -> shown(R.id.tv_no_playbill));
        assertFalse(shown(R.id.playbill_recycler));
    }

    @Test
    public void theSpecialGroupListsTheChannelsSourcesAndOkSwitchesToOne() {
        start();
        quiet();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_UP);
        // From the panel, LEFT moves to the group list and UP reaches group index 0 with its row
        // focused.
        assertEquals(0, a.uiController.groupIndex);
        assertEquals(row(R.id.tag_recyclerview, 0), focus());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Two DOWNs and a RIGHT open the list on the right; its third row carries a source label.
        Await.ticking(() -> shown(R.id.recyler_layout) && row(R.id.playbill_recycler, 2) != null);
        assertEquals("源C", ((TextView) row(R.id.playbill_recycler, 2).findViewById(R.id.playbill_source_tv)).getText());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // RIGHT, DOWN and CENTER pick the second entry: channel movie on source index 1.
        assertEquals("movie", MainActivity.currentChannel.code);
        assertEquals(1, MainActivity.currentChannel.currentIndex);
    }

    @Test
    public void menuSourceAndScaleTakeEffectAndTheScaleIsSaved() {
        // Starts on cctv2 with source 202, which plays /live/cctv2.m3u8.
        startOn(7, "cctv2", 202);
        awaitPlaying("/live/cctv2.m3u8");
        quiet();
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(shown(R.id.menu_layout));
        ListView menu = a.findViewById(R.id.menu_listview), options = a.findViewById(R.id.sub_menu_listview);
        // The menu has four items; the options list shows the first item's choices, with the
        // second choice's label checked here.
        assertEquals(4, menu.getCount());
        assertEquals("线路2", options.getItemAtPosition(1));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_UP);
        // RIGHT enters the options, UP moves to source 0 and CENTER plays it, which reports a
        // SwitchSource event.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(0, MainActivity.currentChannel.currentIndex);
        awaitPlaying("/live/off.m3u8");
        assertTrue(reported("{type=SwitchSource}"));
        // that source fails over to the next, and playing it resets the option list's selection
        awaitPlaying("/live/cctv2.m3u8");
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // LEFT and DOWN move to the next menu item, whose fourth option is 4:3.
        assertEquals("4:3", options.getItemAtPosition(3));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        int from = options.getSelectedItemPosition();
        // Entering the options selects the saved screen setting; the DOWNs then step from there to
        // position 3, for example three DOWNs from 0.
        assertEquals(prefs().getPlayerScreen(), from);
        for (int i = from; i < 3; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // CENTER saves the choice as 3.
        assertEquals(3, prefs().getPlayerScreen());
    }

    @Test
    public void networkChangesPauseAskForConsentAndResume() {
        start();
        Await.ticking(() -> Decoder.lastPlayer().isReallyPlaying());
        // With no network, a toast shows and then the player pauses.
        TvBox.setNetwork("none", true);
        Await.idle(300);
        assertEquals("网络连接异常，请检查网络", ShadowToast.getTextOfLatestToast());
        Await.ticking(() -> !Decoder.lastPlayer().isReallyPlaying());
        // Back on wifi, playback resumes without asking.
        TvBox.setNetwork("wifi", true);
        Await.idle(300);
        Await.ticking(() -> Decoder.lastPlayer().isReallyPlaying());
        // On mobile data, playback pauses and a consent dialog shows; OK closes it, sets
        // networkAccepted and resumes.
        TvBox.setNetwork("mobile", true);
        Await.idle(300);
        Await.ticking(() -> !Decoder.lastPlayer().isReallyPlaying());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.net_notify_dialog_bt_ok).performClick();
        Await.idle(300);
        assertFalse(dialog.isShowing());
        assertTrue(GlobalFlags.networkAccepted);
        Await.ticking(() -> Decoder.lastPlayer().isReallyPlaying());
    }

    @Test
    public void backTwiceExitsAndTheNextStartResumesThatChannelAndSource() throws Exception {
        start();
        quiet();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        awaitPlaying("/live/cctv2.m3u8");
        Await.ticking(() -> Decoder.lastPlayer().isReallyPlaying());
        // The first BACK only toasts; the second finishes the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
        controller.pause().stop().destroy();
        // the download speed monitor stops with the screen: it posts no more speeds (message 10)
        Thread.sleep(1500);
        assertFalse(a.uiHandler.hasMessages(10));
        // The new start() reads the record left at exit and resumes cctv2 on the same source;
        // playing() serves as the failure message.
        start();
        assertTrue(playing(), playing().endsWith("/live/cctv2.m3u8"));
        assertEquals("cctv2", MainActivity.currentChannel.code);
    }

    @Test
    public void statsReachTheAnalyticsSdk() {
        // Creating the splash alone reports base_Info.
        Robolectric.buildActivity(StartupActivity.class).create();
        assertTrue(reported("event base_Info {"));
        start();
        assertTrue(reported("onResume com.cybedor.live.MainActivity"));
        // After 30 s of play, the channel_play_time event carries the channel name and the player
        // type.
        Await.idle(30000);
        assertTrue(reported("event channel_play_time {"));
        assertTrue(reported("channel_name=CCTV-1 综合"));
        assertTrue(reported("play_type=hardplayer"));
    }

    @Test
    public void tapOpensThePanelArrowsToggleTheGuideAndLockIconsToggleEditMode() {
        start();
        quiet();
        // A tap on the video opens the panel with the unlock icon.
        tap();
        assertTrue(shown(R.id.live_layout));
        assertTrue(shown(R.id.iv_unlock));
        a.findViewById(R.id.iv_arrow_r).performClick();
        assertTrue(shown(R.id.recyler_layout));
        a.findViewById(R.id.iv_arrow_l).performClick();
        assertFalse(shown(R.id.recyler_layout));
        // The unlock icon turns the lock on, which hides the panel; taps are then ignored until
        // the lock icon is clicked.
        a.findViewById(R.id.iv_unlock).performClick();
        assertTrue(shown(R.id.iv_lock));
        assertFalse(shown(R.id.live_layout));
        tap();
        assertFalse(shown(R.id.live_layout));
        a.findViewById(R.id.iv_lock).performClick();
        assertFalse(shown(R.id.iv_lock));
        tap();
        assertTrue(shown(R.id.live_layout));
    }

    @Test
    public void aRecordThatNoLongerMatchesFallsBackToTheFirstSourceOrThePreferredGroup() {
        // Source 9999 is not one of dongfang's, so its first source, index 0, plays.
        startOn(3, "dongfang", 9999);
        awaitPlaying("/live/dongfang.m3u8");
        assertEquals(0, MainActivity.currentChannel.currentIndex);
        controller.pause().stop().destroy();
        // Code gone matches no channel, so playing falls back to cctv1, channel zero of the
        // preferred group.
        startOn(3, "gone", 1101);
        awaitPlaying("/live/cctv1.m3u8");
    }

    @Test
    public void onlyTheProgramBetweenItsStartAndTheNextStartIsMarked() {
        start();
        Await.ticking(() -> a.playbillAdapter != null);
        // Programs start 120 and 60 minutes ago and 60 and 120 minutes ahead. Only the second
        // began before now with the next start still to come, so index 1 is marked and the
        // lookback controller counts one.
        ArrayList<ProgramItem> list = programs(-120, -60, 60, 120);
        a.playbillAdapter.setPlaybills(list);
        a.highlightCurrentProgram(list);
        assertEquals(1, a.uiController.currentProgramIndex);
        assertEquals(1, a.lookbackController.getProgramCount());
        list = programs(-120, -60);
        a.playbillAdapter.setPlaybills(list);
        // The index is reset first, so -1 afterwards shows that two past programs with no later
        // start mark nothing.
        a.uiController.setCurrentProgramIndex(-1);
        a.highlightCurrentProgram(list);
        assertEquals(-1, a.uiController.currentProgramIndex);
    }
}
