package com.selrerel.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.google.gson.JsonPrimitive;
import com.selrerel.analytics.MovieTracker;
import com.selrerel.androidclient.MoviePlayerScene;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import standin.Host;

/** Jobs 11-16: playing a movie, its controls, prerolls, next up and skipping, captions, camera-view switching. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    // Job 11

    @Test
    public void theDetailsViewsPlayButtonPlaysTheStereoVideoToItsEnd() throws Exception {
        home("cancelButton");
        play("experience0"); // Ocean Dive, stereo: android.media.MediaPlayer, 3 s
        assertTrue(watch(() -> videoTime() > 0, 15000));
        assertTrue(host.server.getRequests().contains("GET /media/video/clip_blue.mp4"));
        assertNotNull(host.await("NextUp", 10000)); // at its end the next experience is offered
        assertTrue(host.waitFor(() -> !analytics("event_data=stop").isEmpty(), 5000));
        assertEquals(1, analytics("event_data=stop", "content_id=e00000000000000000000201", "video_completed=true",
                "video_time=3", "video_time_left=0").size());
    }

    @Test
    public void aMissingVideoShowsMediaUnavailableWhoseRetryTriesAgainAndGoHomeLeaves() throws Exception {
        host = Host.launch(null);
        host.server.getCatalogue().find("ocean-dive").getAsJsonArray("videos").get(0).getAsJsonObject()
                .addProperty("streamUrl", "{base}/media/video/missing.mp4");
        host.click(host.await("clearButton", 20000));
        host.click(host.await("watchNowButton", 10000)); // the promoted experience's dialog
        TextView title = (TextView) host.await("messageBoxTitle", 15000);
        assertNotNull(title);
        assertTrue(title.getText(), title.getText().toLowerCase().contains("unavailable"));
        host.click(host.await("button2", 5000)); // retry
        assertTrue(host.waitFor(() -> host.server.getRequests().stream()
                .filter(r -> r.equals("GET /media/video/missing.mp4")).count() >= 2, 10000));
        host.click(host.await("button1", 10000)); // go home
        assertTrue(host.waitFor(() -> !playing(), 5000));
        assertFalse(host.screen().toString().contains("messageBoxTitle"));
    }

    // Job 12

    @Test
    public void theControlsPauseSkipSeekAndGoHomeAndATapTogglesThem() throws Exception {
        home("cancelButton");
        play("experience0"); // Ocean Dive, 3 s
        assertTrue(watch(() -> host.find("playButton") != null, 15000)); // shown as it starts
        press("playButton"); // pause
        long paused = videoTime();
        host.pump(500);
        assertEquals(paused, videoTime());
        tapNowhere();
        assertTrue(host.waitFor(() -> host.find("playButton") == null, 3000));
        tapNowhere();
        assertNotNull(host.await("playButton", 3000));
        press("fastForward"); // +30 s: clamped to the end, still paused
        assertTrue(host.waitFor(() -> videoTime() == 3000, 3000));
        press("rewind"); // -10 s: back to the start, playing once its seek completes
        assertTrue(host.waitFor(() -> videoTime() > 0 && videoTime() < 1000, 3000));
        press("playButton"); // pause again
        press("transportBarButton"); // gazed at the bar's middle
        assertTrue(host.waitFor(() -> Math.abs(videoTime() - 1500) < 200, 3000));
        press("homeButton");
        assertNotNull(host.await("PlayButton", 5000)); // back on the details view
        assertFalse(playing());

        for (String button : new String[] {"hide_controls", "show_controls", "fast_forward", "rewind", "seek"}) {
            assertEquals(button, 1, analytics("button_name=" + button, "button_screen=movie_player").size());
        }
        assertEquals(2, analytics("button_name=pause", "button_screen=movie_player").size());
        assertEquals(2, analytics("event_data=pause", "content_id=e00000000000000000000201").size());
        assertEquals(1, analytics("event_data=seek", "video_seek_to=1").size());
    }

    // Job 13

    @Test
    public void thePrerollPlaysFirstThenNotAgainUntilTheIntermissionHasPassed() throws Exception {
        home("cancelButton");
        play("experience2"); // Mountain Ride: preroll v203p (2 s), then v203 (4 s); preroll_intermission 2
        assertTrue(watch(() -> analytics("event_data=start", "video_id=v203").size() == 1, 20000));
        List<String> starts = analytics("event_data=start");
        assertEquals(1, analytics("event_data=start", "video_id=v203p").size());
        assertTrue(starts.indexOf(analytics("event_data=start", "video_id=v203p").get(0))
                < starts.indexOf(analytics("event_data=start", "video_id=v203").get(0)));
        for (int i = 0; i < 3 && host.await("PlayButton", 1000) == null; i++) {
            host.key(KeyEvent.KEYCODE_BACK); // the first press may only hide the controls
        }
        host.click(host.await("PlayButton", 10000)); // the second play: no preroll
        assertTrue(watch(() -> analytics("event_data=start", "video_id=v203").size() == 2, 15000));
        assertEquals(1, analytics("event_data=start", "video_id=v203p").size());
    }

    // Job 14

    @Test
    public void nextUpOffersTheNextExperienceAndSkipStartsIt() throws Exception {
        home("cancelButton");
        play("experience0"); // Ocean Dive (3 s); next in the channel: Mountain Ride
        assertTrue(watch(() -> host.find("nextUpDescription") != null, 15000));
        TextView description = (TextView) host.find("nextUpDescription");
        assertTrue(description.getText(), description.getText().contains("Mountain Ride"));
        press("nextUpSkipNow");
        assertTrue(watch(() -> !analytics("event_data=start", "video_id=v203p").isEmpty(), 10000));
        assertEquals(1, analytics("event_data=next_video", "launch_action=click",
                "next_content_id=e00000000000000000000203").size());
    }

    @Test
    public void cancelStopsTheNextUpCountdown() throws Exception {
        home("cancelButton");
        play("experience0");
        assertTrue(watch(() -> host.find("nextUpCancelAndCountdownButton") != null, 15000));
        press("nextUpCancelAndCountdownButton");
        assertTrue(host.waitFor(() -> host.find("NextUp") == null, 3000));
        host.pump(6000); // past the countdown
        assertTrue(playing());
        assertTrue(analytics("event_data=next_video").isEmpty());
        assertEquals(1, analytics("event_data=cancel", "cancel_reason=cancel_countdown").size());
    }

    @Test
    public void anAdvertShowsTheSkipAdvertCountdown() throws Exception {
        home("cancelButton");
        play("experience5"); // Sunny Juice, an ad of 2 s
        assertTrue(watch(() -> host.find("SkipAdvertView") != null, 15000));
        TextView wait = (TextView) host.await("skipTime", 3000);
        assertTrue(host.waitFor(() -> wait.getText().matches("\\d+"), 3000));
    }

    @Test
    public void theSizzleReelShowsItsSkipViewThenTheLogin() throws Exception {
        host = Host.launch(null);
        host.server.setConfig("force_login", new JsonPrimitive("true"));
        host.click(host.await("clearButton", 20000));
        assertNotNull(host.await("SkipSizzleView", 15000));
        assertTrue(playing());
        assertTrue(host.waitFor(() -> !playing(), 10000));
    }

    // Job 15

    @Test
    public void theSubtitleCuesOfAnHlsStreamShowAsCaptions() throws Exception {
        home("cancelButton");
        play("experience3"); // City Lights: mono, HLS with an English SUBTITLES rendition
        assertTrue(watch(() -> host.find("ccButton") != null, 15000));
        TextView text = (TextView) host.await("ccText", 5000);
        assertTrue(host.waitFor(() -> text.getText().contains("The old town wakes up at dusk."), 5000));
        press("playButton"); // ExoMoviePlayer pauses
        long paused = videoTime();
        host.pump(500);
        assertEquals(paused, videoTime());
        press("playButton"); // and resumes
        assertTrue(host.waitFor(() -> videoTime() > paused, 3000));
        assertTrue(host.waitFor(() -> text.getText().contains("Lanterns light the river path."), 5000));
        assertTrue(host.server.getRequests().contains("GET /media/hls/city_lights_en.vtt"));
    }

    // Job 16 (and job 14: ads are skipped in the queue)

    @Test
    public void theDesignsButtonsSwitchToTheirVideos() throws Exception {
        home("cancelButton");
        play("experience4"); // Regatta: bow, mast, chase boat
        // next up (shown as it starts) skips the advert (Sunny Juice) and the locked replay that follow in the channel
        assertTrue(watch(() -> host.find("nextUpDescription") != null, 15000));
        assertEquals("Jazz Night", ((TextView) host.find("nextUpDescription")).getText());
        // the design's buttons hide 1 s after they show unless gazed at; a tap shows them again
        for (int i = 0; i < 3 && analytics("event_data=viewswitch_change").isEmpty(); i++) {
            if (host.find("button1") == null) {
                tapNowhere();
            }
            press("button1");
        }
        assertTrue(watch(() -> !analytics("event_data=viewswitch_change", "video_id=v205b").isEmpty(), 5000));
        assertTrue(host.server.getRequests().contains("GET /media/video/clip_green.mp4"));
        assertTrue(host.server.getRequests().contains("GET /media/design/multiview_regatta.zip"));
    }

    /** A first start, past the tutorial; "cancelButton" or "watchNowButton" answers the hero dialog. */
    private void home(String heroButton) throws Exception {
        host = Host.launch(null);
        host.click(host.await("clearButton", 20000));
        host.click(host.await(heroButton, 10000));
    }

    /** Taps a tile of the home screen's experience carousel, then the details view's play button. */
    private void play(String tile) {
        host.click(host.await(tile, 10000));
        host.click(host.await("PlayButton", 10000));
    }

    /** Gazes at a shown view of the player and taps: unlike the onboarding and popup views they take input at once. */
    private void press(String name) {
        View view = host.await(name, 3000);
        assertNotNull(name, view);
        host.gazeAt(view);
        host.tap();
    }

    /** A tap of the controller's button while looking up at the sky, at no view. */
    private void tapNowhere() {
        host.onGl(() -> {
            host.gvr().getMainScene().getMainCameraRig().getHeadTransformObject().getTransform()
                    .setRotation(0.7071f, 0.7071f, 0, 0);
            return null;
        });
        host.pump(200);
        host.tap();
    }

    /** Waits for the condition; a "Slow connection" box (the NVM download measured slow) is answered "Try again". */
    private boolean watch(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!host.waitFor(condition, 500)) {
            View title = host.find("messageBoxTitle");
            if (title instanceof TextView && "Slow connection".equals(((TextView) title).getText())) {
                host.click(host.find("button2"));
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    private boolean playing() {
        return host.onGl(() -> SceneManager.getCurrentScene() instanceof MoviePlayerScene);
    }

    /** The current video's position (ms), -1 without a movie scene or a player. */
    private long videoTime() {
        return host.onGl(() -> SceneManager.getCurrentScene() instanceof MovieTracker.VideoTimeProvider
                ? ((MovieTracker.VideoTimeProvider) SceneManager.getCurrentScene()).getVideoTime() : -1L);
    }

    /** The analytics events the app queued, as it logs them ("{key=value, ...}"), holding all the given pairs. */
    private List<String> analytics(String... pairs) {
        return ShadowLog.getLogsForTag("AnalyticsTest").stream().map(l -> l.msg)
                .filter(m -> Arrays.stream(pairs).allMatch(p -> m.matches(".*[{ ]" + Pattern.quote(p) + "[,}].*")))
                .collect(Collectors.toList());
    }
}
