/*
 * Tests the VideoPlayer that PlayerManager builds, and NativeMediaPlayer directly, under
 * Robolectric. Sources are addresses on a local content server, played on the system player or on
 * the ffplay-based software player. Each callback event is stored as its event number with the
 * bundle's type value; has and count query that list, while Await.ticking and pass let the main
 * looper run in real time. setUp resets the library singletons, builds an activity whose
 * FrameLayout receives the player's views, and installs the Decoder helpers. tearDown destroys the
 * player and clears PlayerConfig.libChecked, which several tests set to allow the software player.
 */
package com.belravex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belravex.libs.FfplayLibManager;
import com.belravex.player.VideoPlayer.PlayerType;
import com.belravex.parser.model.MediaInfo;
import com.belravex.player.core.MediaEventCallback;
import com.belravex.player.core.MediaList;
import com.belravex.player.core.MediaListPlayerInterface;
import com.belravex.player.core.MediaPlayerInterface;
import com.belravex.player.core.MediaPlayerType;
import com.belravex.player.m3u8.M3u8Parser;
import com.belravex.subtitle.SubtitleInfo;
import com.belravex.player.core.NativeMediaPlayer;
import com.belravex.player.support.PlayerAgentCallback;
import com.dranorix.library.LibraryManager;

import org.ffmpeg.ffplay.IMediaPlayer;
import org.ffmpeg.ffplay.LibFfplay;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Await;
import standin.ContentServer;
import standin.Decoder;

@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {

    private Activity activity;
    private FrameLayout holder;
    private ContentServer server;
    private VideoPlayer player;
    /**
     * Events can be added on threads other than the one running has and count; a copy-on-write
     * list lets those loops iterate while events are added.
     */
    private final List<int[]> events = new CopyOnWriteArrayList<>();

    private final MediaEventCallback callback = new MediaEventCallback() {
        public void onPlayEvent(int what, Bundle bundle) {
            // A null bundle is stored with type 0. has(what, 0) matches every type, so 0 acts as a
            // wildcard when querying, not as a value to match.
            events.add(new int[] {what, bundle == null ? 0 : bundle.getInt("type")});
        }
    };

    @Before
    public void setUp() {
        // the library singletons outlive a test's files folder, where an earlier test may have put the library
        ReflectionHelpers.setStaticField(LibraryManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FfplayLibManager.class, "instance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        holder = new FrameLayout(activity);
        activity.setContentView(holder);
        server = ContentServer.start(new File("stubs/data"));
        Decoder.install();
    }

    @After
    public void tearDown() {
        if (player != null) player.destroy();
        // libChecked is static, so it is cleared here; otherwise a test that set it would enable
        // the software player in the next test.
        PlayerConfig.libChecked = false;
        server.stop();
    }

    /** Builds the player as MainActivity.initPlayer does, and gives it its surface. */
    private VideoPlayer create(PlayerType type, long prepareMs, long bufferingMs) {
        player = PlayerManager.createPlayer(type, activity, holder, callback, null);
        // These are the prepare and buffering timeouts in milliseconds; the timeout tests shorten
        // both to 300.
        player.setPlayTimeout(prepareMs, bufferingMs);
        Decoder.createSurfaces(activity);
        return player;
    }

    private String url(String path) {
        return server.url() + path;
    }

    private boolean has(int what, int type) {
        // With type 0 any event of the given number matches; otherwise the stored type must be
        // equal as well.
        for (int[] e : events) if (e[0] == what && (type == 0 || e[1] == type)) return true;
        return false;
    }

    private int count(int what) {
        int n = 0;
        for (int[] e : events) if (e[0] == what) n++;
        return n;
    }

    /** Lets real time pass (LoadAction polls every 500 ms) while the main looper runs. */
    private static void pass(long ms) throws InterruptedException {
        // Idles the main looper every 25 ms while wall-clock time runs, so posted callbacks and
        // timers get to run; a plain sleep would leave them queued.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void plainUrlPlaysOnTheSystemPlayerAndEventsReachTheCallback() throws Exception {
        // The 8000 and 10000 ms timeouts are long enough that neither fires in a passing run.
        create(PlayerType.NATIVE_PLAYER, 8000, 10000).setDataSourceAndPlay(url("/live/cctv1.m3u8"), null, 0L);
        Await.ticking(() -> has(106, 0));
        // By the time 106 arrives, 112 must already be in the list, and the system decoder must
        // hold exactly the URL that was given.
        assertTrue(has(112, 0));
        assertEquals(url("/live/cctv1.m3u8"), Decoder.url(Decoder.lastPlayer()));
        assertTrue(player.isPlaying());
        assertEquals(PlayerType.NATIVE_PLAYER, player.getType());
    }

    @Test
    public void failingSourceGivesThePlayerError() throws Exception {
        create(PlayerType.NATIVE_PLAYER, 8000, 10000).setDataSourceAndPlay(url("/live/none.m3u8"), null, 0L);
        // none.m3u8 is not on the server, so the system decoder fails, the error carries
        // ERROR_PLAYER_SYS, and 106 never comes.
        Await.ticking(() -> has(109, 0));
        assertTrue(has(109, MediaEventCallback.ERROR_PLAYER_SYS));
        assertFalse(has(106, 0));
    }

    @Test
    public void sourceThatNeverPreparesTimesOut() throws Exception {
        // With a 300 ms prepare timeout, a source that has not prepared must end in
        // ERROR_CUSTOM_TIMEOUT_PREPARE, reported only once.
        create(PlayerType.NATIVE_PLAYER, 300, 300).setDataSourceAndPlay(url("/live/stall.m3u8"), null, 0L);
        Await.ticking(() -> has(109, 0));
        assertTrue(has(109, MediaEventCallback.ERROR_CUSTOM_TIMEOUT_PREPARE));
        assertEquals(1, count(109));
    }

    @Test
    public void timeoutIsDisarmedByStartBufferingEndAndStopAndArmedByBuffering() throws Exception {
        create(PlayerType.NATIVE_PLAYER, 300, 300).setDataSourceAndPlay(url("/live/cctv1.m3u8"), null, 0L);
        Await.ticking(() -> has(106, 0));
        // 701 and 702 are the framework's buffering start and end info codes. The end disarms the
        // timer, so 1200 ms, four times the 300 ms timeout, pass without a 109.
        Decoder.lastPlayer().invokeInfoListener(701, 0);
        Decoder.lastPlayer().invokeInfoListener(702, 0);
        pass(1200);
        assertFalse(has(109, 0));

        // A buffering start with no end arms the 300 ms buffering timer, which must fire with
        // ERROR_CUSTOM_TIMEOUT_BUFFERING.
        Decoder.lastPlayer().invokeInfoListener(701, 0);
        Await.ticking(() -> has(109, 0));
        assertTrue(has(109, MediaEventCallback.ERROR_CUSTOM_TIMEOUT_BUFFERING));

        events.clear();
        player.setDataSourceAndPlay(url("/live/stall.m3u8"), null, 0L);
        // stop right after the stalling source is set must disarm its prepare timer, so no 109
        // follows in the 1200 ms that pass.
        player.stop();
        pass(1200);
        assertFalse(has(109, 0));
    }

    @Test
    public void softwarePlayerIsUsedOnlyWithItsLibrary() throws Exception {
        create(PlayerType.THRID_PARTY_PLAYER, 8000, 10000);
        // Without libChecked, a request for THRID_PARTY_PLAYER still gives the native player.
        assertEquals(PlayerType.NATIVE_PLAYER, player.getType());
        // Destroyed by hand because the next create overwrites the field that tearDown destroys.
        player.destroy();

        PlayerConfig.libChecked = true;
        create(PlayerType.THRID_PARTY_PLAYER, 8000, 10000);
        assertEquals(PlayerType.THRID_PARTY_PLAYER, player.getType());
    }

    /** A box with GLES 2.0 and the software library plays cctv1 on the system player. */
    private void playOnABoxWithTheSoftwareLibrary() throws Exception {
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means GLES 2.0.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        PlayerConfig.libChecked = true;
        create(PlayerType.NATIVE_PLAYER, 8000, 10000).setDataSourceAndPlay(url("/live/cctv1.m3u8"), null, 0L);
        Await.ticking(() -> has(106, 0));
    }

    @Test
    public void switchToSoftwarePlayerReplaysTheSourceThroughFfplay() throws Exception {
        playOnABoxWithTheSoftwareLibrary();

        assertTrue(player.switchType(PlayerType.THRID_PARTY_PLAYER));
        Decoder.createSurfaces(activity);
        // A second 106 marks the source playing again on the switched player.
        Await.ticking(() -> count(106) == 2);
        assertEquals(PlayerType.THRID_PARTY_PLAYER, player.getType());
        // The ffplay instance's text must contain the cctv1 address, which shows that the same
        // source was handed over.
        assertTrue(LibFfplay.getInstance().toString().contains(url("/live/cctv1.m3u8")));
        assertTrue(player.isPlaying());

        player.setDataSourceAndPlay(url("/live/none.m3u8"), null, 0L);
        // Errors from the software player carry ERROR_PLAYER_FFPLAY rather than ERROR_PLAYER_SYS.
        Await.ticking(() -> has(109, MediaEventCallback.ERROR_PLAYER_FFPLAY));
    }

    @Test
    public void switchRefusesATypeWithoutPlayerAndSubtitlesFollowTheSoftwarePlayer() throws Exception {
        playOnABoxWithTheSoftwareLibrary();
        // The inner list player is read by reflection from VideoPlayer's mPlayer field.
        MediaListPlayerInterface inner = ReflectionHelpers.getField(player, "mPlayer");
        // A switch to INSTANCE_B_CYBER is refused and the current playback goes on.
        assertFalse(inner.switchType(MediaPlayerType.INSTANCE_B_CYBER));
        assertTrue(player.isPlaying());

        inner.setSubtitleOne((SubtitleInfo) null, null);
        assertTrue(player.switchType(PlayerType.THRID_PARTY_PLAYER));
        Decoder.createSurfaces(activity);
        Await.ticking(() -> count(106) == 2);
        Object subtitles = ReflectionHelpers.getField(inner, "mExtSubtitleOne");
        // The external subtitle holder's player field must now be the ffplay player, so subtitles
        // move with the switch.
        assertEquals(MediaPlayerType.INSTANCE_FFPLAY, ((MediaPlayerInterface) ReflectionHelpers.getField(subtitles, "player")).getType());

        IMediaPlayer.OnSetSubtitleListener ffplay = ReflectionHelpers.getField(LibFfplay.getInstance(), "onSetSubtitle");
        // Calls the listener that ffplay registered, as if a subtitle line had arrived; its text
        // must reach the subtitle view of the inner list player's current player.
        ffplay.onSetSubtitle(LibFfplay.getInstance(), "hello");
        TextView shown = ReflectionHelpers.getField(ReflectionHelpers.getField(inner, "mPlayer"), "mSubtitleView");
        assertEquals("hello", shown.getText().toString());
    }

    @Test
    public void aSourceOrListAfterAListThatMovedOnStartsAfresh() throws Exception {
        create(PlayerType.NATIVE_PLAYER, 8000, 10000);
        MediaListPlayerInterface inner = ReflectionHelpers.getField(player, "mPlayer");
        MediaList list = new MediaList();
        // The first item is not on the server; 106 is awaited once the list has moved on.
        list.addItem(url("/live/none.m3u8"), 10);
        list.addItem(url("/live/cctv1.m3u8"), 10);
        list.setDuration(20000);
        inner.playMediaList(list);
        Await.ticking(() -> has(106, 0));

        player.setDataSourceAndPlay(url("/live/cctv2.m3u8"), null, 0L);
        Await.ticking(() -> count(106) == 2);
        player.seekTo(5000);
        pass(1500);
        assertFalse(has(109, 0));
        // After the seek to 5000, no error may come and the decoder must still hold cctv2, not a
        // list item.
        assertEquals(url("/live/cctv2.m3u8"), Decoder.url(Decoder.lastPlayer()));

        events.clear();
        MediaList next = new MediaList();
        next.addItem(url("/live/cctv1.m3u8"), 10);
        // A new list after the one that moved on must start from its first item, giving 112 and
        // 106 again.
        inner.playMediaList(next);
        Await.ticking(() -> has(106, 0));
        assertTrue(has(112, 0));
    }

    @Test
    public void playlistsOnASecureServerKeepTheirAddresses() throws Exception {
        M3u8Parser media = new M3u8Parser();
        media.parse("#EXTM3U\n#EXTINF:9.00,\nhttps://cdn.example/a.ts\n#EXTINF:9.00,\n/live/b.ts\n#EXT-X-ENDLIST\n",
                "https://tv.example/live/index.m3u8");
        assertEquals("https://cdn.example/a.ts", media.mediaPlaylist.segments.get(0).url);
        // The absolute segment line is kept, and the root-relative one takes the scheme and host
        // of the playlist's address, so it stays https.
        assertEquals("https://tv.example/live/b.ts", media.mediaPlaylist.segments.get(1).url);

        M3u8Parser master = new M3u8Parser();
        master.parse("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=258056\nhttps://cdn.example/hd.m3u8\n", "http://tv.example/live/index.m3u8");
        // A master playlist fetched over http keeps its https variant address unchanged.
        assertEquals("https://cdn.example/hd.m3u8", master.masterPlaylist.variants.get(0).url);
    }

    // The system players' own faults (SysMediaPlayer behind the VideoPlayer, and NativeMediaPlayer)

    /** A local file the box cannot open: its decoder throws from setDataSource, as a device's does. */
    private String missingFile() {
        String path = new File(activity.getFilesDir(), "none.ts").getPath();
        // ShadowMediaPlayer throws the registered exception when setDataSource gets this path, so
        // no file is created.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new FileNotFoundException(path));
        return path;
    }

    /** The fake holder of the holder's first SurfaceView: a test plays the window system with it. */
    private ShadowSurfaceView.FakeSurfaceHolder surface() {
        // The player's SurfaceView is expected to be the holder's first child.
        return ((ShadowSurfaceView) Shadow.extract(holder.getChildAt(0))).getFakeSurfaceHolder();
    }

    @Test
    public void pauseWhilePreparingHoldsTheStartUntilResume() throws Exception {
        create(PlayerType.NATIVE_PLAYER, 8000, 10000).setDataSourceAndPlay(url("/live/cctv1.m3u8"), null, 0L);
        // pause comes right after setDataSourceAndPlay, while the source is still preparing.
        player.pause();
        Await.ticking(() -> has(112, 0));
        pass(300);
        assertEquals(ShadowMediaPlayer.State.PREPARED, Decoder.lastPlayer().getState());
        // 300 ms after 112 the decoder is still only PREPARED and no 106 has come, so the start is
        // held back.
        assertFalse(has(106, 0));

        player.resume();
        Await.ticking(() -> has(106, 0));
        assertEquals(ShadowMediaPlayer.State.STARTED, Decoder.lastPlayer().getState());
    }

    @Test
    public void stoppedSourceStaysStoppedWhenTheSurfaceComesBack() throws Exception {
        create(PlayerType.NATIVE_PLAYER, 8000, 10000).setDataSourceAndPlay(url("/live/cctv1.m3u8"), null, 0L);
        Await.ticking(() -> has(106, 0));
        ShadowSurfaceView.FakeSurfaceHolder surface = surface();
        for (SurfaceHolder.Callback cb : surface.getCallbacks()) cb.surfaceDestroyed(surface);
        pass(500);
        for (SurfaceHolder.Callback cb : surface.getCallbacks()) cb.surfaceCreated(surface);
        // Destroying and recreating the surface while playing starts playback again, which gives a
        // second 106.
        Await.ticking(() -> count(106) == 2);

        player.stop();
        pass(500);
        for (SurfaceHolder.Callback cb : surface.getCallbacks()) cb.surfaceDestroyed(surface);
        for (SurfaceHolder.Callback cb : surface.getCallbacks()) cb.surfaceCreated(surface);
        pass(1000);
        assertEquals(2, count(106));
        // After stop, a recreated surface must not restart playback: 106 stays at two and the
        // decoder is back in IDLE.
        assertEquals(ShadowMediaPlayer.State.IDLE, Decoder.lastPlayer().getState());
    }

    @Test
    public void sourceThatCannotBeOpenedGivesThePlayerErrorAndLaggingDoesNot() throws Exception {
        create(PlayerType.NATIVE_PLAYER, 8000, 10000).setDataSourceAndPlay(missingFile(), null, 0L);
        Await.ticking(() -> has(109, 0));
        // The exception from setDataSource is reported as a player error, not as a prepare
        // timeout.
        assertFalse(has(109, MediaEventCallback.ERROR_CUSTOM_TIMEOUT_PREPARE));

        events.clear();
        player.setDataSourceAndPlay(url("/live/cctv1.m3u8"), null, 0L);
        Await.ticking(() -> has(106, 0));
        Decoder.lastPlayer().invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, 0);
        pass(300);
        // MEDIA_INFO_VIDEO_TRACK_LAGGING is only information: no 109 follows and playback goes on.
        assertFalse(has(109, 0));
        assertTrue(player.isPlaying());
    }

    @Test
    public void nativePlayerReportsErrorsPlaysAgainAfterOneStopsItsAgentAndIsReleased() throws Exception {
        // NativeMediaPlayer is built without VideoPlayer, so the test delivers surfaceCreated to
        // its callbacks itself.
        NativeMediaPlayer nativePlayer = new NativeMediaPlayer(activity, holder, callback, null);
        // EMULATE makes the shadow handle calls made in an invalid state the way a device does,
        // rather than ignoring them or asserting.
        Decoder.lastPlayer().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        for (SurfaceHolder.Callback cb : surface().getCallbacks()) cb.surfaceCreated(surface());
        // A one-element array, so the anonymous callback can count stopAgent calls.
        int[] agentStops = {0};
        nativePlayer.setHttpAgentCallback(new PlayerAgentCallback() {
            public String startAgent(String m3u8Url) { return m3u8Url; }
            public void stopAgent() { agentStops[0]++; }
            public void setMediaInfo(MediaInfo info) {}
            public void NotifyPlayBuffering(int position) {}
            public void NotifyPlayBufferDone() {}
        });
        nativePlayer.setDataSourceAndPlay(missingFile(), false, 0L);
        Await.ticking(() -> has(109, 0));
        nativePlayer.setDataSourceAndPlay(url("/live/none.m3u8"), false, 0L);
        // A throwing setDataSource and a file missing on the server each give one 109.
        Await.ticking(() -> count(109) == 2);

        nativePlayer.setDataSourceAndPlay(url("/live/cctv1.m3u8"), true, 0L);
        Await.ticking(() -> has(106, 0));
        Decoder.lastPlayer().invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, 0);
        pass(300);
        // The lagging info adds no third 109.
        assertEquals(2, count(109));
        assertTrue(nativePlayer.isPlaying());

        nativePlayer.stop();
        // stop must call the agent callback's stopAgent exactly once.
        Await.until(() -> agentStops[0] == 1);
        nativePlayer.destroy(false);
        // destroy removes the player's views from holder and releases the decoder, which reaches
        // END.
        Await.until(() -> holder.getChildCount() == 0
                && Decoder.lastPlayer().getState() == ShadowMediaPlayer.State.END);
    }
}
