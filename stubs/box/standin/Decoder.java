/*
 * Stand-in for the TV box's video decoder: tells Robolectric's ShadowMediaPlayer about each data
 * source it is given. A source is opened with an HTTP GET (a local file by its existence): what
 * answers 200 prepares and plays (a live playlist lasts a day, one with #EXT-X-ENDLIST as long as its
 * segments); a 200 answer with an empty body is a stream that never sends data: it stays preparing
 * for ever, with no error, as a stalled stream does; anything else never prepares and reports
 * MEDIA_ERROR_UNKNOWN / MEDIA_ERROR_IO, as a player does for a stream it cannot open. After a seek
 * a stream buffers again (rebufferAfterSeeks, used by the TV box). createSurfaces
 * plays the window system's part for the activity's SurfaceViews.
 */
package standin;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Decoder {
    static final int LIVE_MS = 24 * 3600 * 1000;
    /** Every player created since install(), newest last. */
    public static final List<ShadowMediaPlayer> players = new ArrayList<>();

    public static void install() {
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(Decoder::open);
    }

    /** The newest player, or null. */
    public static ShadowMediaPlayer lastPlayer() {
        return players.isEmpty() ? null : players.get(players.size() - 1);
    }

    public static String url(ShadowMediaPlayer player) {
        DataSource ds = player.getDataSource();
        return ds == null ? null : ReflectionHelpers.getField(ds, "dataSource");
    }

    private static ShadowMediaPlayer.MediaInfo open(DataSource source) {
        String url = ReflectionHelpers.getField(source, "dataSource");
        int duration = probe(url);
        if (duration > 0) {
            return new ShadowMediaPlayer.MediaInfo(duration, 100);
        }
        if (duration < 0) return new ShadowMediaPlayer.MediaInfo(LIVE_MS, -1); // stalled: never prepares
        // Never prepares; the error comes once the player is preparing this source.
        failLater(source, 10);
        return new ShadowMediaPlayer.MediaInfo(0, -1);
    }

    private static void failLater(DataSource source, int tries) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            for (ShadowMediaPlayer p : new ArrayList<>(players)) {
                if (!source.equals(p.getDataSource())) continue;
                if (p.getState() == ShadowMediaPlayer.State.PREPARING) {
                    p.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                } else if (p.getState() == ShadowMediaPlayer.State.INITIALIZED && tries > 0) {
                    failLater(source, tries - 1);
                }
            }
        }, 500);
    }

    /** Duration in ms of what the URL serves, 0 when it cannot be opened, -1 when it is empty. */
    static int probe(String url) {
        if (url == null) return 0;
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                File f = new File(url.startsWith("file://") ? url.substring(7) : url);
                return f.isFile() ? LIVE_MS : 0;
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(5000);
            try {
                if (c.getResponseCode() != 200) return 0;
                byte[] head;
                try (InputStream in = c.getInputStream()) {
                    head = in.readNBytes(65536);
                }
                if (head.length == 0) return -1;
                String text = new String(head, StandardCharsets.UTF_8);
                if (!text.startsWith("#EXTM3U") || !text.contains("#EXT-X-ENDLIST")) return LIVE_MS;
                double seconds = 0;
                Matcher m = Pattern.compile("#EXTINF:([0-9.]+)").matcher(text);
                while (m.find()) seconds += Double.parseDouble(m.group(1));
                return Math.max(1000, (int) (seconds * 1000));
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /** A network stream buffers again after a seek: each player reports it once its seek completes. */
    public static void rebufferAfterSeeks() {
        for (ShadowMediaPlayer p : new ArrayList<>(players)) {
            MediaPlayer.OnSeekCompleteListener l = ReflectionHelpers.getField(p, "seekCompleteListener");
            if (l == null || l instanceof Rebuffer) continue;
            ReflectionHelpers.setField(p, "seekCompleteListener", (Rebuffer) mp -> {
                l.onSeekComplete(mp);
                p.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
                p.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
            });
        }
    }

    private interface Rebuffer extends MediaPlayer.OnSeekCompleteListener {
    }

    private static final Set<SurfaceView> created = Collections.newSetFromMap(new WeakHashMap<>());

    /** Creates (and sizes) the surfaces of the activity's new SurfaceViews, as the window system does. */
    public static void createSurfaces(Activity activity) {
        for (SurfaceView v : surfaceViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (!created.add(v)) continue;
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                cb.surfaceCreated(holder);
                cb.surfaceChanged(holder, 1, Math.max(1, v.getWidth()), Math.max(1, v.getHeight()));
            }
        }
    }

    private static List<SurfaceView> surfaceViews(View v, List<SurfaceView> out) {
        if (v instanceof SurfaceView) out.add((SurfaceView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) surfaceViews(g.getChildAt(i), out);
        }
        return out;
    }
}
