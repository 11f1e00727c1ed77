/*
 * Tests HttpAgentManager, the local HTTP agent that PlayerManager.init starts on
 * PlayerConfig.agentPort. Playlists fetched through it come back with each variant and segment
 * line rewritten to point at the agent. Segments are relayed from the content server or read from
 * local files, and every failure answers 404 with one fixed text. setUp writes playlists and
 * segments into a temporary folder served by the content server and into the app's files folder,
 * picks a free port, clears the running agent and singletons, and starts the agent as the app
 * does. Agent addresses are the agent's own URL plus a Base64 url parameter and a curExt type.
 */
package com.belravex.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.belravex.player.PlayerConfig;
import com.belravex.player.PlayerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class HttpAgentManagerTest {
    /**
     * The body of every failing answer, whatever caused the failure.
     */
    private static final String ERROR = "Get M3u8 Error : IOException!";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private ContentServer server;
    private HttpAgentManager agent;
    private File files;

    @Before
    public void setUp() throws Exception {
        write(data.getRoot(), "live/index.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nhd/index.m3u8\n");
        // A finished playlist: a relative line and a root-relative line both name seg1.ts, and the
        // entry after the end tag must not appear in the answer.
        write(data.getRoot(), "live/hd/index.m3u8", "#EXTM3U\n#EXTINF:10.0,\nseg1.ts\n#EXTINF:6.5,\n/live/hd/seg1.ts\n"
                + "#EXT-X-ENDLIST\n#EXTINF:1.0,\nafter.ts\n");
        write(data.getRoot(), "live/now.m3u8", "#EXTM3U\n#EXTINF:2.0,\n${server}/live/hd/seg1.ts\n");
        // An HTML page, which the agent must refuse as not being a playlist.
        write(data.getRoot(), "live/page.m3u8", "<html>moved</html>\n");
        write(data.getRoot(), "live/hd/seg1.ts", "TS-BYTES");
        files = RuntimeEnvironment.getApplication().getFilesDir();
        // Both entries name clip.ts relative to the local folder.
        write(files, "local/index.m3u8", "#EXTM3U\n#EXTINF:4.0,\nclip.ts\n#EXTINF:5.0,\nclip.ts\n");
        write(files, "local/clip.ts", "LOCAL-TS");
        server = ContentServer.start(data.getRoot());
        try (ServerSocket free = new ServerSocket(0)) {
            // Binding port 0 picks a free port, which is closed again before the agent binds it.
            PlayerConfig.agentPort = free.getLocalPort();
        }
        // init runs once a process and the agent keeps the port it got (12581 in an earlier test): start afresh
        ServerSocket running = ReflectionHelpers.getField(HttpAgentManager.getInstance(), "server");
        if (running != null) running.close();
        // Clearing initialized lets PlayerManager.init run again in this process.
        ReflectionHelpers.setStaticField(PlayerManager.class, "initialized", false);
        ReflectionHelpers.setStaticField(HttpAgentManager.class, "instance", null);
        // as the app starts it: PlayerManager.init -> AgentThread -> HttpAgentManager.start
        PlayerManager.init(RuntimeEnvironment.getApplication());
        agent = HttpAgentManager.getInstance();
        // Waits up to 100 × 50 ms = 5 s for the agent thread to come up; the tests go on even if
        // it has not.
        for (int i = 0; i < 100 && !agent.isRunning(); i++) {
            Thread.sleep(50);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void agentRewritesPlaylistsRelaysSegmentsAndServesLocalFiles() throws Exception {
        String master = get(agent.startAgent(server.url() + "/live/index.m3u8"));
        String variant = lineAfter(master, "#EXT-X-STREAM-INF");
        // The relative variant line hd/index.m3u8 is resolved against the master's folder and
        // comes back as the agent's address, with that URL in Base64 and curExt=m3u8.
        assertEquals(self(variant) + "&url=" + b64(server.url() + "/live/hd/index.m3u8") + "&curExt=m3u8", variant);

        // The segment after the 10 s entry is relayed as video/mp2t with length 8, the size of
        // TS-BYTES.
        HttpURLConnection ts = open(lineAfter(get(variant), "#EXTINF:10.0"));
        assertEquals(200, ts.getResponseCode());
        assertEquals("video/mp2t", ts.getContentType());
        assertEquals(8, ts.getContentLength());
        assertEquals("TS-BYTES", read(ts.getInputStream()));

        HttpURLConnection missing = open(agent.startAgent(server.url() + "/live/none.m3u8"));
        assertEquals(404, missing.getResponseCode());
        // A playlist missing upstream gives 404 with the fixed text.
        assertEquals(ERROR, read(missing.getErrorStream()));

        // The path given is local rather than http, so the agent reads clip.ts from the files
        // folder and answers with its fixed Server header.
        HttpURLConnection clip = open(lineAfter(get(agent.startAgent(files + "/local/index.m3u8")), "#EXTINF:4.0"));
        assertEquals("LOCAL-TS", read(clip.getInputStream()));
        assertEquals("Tengine", clip.getHeaderField("Server"));
    }

    @Test
    public void playlistLinesPointBackAtTheAgent() throws Exception {
        // startAgent with just the server's address yields the base for the requests built by hand
        // below.
        String base = self(agent.startAgent(server.url()));
        String media = get(base + "&url=" + b64(server.url() + "/live/hd/index.m3u8") + "&curExt=m3u8");
        // relative and root-relative lines resolve against the playlist; preDur sums the durations
        assertEquals(base + "&url=" + b64(server.url() + "/live/hd/seg1.ts") + "&preDur=0.0&duration=10.0&curExt=ts",
                lineAfter(media, "#EXTINF:10.0"));
        assertEquals(base + "&url=" + b64(server.url() + "/live/hd/seg1.ts") + "&preDur=10.0&duration=6.5&curExt=ts",
                lineAfter(media, "#EXTINF:6.5"));
        // The trailing after.ts entry is dropped, so the answer ends with the end tag and its
        // CRLF.
        assertTrue(media.endsWith("#EXT-X-ENDLIST\r\n"));
        // a live playlist (no end tag) gets no timing; absolute lines stay as they are
        assertEquals(base + "&url=" + b64(server.url() + "/live/hd/seg1.ts") + "&curExt=ts",
                lineAfter(get(base + "&url=" + b64(server.url() + "/live/now.m3u8") + "&curExt=m3u8"), "#EXTINF:2.0"));
        // local playlists: the file's folder is put before each segment line
        String local = get(base + "&url=" + b64(files + "/local/index.m3u8") + "&curExt=m3u8");
        // The entry after the 5 s tag gets preDur 4.0, the length of the entry before it.
        assertEquals(base + "&url=" + b64(files + "/local/clip.ts") + "&preDur=4.0&duration=5.0&curExt=ts",
                lineAfter(local, "#EXTINF:5.0"));
    }

    @Test
    public void requestParametersAndErrorAnswers() throws Exception {
        String base = self(agent.startAgent(server.url()));
        // url is URL-decoded before Base64; a stray '%' in id does not spoil it; no curExt: the end decides
        StringBuilder escaped = new StringBuilder();
        for (char c : b64(server.url() + "/live/now.m3u8").toCharArray()) {
            escaped.append(String.format("%%%02X", (int) c));
        }
        String live = get(base.replace("id=", "id=50%") + "&url=" + escaped);
        // The rewritten lines carry the request's id as it was sent, stray percent sign included.
        assertTrue(lineAfter(live, "#EXTINF:2.0").startsWith(base.replace("id=", "id=50%") + "&url="));
        // With no curExt, the decoded URL ends in .ts, and the segment is relayed as it is.
        assertEquals("TS-BYTES", get(base + "&url=" + b64(server.url() + "/live/hd/seg1.ts")));

        String[] failing = {
            base + "&url=" + b64(server.url() + "/live/page.m3u8") + "&curExt=m3u8", // not a playlist
            base + "&url=" + b64(server.url() + "/live/hd/none.ts") + "&curExt=ts",  // upstream 404
            base + "&url=" + b64("http://127.0.0.1:1/a.ts") + "&curExt=ts",          // unreachable
            base + "&url=" + b64(files + "/local/none.ts") + "&curExt=ts",           // no local file
            base + "&url=!!!&curExt=m3u8",                                           // not Base64
        };
        // Each case answers 404 with the same body, whatever the cause.
        for (String url : failing) {
            HttpURLConnection c = open(url);
            assertEquals(url, 404, c.getResponseCode());
            assertEquals(ERROR, read(c.getErrorStream()));
        }
    }

    /** The agent's own URL up to its url parameter. */
    private static String self(String agentUrl) {
        // Cuts at the first &url=, so the result keeps everything before that parameter.
        return agentUrl.substring(0, agentUrl.indexOf("&url="));
    }

    private static String b64(String url) {
        // URL_SAFE uses - and _ in place of + and /, and NO_WRAP leaves out line breaks, so the
        // value can go straight into a query parameter.
        return Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static String lineAfter(String text, String start) {
        // The agent's answers use CRLF line ends, so splitting on \r\n gives the lines.
        String[] lines = text.split("\r\n");
        // The loop stops one line short of the end so that every match has a following line; a tag
        // on the last line counts as not found.
        for (int i = 0; i + 1 < lines.length; i++) {
            if (lines[i].startsWith(start)) {
                return lines[i + 1];
            }
        }
        throw new AssertionError("no " + start + " in " + text);
    }

    private static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = open(url);
        // Every fetch made through get must answer 200, and the URL serves as the assertion
        // message.
        assertEquals(url, 200, c.getResponseCode());
        return read(c.getInputStream());
    }

    private static String read(InputStream in) throws IOException {
        // The given stream is closed once it has been read, error streams included.
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void write(File root, String path, String text) throws IOException {
        File file = new File(root, path);
        // Missing parent folders are created, so nested paths such as live/hd/seg1.ts can be
        // written on first use.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
