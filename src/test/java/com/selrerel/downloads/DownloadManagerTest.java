package com.selrerel.downloads;

import static com.selrerel.downloads.DownloadTest.OCEAN_DIVE;
import static com.selrerel.downloads.DownloadTest.app;
import static com.selrerel.downloads.DownloadTest.click;
import static com.selrerel.downloads.DownloadTest.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;

import com.selrerel.androidclient.MoviePlayerScene;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.uicontrols.TextView;
import com.selrerel.views.DownloadManagerView;

import org.gearvrf.GVRSceneObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

import standin.Host;
import standin.ShadowDownloadManagerStandIn;

/** Job 18: the download manager, reached from the account menu or the download dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDownloadManagerStandIn.class)
public class DownloadManagerTest {
    private Host host;
    private final File dir = new File(app().getExternalCacheDir(), "videos/" + OCEAN_DIVE);

    @Before
    public void pace() {
        ShadowDownloadManagerStandIn.reset(); // Robolectric calls the @Resetter of its own shadows only
        ShadowDownloadManagerStandIn.stepDelayMs = 250;
        ShadowDownloadManagerStandIn.chunkBytes = 4096;
    }

    @After
    public void close() {
        if (host != null) host.close();
    }

    /** The text of a view of the manager, also of one it keeps from input (title, percentage). */
    private String text(String name) {
        return host.onGl(() -> {
            GVRSceneObject o = SceneManager.getCurrentScene().findViewByName(name);
            return o instanceof TextView ? ((TextView) o).getText() : null;
        });
    }

    /** The experiences that the manager hands to the browse view when its selected download is tapped. */
    private List<?> library() {
        return host.onGl(() -> {
            try {
                java.lang.reflect.Field f = DownloadManagerView.class.getDeclaredField("downloadExperienceList");
                f.setAccessible(true);
                return (List<?>) f.get(SceneManager.getCurrentScene().findViewByName("DownloadManagerView"));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void accountMenuOpensTheListWhereViewNowPlaysAndDeleteRemovesTheFinishedDownload() throws Exception {
        host = DownloadTest.details();
        click(host, "DownloadButton", 10000);
        assertTrue(host.waitFor(DownloadTest::allDone, 30000));
        click(host, "button2", 5000); // close the download dialog
        host.key(android.view.KeyEvent.KEYCODE_BACK);
        click(host, "SandwichMenu", 10000);
        click(host, "manageDownloadsButton", 5000);

        assertTrue(host.waitFor(() -> "Ocean Dive".equals(text("experienceTitle")), 5000));
        assertEquals("ON DEVICE", text("percentComplete"));
        assertEquals("25% Free", text("freeSpaceText")); // 1 GiB of 4 GiB
        assertTrue(host.screen().toString().contains(": Ocean Dive") && !host.screen().toString().contains("NO DOWNLOADS"));

        click(host, "viewNowButton", 5000);
        assertTrue(host.waitFor(() -> SceneManager.getCurrentScene() instanceof MoviePlayerScene, 5000));
        assertTrue(host.waitFor(() -> ShadowLog.getLogsForTag("AnalyticsTest").stream().anyMatch(l -> l.msg.contains("content_type=download")
                && l.msg.contains("event_data=start") && l.msg.contains("video_origin=manage_downloads")), 5000));
        // at the end of the 3 s clip the player returns to the manager
        assertTrue(host.waitFor(() -> !(SceneManager.getCurrentScene() instanceof MoviePlayerScene), 10000));
        host.key(android.view.KeyEvent.KEYCODE_BACK); // out of the manager and in again
        click(host, "manageDownloadsButton", 5000);
        assertTrue(host.waitFor(() -> "Ocean Dive".equals(text("experienceTitle")), 5000));
        assertEquals(1, library().size()); // the list that the browse view gets holds the download once

        click(host, "deleteButton", 5000);
        assertTrue(host.waitFor(() -> host.screen().contains("  messageBoxTitle: Delete video"), 5000));
        click(host, "button2", 5000);
        assertTrue(host.waitFor(() -> entry(host) == null, 5000));
        assertFalse(new File(dir, "clip_blue.mp4").exists());
        assertTrue(host.waitFor(() -> host.screen().contains("    noDownloadsText: NO DOWNLOADS"), 5000));
    }

    @Test
    public void deletingARunningDownloadCancelsItInTheDownloadManager() throws Exception {
        ShadowDownloadManagerStandIn.stepDelayMs = 1000;
        ShadowDownloadManagerStandIn.chunkBytes = 128; // the video (2257 bytes) takes ~18 s
        host = DownloadTest.details();
        click(host, "DownloadButton", 10000);
        click(host, "button1", 5000); // MANAGE DOWNLOADS
        assertTrue(host.waitFor(() -> String.valueOf(text("percentComplete")).endsWith("% COMPLETE"), 8000));

        click(host, "deleteButton", 5000);
        assertTrue(host.waitFor(() -> host.screen().contains("  messageBoxTitle: Cancel download"), 5000));
        assertEquals(DownloadManager.STATUS_RUNNING, ShadowDownloadManagerStandIn.getDownloads().get(0).status);
        click(host, "button2", 5000); // CANCEL DOWNLOAD
        // the video's request is removed from DownloadManager (the model's runs on, as the app leaves it)
        assertTrue(host.waitFor(() -> ShadowDownloadManagerStandIn.getDownloads().stream()
                .noneMatch(d -> d.uri.toString().endsWith("clip_blue.mp4")), 5000));
        assertNull(entry(host));
        assertFalse(new File(dir, "clip_blue.mp4").exists());
        assertTrue(ShadowLog.getLogsForTag("AnalyticsTest").stream().anyMatch(l -> l.msg.contains("event_type=download")
                && l.msg.contains("event_data=delete")));
    }
}
