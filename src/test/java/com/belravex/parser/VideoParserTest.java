/*
 * Tests the VideoParser singleton end to end. init fetches and loads a Lua script set from a local
 * content server, which the test points it at through the live.server system property. parse then
 * runs pages through that set and reports to a callback that fills a queue. setUp clears the
 * VideoParser and DynamicManager singletons by reflection, so each test builds new instances bound
 * to the Robolectric application. The tests cover a parsed page and a rejected one, the case with
 * no server, keeping a committed script set when a newer one cannot be fetched, and the zip helper
 * for downloaded components.
 */
package com.belravex.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belravex.dynamic.FileUtils;
import com.belravex.parser.callback.ParseCallback;
import com.belravex.parser.callback.ParseCallback.ErrorCode;
import com.belravex.parser.callback.ParseCallback.ParseResult;
import com.belravex.parser.model.MediaInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.keplerproject.dynamic.DynamicManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class VideoParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * Stores result, error code and media info in arrival order and drops the url argument.
     */
    private final ParseCallback callback = (result, code, info, url) -> results.add(new Object[] {result, code, info});
    private ContentServer server;

    @Before
    public void setUp() {
        // the singletons outlive a test's files folder
        ReflectionHelpers.setStaticField(VideoParser.class, "instance", null);
        ReflectionHelpers.setStaticField(DynamicManager.class, "instance", null);
        // setContext has to follow the reset, because getInstance now builds a new instance that
        // has no context yet.
        VideoParser.getInstance().setContext(app);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        // Clearing the property keeps one test's server address from reaching the next test.
        System.clearProperty("live.server");
    }

    private void serve(File root) {
        server = ContentServer.start(root);
        // The property is set only after start, because the server's URL carries the port it was
        // given.
        System.setProperty("live.server", server.url());
    }

    private Object[] parse(String page) throws InterruptedException {
        VideoParser.getInstance().parse(page, callback);
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no parse result", result);
        return result;
    }

    @Test
    public void initLoadsServerScriptsThatParseMtvPages() throws Exception {
        // stubs/data holds the script set and the other content this test fetches through the
        // server.
        serve(new File("stubs/data"));
        assertTrue(VideoParser.getInstance().init());
        assertTrue(VideoParser.getInstance().isLuaReady());

        // The page carries an id parameter, and the scripts map it to the server's
        // live/<id>/index.m3u8 address.
        Object[] ok = parse(server.url() + "/mtv/play?id=CCTV1&flag=.moretv");
        assertEquals(ParseResult.PARSE_OK, ok[0]);
        assertEquals(server.url() + "/live/CCTV1/index.m3u8",
                ((MediaInfo) ok[2]).getSources().get(0).playUrls.get(0).url);

        // Without an id parameter the page is rejected with NOTFOUND, and the callback still gets
        // a MediaInfo with an empty source list rather than null.
        Object[] rejected = parse(server.url() + "/mtv/play?ch=1&flag=.moretv");
        assertEquals(ParseResult.PARSE_FAILED, rejected[0]);
        assertEquals(ErrorCode.ERROR_PARSER_NOTFOUND, rejected[1]);
        assertTrue(((MediaInfo) rejected[2]).getSources().isEmpty());

        // init also started DynamicManager: the component was fetched and its md5 matched
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Joins any thread named DynamicManager for up to 10 s, so the jar check below runs
            // only after that thread is done.
            if (t.getName().equals("DynamicManager")) t.join(10000);
        }
        assertTrue(new File(app.getDir("dynamic", Context.MODE_PRIVATE), "letvdynamic.jar").isFile());
    }

    @Test
    public void scriptSetIsFetchedCommittedAndKeptWhenAnUpdateFails() throws Exception {
        // no server and no local set: Lua is not ready and parses fail at once
        serve(tmp.newFolder());
        // Stopping the server right after it starts leaves a URL that refuses connections, so init
        // has nothing to fetch.
        server.stop();
        assertFalse(VideoParser.getInstance().init());
        // With no script set loaded, parse reports LUANOTREADY through the callback without
        // running any script.
        assertEquals(ErrorCode.ERROR_PARSER_LUANOTREADY, parse(server.url() + "/mtv/p?id=A&flag=.moretv")[1]);

        // the server's set is fetched, loaded and committed
        File data = tmp.newFolder();
        // Only the plain script folder of stubs/data is copied into a fresh root, so the set being
        // served is the one this test edits next.
        File lua = new File(data, "upgrade/lua/_/plain");
        lua.mkdirs();
        for (File f : new File("stubs/data/upgrade/lua/_/plain").listFiles()) {
            Files.copy(f.toPath(), new File(lua, f.getName()).toPath());
        }
        serve(data);
        assertTrue(VideoParser.getInstance().init());

        // a newer set that lacks its entrance fails to fetch: the committed set stays in use
        File conf = new File(lua, "conf.json");
        // Raising Version to 2 offers init a newer set; the replace depends on the exact text
        // "Version": 1 in conf.json.
        Files.write(conf.toPath(), new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8)
                .replace("\"Version\": 1", "\"Version\": 2").getBytes(StandardCharsets.UTF_8));
        // Deleting main.lua leaves the newer set without its entrance.
        new File(lua, "main.lua").delete();
        assertTrue(VideoParser.getInstance().init());
        // init still returns true and the page still parses, so the committed version 1 set stays
        // in use.
        assertEquals(ParseResult.PARSE_OK, parse(server.url() + "/mtv/p?id=A&flag=.moretv")[0]);
    }

    @Test
    public void componentUnzipCreatesTheFoldersOfItsFiles() throws Exception {
        File zip = tmp.newFile("component.zip");
        // The zip holds only the entry lib/a.txt with no entry for lib/, and dest does not exist
        // yet, so unzip has to create both folders itself.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lib/a.txt"));
            out.write('A');
        }
        File dest = new File(tmp.getRoot(), "out");
        assertTrue(FileUtils.unzip(zip.getPath(), dest.getPath()));
        assertEquals("A", new String(Files.readAllBytes(new File(dest, "lib/a.txt").toPath()), StandardCharsets.UTF_8));
    }
}
