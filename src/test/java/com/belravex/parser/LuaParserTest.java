/*
 * Tests LuaParser under Robolectric. Each test writes a small Lua script folder into a temporary
 * directory, loads it into a fresh Lua state, and checks the module load order, which modules are
 * required, and how script results and Lua errors become parse results and error codes. Every
 * script appends its own name to a global order string, and the entrance's getOrder reads that
 * string back. Parse requests go through submit, which waits for the parser thread to park before
 * handing it a page. It then blocks on a queue that the callback fills with result, error code and
 * media info.
 */
package com.belravex.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belravex.parser.callback.ParseCallback.ErrorCode;
import com.belravex.parser.callback.ParseCallback.ParseResult;
import com.belravex.parser.model.MediaInfo;
import com.belravex.parser.model.MediaSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.keplerproject.luajava.LuaStateFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LuaParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The expected load order is base, socket, sys, big, live, entrance, even though SysModule
     * comes first here. MiddleSite and SmallSite are empty, so big and live are the only site
     * modules.
     */
    private static final String CONF = "{\"SysModule\":{\"Android\":[\"sys\"]},\"BaseModule\":[\"base\"],"
            + "\"SocketModule\":[\"socket\"],\"BigSite\":[\"big\"],\"MiddleSite\":[],\"SmallSite\":[],"
            + "\"LiveSite\":[\"live\"],\"Entrance\":\"entrance\"}";
    /** The entrance gives back the page it is given as the result text; "boom" raises a Lua error. */
    private static final String ENTRANCE = "function main(u) if u == 'boom' then error(u) end last = u return u end\n"
            + "function getFinalResult() return last end\nfunction getOrder() return order end\n";

    /**
     * The callback fills this queue on the parser's thread and the test thread drains it with
     * poll, so the blocking queue carries each result across threads.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();

    /** A script folder: each script appends its name to the global "order"; skipped ones are missing. */
    private String scripts(String conf, String... skip) throws Exception {
        File dir = tmp.newFolder();
        if (conf != null) write(new File(dir, "conf.json"), conf);
        for (String name : new String[] {"sys", "base", "socket", "big", "live", "entrance"}) {
            // Each script starts with the line that appends its name and a comma, entrance
            // included, so loading sys then base leaves order as 'sys,base,'.
            write(new File(dir, name), "order = (order or '') .. '" + name + ",'\n" + (name.equals("entrance") ? ENTRANCE : ""));
        }
        // Files are deleted after all are written, so one call can model a folder that lacks any
        // mix of modules while conf.json still lists them.
        for (String name : skip) new File(dir, name).delete();
        return dir.getPath();
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static LuaParser vm() {
        // A new Lua state for each call keeps globals such as order and last from carrying over
        // between loads.
        return new LuaParser(LuaStateFactory.insertLuaState(LuaStateFactory.newLuaState()));
    }

    private Object[] submit(LuaParser vm, String page) throws Exception {
        while (vm.getState() != Thread.State.WAITING) Thread.sleep(5);
        vm.submit(page, new ParseCallbackProxy((r, c, info, url) -> results.add(new Object[] {r, c, info}), page));
        // The wait is bounded at ten seconds, and a null poll fails the test instead of hanging
        // it.
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no parse result", result);
        return result;
    }

    @Test
    public void modulesLoadInOrderAndOnlyConfSysModulesAndEntranceAreRequired() throws Exception {
        LuaParser vm = vm();
        assertTrue(vm.loadScript(scripts(CONF)));
        // base and socket run before sys, then the site modules, then the entrance, as the order
        // string shows.
        assertEquals("base,socket,sys,big,live,entrance,", vm.callFunction("getOrder", null));

        // Missing site and base modules do not stop the load.
        assertTrue(vm().loadScript(scripts(CONF, "big", "base")));
        // A missing conf.json, an unknown key in place of LiveSite, a missing sys module or a
        // missing entrance each make loadScript return false.
        assertFalse(vm().loadScript(scripts(null)));
        assertFalse(vm().loadScript(scripts(CONF.replace("\"LiveSite\"", "\"Other\""))));
        assertFalse(vm().loadScript(scripts(CONF, "sys")));
        assertFalse(vm().loadScript(scripts(CONF, "entrance")));
        // encrypted scripts are not decoded by the Lua engine stand-in
        assertFalse(vm().loadScript(scripts(CONF.replace("{", "{\"Encrypted\":\"true\","))));

        // a missing site module is the only one reported: the modules after it loaded
        ShadowLog.clear();
        // The conf names a site module 'gone' that has no file, so exactly one load-error line may
        // appear under the parse task's log tag.
        assertTrue(vm().loadScript(scripts(CONF.replace("[\"big\"]", "[\"gone\",\"big\"]"))));
        int failed = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LumoLuaParseTask")) {
            if (item.msg.startsWith("error's occured when loading lua!")) failed++;
        }
        assertEquals(1, failed);
    }

    @Test
    public void requestSubmittedBeforeTheWorkerWaitsIsParsed() throws Exception {
        LuaParser vm = vm();
        assertTrue(vm.loadScript(scripts(CONF)));
        // The request is queued before start, while the thread is not yet waiting; the worker must
        // still pick it up once it runs.
        vm.submit("{\"SD\":\"http://s/1\"}", new ParseCallbackProxy((r, c, info, url) -> results.add(new Object[] {r}), "p"));
        vm.start();
        Object[] result = results.poll(5, TimeUnit.SECONDS);
        assertNotNull("no parse result", result);
        assertEquals(ParseResult.PARSE_OK, result[0]);
    }

    @Test
    public void scriptResultBecomesMediaInfoAndErrorTextsBecomeErrorCodes() throws Exception {
        LuaParser vm = vm();
        // Here the worker starts before the scripts load, the reverse of the previous test.
        vm.start();
        assertTrue(vm.loadScript(scripts(CONF)));

        Object[] ok = submit(vm, "{\"HD\":[\"http://h/1\",\"http://h/2\"],\"SD\":\"http://s/1\"}");
        assertEquals(ParseResult.PARSE_OK, ok[0]);
        List<MediaSource> sources = ((MediaInfo) ok[2]).getSources();
        assertEquals(2, sources.size());
        assertEquals("HD", sources.get(0).definition);
        assertEquals("http://h/2", sources.get(0).playUrls.get(1).url);
        assertEquals("http://s/1", sources.get(1).playUrls.get(0).url);

        // Each row pairs a result text with its expected code. An empty array gives LUA, and an
        // err# text gives NOTFOUND when it has page_status:404 and LUA when it does not. Text that
        // is not JSON gives LUA, and so does 'boom', for which main raises a Lua error.
        String[][] failures = {
            {"[]", "ERROR_PARSER_LUA"},
            {"err#errno:1#errmsg:gone#page_status:404", "ERROR_PARSER_NOTFOUND"},
            {"err#errno:1#errmsg:bad", "ERROR_PARSER_LUA"},
            {"not json", "ERROR_PARSER_LUA"},
            {"boom", "ERROR_PARSER_LUA"},
        };
        for (String[] f : failures) {
            Object[] r = submit(vm, f[0]);
            assertEquals(f[0], ParseResult.PARSE_FAILED, r[0]);
            assertEquals(f[0], ErrorCode.valueOf(f[1]), r[1]);
        }
    }
}
