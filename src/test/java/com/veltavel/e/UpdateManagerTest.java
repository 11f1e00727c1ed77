/*
 * Drives UpdateManager's update check against a local ContentServer. checkUpdate serves one root,
 * points live.server at it, initialises RequestManager with the app context and then UpdateManager
 * with the activity and that manager's request queue. The tests wait for the update dialog and
 * check the apk in the files folder, the dialog's texts and what its buttons do. A version already
 * recorded in the LiveUpdate prefs skips the download, and an upgrade file naming version 1 leads
 * to no dialog and a deleted apk.
 */
package com.veltavel.e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.hema.live.R;
import com.veltavel.c.RequestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.Await;
import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    /**
     * Null until checkUpdate runs, which tearDown allows for.
     */
    private ContentServer server;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty("live.server");
    }

    /** Starts the update check the way MainActivity does, against a content server on the root. */
    private void checkUpdate(File root) throws Exception {
        server = ContentServer.start(root);
        System.setProperty("live.server", server.url());
        // RequestManager is initialised first because its request queue is handed to
        // UpdateManager.
        RequestManager.getInstance().init(activity.getApplicationContext());
        UpdateManager.getInstance().init(activity, RequestManager.getInstance().getRequestQueue());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionIsDownloadedAndUpdateStartsTheInstall() throws Exception {
        checkUpdate(new File("stubs/data"));
        // The check is asynchronous; getLatestDialog stays null until a dialog has been shown.
        Await.until(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        File apk = new File(activity.getFilesDir(), "live_2.apk");
        // Having the .apk extension, the file is served without placeholder rewriting, so the
        // saved copy must match it byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/apk/live_2.apk").toPath()), Files.readAllBytes(apk.toPath()));
        assertEquals(activity.getString(R.string.version_title, "2"), text(dialog, R.id.tv_title));
        assertEquals("修复若干问题，提升播放稳定性", text(dialog, R.id.tv_comment));

        dialog.findViewById(R.id.bt_update).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(apk), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Update both starts the package-installer view intent for the saved file and closes the
        // dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void downloadedApkOfThatVersionShowsTheDialogWithoutDownloadAndCancelCloses() throws Exception {
        File apk = new File(activity.getFilesDir(), "live_2.apk");
        Files.write(apk.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // The prefs say version 2 is already downloaded; the file still holding "old" afterwards
        // proves the check did not download it again.
        activity.getSharedPreferences("LiveUpdate", 0).edit().putString("DownLoadVersion", "2").commit();
        checkUpdate(new File("stubs/data"));
        Await.until(() -> ShadowDialog.getLatestDialog() != null);

        assertEquals("old", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bt_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel closes the dialog without starting any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void currentVersionShowsNothingAndDeletesTheApk() throws Exception {
        // The JSON lands at upgrade/_/_, which the server's "_" rule matches for any names at the
        // two levels below upgrade.
        File json = new File(tmp.newFolder("upgrade", "_"), "_");
        // The file name has no extension, so the server rewrites ${server} in it to its own URL.
        Files.write(json.toPath(), ("{\"version\":\"1\",\"name\":\"live_1\",\"comment\":\"c\","
                + "\"download\":\"${server}/apk/live_1.apk\",\"list_ver\":\"1\"}").getBytes(StandardCharsets.UTF_8));
        File apk = new File(activity.getFilesDir(), "live_1.apk");
        Files.write(apk.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // Only the temporary root is served, so the upgrade file in stubs/data is not seen.
        checkUpdate(tmp.getRoot());
        // The deletion is the visible sign that the check ran, so it is awaited before asserting
        // that no dialog appeared.
        Await.until(() -> !apk.exists());

        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
