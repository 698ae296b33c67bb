package com.selrerel.launch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.selrerel.androidclient.DownloadExperience;
import com.selrerel.serverapi.ExperienceManager;
import com.selrerel.views.ChannelButtonView;

import org.gearvrf.GVRSceneObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;


import standin.Host;
import standin.ShadowDownloadManagerStandIn;

/** Job 3: an offline start shows what the last online stop cached. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = standin.ShadowDownloadManagerStandIn.class)
public class OfflineTest {
    private Host host;

    @Before
    public void newProcess() {
        // these statics live as long as the process; each test stands for a fresh one
        ReflectionHelpers.setStaticField(ExperienceManager.class, "hasDownloads", false);
    }

    @After
    public void close() {
        if (host != null) host.close();
    }

    /** An online session: the user opens Ocean Dive from a link, downloads it, and leaves the app. */
    static void downloadOceanDiveAndStop() throws Exception {
        ShadowDownloadManagerStandIn.reset();
        Host h = Host.launch(Host.launcher().setData(Uri.parse("selrerel://selrerel.example/x/experience/ocean-dive")));
        try {
            h.click(h.await("clearButton", 20000)); // the first start's tutorial
            h.click(h.await("DownloadButton", 15000));
            // the movie, then its 3D model
            assertTrue("download", h.waitFor(() -> !h.activity.getMovieDownloader().isDownloading()
                    && h.activity.getManifestManager().getExperienceDownloadState("e00000000000000000000201") == DownloadExperience.DL_COMPLETE, 20000));
        } finally {
            h.close();
        }
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The enabled channel button of the carousel showing that channel, or null. */
    private ChannelButtonView channelButton(String channelName) {
        return host.onGl(() -> find(host.find("ChannelsCarousel"), channelName));
    }

    private static ChannelButtonView find(GVRSceneObject o, String channelName) {
        if (o == null || !o.isEnabled()) return null;
        if (o instanceof ChannelButtonView && ((ChannelButtonView) o).getExperience() != null
                && channelName.equals(((ChannelButtonView) o).getExperience().getName())) return (ChannelButtonView) o;
        for (GVRSceneObject c : o.getChildren()) {
            ChannelButtonView found = find(c, channelName);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void offlineStartShowsTheDownloadsFromTheLastOnlineStop() throws Exception {
        downloadOceanDiveAndStop();
        goOffline();
        host = Host.launch(null);
        assertTrue(Act.shows(host, "titleView", "Downloads", 20000));
        assertTrue(host.waitFor(() -> host.screen().toString().contains("TitleView: Ocean Dive"), 5000));
        assertFalse(host.server.getRequests().contains("GET /version")); // no server check offline

        // a channel kept from the online session lists its experiences, which can't be played offline
        assertTrue(host.waitFor(() -> channelButton("Featured") != null, 5000));
        host.click(channelButton("Featured"));
        assertTrue(Act.shows(host, "titleView", "Featured", 5000));
        host.click(host.await("experience1", 5000));
        assertTrue(Act.shows(host, "messageBoxTitle", "Offline", 5000));
    }

    @Test
    public void offlineWithNothingKeptOffersExitAndRetry() throws Exception {
        goOffline();
        host = Host.launch(null);
        host.click(host.await("clearButton", 20000)); // the first start's tutorial
        assertTrue(Act.shows(host, "messageBoxTitle", "Cannot find server", 15000));
        host.click(host.find("button1"));
        assertTrue(host.waitFor(() -> host.activity.isFinishing(), 5000));
    }
}
