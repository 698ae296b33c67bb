/*
 * Robolectric tests for launches that a caller starts for a result, chosen by the "action" extra:
 * 1 streams an Experience passed in the intent, 2 plays a download by "ID", and 3 plays a packaged
 * video named by "video". Most tests wait until the activity finishes, then read the "status"
 * extra of its RESULT_OK result intent. The downloaded cases first run an online session from
 * OfflineTest to fill the download manifest. One test drives EventSequencer directly, without a
 * host.
 */
package com.selrerel.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.selrerel.androidclient.EventSequencer;
import com.selrerel.serverapi.Experience;
import com.selrerel.serverapi.serialization.ExperienceFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StubServer;
import standin.Host;

/** Jobs 4-6: the three direct launches a caller starts for a result. */
@RunWith(RobolectricTestRunner.class)
public class DirectLaunchTest {
    private Host host;
    /**
     * A second StubServer, started only by experience() and stopped in close alongside the host.
     */
    private StubServer source;

    @After
    public void close() {
        if (host != null) host.close();
        if (source != null) source.stop();
    }

    private boolean finished(long ms) {
        // Polls until the activity has called finish, which each direct launch does once it has
        // set its result.
        return host.waitFor(() -> host.activity.isFinishing(), ms);
    }

    private String status() {
        // Asserting RESULT_OK first means a cancelled or unset result fails here instead of
        // returning a null status.
        assertEquals(Activity.RESULT_OK, shadowOf(host.activity).getResultCode());
        return shadowOf(host.activity).getResultIntent().getStringExtra("status");
    }

    /** The experience as the caller had it from the server (its own fetch, so its own server). */
    private Experience experience(String slug) throws Exception {
        source = StubServer.start(0);
        // Serializes the catalogue entry with Gson, puts this server's base URL in place of the
        // "{base}" placeholder, and rebuilds an Experience through ExperienceFactory from the
        // reparsed JSON.
        String json = new Gson().toJson(source.getCatalogue().find(slug)).replace("{base}", source.getBaseUrl());
        return ExperienceFactory.getInstance().fromJson(JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    public void sequenceDestroyedBeforeItsEventLoadsTakesItsLateCalls() {
        EventSequencer sequencer = new EventSequencer();
        EventSequencer.SequencedEvent event = new EventSequencer.SequencedEvent() {
            @Override
            public boolean isAsync() {
                return true;
            }
        };
        // Order matters: queue an async event, destroy the sequencer, and only then report loading
        // complete and stop. The test has no assertions, so it passes if none of these late calls
        // throws.
        sequencer.queueEvent(event);
        sequencer.destroy(); // the scene goes before its event has loaded
        event.loadingComplete();
        sequencer.stop();
    }

    @Test
    public void streamedExperiencePlaysThenShowsPreviewComplete() throws Exception {
        host = Host.launch(Host.launcher().putExtra("action", 1).putExtra("Experience", experience("ocean-dive")).putExtra("origin", "caller"));
        assertTrue(host.waitFor(() -> host.screen().toString().contains("Preview complete"), 20000));
        // Result extras are already set while the activity is still showing the preview screen.
        assertTrue(shadowOf(host.activity).getResultIntent().getBooleanExtra("showPostRoll", false));
        assertFalse(host.activity.isFinishing());
    }

    @Test
    public void streamedLaunchWithoutItsExperienceShowsNothingAndSetsNoResult() throws Exception {
        host = Host.launch(Host.launcher().putExtra("action", 1));
        // Without the Experience extra nothing starts: after 1.5 s the activity is still open, the
        // result stays RESULT_CANCELED, and no onboarding view appears.
        host.pump(1500);
        assertFalse(host.activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(host.activity).getResultCode());
        assertNull(host.find("OnboardView"));
    }

    @Test
    @Config(shadows = standin.ShadowDownloadManagerStandIn.class)
    public void downloadedExperiencePlaysAndAnUnknownIdFallsBackToTheFirstDownload() throws Exception {
        // Needs the shadow from this method's @Config, since the helper downloads through it in a
        // host of its own.
        OfflineTest.downloadOceanDiveAndStop();
        host = Host.launch(Host.launcher().putExtra("action", 2).putExtra("ID", "e00000000000000000000201"));
        assertTrue(finished(20000));
        assertEquals("complete", status());
        host.close();

        // An ID not in the manifest still ends "complete", because the first downloaded experience
        // plays instead.
        host = Host.launch(Host.launcher().putExtra("action", 2).putExtra("ID", "no-such-id"));
        assertTrue(finished(20000));
        assertEquals("complete", status());
    }

    @Test
    public void downloadedLaunchWithNothingDownloadedEndsNotFound() throws Exception {
        host = Host.launch(Host.launcher().putExtra("action", 2).putExtra("ID", "e00000000000000000000201"));
        assertTrue(finished(10000));
        assertEquals("not found", status());
    }

    @Test
    public void downloadedLaunchAfterAnOnlineStartThatDownloadedNothingEndsNotFound() throws Exception {
        host = Host.launch(null); // online: leaving saves the catalogue with its empty download channel
        host.click(host.await("clearButton", 20000));
        host.click(host.await("cancelButton", 10000)); // the promoted experience's dialog
        assertTrue(Act.shows(host, "titleView", "Featured", 10000));
        host.close();

        // An ID other than Ocean Dive's, asked for after a session that downloaded nothing.
        host = Host.launch(Host.launcher().putExtra("action", 2).putExtra("ID", "e00000000000000000000219"));
        assertTrue(finished(10000));
        assertEquals("not found", status());
    }

    @Test
    public void packagedVideoPlaysToTheEnd() throws Exception {
        host = Host.launch(Host.launcher().putExtra("action", 3).putExtra("video", "packaged"));
        assertTrue(finished(20000));
        assertEquals("complete", status());
    }

    @Test
    public void packagedLaunchWithAMissingOrNoNameEndsWithItsStatus() throws Exception {
        host = Host.launch(Host.launcher().putExtra("action", 3).putExtra("video", "trailer"));
        assertTrue(finished(10000));
        // The missing video's name leads the status text; with no "video" extra at all the status
        // changes.
        assertEquals("trailer video not available", status());
        host.close();

        host = Host.launch(Host.launcher().putExtra("action", 3));
        assertTrue(finished(10000));
        assertEquals("video not specified", status());
    }
}
