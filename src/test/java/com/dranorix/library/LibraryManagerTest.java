/*
 * Tests native library updates with two managers. FfplayLibManager fetches and unpacks its
 * libraries from stubs/data. LibraryManager, with LibraryDownloader, decides on updates, readiness
 * and the entry for a CPU, using a config tagged t whose JSON and zip the test writes into its own
 * folder. setUp clears the singletons, serve points live.server at a server, and tearDown stops it
 * and clears the property. Progress arrives as integer codes, as the listener in
 * zipWithWrongMd5IsRefused maps them: 10 start, 11 progress, 12 failed, 13 cancelled, 22 success.
 */
package com.dranorix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belravex.libs.FfplayLibManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Await;
import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private ContentServer server;
    /**
     * Codes in arrival order; tests wait for 22 or 12, so they end on either success or failure.
     */
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the singletons outlive a test's files folder
        for (Class<?> c : new Class<?>[] {LibraryManager.class, FfplayLibManager.class}) {
            // Reflection nulls the private static instance so getInstance builds one for this
            // test's files folder.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty("live.server");
    }

    private void serve(File root) {
        server = ContentServer.start(root);
        System.setProperty("live.server", server.url());
    }

    @Test
    public void softwareDecoderLibraryIsDownloadedAndUnpacked() throws Exception {
        serve(new File("stubs/data"));
        FfplayLibManager libs = FfplayLibManager.getInstance(context);
        libs.setOnLibEventListener((code, p1, p2) -> events.add(code));
        assertFalse(libs.isLibExist());

        libs.checkUpdateOnline();
        Await.until(() -> events.contains(22) || events.contains(12));

        // The first code must be 10 and the last 22, with at least one 11 among them.
        assertEquals(Integer.valueOf(10), events.get(0));
        assertTrue(events.contains(11));
        assertEquals(Integer.valueOf(22), events.get(events.size() - 1));
        // Both libraries are unpacked into libs_Ffplay under the files folder.
        File dir = new File(context.getFilesDir(), "libs_Ffplay");
        assertTrue(new File(dir, "libffmpeg.so").isFile() && new File(dir, "libffplay.so").isFile());
        assertTrue(libs.isLibExist());
    }

    // --- rules, against a data folder of the test's own ---

    private final LibraryConfig lib = new LibraryConfig() {
        // Compatible 3 and tag t put files in libs_t. The check URL reads server only when called,
        // so a server must be up by then; serveLib writes the answer at lib/3.
        public int getCompatible() { return 3; }
        public String getLibraryTag() { return "t"; }
        public String getUpdateCheckUrl() { return server.url() + "/lib/"; }
        public ArrayList<String> getLibNames() { return new ArrayList<>(Arrays.asList("liba.so")); }
        public void setLibFolder(String libFolder) { }
        public int getInitSdkVersionInt() { return 0; }
    };

    /** Serves a library JSON for compatible 3 and a zip holding liba.so. */
    private void serveLib(int verno, int compatible, String md5, String libsJson) throws Exception {
        File root = tmp.getRoot();
        if (server == null) serve(root);
        // The zip holding liba.so with placeholder text is built once per test and reused by later
        // calls.
        File zip = new File(root, "lib/a.zip");
        if (!zip.exists()) {
            zip.getParentFile().mkdirs();
            File so = tmp.newFile("liba.so");
            Files.write(so.toPath(), "placeholder".getBytes(StandardCharsets.UTF_8));
            new net.lingala.zip4j.ZipFile(zip).addFile(so);
        }
        // A null md5 uses the zip's real one; a given value lets a test serve a mismatch.
        if (md5 == null) md5 = com.belravex.dynamic.Md5Util.md5OfFile(zip);
        if (libsJson == null) {
            // The default entry is one armeabi-v7a library with fpu none, the zip's size, a URL
            // written with a ${server} placeholder, and the md5.
            libsJson = "{\"armeabi-v7a\":[{\"fpu\":\"none\",\"size\":" + zip.length()
                    + ",\"url\":\"${server}/lib/a.zip\",\"md5\":\"" + md5 + "\"}]}";
        }
        // serveLib(5, 3, null, null) writes verno 5, verinfo v5 and compatible 3, all as strings,
        // plus the libs object; each call overwrites lib/3, so the latest call decides.
        String json = "{\"verno\":\"" + verno + "\",\"verinfo\":\"v" + verno + "\",\"compatible\":\""
                + compatible + "\",\"libs\":" + libsJson + "}";
        Files.write(new File(root, "lib/3").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private boolean updateAvailable(LibraryManager manager) {
        // The folder the config's tag implies, the files folder plus /libs_t, checked against this
        // machine's CPU info.
        String libPath = context.getFilesDir() + "/libs_t";
        return LibraryDownloader.isUpdateAvailable(lib, manager, libPath, "", CpuInfo.getInstance());
    }

    @Test
    public void versionAndCompatibleDecideUpdateAndReadiness() throws Exception {
        LibraryManager manager = LibraryManager.getInstance(context);
        serveLib(5, 4, null, null);
        // A served compatible of 4 differs from the config's 3, so no update is offered.
        assertFalse("other compatible", updateAvailable(manager));
        serveLib(5, 3, null, null);
        assertTrue("nothing installed", updateAvailable(manager));

        // Installing by hand: liba.so in libs_t plus version 5 stored under tag t match the served
        // version, so no update is offered.
        File dir = new File(context.getFilesDir(), "libs_t");
        dir.mkdirs();
        File so = new File(dir, "liba.so");
        so.createNewFile();
        manager.storeVersion("t", 5);
        assertFalse("same version installed", updateAvailable(manager));
        serveLib(6, 3, null, null);
        assertTrue("newer version", updateAvailable(manager));

        // Readiness needs the stored compatible to equal the config's 3; a stored 2 makes it not
        // ready and deletes the installed file.
        manager.storeCompatible("t", 3);
        assertTrue(manager.isLibraryReady(lib));
        manager.storeCompatible("t", 2);
        assertFalse("stored compatible differs", manager.isLibraryReady(lib));
        assertFalse("incompatible files are deleted", so.exists());
    }

    @Test
    public void zipWithWrongMd5IsRefused() throws Exception {
        // The md5 does not match the zip, so the update must fail, leave no liba.so and not make
        // the library ready.
        serveLib(5, 3, "0123456789abcdef0123456789abcdef", null);
        LibraryManager manager = LibraryManager.getInstance(context);
        manager.upgradeLibrary(lib, new LibraryManager.LibraryUpdateListener() {
            public void onLibraryUpdateStart() { events.add(10); }
            public void onLibraryUpdateProgress(int percent) { events.add(11); }
            public void onLibraryUpdateCancelled() { events.add(13); }
            public void onLibraryUpdateFailed() { events.add(12); }
            public void onLibraryUpdateSuccess() { events.add(22); }
        });
        Await.until(() -> events.contains(22) || events.contains(12));

        assertFalse(events.contains(22));
        assertFalse(new File(context.getFilesDir(), "libs_t/liba.so").exists());
        assertFalse(manager.isLibraryReady(lib));
    }

    @Test
    public void abiEntryIsChosenByAbiThenAbi2AndNeon() throws Exception {
        LibraryManager manager = LibraryManager.getInstance(context);
        serveLib(5, 3, null, "{\"armeabi\":[{\"fpu\":\"none\",\"size\":1,\"url\":\"u-none\",\"md5\":\"m\"},"
                + "{\"fpu\":\"neon\",\"size\":1,\"url\":\"u-neon\",\"md5\":\"m\"}]}");
        // abi armeabi-v7a has no entry here, so the armeabi entries are reached through abi2;
        // hasNeon picks between fpu none and neon.
        CpuInfo.Features cpu = new CpuInfo.Features();
        cpu.abi = "armeabi-v7a";
        cpu.abi2 = "armeabi";
        cpu.hasNeon = false;
        String libPath = context.getFilesDir() + "/libs_t";
        assertEquals("u-none", LibraryDownloader.fetchLibraryInfo(lib, manager, libPath, "", cpu).url);
        cpu.hasNeon = true;
        assertEquals("u-neon", LibraryDownloader.fetchLibraryInfo(lib, manager, libPath, "", cpu).url);
        // With abi2 x86, neither ABI has an entry and the result is null.
        cpu.abi2 = "x86";
        assertNull("no entry for the machine", LibraryDownloader.fetchLibraryInfo(lib, manager, libPath, "", cpu));
    }
}
