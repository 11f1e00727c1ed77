/*
 * Plays cctv1 in MainActivity under a television configuration and steers lookback of its past
 * programs with key presses and taps. setUp writes an EPG of five programs placed around the
 * current minute, serves it from a temporary root ahead of stubs/data, loads the channel list from
 * that server and waits until live cctv1 plays. Decoder exposes the URL and state of the latest
 * player, which the tests poll. Guide rows are picked with pick and seeks are made by holding left
 * or right, and each test checks lookback URLs, guide icons, toasts and the way back to live.
 */
package com.veltavel.lookback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belravex.libs.FfplayLibManager;
import com.belravex.player.PlayerConfig;
import com.cybedor.live.GlobalFlags;
import com.cybedor.live.MainActivity;
import com.dranorix.library.LibraryManager;
import com.hema.live.R;
import com.veltavel.b.ChannelManager;
import com.veltavel.b.LastPlayRecord;
import com.veltavel.c.LivePrefs;

import org.ffmpeg.ffplay.LibFfplay;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.Await;
import standin.ContentServer;
import standin.Decoder;
import standin.TvBox;

/** Lookback of past programs, picked in the guide of cctv1 whose programs lie around now. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
public class LookBackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentServer server;
    private MainActivity a;
    private ActivityController<MainActivity> controller;
    /** Program starts: three past ones (the last is on now), two to come. */
    private final long[] starts = new long[5];

    @Before
    public void setUp() throws Exception {
        long now = System.currentTimeMillis();
        long[] minutes = {-180, -120, -30, 30, 90};
        StringBuilder epg = new StringBuilder("{\"data\":[");
        for (int i = 0; i < starts.length; i++) {
            // now/60000 floors to the current minute before the offset is added: at 10:47:30 the
            // starts are 07:47, 08:47, 10:17, 11:17 and 12:17, so program 2 is on now and programs
            // 3 and 4 have not begun.
            starts[i] = (now / 60000 + minutes[i]) * 60000;
            String id = fmt("yyyyMMddHHmm", starts[i]);
            // The same yyyyMMddHHmm id fills both date and start, with date first, which the
            // day-id test relies on when it replaces only the first occurrence.
            epg.append(i == 0 ? "" : ",").append(String.format(
                    "{\"date\":\"%s\",\"start\":\"%s\",\"time\":\"%s\",\"title\":\"P%d\",\"desc\":\"P%d\",\"playback\":\"1\"}",
                    id, id, fmt("HH:mm", starts[i]), i, i));
        }
        // Any request one level below epg/cctv1, as a path segment or a query value, gets this
        // file through the server's "_" rule.
        write("epg/cctv1/_", epg + "]}");
        // the singletons outlive a test's app: its prefs and files folder
        for (Class<?> c : new Class<?>[] {LivePrefs.class, LibraryManager.class, FfplayLibManager.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // The temporary root comes first, so where both roots have a file at the same place, its
        // file wins over the one in stubs/data.
        server = ContentServer.start(tmp.getRoot(), new File("stubs/data"));
        System.setProperty("live.server", server.url());
        Decoder.install();
        TvBox.setNetwork("wifi", false);
        GlobalFlags.networkAccepted = false;
        LivePrefs.getInstance(RuntimeEnvironment.getApplication()).savePlayRecord(new LastPlayRecord());
        ChannelManager.getInstance().load(new JSONObject(new String(
                new URL(server.url() + "/chlist.json").openStream().readAllBytes(), StandardCharsets.UTF_8)), 0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        Decoder.createSurfaces(a);
        Await.ticking(() -> playing().endsWith("/live/cctv1.m3u8"));
        Await.idle(5500);
    }

    @After
    public void tearDown() {
        // an activity left running keeps its player's threads, whose timeouts and errors reach later tests
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        System.clearProperty("live.server");
    }

    private void write(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String fmt(String pattern, long t) {
        return new SimpleDateFormat(pattern).format(new Date(t));
    }

    private String lookbackOf(int i) {
        // Valid for i from 0 to 3: program i's lookback runs from its start to the next start, so
        // lookbackOf(0) covers the 60 minutes from -180 to -120.
        return "/playback/cctv1/" + fmt("yyyyMMddHHmm", starts[i]) + "_" + fmt("yyyyMMddHHmm", starts[i + 1]);
    }

    private static String playing() {
        // Empty rather than null when there is no player yet, so endsWith checks just stay false
        // while waiting.
        return Decoder.lastPlayer() == null ? "" : String.valueOf(Decoder.url(Decoder.lastPlayer()));
    }

    private static ShadowMediaPlayer.State state() {
        return Decoder.lastPlayer().getState();
    }

    private void press(int code, int action) {
        TvBox.dispatch(a.getWindow(), new KeyEvent(action, code));
    }

    private void key(int code) {
        press(code, KeyEvent.ACTION_DOWN);
        press(code, KeyEvent.ACTION_UP);
        Await.idle(300);
    }

    /** Holds the key down until the condition holds, then lets it go. */
    private void hold(int code, BooleanSupplier until) {
        press(code, KeyEvent.ACTION_DOWN);
        // Only one ACTION_DOWN is sent; the app clock keeps moving in 50 ms steps while the key
        // stays down until the condition holds.
        Await.ticking(until);
        press(code, KeyEvent.ACTION_UP);
        Await.idle(300);
    }

    /** A tap on the video, beside the channel panel. */
    private void tap() {
        View root = a.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one time t and one point, 10 px from the right edge at three
            // quarters of the height.
            a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, root.getWidth() - 10f, root.getHeight() * 0.75f, 0));
        }
        Await.idle(300);
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private View row(int i) {
        // Null for a row that is not laid out, which is why pick waits for row 4 before moving
        // focus.
        return ((RecyclerView) a.findViewById(R.id.playbill_recycler)).getLayoutManager().findViewByPosition(i);
    }

    private int icon(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Opens the guide of the playing channel and picks row i (focus starts on the live or looked-back row). */
    private void pick(int from, int i) {
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        Await.ticking(() -> shown(R.id.playbill_recycler) && row(4) != null);
        // Moves one row per key from the focused row: pick(2, 0) sends UP twice and pick(0, 3)
        // sends DOWN three times.
        for (int r = from; r != i; r += i > r ? 1 : -1) key(i > r ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(row(i), a.getWindow().getDecorView().findFocus());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void aPastProgramPickedInTheGuidePlaysAndIsSteeredUntilLiveAgain() {
        // Row 2 is the program on now, so focus starts there.
        pick(2, 0);
        Await.ticking(() -> playing().endsWith(lookbackOf(0)));
        assertTrue(a.lookbackController.isPlaying());
        assertTrue(shown(R.id.iv_looking_back_tips));
        assertEquals(R.drawable.icon_looking_back, icon(row(0).findViewById(R.id.iv_type)));
        assertEquals(R.drawable.icon_live, icon(row(2).findViewById(R.id.iv_type)));
        key(KeyEvent.KEYCODE_BACK);
        // BACK hides the live layout while lookback keeps playing.
        assertFalse(shown(R.id.live_layout));
        Await.ticking(() -> state() == ShadowMediaPlayer.State.STARTED);
        Await.idle(3500);

        PlaySeekBar bar = a.findViewById(R.id.sb_look_back);
        // Progress counts seconds: holding right until the secondary progress passes 120 seeks
        // past two minutes in, and the popup label shows program 0's start plus that many seconds.
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, () -> bar.getSecondaryProgress() > 120);
        assertTrue(shown(R.id.sb_look_back));
        assertEquals("P0", text(R.id.tv_program_title));
        assertEquals(fmt("HH:mm", starts[0]) + "--" + fmt("HH:mm", starts[1]), text(R.id.tv_program_time));
        TextView label = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tv_time_progress);
        assertEquals(fmt("HH:mm:ss", starts[0] + bar.getProgress() * 1000L), label.getText().toString());
        // The player position, in ms, has to catch up with the 120 s seek before BACK closes the
        // bar.
        Await.ticking(() -> Decoder.lastPlayer().getCurrentPositionRaw() >= 120000);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(shown(R.id.sb_look_back));

        // DOWN and UP switch to the next and the previous program's lookback; a second UP on
        // program 0 only raises the toast that there is no earlier program.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        Await.ticking(() -> playing().endsWith(lookbackOf(1)));
        key(KeyEvent.KEYCODE_DPAD_UP);
        Await.ticking(() -> playing().endsWith(lookbackOf(0)));
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("没有更早的节目了", ShadowToast.getTextOfLatestToast());

        Await.ticking(() -> state() == ShadowMediaPlayer.State.STARTED);
        // A tap toggles pause: the first one shows the play view with the pause drawable, the
        // second resumes playback and hides it.
        tap();
        Await.ticking(() -> state() == ShadowMediaPlayer.State.PAUSED);
        assertTrue(shown(R.id.iv_play));
        assertEquals(R.drawable.playing_icon_pause_normal, icon(a.findViewById(R.id.iv_play)));
        tap();
        Await.ticking(() -> state() == ShadowMediaPlayer.State.STARTED);
        assertFalse(shown(R.id.iv_play));
        Await.idle(5500);

        // Focus opens on the looked-back row 0; row 3 has not started, so picking it raises the
        // not-yet-started toast and playback stays on program 0.
        pick(0, 3);
        assertEquals("节目尚未开始", ShadowToast.getTextOfLatestToast());
        assertTrue(playing().endsWith(lookbackOf(0)));
        // UP from row 3 lands on row 2, the live program, and picking it returns to the live
        // stream.
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        Await.ticking(() -> playing().endsWith("/live/cctv1.m3u8"));
        assertFalse(a.lookbackController.isPlaying());
        assertFalse(shown(R.id.iv_looking_back_tips));
    }

    @Test
    public void seekingToEitherEndSwitchesProgramAndTheLastPastProgramEndsInLive() {
        pick(2, 1);
        Await.ticking(() -> playing().endsWith(lookbackOf(1)));
        key(KeyEvent.KEYCODE_BACK);
        Await.ticking(() -> state() == ShadowMediaPlayer.State.STARTED);
        PlaySeekBar bar = a.findViewById(R.id.sb_look_back);
        // Holding left on program 1 until progress reaches 0 switches to program 0.
        hold(KeyEvent.KEYCODE_DPAD_LEFT, () -> bar.getProgress() == 0);
        Await.ticking(() -> playing().endsWith(lookbackOf(0)));
        Await.ticking(() -> state() == ShadowMediaPlayer.State.STARTED);

        // 7150 s of app clock pass at once, and program 0's lookback is still the one playing.
        shadowOf(Looper.getMainLooper()).idleFor(7150, TimeUnit.SECONDS);
        assertTrue(playing().endsWith(lookbackOf(0)));
        // Holding right until the secondary progress reaches 7200 switches forward to program 1.
        hold(KeyEvent.KEYCODE_DPAD_RIGHT, () -> bar.getSecondaryProgress() == 7200);
        Await.ticking(() -> playing().endsWith(lookbackOf(1)));
        Await.ticking(() -> state() == ShadowMediaPlayer.State.STARTED);

        // After 7201 more seconds program 1's lookback is over; the program after it is the live
        // one, so playback returns to the live stream.
        shadowOf(Looper.getMainLooper()).idleFor(7201, TimeUnit.SECONDS);
        Await.ticking(() -> playing().endsWith("/live/cctv1.m3u8"));
        assertFalse(a.lookbackController.isPlaying());
    }

    @Test
    public void rewindingToTheStartOfTheFirstProgramStaysOnIt() {
        pick(2, 0);
        Await.ticking(() -> playing().endsWith(lookbackOf(0)));
        key(KeyEvent.KEYCODE_BACK);
        Await.ticking(() -> state() == ShadowMediaPlayer.State.STARTED);
        Await.idle(3500);
        PlaySeekBar bar = a.findViewById(R.id.sb_look_back);
        // At the very start of the first program, rewinding only raises the toast while the
        // lookback of program 0 goes on.
        hold(KeyEvent.KEYCODE_DPAD_LEFT, () -> bar.getProgress() == 0);
        assertEquals("没有更早的节目了", ShadowToast.getTextOfLatestToast());
        assertTrue(a.lookbackController.isPlaying());
        assertTrue(shown(R.id.iv_looking_back_tips));
        assertTrue(playing().endsWith(lookbackOf(0)));
    }

    @Test
    public void aProgramWhoseIdIsADayOnlyPlaysItsLookback() throws Exception {
        String day = fmt("yyyyMMdd", starts[0]);
        // replaceFirst hits program 0's date field, the first place its id appears, so only that
        // field becomes yyyyMMdd while start keeps its minutes.
        write("epg/cctv1/_", new String(Files.readAllBytes(new File(tmp.getRoot(), "epg/cctv1/_").toPath()),
                StandardCharsets.UTF_8).replaceFirst(fmt("yyyyMMddHHmm", starts[0]), day));
        // a new start loads the guide afresh
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        Decoder.createSurfaces(a);
        Await.ticking(() -> playing().endsWith("/live/cctv1.m3u8"));
        Await.idle(5500);
        pick(2, 0);
        // Only the start of the span is checked: the day id followed by an underscore.
        Await.ticking(() -> playing().contains("/playback/cctv1/" + day + "_"));
        assertTrue(a.lookbackController.isPlaying());
    }

    @Test
    public void onTheSoftwareDecoderALookbackOfUnknownLengthKeepsPlaying() throws Exception {
        // a playlist without an end: the software decoder reports no length
        write("playback/_/_", "#EXTM3U\n#EXT-X-TARGETDURATION:600\n#EXTINF:600.0,\n${server}/live/seg0.ts\n");
        // The playlist at playback/_/_ matches any two levels below playback, and its ${server} is
        // rewritten because the file has no extension. Player type 1 and libChecked select the
        // software decoder; libChecked is static, so the finally resets it.
        LivePrefs.getInstance(a).setPlayerType(1);
        PlayerConfig.libChecked = true;
        try {
            controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            a = controller.get();
            Decoder.createSurfaces(a);
            // The library reports its URL and state in toString, which the waits match as "<url>
            // playing".
            Await.ticking(() -> LibFfplay.getInstance().toString().contains("/live/cctv1.m3u8 playing"));
            Await.idle(5500);
            pick(2, 0);
            Await.ticking(() -> LibFfplay.getInstance().toString().contains(lookbackOf(0) + " playing"));
            Await.idle(3000);
            assertTrue(LibFfplay.getInstance().toString().contains(lookbackOf(0) + " playing"));
            assertTrue(a.lookbackController.isPlaying());
        } finally {
            PlayerConfig.libChecked = false;
        }
    }

    @Test
    public void aLookbackThatFailsGoesBackToLive() throws Exception {
        int dead;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening on it.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        // Changed only after live playback has begun, so the lookback is requested from the dead
        // port, as the next wait confirms.
        System.setProperty("live.server", "http://127.0.0.1:" + dead);
        pick(2, 0);
        Await.ticking(() -> playing().contains(":" + dead + "/playback/"));
        Await.ticking(() -> playing().endsWith("/live/cctv1.m3u8"));
        // The toast reports that lookback failed and playback is back on live.
        assertEquals("回看播放失败，返回直播", ShadowToast.getTextOfLatestToast());
        assertFalse(a.lookbackController.isPlaying());
        assertFalse(shown(R.id.iv_looking_back_tips));
    }
}
