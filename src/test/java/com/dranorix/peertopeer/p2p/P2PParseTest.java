/*
 * Runs VideoParser's mp2p parsing against a local ContentServer, while the app's bindService for
 * P2PService is answered in-process by a real P2PService binder. Each test calls start, which
 * serves the given data roots, points the live.server property at that server and initialises the
 * parser singleton. parse then waits for the first callback and returns its result, code and
 * MediaInfo. The served roots decide the outcome: with the generated stubs folder added the
 * engine's play URL comes back, and with stubs/data alone the parse fails.
 */
package com.dranorix.peertopeer.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.belravex.parser.VideoParser;
import com.belravex.parser.callback.ParseCallback.ParseResult;
import com.belravex.parser.model.MediaInfo;
import com.dranorix.library.CpuInfo;
import com.dranorix.library.LibraryManager;
import com.dranorix.peertopeer.service.P2PService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.Await;
import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class P2PParseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the parse callbacks with {result, code, info}; parse polls one entry per call, so
     * any further callback stays queued for a later parse in the same test.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * Set only by start, and tearDown stops it unconditionally, so every test has to call start.
     */
    private ContentServer server;

    @Before
    public void setUp() {
        // the box's ABI, which the library-update JSON lists
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
        // the singletons outlive a test's files folder
        resetSingletons();
        // what the TV box does: the app's bindService reaches the real P2PService binder
        IBinder binder = Robolectric.buildService(P2PService.class).create().get().onBind(new Intent());
        // Robolectric's shadow now answers a bind to this component with that binder, so P2PClient
        // reaches P2PService inside the test JVM.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, P2PService.class), binder);
    }

    @After
    public void tearDown() {
        // later classes must not find this test's engine library and P2P receiver in the singletons
        resetSingletons();
        server.stop();
        System.clearProperty("live.server");
    }

    private static void resetSingletons() {
        for (Class<?> c : new Class<?>[] {VideoParser.class, P2PClient.class, LibraryManager.class, CpuInfo.class}) {
            // Nulling the static instance field makes the next getInstance build a new object with
            // this test's app and files.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    private VideoParser start(File... roots) {
        server = ContentServer.start(roots);
        // Set before the parser is fetched and initialised, so anything that reads live.server
        // during init already sees this server.
        System.setProperty("live.server", server.url());
        VideoParser parser = VideoParser.getInstance();
        parser.setContext(app);
        assertTrue(parser.init());
        return parser;
    }

    private Object[] parse(VideoParser parser, String page) throws InterruptedException {
        parser.parse(page, (result, code, info, url) -> results.add(new Object[] {result, code, info}));
        // until runs the main looper up to 400 times with a 25 ms sleep each, about 10 s in all,
        // then fails with "timed out".
        Await.until(() -> !results.isEmpty());
        return results.poll();
    }

    @Test
    public void mp2pGivesTheEngineUrlOnceTheEngineIsDownloaded() throws Exception {
        VideoParser parser = start(new File("stubs/data"), new File(System.getProperty("stubs.generated")));
        // Waits for the bind through the shadow to reach P2PClient before any parse is issued.
        Await.until(() -> P2PClient.getInstance().service != null);

        Object[] r = parse(parser, "mp2p://CCTV1");
        assertEquals(ParseResult.PARSE_OK, r[0]);
        assertEquals(server.url() + "/live/CCTV1/index.m3u8",
                ((MediaInfo) r[2]).getSources().get(0).playUrls.get(0).url);
    }

    @Test
    public void belowApi33OnlyTheAppsOwnBroadcastBringsTheEngineUrl() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by every test in the JVM, which is why the finally
        // restores it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            VideoParser parser = start(new File("stubs/data"), new File(System.getProperty("stubs.generated")));
            Await.until(() -> P2PClient.getInstance().service != null);
            // Only receivers that are P2PMessageReceivers are checked, each for the package-scoped
            // not-exported permission; if none is registered, nothing is asserted here.
            for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
                if (w.broadcastReceiver instanceof P2PClient.P2PMessageReceiver) {
                    assertEquals(app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", w.broadcastPermission);
                }
            }

            Object[] r = parse(parser, "mp2p://CCTV1");
            assertEquals(ParseResult.PARSE_OK, r[0]);
            // the engine keeps the server of its first init in this JVM
            assertTrue(((MediaInfo) r[2]).getSources().get(0).playUrls.get(0).url.endsWith("/live/CCTV1/index.m3u8"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void mp2pFailsWithoutTheEngine() throws Exception {
        // Only stubs/data is served, without the generated root, and no wait for the service is
        // made.
        VideoParser parser = start(new File("stubs/data"));
        assertEquals(ParseResult.PARSE_FAILED, parse(parser, "mp2p://CCTV1")[0]);
    }
}
