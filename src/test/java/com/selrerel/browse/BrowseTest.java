/*
 * Drives the app under Robolectric through Host, from a first start to the home screen, and checks
 * home browsing. It covers touchpad swipes and page helpers turning the channel and experience
 * carousels, the requests and media the server records, the hero dialog's promo, and the details
 * panel's play and download icons. Each test launches its own Host, mostly through home, and close
 * ends it afterwards. Helpers read the scene graph on the GL thread through host.onGl, and some
 * read private fields by reflection to learn which image or material a view uses. Assertions wait
 * with host.waitFor because loading and animations advance only while the host pumps.
 */
package com.selrerel.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrerel.androidclient.MoviePlayerScene;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.uicontrols.AndroidFrameView;
import com.selrerel.uicontrols.CarouselView;
import com.selrerel.uicontrols.ImageButtonView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.views.PageIndexControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMotionEvent;

import java.util.ArrayList;
import java.util.List;

import standin.Host;
import standin.ShadowDownloadManagerStandIn;

/** Jobs 8-10: home browsing, the promoted experience's hero dialog, experience details. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * The app under the current test; every test assigns it first, and close relies on that.
     */
    private Host host;

    /**
     * Runs after every test, so the launched app is shut down even when an assertion failed.
     */
    @After
    public void close() {
        host.close();
    }

    /**
     * Reaches home from a first start: clearButton ends the onboarding, and with throughHero the
     * hero dialog's cancelButton ("later") is pressed too; without it the dialog stays open for
     * the hero tests.
     */
    private void home(boolean throughHero) throws Exception {
        host = Host.launch(null);
        host.click(host.await("clearButton", 20000));
        if (throughHero) host.click(host.await("cancelButton", 30000));
    }

    /**
     * Gives null when no view has that name; a found view is cast to TextView, so the name must be
     * a text view's.
     */
    private String text(String name) {
        View v = host.find(name);
        return v == null ? null : ((TextView) v).getText();
    }

    /**
     * Plain substring match over every request recorded so far, so a path like "/channels/_main"
     * also matches any longer query on it.
     */
    private boolean requested(String part) {
        return host.server.getRequests().stream().anyMatch(r -> r.contains(part));
    }

    /**
     * The tests expect this above 59 after one page of six experiences and above 119 after two,
     * and near 0 after turning back.
     */
    private float rotation(String carousel) {
        return host.onGl(() -> ((CarouselView) host.find(carousel)).getCurrentRotation());
    }

    /** The enabled views of that name, in the order the renderer lists them. */
    private List<View> all(String name) {
        // Walks depth-first from the main scene's root on the GL thread, so the list is parent
        // before children and children in their list order.
        return host.onGl(() -> {
            List<View> out = new ArrayList<>();
            collect(host.gvr().getMainScene().getRoot(), name, out);
            return out;
        });
    }

    private static void collect(org.gearvrf.GVRSceneObject o, String name, List<View> out) {
        // A disabled object hides its whole subtree, so views on hidden panels never match.
        if (!o.isEnabled()) return;
        if (o instanceof View && name.equals(o.getName())) out.add((View) o);
        // Recurses over a copy of the child list rather than the live list.
        for (org.gearvrf.GVRSceneObject c : new ArrayList<>(o.getChildren())) collect(c, name, out);
    }

    /** The experience tile on the home screen whose title is that text. */
    private View tile(String title) {
        // Only the first enabled title in tree order counts; its parent is taken as the tile, and
        // null means no tile shows that title.
        for (View v : all("TitleView")) if (title.equals(((TextView) v).getText())) return (View) v.getParent();
        return null;
    }

    private String image(String button) throws Exception {
        java.lang.reflect.Field f = ImageButtonView.class.getDeclaredField("defaultImage");
        f.setAccessible(true);
        return (String) f.get(host.onGl(() -> host.find("ChannelBrowseView").findChildByName(button)));
    }

    /** Whether the page dots highlight that page, and only it. */
    private boolean dotsMark(int page) {
        // The selected material is read from the control by reflection before the GL-thread check
        // compares each dot's material against it by identity.
        View dots = host.find("pageIndexControl");
        Object hilite;
        try {
            java.lang.reflect.Field f = PageIndexControl.class.getDeclaredField("mSelectedMaterial");
            f.setAccessible(true);
            hilite = f.get(dots);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return host.onGl(() -> {
            List<org.gearvrf.GVRSceneObject> items = dots.getChildren();
            for (int i = 0; i < items.size(); i++) {
                // A dot fails when it is highlighted but not the page, or is the page but not
                // highlighted; the first mismatch ends the check.
                if ((items.get(i).getRenderData().getMaterial() == hilite) != (i == page)) return false;
            }
            // Catches a page past the last dot: with three unmarked dots and page 5 the loop finds
            // no mismatch, and 5 < 3 still gives false.
            return page < items.size();
        });
    }

    /** A swipe on the controller's touchpad, from x to x (0..1), while gazing at the view. */
    private void swipe(View at, float fromX, float toX) {
        // Gazing first makes the gesture apply to that view, as the controller's touchpad acts on
        // what is looked at.
        host.gazeAt(at);
        // One down time for every event keeps DOWN, MOVEs and UP one gesture.
        long down = SystemClock.uptimeMillis();
        touchpad(MotionEvent.ACTION_DOWN, down, fromX);
        // Ten MOVEs, 20 ms of pumping apart, step x evenly: from 0.9 to 0.1 they fall at 0.82,
        // 0.74, … 0.1 over about 200 ms.
        for (int i = 1; i <= 10; i++) {
            host.pump(20);
            touchpad(MotionEvent.ACTION_MOVE, down, fromX + (toX - fromX) * i / 10);
        }
        touchpad(MotionEvent.ACTION_UP, down, toX);
        // Pumps after the UP so the resulting carousel motion starts before the caller checks it.
        host.pump(300);
    }

    private void touchpad(int action, long down, float x) {
        // y stays at 0.5; only x carries the swipe, in the pad's 0..1 range.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 0.5f, 0);
        e.setSource(InputDevice.SOURCE_TOUCHPAD);
        // Dispatched through the activity so its own touch handling maps the event; the event is
        // recycled after, as obtain takes it from a pool.
        host.activity.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The device of the app's era (API < 32) moves a touchpad event by setLocation as any other; Robolectric at
     *  sdk 35 keeps touchpad (SOURCE_CLASS_POSITION) coordinates raw, so VROnlyActivity's screen mapping is lost. */
    @Implements(MotionEvent.class)
    public static class ShadowTouchpadMotionEvent extends ShadowMotionEvent {
        @Implementation
        protected static float nativeGetAxisValue(long ptr, int axis, int pointerIndex, int historyPos) {
            float v = ShadowMotionEvent.nativeGetAxisValue(ptr, axis, pointerIndex, historyPos);
            // Events whose source lacks the position class, and every axis past X and Y, pass
            // through unchanged.
            if ((nativeGetSource(ptr) & InputDevice.SOURCE_CLASS_POSITION) == 0 || axis > MotionEvent.AXIS_Y) return v;
            // Adds the offset that setLocation stored: a raw x of 0.9 with an x offset of 640
            // reads as 640.9.
            return v + (axis == MotionEvent.AXIS_X ? nativeGetXOffset(ptr) : nativeGetYOffset(ptr));
        }
    }

    /**
     * Needs the shadow above for touchpad coordinates and a landscape 1280×720 dp screen.
     */
    @Test
    @Config(shadows = ShadowTouchpadMotionEvent.class, qualifiers = "w1280dp-h720dp-land")
    public void touchpadSwipesTurnTheCarouselsAPageAndSelectAChannel() throws Exception {
        home(true);
        assertNotNull(host.await("experience1", 20000));
        assertTrue(host.waitFor(() -> "FEATURED".equals(text("titleView")), 10000));
        // Before any swipe the dots must mark page 0 alone.
        assertTrue(host.waitFor(() -> dotsMark(0), 3000));
        // right to left on the pad: the experiences turn one page of six on (a fling), left to right back
        swipe(host.find("experience1"), 0.9f, 0.1f);
        // One right-to-left fling turns one page of six.
        assertTrue(host.waitFor(() -> rotation("ChannelContentsCarousel") > 59, 3000));
        assertTrue(host.waitFor(() -> dotsMark(1), 3000));
        // Jazz Night shows only once the second page is in view; it then serves as the target for
        // swiping back.
        assertTrue(host.waitFor(() -> tile("Jazz Night") != null, 3000));
        swipe(tile("Jazz Night"), 0.1f, 0.9f);
        // Swiping left to right turns the experiences back to the first page.
        assertTrue(host.waitFor(() -> Math.abs(rotation("ChannelContentsCarousel")) < 1, 3000));
        // a swipe on the channels selects another channel, whose experiences show
        swipe(all("ChannelButtonView").get(2), 0.9f, 0.1f);
        assertTrue(host.waitFor(() -> !"FEATURED".equals(text("titleView")), 5000));
        assertTrue(rotation("ChannelsCarousel") > 6); // on to later channels; how far follows the fling's speed
        // The new channel's experiences replace the featured ones: Ocean Dive is gone and a first
        // tile exists again.
        assertTrue(host.waitFor(() -> tile("Ocean Dive") == null && host.find("experience0") != null, 10000));
    }

    @Test
    public void homePagesChannelsAndExperiencesFromTheServerAndShowsLiveScores() throws Exception {
        home(true);
        assertNotNull(host.await("experience0", 20000));
        // Waits for the follow-up channel list request and for the featured channel's background
        // and a tile thumbnail.
        assertTrue(host.waitFor(() -> requested("/channels/_main?count=9&load=partial&skipEmptyChannel=1&start=9")
                && requested("/media/nvm/ch_featured_bg.nvm") && requested("/media/thumbs/ocean_dive_M.png"), 10000));
        assertEquals("FEATURED", text("titleView"));
        // the live game's tile: the nba-scoreboard layout with the period's ordinal
        AndroidFrameView board = (AndroidFrameView) host.await("nbaScoreboard", 5000);
        // The scoreboard's Android layout may not be inflated yet, so the wait checks the quarter
        // view exists before reading its text.
        assertTrue(host.waitFor(() -> board.getAndroidViewById(R.id.progressQuarter) != null
                && "3rd".contentEquals(((android.widget.TextView) board.getAndroidViewById(R.id.progressQuarter)).getText()), 10000));

        // the experiences' right helper turns one page of six; the server's second page of 12 follows
        host.click(host.await("channelContentsPageRightHelper", 5000));
        assertTrue(host.waitFor(() -> rotation("ChannelContentsCarousel") > 59, 3000));
        // After the first page turn the channel's next batch is fetched, starting at item 12.
        assertTrue(host.waitFor(() -> requested("/channels/c00000000000000000000101?count=12&load=full&skipEmptyChannel=1&start=12"), 10000));
        host.click(host.await("channelContentsPageRightHelper", 5000));
        assertTrue(host.waitFor(() -> rotation("ChannelContentsCarousel") > 119, 3000));

        // the channels' right helper turns three cells: the channel there is selected with its experiences and model
        host.click(host.await("channelPageRightHelper", 5000));
        // Three channel cells on, TRAVEL becomes the selected channel, with its background model
        // and its own experiences.
        assertTrue(host.waitFor(() -> "TRAVEL".equals(text("titleView")), 5000));
        assertTrue(host.waitFor(() -> requested("/media/nvm/ch_travel_bg.nvm"), 5000));
        assertTrue(host.waitFor(() -> "City Lights (Subtitled)".equals(text("TitleView")), 10000));
        // The left helper returns to the featured channel.
        host.click(host.await("channelPageLeftHelper", 5000));
        assertTrue(host.waitFor(() -> "FEATURED".equals(text("titleView")), 5000));
    }

    @Test
    public void tappingWhereNothingIsChangesNothing() throws Exception {
        home(true);
        assertNotNull(host.await("experience0", 20000));
        // Lets loading and animations settle so the before-dump is stable.
        host.pump(1500);
        List<String> before = host.screen();
        // setRotation takes w, x, y, z; this is a quarter-turn about the x axis, pointing the head
        // up.
        host.onGl(() -> { // look straight up, away from every view
            host.gvr().getMainScene().getMainCameraRig().getHeadTransformObject().getTransform()
                    .setRotation(0.7071f, 0.7071f, 0, 0);
            return null;
        });
        host.pump(500);
        int requests = host.server.getRequests().size();
        host.tap();
        host.pump(1000);
        // Dumps are compared with the clock text removed, and the cursor's parent "none" after the
        // tap is read as "default", the only change allowed.
        assertEquals(before.toString().replaceAll("timeText: [^,]*", ""), host.screen().toString().replaceAll("timeText: [^,]*", "").replace("cursorParent,   none", "cursorParent,   default"));
        // No details panel opened, and no request was sent.
        assertNull(host.find("ChannelBrowseView"));
        assertEquals(requests, host.server.getRequests().size());
    }

    @Test
    public void heroDialogShowsTheServersPromoAndWatchNowPlaysIt() throws Exception {
        // Stays on the hero dialog, whose buttons are checked here.
        home(false);
        assertNotNull(host.await("watchNowButton", 30000));
        assertEquals("NEW THIS WEEK", text("experienceTip"));
        assertEquals("FEATURED", text("masthead_text"));
        // Lines are trimmed because the dump indents them by depth.
        List<String> screen = host.screen().stream().map(String::trim).collect(java.util.stream.Collectors.toList());
        assertTrue(screen.toString(), screen.contains("ButtonText: WATCH NOW") && screen.contains("ButtonText: LATER"));
        host.click(host.find("watchNowButton"));
        assertTrue(host.waitFor(() -> SceneManager.getCurrentScene() instanceof MoviePlayerScene, 10000));
        assertNull(host.find("HeroDialogView"));
    }

    @Test
    public void heroWatchNowOnAVendorProtectedPromoAsksForAccessFirst() throws Exception {
        host = Host.launch(null);
        // Edits the promo in the server's catalogue before onboarding ends, so the contents fetch
        // after watch now returns it with the vendor fields.
        JsonObject promo = host.server.getCatalogue().find("e00000000000000000000201");
        promo.addProperty("adminTags", "vendor_protected");
        promo.add("vendorContent", JsonParser.parseString(
                "{\"vendorId\":\"nba\",\"accessStatus\":\"not_authenticated\",\"title\":\"Pass required\",\"message\":\"Link your pass.\"}"));
        host.click(host.await("clearButton", 20000));
        host.click(host.await("watchNowButton", 30000));
        assertTrue(host.waitFor(() -> requested("/contents/e00000000000000000000201"), 10000));
        // Either of the two access prompts counts as asking for access.
        assertTrue(host.waitFor(() -> host.find("nbaButton") != null || host.find("emailTextButton") != null, 10000));
        // The player must not open while access is missing.
        assertTrue(!(SceneManager.getCurrentScene() instanceof MoviePlayerScene));
    }

    @Test
    public void tappingAnExperienceOpensItsDetails() throws Exception {
        home(true);
        host.click(host.await("experience0", 20000));
        assertNotNull(host.await("ChannelBrowseView", 5000));
        assertTrue(host.waitFor(() -> "Ocean Dive".equals(text("ExperienceTitle")), 5000));
        // The duration text of the first featured experience, as the details render it.
        assertEquals("3 SECONDS", text("TimeDuration"));
        assertEquals("Descend a coral wall with a school of silver fish.", text("ExperienceDescription"));
        assertNotNull(host.find("PlayButton"));
        assertEquals("image://details_button_play", image("PlayButton"));
        assertEquals("image://ic_details_download", image("DownloadButton")); // not downloaded
        // Back closes the details panel.
        host.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(host.waitFor(() -> host.find("ChannelBrowseView") == null, 5000));

        // the upcoming game of the next channel: its details show play disabled
        host.click(all("ChannelButtonView").get(3));
        assertTrue(host.waitFor(() -> tile("Summit Owls vs Delta Rays") != null, 10000));
        host.click(tile("Summit Owls vs Delta Rays"));
        assertTrue(host.waitFor(() -> "Summit Owls vs Delta Rays".equals(text("ExperienceTitle")), 5000));
        // The panel has no PlayButton that host.find reaches, yet the child still exists by name
        // and shows the disabled image.
        assertNull(host.find("PlayButton"));
        assertEquals("image://details_button_play_disable", image("PlayButton"));
    }

    @Test
    @Config(shadows = ShadowDownloadManagerStandIn.class)
    public void detailsShowTheDownloadCompleteIconOnceDownloaded() throws Exception {
        // chunkBytes is static and shared by all tests, so its value is saved and restored in
        // finally.
        int chunk = ShadowDownloadManagerStandIn.chunkBytes;
        ShadowDownloadManagerStandIn.chunkBytes = 16384;
        try {
            home(true);
            host.click(host.await("experience0", 20000));
            host.click(host.await("DownloadButton", 10000));
            // The download box's percentage must reach 100%.
            assertTrue(host.waitFor(() -> "100%".equals(text("textValue")), 30000));
            host.click(host.find("button2")); // the download box's CLOSE shows the details again
            assertTrue(host.waitFor(() -> host.find("ChannelBrowseView") != null, 5000));
            assertTrue(host.waitFor(() -> {
                try { return "image://ic_details_download_complete".equals(image("DownloadButton")); }
                catch (Exception e) { return false; }
            }, 5000));
            // opened again, the details give the downloaded experience the same icon
            host.key(android.view.KeyEvent.KEYCODE_BACK);
            assertTrue(host.waitFor(() -> host.find("ChannelBrowseView") == null, 5000));
            host.click(host.await("experience0", 5000));
            assertTrue(host.waitFor(() -> "Ocean Dive".equals(text("ExperienceTitle")), 5000));
            // The complete icon persists when the details are rebuilt for the same experience.
            assertEquals("image://ic_details_download_complete", image("DownloadButton"));
        } finally {
            ShadowDownloadManagerStandIn.chunkBytes = chunk;
        }
    }
}
