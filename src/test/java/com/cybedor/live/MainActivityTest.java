package com.cybedor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.hema.live.R;
import com.veltavel.b.ChannelManager;
import com.veltavel.b.LastPlayRecord;
import com.veltavel.c.LivePrefs;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ContentServer;
import standin.Decoder;
import standin.TvBox;

/** The main screen's jobs, run the way the splash hands over: list loaded, then MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentServer server;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(tmp.getRoot(), new File("stubs/data"));
        System.setProperty("live.server", server.url());
        Decoder.install();
        TvBox.setNetwork("wifi", false);
        GlobalFlags.networkAccepted = false;
        prefs().savePlayRecord(new LastPlayRecord());
        ChannelManager.getInstance().load(new JSONObject(new String(
                new URL(server.url() + "/chlist.json").openStream().readAllBytes(), StandardCharsets.UTF_8)), 0);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("live.server");
    }

    private static LivePrefs prefs() {
        return LivePrefs.getInstance(RuntimeEnvironment.getApplication());
    }

    private MainActivity start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        Decoder.createSurfaces(a);
        await(() -> playing() != null);
        return a;
    }

    /** The URL the decoder was last given. */
    private static String playing() {
        return Decoder.lastPlayer() == null ? null : Decoder.url(Decoder.lastPlayer());
    }

    private static void awaitPlaying(String path) {
        await(() -> playing().endsWith(path));
    }

    private static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void key(int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(300);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Starts on a channel as if the last session had exited there. */
    private MainActivity startOn(int tagId, String code, int srcId) {
        prefs().savePlayRecord(new LastPlayRecord(tagId, code, srcId));
        return start();
    }

    /** Lets the panels hide themselves, as they do 5 s after the last key. */
    private void quiet() {
        idle(5500);
    }

    private View row(int listId, int position) {
        return ((RecyclerView) a.findViewById(listId)).getLayoutManager().b(position);
    }

    private View focus() {
        return a.getWindow().getDecorView().findFocus();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void startPlaysChannelZeroOfThePreferredGroupWithItsTips() {
        start();
        awaitPlaying("/live/cctv1.m3u8");
        assertEquals("001   CCTV-1 综合", text(R.id.tv_channel_name));
        assertTrue(shown(R.id.channel_tips_view));
        assertTrue(shown(R.id.live_layout));
    }

    @Test
    public void upAndDownZapAcrossGroupsAndToastAtTheFirstChannel() {
        start();
        quiet();
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("已经是第一个频道了", ShadowToast.getTextOfLatestToast());
        assertEquals("cctv1", MainActivity.currentChannel.code);
        for (int i = 0; i < 4; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("hunan", MainActivity.currentChannel.code);
        assertEquals(1, a.groupIndex);
        awaitPlaying("/live/hunan.m3u8");
    }

    @Test
    public void zappingStopsAtTheLastChannelAndGoesBackIntoThePreviousGroup() {
        startOn(1, "drama", 2201);
        quiet();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("已经是最后一个频道了", ShadowToast.getTextOfLatestToast());
        assertEquals("drama", MainActivity.currentChannel.code);
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_UP);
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
        assertEquals(row(R.id.channel_recyclerview, 0), focus());
        assertEquals("央视", ((TextView) row(R.id.tag_recyclerview, 0).findViewById(R.id.tv_tagName)).getText());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(row(R.id.channel_recyclerview, 1), focus());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("cctv2", MainActivity.currentChannel.code);
        assertEquals("002   CCTV-2 财经", text(R.id.tv_channel_name));
        awaitPlaying("/live/off.m3u8");
        quiet();
        assertFalse(shown(R.id.live_layout));
    }

    @Test
    public void rightOpensTheGuideWithTheCurrentProgramMarkedAndAnEmptyGuideSaysSo() throws Exception {
        File epg = new File(tmp.getRoot(), "epg/cctv2/_");
        epg.getParentFile().mkdirs();
        Files.write(epg.toPath(), "{\"data\":[]}".getBytes(StandardCharsets.UTF_8));
        start();
        quiet();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        await(() -> shown(R.id.playbill_recycler) && row(R.id.playbill_recycler, 8) != null);
        int now = Math.min(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 3, 7);
        View current = row(R.id.playbill_recycler, now);
        assertEquals(current, focus());
        assertEquals(R.drawable.icon_living, shadowOf(current.findViewById(R.id.iv_type).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.icon_look_back, shadowOf(row(R.id.playbill_recycler, 0).findViewById(R.id.iv_type).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, row(R.id.playbill_recycler, now + 1).findViewById(R.id.iv_type).getVisibility());
        String title = ((TextView) current.findViewById(R.id.tv_title)).getText().toString();
        assertEquals(title, ((TextView) row(R.id.channel_recyclerview, 0).findViewById(R.id.tv_program)).getText().toString());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        await(() -> shown(R.id.tv_no_playbill));
        assertFalse(shown(R.id.playbill_recycler));
    }

    @Test
    public void theSpecialGroupListsTheChannelsSourcesAndOkSwitchesToOne() {
        start();
        quiet();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        await(() -> shown(R.id.recyler_layout) && row(R.id.playbill_recycler, 2) != null);
        assertEquals("源C", ((TextView) row(R.id.playbill_recycler, 2).findViewById(R.id.playbill_source_tv)).getText());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("movie", MainActivity.currentChannel.code);
        assertEquals(1, MainActivity.currentChannel.currentIndex);
    }

    @Test
    public void menuSourceAndScaleTakeEffectAndTheScaleIsSaved() {
        startOn(7, "cctv2", 202);
        awaitPlaying("/live/cctv2.m3u8");
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(shown(R.id.menu_layout));
        ListView menu = a.findViewById(R.id.menu_listview), options = a.findViewById(R.id.sub_menu_listview);
        assertEquals(4, menu.getCount());
        assertEquals("线路2", options.getItemAtPosition(1));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(0, MainActivity.currentChannel.currentIndex);
        awaitPlaying("/live/off.m3u8");
        assertTrue(logged("{type=SwitchSource}"));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("4:3", options.getItemAtPosition(3));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        for (int i = 0; i < 3; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(3, prefs().getPlayerScreen());
    }
}
