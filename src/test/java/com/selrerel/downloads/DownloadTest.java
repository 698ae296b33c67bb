/*
 * Robolectric tests that start the app through a Host, walk it to Ocean Dive's details view and
 * tap its download button, then check the outcome from several sides: the downloads recorded by
 * ShadowDownloadManagerStandIn, the files in the external cache, the manifest's entry,
 * notifications and stored preferences. The static helpers details, click, allDone, entry and app
 * are also used by DownloadManagerTest, so their behaviour is shared by both suites. Before each
 * test, pace resets the shadow's static state and pacing. After each test, close shuts the host.
 */
package com.selrerel.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.selrerel.androidclient.DownloadCache;
import com.selrerel.androidclient.DownloadExperience;
import com.selrerel.androidclient.MoviePlayerScene;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.uicontrols.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import standin.Host;
import standin.ShadowDownloadManagerStandIn;
import standin.ShadowDownloadManagerStandIn.Download;

/** Job 17: downloading an experience from its details view, and the rules before it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDownloadManagerStandIn.class)
public class DownloadTest {
    /**
     * Experience ID that entry() matches in the manifest; it is also the folder name under the
     * external cache's "videos/" directory.
     */
    static final String OCEAN_DIVE = "e00000000000000000000201";
    private Host host;

    @Before
    public void pace() {
        // stepDelayMs and chunkBytes are static, and single tests raise them (2000 ms, 1024
        // bytes), so both are set again here or one test's pacing would carry into the next.
        ShadowDownloadManagerStandIn.reset(); // Robolectric calls the @Resetter of its own shadows only
        ShadowDownloadManagerStandIn.stepDelayMs = 250;
        ShadowDownloadManagerStandIn.chunkBytes = 4096;
    }

    @After
    public void close() {
        // host stays null when a test fails before details() or Host.launch returns.
        if (host != null) host.close();
    }

    /** Home screen past the tutorial and the hero dialog, then Ocean Dive's details view. */
    static Host details() throws Exception {
        // Launches with no intent; the first tap clears the tutorial, the second dismisses the
        // hero dialog, and experience0 is the home screen's first tile, which these tests expect
        // to be Ocean Dive.
        Host h = Host.launch(null);
        click(h, "clearButton", 20000);
        click(h, "cancelButton", 10000);
        click(h, "experience0", 10000);
        return h;
    }

    /** Waits for the view, gazes at it and taps; fails with what the screen shows when it doesn't come. */
    static void click(Host h, String name, long ms) {
        // await gives null on timeout, so the assertion below fails with the screen dump in its
        // message instead of a bare null.
        com.selrerel.uicontrols.View v = h.await(name, ms);
        assertNotNull(name + " in " + h.screen(), v);
        h.click(v);
    }

    static boolean allDone() {
        List<Download> d = ShadowDownloadManagerStandIn.getDownloads();
        // True only for exactly two downloads, the video and the model, both successful; a failed,
        // pending or extra request keeps it false, so waitFor goes on polling.
        return d.size() == 2 && d.stream().allMatch(x -> x.status == DownloadManager.STATUS_SUCCESSFUL);
    }

    static DownloadExperience entry(Host h) {
        // Runs on the GL thread through onGl and yields null when the manifest has no Ocean Dive
        // entry, which the out-of-space test asserts.
        return h.onGl(() -> h.activity.getManifestManager().getArrayList().stream()
                .filter(d -> d.getExperienceID().equals(OCEAN_DIVE)).findFirst().orElse(null));
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void downloadButtonFetchesVideoAndModelThenPlaysTheFileOffline() throws Exception {
        host = details();
        host.click(host.await("DownloadButton", 10000));

        // the dialog follows the progress, the top bar's indicator runs
        assertNotNull(host.await("DownloadMessageBox", 5000));
        assertNotNull(host.find("downloadIndicator"));
        assertTrue(host.waitFor(DownloadTest::allDone, 30000));
        assertTrue(host.waitFor(() -> "100%".equals(((TextView) host.find("textValue")).getText()), 5000));

        // the video and the model went to the external cache; the model then into the download cache
        File dir = new File(app().getExternalCacheDir(), "videos/" + OCEAN_DIVE);
        // The order matters: the video is requested before the model, both under the experience's
        // folder.
        assertEquals(List.of(dir + "/clip_blue.mp4", dir + "/ocean_dive.nvm"), ShadowDownloadManagerStandIn.getDownloads()
                .stream().map(d -> d.file.getPath()).collect(Collectors.toList()));
        // Polled, because the model reaches the download cache only after its download ends; 40901
        // and 2257 are the exact byte sizes the files must have.
        assertTrue(host.waitFor(() -> new File(DownloadCache.getInstance().getCacheDir(), "ocean_dive.nvm").length() == 40901, 5000));
        assertEquals(2257, new File(dir, "clip_blue.mp4").length());
        assertTrue(host.waitFor(() -> entry(host).getDownloadState() == DownloadExperience.DL_COMPLETE, 5000));
        assertTrue(new File(app().getExternalCacheDir(), "dlmanifest.vrdat").length() > 0);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.waitFor(() -> shadowOf(nm).size() == 1, 5000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app().getString(R.string.notification_dl_title), n.extras.getString(Notification.EXTRA_TITLE));

        // offline, the Downloads channel holds it and it plays from the file, with no request to the server
        host.close();
        // The host is closed first so that the relaunch below starts with no active network.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host = Host.launch(null);
        // Screen lines are matched with their leading spaces, which show how deep each view sits,
        // so a change in view nesting breaks these checks.
        assertTrue(host.waitFor(() -> host.screen().contains("          titleView: DOWNLOADS"), 20000));
        assertTrue(host.waitFor(() -> host.screen().contains("            TitleView: Ocean Dive"), 10000));
        host.click(host.await("experience0", 5000));
        host.click(host.await("PlayButton", 10000));
        assertTrue(host.waitFor(() -> SceneManager.getCurrentScene() instanceof MoviePlayerScene
                && ((MoviePlayerScene) SceneManager.getCurrentScene()).getVideoTime() > 0, 10000));
        // Proves playback used the local file: no request to the stub server named the video.
        assertFalse(host.server.getRequests().toString().contains("clip_blue"));
    }

    @Test
    public void downloadThatFailsIsNotMarkedFinished() throws Exception {
        ShadowDownloadManagerStandIn.stepDelayMs = 2000; // the server is gone before the first request
        host = details();
        host.click(host.await("DownloadButton", 10000));
        // Stopped right after the tap, while the first step is still waiting, so at least one
        // download must end STATUS_FAILED.
        host.server.stop();
        assertTrue(host.waitFor(() -> ShadowDownloadManagerStandIn.getDownloads().stream()
                .anyMatch(d -> d.status == DownloadManager.STATUS_FAILED), 20000));
        // Gives the app time to handle the failure before the manifest is read.
        host.pump(2000);
        DownloadExperience failed = entry(host);
        // Either outcome passes: no entry at all, or an entry whose state is anything but
        // DL_COMPLETE.
        assertTrue(failed == null || failed.getDownloadState() != DownloadExperience.DL_COMPLETE);
    }

    static android.content.SharedPreferences prefs() {
        // Preference file named by a string resource in private mode; the Wi-Fi test reads the
        // "DownloadWifiOnly" key from it.
        return app().getSharedPreferences(app().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    @Test
    public void wifiOnlyBoxHoldsTheDownloadWithoutWifiAndTheManagersCheckboxStoresTheSetting() throws Exception {
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        host = details();
        host.click(host.await("DownloadButton", 10000));
        assertTrue(host.waitFor(() -> host.screen().contains("  messageBoxTitle: Wi-Fi only"), 5000));
        // With Wi-Fi off, the box appears and no request reaches the download manager.
        assertTrue(ShadowDownloadManagerStandIn.getDownloads().isEmpty());

        // its second button opens the download manager, where the box is ticked; unticking it is stored
        host.click(host.await("button2", 5000));
        com.selrerel.uicontrols.CheckBoxView box = (com.selrerel.uicontrols.CheckBoxView) host.await("downloadWifiOnly", 5000);
        assertTrue(box.isChecked());
        host.click(box);
        // The default passed here is true, so reading false proves the untick was written.
        assertFalse(prefs().getBoolean("DownloadWifiOnly", true));
    }

    @Test
    public void downloadLargerThanTheFreeSpaceIsDroppedWithAnOutOfSpaceBox() throws Exception {
        ShadowDownloadManagerStandIn.stepDelayMs = 1000; // the watcher sees the size before the end
        ShadowDownloadManagerStandIn.chunkBytes = 1024;
        // Registers 1000 blocks with zero free and zero available, so any size the watcher reads
        // exceeds the free space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
        host = details();
        host.click(host.await("DownloadButton", 10000));
        assertTrue(host.waitFor(() -> host.screen().contains("  messageBoxTitle: Out of space"), 10000));
        // The started downloads are removed again, and no manifest entry remains.
        assertTrue(ShadowDownloadManagerStandIn.getDownloads().isEmpty());
        assertEquals(null, entry(host));
        host.click(host.await("button2", 5000));
        assertTrue(host.waitFor(() -> host.find("messageBoxTitle") == null, 5000));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // No completion notification is posted for a dropped download.
        assertEquals(0, shadowOf(nm).size());
    }
}
