/*
 * Starts the app against a stub server through Host and checks what the home scene's first
 * appearance triggers. The tests set the server's version and config replies before clearing the
 * tutorial, because clearing it is what brings up the home scene and its check. They then check
 * three outcomes: config values written into Configuration's static fields, a required update's
 * message box finishing the activity, and an unreachable server's EXIT/RETRY box. Each test
 * launches its own Host, and close() tears it down and resets the Configuration statics so no test
 * sees another's values.
 */
package com.selrerel.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonPrimitive;
import com.selrerel.androidclient.Configuration;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.StubServer;
import standin.Host;

/** Job 2: the server's version check and config fetch on the first appearance of the home scene. */
@RunWith(RobolectricTestRunner.class)
public class VersionConfigTest {
    /**
     * Assigned by each test; close() closes it only if a test got as far as launching.
     */
    private Host host;
    /**
     * Set only by the retry test: a fresh StubServer on the old port, which close() must stop as
     * well.
     */
    private StubServer restarted;

    @After
    public void close() {
        // Each null check covers a test that failed before launching or never restarted a server.
        if (host != null) host.close();
        if (restarted != null) restarted.stop();
        // Configuration holds statics: give the next test the values the app ships with
        Configuration.PRE_ROLL_INTERMISSION_COUNT = 2;
        Configuration.FPS_FIX_ENABLED = true;
    }

    /**
     * Reads the text of the button's "ButtonText" child through host.onGl; a child that is not a
     * TextView fails the cast.
     */
    private String label(View button) {
        return host.onGl(() -> ((TextView) button.findChildByName("ButtonText")).getText());
    }

    @Test
    public void configValuesReachConfigurationAfterTheVersionCheck() throws Exception {
        host = Host.launch(null);
        host.server.setVersion(true, false, "A new version is out"); // not required: the app carries on
        // The reply is set before the tutorial is cleared, since the fetch follows the check that
        // clearing it starts.
        host.server.setConfig("preroll_intermission", new JsonPrimitive(5));
        // Sent as the string "false", yet it must still clear the boolean flag.
        host.server.setConfig("use_fps_fix", new JsonPrimitive("false"));
        host.click(host.await("clearButton", 20000)); // the first start's tutorial
        assertNotNull(host.await("TopBarView", 15000));
        // Polled, because the values land in Configuration some time after the home scene shows.
        assertTrue(host.waitFor(() -> Configuration.PRE_ROLL_INTERMISSION_COUNT == 5 && !Configuration.FPS_FIX_ENABLED, 5000));
        List<String> requests = host.server.getRequests();
        // Requires the config fetch to come after the version request in the server's log.
        assertTrue(requests.indexOf("GET /version") < requests.indexOf("GET /config"));
    }

    @Test
    public void requiredUpdateBlocksTheAppAndItsButtonFinishesTheActivity() throws Exception {
        host = Host.launch(null);
        host.server.setVersion(true, true, "Please update to keep watching");
        host.click(host.await("clearButton", 20000)); // the first start's tutorial
        assertTrue(Act.shows(host, "messageBoxText", "Please update to keep watching", 15000));
        // The second button of the blocking box is the one that must finish the activity.
        host.click(host.find("button2"));
        assertTrue(host.waitFor(() -> host.activity.isFinishing(), 5000));
        // A required update stops the launch before any config fetch.
        assertFalse(host.server.getRequests().contains("GET /config"));
    }

    @Test
    public void versionErrorOffersExitAndRetryTriesAgain() throws Exception {
        host = Host.launch(null);
        // Kept before stopping, so the replacement server listens where the app already points.
        int port = host.server.getPort();
        host.server.stop(); // the server is unreachable when the check is made
        host.click(host.await("clearButton", 20000)); // the first start's tutorial
        assertTrue(Act.shows(host, "messageBoxTitle", "Cannot find server", 15000));
        assertEquals("EXIT", label(host.find("button1")));
        assertEquals("RETRY", label(host.find("button2")));

        restarted = StubServer.start(port); // back again
        host.click(host.find("button2"));
        assertNotNull(host.await("TopBarView", 15000));
        // The retried check is read from the new server's log, not the stopped one's.
        assertTrue(restarted.getRequests().contains("GET /version"));
    }
}
