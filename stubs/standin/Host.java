package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.selrerel.androidclient.R;
import com.selrerel.androidclient.VROnlyActivity;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.SelreRelServerProxy;
import com.selrerel.serverapi.UserManager;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;

import com.selrerel.common.CursorManager;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRPicker;
import org.gearvrf.GVRSceneObject;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the VR device and the person wearing it: launches VROnlyActivity under Robolectric (the Android
 * host) against the server stand-in, keeps the main looper running in real time beside the GearVRf stand-in's frame
 * loop, and acts as a user does: gaze (the camera rig's head transform), touchpad taps, back key. Used by the start
 * and the tests alike; call it inside a Robolectric environment.
 */
public final class Host {
    public final StubServer server;
    public final ActivityController<VROnlyActivity> controller;
    public final VROnlyActivity activity;

    private Host(StubServer server, Intent intent) {
        this.server = server;
        controller = Robolectric.buildActivity(VROnlyActivity.class, intent);
        activity = controller.get();
        controller.setup();
    }

    /** Starts the server stand-in on a free port, points the app at it as DebugMenu does, and launches the app. */
    public static Host launch(Intent intent) throws IOException {
        Device.install();
        StubServer server = StubServer.start(0);
        pointAppAt(server.getBaseUrl());
        return new Host(server, intent == null ? launcher() : intent);
    }

    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), VROnlyActivity.class.getName());
    }

    /** Writes the server setting that each proxy reads at its start, as DebugMenu does. */
    public static void pointAppAt(String url) {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences(c.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putString(SelreRelServerProxy.SERVER_URL_OVERRIDE_PREF, url)
                .putString(AnalyticsServerProxy.SERVER_URL_OVERRIDE_PREF, url)
                .putString(UserManager.SERVER_URL_OVERRIDE_PREF, url)
                .commit();
    }

    public GVRContext gvr() {
        return activity.getGVRContext();
    }

    /** Runs the main looper in real time for the given time (its clock follows the wall clock). */
    public void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    private long mLast = System.currentTimeMillis();

    /** Moves the main looper's clock on by the real time that passed, at most 5 ms at once, so that what the app
     *  times (e.g. a download's speed) sees no jumps; it catches up when the host was busy. */
    private void step() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long ms = Math.min(5, System.currentTimeMillis() - mLast);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, ms)));
        mLast += Math.max(0, ms);
    }

    /** Pumps until the condition holds (checked on the frame thread) or the time runs out. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (onGl(condition::getAsBoolean)) {
                return true;
            }
            step();
        }
        return false;
    }

    /** Runs on the frame thread, between frames, and gives its result; the main looper keeps running meanwhile. */
    public <T> T onGl(Supplier<T> work) {
        if (!Looper.getMainLooper().isCurrentThread()) {
            return work.get(); // already on the frame thread
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        gvr().runOnGlThread(() -> {
            try {
                result.complete(work.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        while (true) {
            try {
                return result.get(10, TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.TimeoutException e) {
                step();
            } catch (Exception e) {
                throw new RuntimeException(e.getCause());
            }
        }
    }

    /** The first enabled view of that name, in the scene the user sees, or null. */
    public View find(String name) {
        return onGl(() -> find(gvr().getMainScene().getRoot(), name));
    }

    private static View find(GVRSceneObject object, String name) {
        if (!object.isEnabled()) {
            return null;
        }
        if (object instanceof View && name.equals(object.getName())) {
            return (View) object;
        }
        for (GVRSceneObject child : new ArrayList<>(object.getChildren())) {
            View found = find(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for an enabled view of that name; null when none shows in time. */
    public View await(String name, long timeoutMs) {
        View[] found = new View[1];
        waitFor(() -> (found[0] = find(gvr().getMainScene().getRoot(), name)) != null, timeoutMs);
        return found[0];
    }

    /** What the renderer would show: each drawn view's name and text (its and its parents' setEnable on), indented by depth. */
    public List<String> screen() {
        return onGl(() -> {
            List<String> lines = new ArrayList<>();
            describe(gvr().getMainScene().getRoot(), 0, lines);
            return lines;
        });
    }

    private static void describe(GVRSceneObject object, int depth, List<String> lines) {
        if (!object.getEnable()) {
            return;
        }
        if (object instanceof View) {
            String text = object instanceof TextView ? ((TextView) object).getText() : null;
            lines.add("  ".repeat(depth) + object.getName() + (text == null || text.isEmpty() ? "" : ": " + text));
            depth++;
        }
        for (GVRSceneObject child : new ArrayList<>(object.getChildren())) {
            describe(child, depth, lines);
        }
    }

    /** Turns the head so that the gaze ray goes through the object's centre. */
    public void gazeAt(GVRSceneObject object) {
        onGl(() -> {
            Vector3f at = object.getTransform().getModelMatrix4f().getTranslation(new Vector3f());
            Quaternionf q = new Quaternionf().rotationTo(new Vector3f(0, 0, -1), at.normalize());
            gvr().getMainScene().getMainCameraRig().getHeadTransformObject().getTransform()
                    .setRotation(q.w, q.x, q.y, q.z);
            return null;
        });
        waitFor(() -> picked(object), 3000);
        pump(100);
    }

    /** Whether the cursor's picker holds the object (or one of its children) under the gaze. */
    private static boolean picked(GVRSceneObject object) {
        GVRPicker.GVRPickedObject[] picked = CursorManager.getInstance() == null ? null
                : CursorManager.getInstance().getPickedObjects();
        for (GVRPicker.GVRPickedObject p : picked == null ? new GVRPicker.GVRPickedObject[0] : picked) {
            for (GVRSceneObject o = p.getHitObject(); o != null; o = o.getParent()) {
                if (o == object) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A click of the controller's button: MotionEvent.ACTION_DOWN then ACTION_UP from SOURCE_CLASS_BUTTON. */
    public void tap() {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t);
        pump(50);
        touch(MotionEvent.ACTION_UP, t);
        pump(300);
    }

    private void touch(int action, long downTime) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 0, 0, 0);
        e.setSource(InputDevice.SOURCE_CLASS_BUTTON);
        activity.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Gazes at the view for a moment, as a person does, and taps it (views that just appeared ignore input
     *  for their first second, e.g. OnboardView and PopupView). */
    public void click(GVRSceneObject object) {
        gazeAt(object);
        pump(1100);
        tap();
    }

    public void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        pump(300);
    }

    /** Ends the app as Android does (pause, stop, destroy) and stops the server. */
    public void close() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }
}
