/*
 * Drives the app hosted by Host, with its stub server, through analytics, gaze and touchpad input,
 * onboarding, status bar broadcasts, sound variants, controls built in code and message boxes.
 * Most tests start with home(), which clears the tutorial and the hero dialog; the onboarding and
 * sound tests launch directly because they act on the tutorial itself. Views are found by name,
 * and the ones built in code are made and read inside host.onGl. Once the activity is gone,
 * until() pumps the main looper itself, and destroyOnceServerHas keeps onDestroy open until the
 * stub server holds the shutdown's events.
 */
package com.selrerel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.common.CursorManager;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageCycleView;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.MemoryStatusView;
import com.selrerel.uicontrols.ProgressView;
import com.selrerel.uicontrols.TextButtonView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.views.ChannelButtonView;
import com.selrerel.views.DownloadMessageBox;
import com.selrerel.views.MessageBox;
import com.selrerel.views.TimerMessageBox;

import org.gearvrf.GVRMaterial;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import standin.Host;

/** Jobs 30-35: analytics, cursor and input, onboarding, status bar, sounds, dialogs. */
@RunWith(RobolectricTestRunner.class)
public class UiTest {
    /**
     * Tests that launch twice close the first Host themselves before reassigning this field.
     */
    private Host host;

    @After
    public void close() {
        // Runs after each test; every test here assigns host before anything can fail.
        host.close();
    }

    /**
     * The tutorial's clear button and then the hero dialog's cancel; seeing experience0 confirms
     * the carousel is built.
     */
    private void home() throws Exception {
        host = Host.launch(null);
        host.click(host.await("clearButton", 20000));
        host.click(host.await("cancelButton", 30000));
        assertNotNull(host.await("experience0", 20000));
    }

    /**
     * Gives null when no view of that name is shown; a view that is not a TextView fails the cast.
     */
    private String text(String name) {
        View v = host.find(name);
        return v == null ? null : ((TextView) v).getText();
    }

    private void lookUp() {
        host.onGl(() -> {
            // Turns the head away from the views, so gaze and taps land on none.
            host.gvr().getMainScene().getMainCameraRig().getHeadTransformObject().getTransform()
                    .setRotation(0.7071f, 0.7071f, 0, 0);
            return null;
        });
        // The pump lets a frame apply the new rotation before the caller goes on.
        host.pump(300);
    }

    /** Pumps the main looper until the condition holds, without the frame thread (e.g. once the app is gone). */
    private boolean until(BooleanSupplier condition, long ms) {
        // Keeps pumping 20 ms at a time until the condition holds or the time is up.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) host.pump(20);
        // The condition is checked once more, so a pump that made it true just as time ran out
        // still counts.
        return condition.getAsBoolean();
    }

    private long count(String type, String data) {
        // A null data matches any event of the type; otherwise either event_data or button_name
        // must equal it, so count("ui_event", "cancel") finds the hero dialog's cancel press.
        return host.server.getAnalyticsEvents().stream().filter(e -> type.equals(str(e, "event_type"))
                && (data == null || data.equals(str(e, "event_data")) || data.equals(str(e, "button_name")))).count();
    }

    private static String str(JsonObject e, String key) {
        // Null for a missing key and for non-primitive values such as JSON null, objects or
        // arrays.
        return e.has(key) && e.get(key).isJsonPrimitive() ? e.get(key).getAsString() : null;
    }

    @Test
    public void analyticsAreQueuedAndGoOutAtShutdown() throws Exception {
        home();
        host.click(host.await("experience0", 5000));
        assertNotNull(host.await("ChannelBrowseView", 5000));
        // without Play services the advertising id never comes, so nothing is posted while the app runs
        host.pump(500);
        // Nothing reaches the server before shutdown.
        assertTrue(host.server.getAnalyticsBatches().isEmpty());
        // The destroy is held until the server has the app_stop event.
        destroyOnceServerHas(() -> count("app_stop", null) == 1);
        assertTrue(until(() -> count("app_stop", null) == 1, 10000));
        // All the queued events went out in one post.
        assertEquals(1, host.server.getAnalyticsBatches().size());
        assertEquals(1, count("app_start", null));
        assertEquals(1, count("ui_event", "cancel"));
        assertEquals(1, count("experience_select", null));
    }

    /** Ends the app as Android does, holding its onDestroy (after the shutdown's analytics post is queued, before
     *  UserManager.onDestroy drops the instance that Volley's thread reads the post's headers from) until the server
     *  has what the condition asks for, as a device's process would live on: the app's own race, not the test's. */
    private void destroyOnceServerHas(BooleanSupplier reached) {
        Application app = RuntimeEnvironment.getApplication();
        // Registers a one-shot callback; it removes itself first so no later activity's destroy is
        // held.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityDestroyed(Activity a) {
                app.unregisterActivityLifecycleCallbacks(this);
                // Capped at 10 s: past it the destroy goes on, and the caller's assertions catch
                // an unmet condition.
                long end = System.currentTimeMillis() + 10000;
                while (!reached.getAsBoolean() && System.currentTimeMillis() < end) LockSupport.parkNanos(10000000);
            }
            // The remaining callbacks are required by the interface and do nothing.
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        });
        // Lifecycle order; destroy() returns only after the callback's wait, so the caller
        // continues with the server already served or the cap reached.
        host.controller.pause().stop().destroy();
    }

    @Test
    public void failedPostIsKeptInTheBackupFileAndResentByTheNextStart() throws Exception {
        host = Host.launch(null);
        assertNotNull(host.await("clearButton", 20000));
        // The file the app writes unsent events to, in its files directory.
        File backup = new File(RuntimeEnvironment.getApplication().getFilesDir(), "analytics_backup");
        host.server.stop(); // the shutdown's post finds no server
        // Destroying starts the shutdown's post, which fails against the stopped server.
        host.controller.pause().stop().destroy();
        // The backup is written after the failure, so the main looper is pumped until it appears.
        assertTrue(until(backup::exists, 10000));
        // ids gathers each kept event's client_id so the resend can be matched, and kept gathers
        // each event's type and data.
        Set<String> ids = new HashSet<>();
        Set<String> kept = new HashSet<>();
        for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(backup.toPath()))).getAsJsonArray()) {
            ids.add(str(e.getAsJsonObject(), "client_id"));
            kept.add(str(e.getAsJsonObject(), "event_type") + "/" + str(e.getAsJsonObject(), "event_data"));
        }
        // Events without event_data read as "null" here, through str and string concatenation.
        assertTrue(kept.toString(), kept.containsAll(Set.of("app_start/null", "app_stop/null", "client_error/analytics")));
        // The first host is closed before the second launch, which starts on the same files
        // directory.
        host.close();

        // the next start sends the backup at once; when that post fails too (its headers are read before the start
        // has told the proxy the user), it is kept again and sent at shutdown: either way it reaches the new server
        host = Host.launch(null);
        // True once every kept client_id appears among the events the current server received.
        BooleanSupplier resent = () -> host.server.getAnalyticsEvents().stream()
                .map(e -> str(e, "client_id")).collect(java.util.stream.Collectors.toSet()).containsAll(ids);
        // Either the start already resent the backup, or its failed post wrote the backup again.
        assertTrue(until(() -> resent.getAsBoolean() || backup.exists(), 10000));
        // Two app_stop events: the first run's, carried in the backup, and this run's shutdown.
        destroyOnceServerHas(() -> resent.getAsBoolean() && count("app_stop", null) == 2);
        assertTrue(resent.getAsBoolean());
        // A successful send removes the backup.
        assertTrue(until(() -> !backup.exists(), 5000));
    }

    @Test
    public void gazeHoversAndSetsTheCursorDoubleTapRecentersBackPopsThenLeaves() throws Exception {
        home();
        ButtonView menu = (ButtonView) host.find("SandwichMenu");
        host.gazeAt(menu);
        // Hover is one bit of the button's state flags.
        assertTrue(host.waitFor(() -> (menu.getButtonState() & ButtonView.BUTTON_STATE_HOVER) != 0, 2000));
        // Gazing at the paging helper sets its cursor and must clear the menu's hover bit.
        host.gazeAt(host.find("channelContentsPageRightHelper"));
        assertTrue(host.waitFor(() -> "page_right".equals(CursorManager.getInstance().getActiveCursorName()), 2000));
        assertEquals(0, menu.getButtonState() & ButtonView.BUTTON_STATE_HOVER);
        host.gazeAt(menu);
        // Gazing back at the menu must give up the paging cursor.
        assertTrue(host.waitFor(() -> !"page_right".equals(CursorManager.getInstance().getActiveCursorName()), 2000));

        // a double tap on the touchpad recenters the view
        lookUp();
        // Two down/up pairs, each held 50 ms with 100 ms between, make the double tap; each pair
        // shares its down time.
        for (int i = 0; i < 2; i++) {
            long down = SystemClock.uptimeMillis();
            touchpad(MotionEvent.ACTION_DOWN, down);
            host.pump(50);
            touchpad(MotionEvent.ACTION_UP, down);
            host.pump(100);
        }
        // Compared exactly with 0, so the recenter must leave no residual pitch.
        assertTrue(host.waitFor(() -> host.gvr().getMainScene().getMainCameraRig().getHeadTransformObject().getTransform()
                .getRotationPitch() == 0, 2000));

        // volume keys are swallowed; back pops the details, then at the root leaves the app
        assertTrue(host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // dispatchKeyEvent returns true when the key was consumed.
        assertTrue(host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        host.click(host.await("experience0", 5000));
        assertNotNull(host.await("ChannelBrowseView", 5000));
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.waitFor(() -> host.find("ChannelBrowseView") == null && host.find("RootView") != null, 5000));
        // The first back only pops the details; the second, at the root, finishes the activity.
        assertFalse(host.activity.isFinishing());
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.activity.isFinishing());
    }

    private void touchpad(int action, long down) {
        // Down time from the pair, event time now, centre coordinates, no meta state.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 0.5f, 0.5f, 0);
        // Marked as touchpad input so the activity handles it as the controller's touchpad.
        e.setSource(InputDevice.SOURCE_TOUCHPAD);
        host.activity.dispatchTouchEvent(e);
        // Returns the event to MotionEvent's pool once dispatched.
        e.recycle();
    }

    @Test
    public void onboardingShowsOnceAndBackAlsoLeavesIt() throws Exception {
        host = Host.launch(null);
        assertNotNull(host.await("clearButton", 20000));
        // The onboarding view does not take input at once, so time passes before back is pressed.
        host.pump(1100);
        host.key(KeyEvent.KEYCODE_BACK);
        assertNotNull(host.await("cancelButton", 30000));
        // Back leaves the tutorial for the home screen without finishing the activity.
        assertNull(host.find("OnboardView"));
        assertFalse(host.activity.isFinishing());
        host.close();

        // the next start (same device, same preferences) goes straight to the home screen
        host = Host.launch(null);
        // The second launch shares the first one's preferences, so the tutorial stays done.
        assertNotNull(host.await("cancelButton", 30000));
        assertNull(host.find("OnboardView"));
    }

    @Test
    public void statusBarShowsTheClockBatteryAndWifiFromTheirBroadcasts() throws Exception {
        home();
        SimpleDateFormat clock = new SimpleDateFormat("h:mm aa");
        // Uppercased with dots removed, so a locale's "3:07 p.m." becomes "3:07 PM".
        String now = clock.format(new Date()).toUpperCase().replace(".", "");
        // The previous minute is also accepted, in case the minute turned between the bar's update
        // and this check.
        String before = clock.format(new Date(System.currentTimeMillis() - 60000)).toUpperCase().replace(".", "");
        assertTrue(text("timeText"), now.equals(text("timeText")) || before.equals(text("timeText")));

        Context app = RuntimeEnvironment.getApplication();
        ImageView battery = (ImageView) host.find("BatteryLevelIcon");
        // Level 12 of 100 while charging must read "12%" with the alert icon.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 12)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertTrue(host.waitFor(() -> "12%".equals(text("batteryLevel"))
                && ("resourceId://" + R.drawable.ic_battery_alert).equals(battery.getCurrentImageUrl()), 3000));
        // Level 15 of 100 while discharging must read "15%" with the default icon.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertTrue(host.waitFor(() -> "15%".equals(text("batteryLevel"))
                && ("resourceId://" + R.drawable.ic_battery_default).equals(battery.getCurrentImageUrl()), 3000));

        // Robolectric's WifiManager gives the level as a share of the top level, not from the RSSI
        ImageView wifi = (ImageView) host.find("wirelessSignalLevel");
        WifiInfo network = ShadowWifiInfo.newInstance();
        // A network id other than -1 counts as connected.
        shadowOf(network).setNetworkId(1); // connected
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(network);
        ShadowWifiManager.setSignalLevelInPercent(0.75f); // level 3 of 0..4
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        // Level 3 of 0..4 must show ic_wifi_2.
        assertTrue(host.waitFor(() -> ("resourceId://" + R.drawable.ic_wifi_2).equals(wifi.getCurrentImageUrl()), 3000));
        ShadowWifiManager.setSignalLevelInPercent(0f);
        // A scan-results broadcast refreshes the icon as an RSSI change does.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(host.waitFor(() -> ("resourceId://" + R.drawable.ic_wifi_0).equals(wifi.getCurrentImageUrl()), 3000));
        ShadowWifiManager.setSignalLevelInPercent(0.75f);
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        assertTrue(host.waitFor(() -> ("resourceId://" + R.drawable.ic_wifi_2).equals(wifi.getCurrentImageUrl()), 3000));
        shadowOf(network).setNetworkId(-1); // disconnected: its info stays, with no network
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // With no network the icon drops to ic_wifi_0, whatever the signal share.
        assertTrue(host.waitFor(() -> ("resourceId://" + R.drawable.ic_wifi_0).equals(wifi.getCurrentImageUrl()), 3000));
    }

    @Test
    public void loadingShownAgainWhileItFadesOutStaysShown() throws Exception {
        home();
        host.onGl(() -> {
            // Shows the animation, starts hiding it, then shows it again while the hide is still
            // fading.
            SceneManager.getInstance().showLoadingAnimation(0f);
            SceneManager.getInstance().hideLoadingAnimation(0.5f);
            SceneManager.getInstance().showLoadingAnimation(1f);
            return null;
        });
        // Pumps long enough for the fade started by the hide to finish.
        host.pump(1500);
        // A parent means the loading view is still attached after that fade.
        assertNotNull(host.onGl(() -> SceneManager.getInstance().getLoadingView().getParent()));
    }

    @Test
    public void soundsPlayOneVariantPerNamedEvent() throws Exception {
        host = Host.launch(null);
        assertNotNull(host.await("clearButton", 20000));
        host.pump(1100);
        host.key(KeyEvent.KEYCODE_BACK); // back on the tutorial: Negative1
        assertNotNull(host.await("cancelButton", 30000));
        // Reads SoundManager's private field by reflection, so renaming mSoundPool breaks this
        // test.
        java.lang.reflect.Field f = SoundManager.class.getDeclaredField("mSoundPool");
        f.setAccessible(true);
        SoundPool pool = (SoundPool) f.get(SoundManager.getInstance());
        int[] negative = {R.raw.sfx_a_negative_01, R.raw.sfx_a_negative_02, R.raw.sfx_a_negative_03};
        // One of the three negative variants must have played for the back press on the tutorial.
        assertTrue(host.waitFor(() -> loaded(pool, negative), 3000));
        // Clears the record of played sounds, so the checks below see only later sounds.
        shadowOf(pool).clearPlayed();
        host.click(host.find("cancelButton"));
        host.gazeAt(host.await("SandwichMenu", 10000)); // Hover
        // Gazing at the menu plays one hover variant.
        assertTrue(host.waitFor(() -> loaded(pool, R.raw.sfx_a_hover_01, R.raw.sfx_a_hover_02, R.raw.sfx_a_hover_03), 3000));
        host.onGl(() -> {
            SoundManager.getInstance().playSound("PaginationBounced");
            // An unknown name must not throw, while PaginationBounced must play its variant.
            SoundManager.getInstance().playSound("NoSuchSound");
            return null;
        });
        assertTrue(host.waitFor(() -> loaded(pool, R.raw.sfx_a_actionb_01), 3000));
        // No negative variant may play again after the record was cleared.
        assertFalse(played(pool, negative));
    }

    /** Reports the variants that the pool has loaded as loaded, as a device does once a load is done (Robolectric's
     *  pool never does), then tells whether one of them played. */
    private static boolean loaded(SoundPool pool, int... variants) {
        for (int res : variants) {
            try {
                // The shadow throws for a resource the pool never loaded, and the catch skips it.
                shadowOf(pool).notifyResourceLoaded(res, true);
            } catch (IllegalArgumentException notLoaded) {
            }
        }
        return played(pool, variants);
    }

    private static boolean played(SoundPool pool, int... variants) {
        // True as soon as any one of the variants played.
        for (int res : variants) if (shadowOf(pool).wasResourcePlayed(res)) return true;
        return false;
    }

    @Test
    public void controlsBuiltInCodeWithoutALayoutWork() throws Exception {
        host = Host.launch(null);
        assertNotNull(host.await("clearButton", 20000));
        // an image cycle plays its frames from its start
        ImageCycleView cycle = host.onGl(() -> new ImageCycleView(host.gvr(), 0.5f,
                new int[]{R.drawable.page_dot_default, R.drawable.page_dot_hilite}, null));
        // Kept to compare by identity once the animation runs.
        GVRMaterial first = host.onGl(() -> cycle.getRenderData().getMaterial());
        host.onGl(() -> {
            cycle.startAnim();
            return null;
        });
        // The material instance must change once the cycle moves to another frame.
        assertTrue(host.waitFor(() -> host.onGl(() -> cycle.getRenderData().getMaterial()) != first, 3000));
        // the storage meter holds its three bars
        assertEquals(3, (int) host.onGl(() -> new MemoryStatusView(host.gvr()).getChildren().size()));
        // a channel tile gets its selection bar once selected
        int[] children = host.onGl(() -> {
            ChannelButtonView tile = new ChannelButtonView(host.gvr());
            // Counts before and after selection, so the selection bar shows as one extra child.
            int before = tile.getChildren().size();
            tile.setIsSelected(true);
            return new int[]{before, tile.getChildren().size()};
        });
        assertEquals(children[0] + 1, children[1]);
        // a text button without a text child has no text
        assertNull(host.onGl(() -> {
            TextButtonView button = new TextButtonView(host.gvr());
            // Without a text child the text given here is not kept, so getText returns null.
            button.setText("OK");
            return button.getText();
        }));
    }

    @Test
    public void dialogsInTheirStylesCallTheirClientsAndClose() throws Exception {
        home();
        // Records which button's callback ran; the callbacks run inside onGl while the test thread
        // reads the value.
        AtomicInteger pressed = new AtomicInteger();
        MessageBox.MessageBoxClient client = new MessageBox.MessageBoxClient() {
            public void onButton1Clicked(MessageBox b) { pressed.set(1); }
            public void onButton2Clicked(MessageBox b) { pressed.set(2); }
        };
        // one button: an empty first text leaves only the second
        host.onGl(() -> {
            MessageBox.createInstance(host.gvr()).Show(MessageBox.MessageBoxStyle.ERROR, "Oops", "Failed", "", "CLOSE", client);
            return null;
        });
        assertTrue(host.waitFor(() -> "Failed".equals(text("messageBoxText")), 5000));
        // With an empty first text the box has no button1 at all.
        assertNull(host.find("button1"));
        host.click(host.await("button2", 5000));
        // The callback must run and the box must leave the scene.
        assertTrue(host.waitFor(() -> pressed.get() == 2 && host.find("MessageBox") == null, 5000));
        // two buttons
        host.onGl(() -> {
            MessageBox.createInstance(host.gvr()).Show(MessageBox.MessageBoxStyle.QUERY, "Title", "Body", "ONE", "TWO", client);
            return null;
        });
        host.click(host.await("button1", 5000));
        assertTrue(host.waitFor(() -> pressed.get() == 1 && host.find("MessageBox") == null, 5000));

        host.onGl(() -> {
            TimerMessageBox box = TimerMessageBox.createInstance(host.gvr());
            // The box closes on its own after the timer, within the 5 s wait below.
            box.setTimer(1500);
            box.Show(MessageBox.MessageBoxStyle.SUCCESS, "Welcome", "Timed", null);
            return null;
        });
        assertTrue(host.waitFor(() -> "Timed".equals(text("messageBoxText")), 5000));
        assertTrue(host.waitFor(() -> host.find("messageBoxText") == null, 5000));

        // A one-slot array gets the instance out of the onGl lambda for the later progress and
        // cancel calls.
        DownloadMessageBox[] dl = new DownloadMessageBox[1];
        host.onGl(() -> {
            dl[0] = DownloadMessageBox.createInstance(host.gvr());
            // An empty first text leaves CANCEL as the only button, button2.
            dl[0].Show("Ocean Dive", "Getting it", "", "CANCEL", client);
            dl[0].setMaxValue(10);
            return null;
        });
        // Before any progress the title reads "Download pending".
        assertTrue(host.waitFor(() -> "Download pending".equals(text("messageBoxTitle")), 5000));
        host.onGl(() -> { dl[0].setProgress(4); return null; });
        assertTrue(host.waitFor(() -> "Downloading".equals(text("messageBoxTitle")), 5000));
        // Progress 4 of the maximum 10 set above.
        assertEquals(4, ((ProgressView) host.find("downloadProgress")).getProgress());
        host.click(host.await("button2", 5000));
        // Cancelling closes the box and resets its download id to -1.
        assertTrue(host.waitFor(() -> host.find("DownloadMessageBox") == null && dl[0].getDownloadID() == -1, 5000));

        // PopupView through SceneManager.showPopupView, until its clear button
        host.onGl(() -> {
            SceneManager.getInstance().showPopupView(R.drawable.ic_battery_alert, "Popup text");
            return null;
        });
        // The popup's text shows in its onBoardTapMessage view.
        assertTrue(host.waitFor(() -> "Popup text".equals(text("onBoardTapMessage")), 5000));
        // The popup's clear button shares its name with the tutorial's.
        host.click(host.await("clearButton", 5000));
        assertTrue(host.waitFor(() -> host.find("PopupView") == null, 5000));
    }
}
