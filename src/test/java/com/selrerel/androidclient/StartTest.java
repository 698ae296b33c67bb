package com.selrerel.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selrerel.uicontrols.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

/** Job 1: the normal start, from the launcher intent to the home screen with the server's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void firstStartShowsOnboardingThenTheHomeScreenWithTheServersChannels() throws Exception {
        host = Host.launch(null);

        // a first start shows the tutorial; its button leads on to the home screen
        host.click(host.await("clearButton", 20000));
        assertNotNull(host.await("TopBarView", 10000));
        // the promoted experience's dialog comes first; "later" closes it
        host.click(host.await("cancelButton", 10000));

        TextView channel = (TextView) host.await("titleView", 10000);
        assertEquals("FEATURED", channel.getText());
        assertTrue(host.waitFor(() -> host.screen().contains("            TitleView: Ocean Dive"), 10000));
        assertTrue(host.server.getRequests().toString().contains("/channels/_main"));
    }
}
