/*
 * Checks the subtitle decoders directly and SubtitleController end to end under Robolectric. Each
 * controller test builds a controller over a proxy player and the texts list. It loads an SRT file
 * written to the temporary folder or served over HTTP, then waits until the expected text has been
 * collected or a log line appears. tearDown releases the controller before stopping the server, so
 * the render thread does not outlive its test.
 */
package com.belravex.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belravex.player.core.MediaPlayerInterface;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import standin.Await;
import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SubtitleControllerTest {
    /**
     * One SRT cue with text one, from 0 to 1000 ms of player time, so it is current as soon as it
     * is loaded at the start of a test.
     */
    private static final String ONE = "1\n00:00:00,000 --> 00:00:01,000\none\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new instance per test, so start restarts near zero for each test, and so does
     * the proxy player's getTime, which returns the milliseconds since start; every other proxy
     * method returns null.
     */
    private final long start = System.currentTimeMillis();
    // the player has played since the test began
    private final MediaPlayerInterface player = (MediaPlayerInterface) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {MediaPlayerInterface.class},
            (p, m, a) -> "getTime".equals(m.getName()) ? System.currentTimeMillis() - start : null);
    /**
     * The controller writes here through texts::add and runs a render thread, while the test
     * thread reads the list in its waits, hence a concurrent list.
     */
    private final List<String> texts = new CopyOnWriteArrayList<>();
    private SubtitleController controller;
    private ContentServer server;

    @After
    public void tearDown() {
        if (controller != null) controller.release();
        if (server != null) server.stop();
    }

    /**
     * Creates the file under the temporary root and writes text as UTF-8; a name with a folder,
     * such as web/one.srt, needs that folder made first.
     */
    private File file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static ArrayList<SubtitleCue> parse(SubtitleParser parser, String text) {
        return parser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void assTimesAreCentisecondsAndABadSrtBlockDropsOnlyItself() {
        // ASS times are h:mm:ss.cc, so 0:00:01.50 is 1 s plus 50 centiseconds, 1500 ms, and
        // 0:00:02.25 is 2250 ms.
        SubtitleCue ass = parse(new AssSubtitleDecoder(),
                "[Events]\nDialogue: 0,0:00:01.50,0:00:02.25,Default,,0,0,0,,Hello\n").get(0);
        assertEquals(1500, ass.getStartTime());
        assertEquals(2250, ass.getEndTime());

        // The middle block's timestamps have a one-digit hour; the block after it must still
        // parse, so the last cue is C.
        ArrayList<SubtitleCue> srt = parse(new SrtDecoder(), "1\n00:00:01,000 --> 00:00:02,000\nA\n\n"
                + "2\n0:00:03,000 --> 0:00:04,000\nB\n\n3\n00:00:05,000 --> 00:00:06,000\nC\n");
        assertEquals("C", srt.get(srt.size() - 1).getText());
    }

    @Test
    public void aSubtitleIsReadByTheExtensionOfItsPathOrUrl() throws Exception {
        tmp.newFolder("web");
        file("web/one.srt", ONE);
        server = ContentServer.start(new File(tmp.getRoot(), "web"));
        controller = new SubtitleController(player, texts::add);

        // Only the URL's .srt extension picks the decoder here.
        controller.loadFromPath(server.url() + "/one.srt", 0);
        Await.until(() -> texts.contains("one"));

        // The same SRT text under a .txt name is not shown; the controller logs a decode failure
        // under tag ExtSubtitle instead.
        String txt = file("one.txt", ONE).getPath();
        controller.loadFromPath(txt, 0);
        Await.until(() -> ShadowLog.getLogsForTag("ExtSubtitle").stream()
                .anyMatch(l -> l.msg.equals("decode failed on " + txt)));
    }

    @Test
    public void aShorterSubtitleLoadedAfterALongerOneShows() throws Exception {
        controller = new SubtitleController(player, texts::add);
        // a.srt has two cues ending at 1400 ms; once a2 shows, the clock is past 700 ms.
        controller.loadFromPath(file("a.srt", "1\n00:00:00,000 --> 00:00:00,700\na1\n\n"
                + "2\n00:00:00,700 --> 00:00:01,400\na2\n").getPath(), 0);
        Await.until(() -> texts.contains("a2"));

        // b.srt has a single cue covering 0 to 3000 ms, so b1 must show at the current clock even
        // though the new list is shorter than the one it replaces.
        controller.loadFromPath(file("b.srt", "1\n00:00:00,000 --> 00:00:03,000\nb1\n").getPath(), 0);
        Await.until(() -> texts.contains("b1"));
    }

    @Test
    public void cuesDecodedJustBeforeTheRenderThreadWaitsShow() throws Exception {
        // the render thread is held between its look at the cues and its wait until the decode has ended
        CountDownLatch decoded = new CountDownLatch(1);
        Thread[] decoder = new Thread[1];
        PrintStream out = ShadowLog.stream;
        // ShadowLog.stream is static, so it is swapped here and restored in finally; the println
        // override uses log lines as hooks into the two threads.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                try {
                    if (line.endsWith("decode finished")) {
                        decoder[0] = Thread.currentThread();
                        decoded.countDown();
                    } else if (line.endsWith("RenderThread is paused or itemList is null")) {
                        // The render thread, having found no cues, blocks here until the decode
                        // has finished and its thread has exited, so any signal from the decoder
                        // is over before the render thread goes on to wait.
                        decoded.await();
                        decoder[0].join();
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        try {
            controller = new SubtitleController(player, texts::add);
            controller.loadFromPath(file("one.srt", ONE).getPath(), 0);
            Await.until(() -> texts.contains("one"));
        } finally {
            ShadowLog.stream = out;
        }
    }

    @Test
    public void releaseEndsTheRenderThreadWaitingForCues() throws Exception {
        controller = new SubtitleController(player, texts::add);
        // Read by reflection; the WAITING state means it is idle with no cues loaded.
        Thread render = ReflectionHelpers.getField(controller, "renderThread");
        Await.until(() -> render.getState() == Thread.State.WAITING);

        controller.release();
        // Waits at most 5 s, so a thread that does not end fails the assertion instead of hanging
        // the test.
        render.join(5000);
        assertFalse(render.isAlive());
    }
}
