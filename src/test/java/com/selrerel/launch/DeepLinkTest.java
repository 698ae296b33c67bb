/*
 * Robolectric tests that start the app with ACTION_VIEW intents built by link(), both at launch
 * and through the running activity's controller, then wait with Act.shows for the experience or
 * channel title the link names. An unknown slug leaves the home screen in place, while the stub
 * server still records the lookup.
 */
package com.selrerel.launch;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/** Job 7: deep links into an experience or a channel, at start and through onNewIntent. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private Host host;

    @After
    public void close() {
        if (host != null) host.close();
    }

    static Intent link(String path) {
        return Host.launcher().setAction(Intent.ACTION_VIEW).setData(Uri.parse("selrerel://selrerel.example/x/" + path));
    }

    @Test
    public void experienceLinkOpensItsDetailsAtStartAndFromANewIntent() throws Exception {
        host = Host.launch(link("experience/ocean-dive"));
        host.click(host.await("clearButton", 20000)); // the first start's tutorial
        assertTrue(Act.shows(host, "ExperienceTitle", "Ocean Dive", 15000));

        // Delivers the second link to the activity that is already running, the onNewIntent path,
        // instead of a fresh launch.
        host.controller.newIntent(link("experience/jazz-night"));
        assertTrue(Act.shows(host, "ExperienceTitle", "Jazz Night", 15000));
    }

    @Test
    public void channelLinkSelectsThatChannel() throws Exception {
        host = Host.launch(link("channel/music-stage"));
        host.click(host.await("clearButton", 20000)); // the first start's tutorial
        host.click(host.await("cancelButton", 15000)); // the promoted experience's dialog comes first
        assertTrue(Act.shows(host, "titleView", "Music Stage", 15000));
    }

    @Test
    public void unknownExperienceLinkFallsBackToTheHomeScreen() throws Exception {
        host = Host.launch(link("experience/no-such-show"));
        host.click(host.await("clearButton", 20000)); // the first start's tutorial
        assertNotNull(host.await("cancelButton", 15000));
        assertNull(host.find("ExperienceTitle"));
        // The app still asked the server for the slug before falling back.
        assertTrue(host.server.getRequests().toString().contains("/contents/no-such-show"));
    }
}
