/*
 * Runs StartupActivity against a ContentServer over a chosen data folder and network type, and
 * checks the splash's outcomes. The list loads and MainActivity starts; an empty or failed list
 * gives the retry toast; mobile data waits for consent; and no network shows its own dialog.
 * tearDown stops the server and clears the static consent flag, which the mobile test sets.
 */
package com.cybedor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.hema.live.R;
import com.veltavel.b.ChannelManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import standin.Await;
import standin.ContentServer;
import standin.TvBox;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentServer server;

    @After
    public void tearDown() {
        server.stop();
        GlobalFlags.networkAccepted = false;
    }

    /**
     * Sets live.server and the network before setup(), which creates, starts and resumes the
     * activity, so the splash sees both from its first step.
     */
    private StartupActivity start(String data, String net) {
        server = ContentServer.start(new File(data));
        System.setProperty("live.server", server.url());
        TvBox.setNetwork(net, false);
        return Robolectric.buildActivity(StartupActivity.class).setup().get();
    }

    @Test
    public void onWifiTheListLoadsAndMainOpensAfterTheSplash() throws Exception {
        StartupActivity splash = start("stubs/data", "wifi");
        // On wifi, no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
        Await.until(() -> splash.dataLoaded);
        // The stub list has three groups, with cctv1 at group 0, channel 0.
        assertEquals(3, ChannelManager.getInstance().getGroupCount());
        assertEquals("cctv1", ChannelManager.getInstance().getChannel(0, 0).code);

        // Advances the main looper 3 s so the splash delay runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anEmptyListGivesTheRetryToast() throws Exception {
        StartupActivity splash = start("stubs/data-empty", "wifi");
        Await.until(() -> ShadowToast.showedToast(splash.getString(R.string.retry)));
        assertFalse(splash.dataLoaded);
    }

    @Test
    public void aFailedListRequestAlsoGivesTheRetryToast() throws Exception {
        // The empty temporary folder has no list to answer with, so the request fails.
        StartupActivity splash = start(tmp.getRoot().getPath(), "wifi");
        Await.until(() -> ShadowToast.showedToast(splash.getString(R.string.retry)));
        assertFalse(splash.dataLoaded);
    }

    @Test
    public void mobileDataAsksForConsentAndOkEntersMain() throws Exception {
        StartupActivity splash = start("stubs/data", "mobile");
        // On mobile, the dialog is up at once, and Main is not started even after the list has
        // loaded.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Await.until(() -> splash.dataLoaded);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // OK sets the flag, closes the dialog, starts Main and finishes the splash.
        dialog.findViewById(R.id.net_notify_dialog_bt_ok).performClick();
        assertTrue(GlobalFlags.networkAccepted);
        assertFalse(dialog.isShowing());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void noNetworkShowsTheNoNetworkDialog() {
        // With no network, the dialog shown is the one holding the no-network OK button.
        start("stubs/data", "none");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.nonet_notify_dialog_bt_ok));
    }
}
