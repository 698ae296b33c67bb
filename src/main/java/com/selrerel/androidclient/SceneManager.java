/*
 * Keeps a static stack of Scene objects and calls onAppear, onDisappear and onDestroy as scenes
 * are pushed, popped or switched, with the cursor enabled according to the top scene's
 * getHasCursor. init must run before getInstance or any stack call, and setGVRScene must run
 * before anything that reads mAppScene or mCursorManager. setGVRScene registers a pick handler
 * that tracks hovered views and a cursor controller listener that picks which controller drives
 * the cursor. Motion events go first to the picked views' onPreMotionEvent, then to their
 * onMotionEvent, and otherwise to the registered unhandled listeners. It also puts loading, popup
 * and onboarding views over the current scene.
 */
package com.selrerel.androidclient;

import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;

import com.selrerel.common.CursorManager;
import com.selrerel.uicontrols.Scene;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;
import com.selrerel.views.LoadingView;
import com.selrerel.views.OnboardView;
import com.selrerel.views.PopupView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRCursorController;
import org.gearvrf.GVRPicker;
import org.gearvrf.GVRScene;
import org.gearvrf.GVRSceneObject;
import org.gearvrf.IPickEvents;
import org.gearvrf.io.CursorControllerListener;
import org.gearvrf.io.GVRControllerType;
import org.gearvrf.io.GVRInputManager;

/**
 * Manages the stack of scenes and routes cursor and motion events to them.
 */
public class SceneManager {
    private static final float DEPTH = -7.0f;
    static GVRContext mContext;
    static CursorManager mCursorManager;
    /**
     * Set by init and cleared by onDestroy, so getInstance returns null before init and after
     * onDestroy.
     */
    static SceneManager mInstance;
    static Stack<Scene> mSceneStack; // TODO: Iterate this for rendering and
    // propagate events
    private static final String TAG = "SceneManager";

    private boolean mPickingEnabled = true;
    private PickHandler mPickHandler = new PickHandler();

    /**
     * Maps hit distance to hovered view, so the TreeMap orders them nearest first; two views hit
     * at exactly the same distance share a key, and the later one replaces the earlier. Every
     * access in this class locks the map itself.
     */
    private TreeMap<Float, com.selrerel.uicontrols.View> mCurrentHoverObjects;


    /**
     * The flag is only read back through isDoubleClickRecenterEnabled here; it starts out true.
     */
    public void disableDoubleClickRecenter () {
        mEnableDoubleClickRecenter = false;
    }
    public void enableDoubleClickRecenter () {
        mEnableDoubleClickRecenter = true;
    }

    public boolean isDoubleClickRecenterEnabled () {
        return mEnableDoubleClickRecenter;
    }

    /**
     * Private, so instances only come from init.
     */
    private SceneManager() {
        mCurrentHoverObjects = new TreeMap<>();
    }

    /**
     * This method must be called before referencing the instance. It should
     * be called from the Activity {@code onCreate} method.
     */
    public static void init() {
        // Replaces any earlier instance and stack without calling lifecycle methods on scenes left
        // in the old stack.
        mInstance = new SceneManager();
        mSceneStack = new Stack<>();
    }

    GVRScene mAppScene = null;


    /**
     * Pops scenes from top to bottom, calling onDisappear then onDestroy on each and never
     * onAppear on the ones beneath, then detaches the controller listener and the pick handler.
     * Requires init, since mInstance is dereferenced.
     */
    public static void clearAllObjects() {
        while(!mSceneStack.isEmpty()) {
            Scene s = mSceneStack.pop();
            s.onDisappear();
            s.onDestroy();
        }

        mInstance.unregisterCursorControllerListener();

        if (mInstance.mAppScene != null) {
            mInstance.mAppScene.getEventReceiver().removeListener(mInstance.mPickHandler);
        }

    }

    /**
     * Only drops the static references; scenes are not popped and listeners are not removed, so
     * clearAllObjects has to run first for that. Afterwards the static stack methods throw
     * NullPointerException, except getCurrentScene, which returns null.
     */
    public static void onDestroy() {
        mSceneStack = null;
        mContext = null;
        mCursorManager = null;
        mInstance = null;
    }

    public void setGVRScene (GVRScene scene) {
        mAppScene = scene;
        mAppScene.getEventReceiver().addListener(mPickHandler);
        CursorManager.init(mAppScene.getGVRContext());
        mCursorManager = CursorManager.getInstance();

        GVRContext ctx = mAppScene.getGVRContext();
        // Controller registration runs on the GL thread, and controllers connected before
        // registration are replayed through the listener in list order. A CONTROLLER anywhere in
        // the list ends up current, while a GAZE is taken only if no controller was chosen before
        // it.
        ctx.runOnGlThread(new Runnable() {
            @Override
            public void run() {
                GVRInputManager inputM = mAppScene.getGVRContext().getInputManager();
                inputM.addCursorControllerListener(listener);
                if (inputM.getCursorControllers().size() > 0) {
                    for (GVRCursorController controller : inputM.getCursorControllers()) {

                        // if it is a gaze, we take over the scene cursor
                        // else we use the main scene cursor
                        listener.onCursorControllerAdded(controller);
                    }
                }

            }
        });
    }

    /**
     * The controller currently driving the cursor, or null when there is none.
     */
    GVRCursorController mCurrentCursorController = null;
    GVRControllerType mCurrentCursorType = GVRControllerType.UNKNOWN;
    public void unregisterCursorControllerListener() {
        if (mAppScene != null) {
            mAppScene.getGVRContext().getInputManager().removeCursorControllerListener(listener);
        }
    }

    /**
     * ****************************************************
     * CURSOR CONTROLLER LISTENER
     * ****************************************************
     */
    private CursorControllerListener listener = new CursorControllerListener() {
        @Override
        public void onCursorControllerRemoved(GVRCursorController controller) {
            // Matches by controller type rather than identity, so removing any controller of the
            // current one's type clears the current slot.
            if (mCurrentCursorController != null && mCurrentCursorController.getControllerType() == controller.getControllerType()) {
                mCurrentCursorController = null;
            }

            if (controller.getControllerType() == GVRControllerType.GAZE) {
                Log.e(TAG, "Gaze Cursor removed!!");
            }
            else if (controller.getControllerType() == GVRControllerType.CONTROLLER) {
                Log.i(TAG, "Remote Controller Removed!");

                if (mAppScene != null) {
                    GVRInputManager inputM = mAppScene.getGVRContext().getInputManager();
                    // Every remaining controller is offered again; a remaining gaze controller can
                    // take over only because the slot was cleared above. Example: current is a
                    // remote, the remote is removed, the slot becomes null, and the gaze
                    // controller re-added here becomes current.
                    if (inputM.getCursorControllers().size() > 0) {
                        for (GVRCursorController controller2 : inputM.getCursorControllers()) {
                            // fall back to the remaining controllers
                            listener.onCursorControllerAdded(controller2);
                        }
                    }
                    OnboardView.reset();
                }
            }
        }

        @Override
        public void onCursorControllerAdded(GVRCursorController controller) {
            // Gaze claims the cursor only when no controller holds it, so it never displaces a
            // remote.
            if (controller.getControllerType() == GVRControllerType.GAZE) {
                if (mCurrentCursorController == null) {
                    mCurrentCursorController = controller;
                    mCurrentCursorType = GVRControllerType.GAZE;

                    controller.setEnable(true);
                    // The cursor ray starts at the origin and reaches from depth 0 out to
                    // EYE_TO_OBJECT.
                    controller.setPosition(0, 0, 0);//cursor postion
                    controller.setNearDepth(0);
                    controller.setFarDepth(CursorManager.EYE_TO_OBJECT);

                    // The static manager is null before setGVRScene and after onDestroy.
                    if (mCursorManager != null)
                    {
                        mCursorManager.setActiveController(mCurrentCursorController);
                    }
                }
            }
            else if (controller.getControllerType() == GVRControllerType.CONTROLLER) {

                // A remote always takes over, disabling whichever controller was current before,
                // including another remote.
                if (mCurrentCursorController != null) {
                    mCurrentCursorController.setEnable(false); // turn off current
                }
                mCurrentCursorController = controller; // switch

                // Turn on controller to POINT
                mCurrentCursorController.setEnable(true);

                controller.setPosition(0, 0, 0);//cursor postion
                controller.setNearDepth(0);
                controller.setFarDepth(CursorManager.EYE_TO_OBJECT);

                if (mCursorManager != null) {
                    mCursorManager.setActiveController(mCurrentCursorController);
                }

                // Cursor visibility follows the current scene, and onboarding is offered here only
                // once channelsReady has been called.
                Scene view = SceneManager.getCurrentScene();
                if (view != null) {
                    if (mCursorManager != null) {
                        mCursorManager.enableCursor(view.getHasCursor());
                        if (mChannelDataIsReady) {
                            showOnboardView();
                        }
                    }
                }
            }
        }
    };

    /**
     * Used by the {@code Activity} to allow the {@code SceneManager} to listen
     * for a new {@code Intent}. This is generally called from the
     * {@code Activity onNewIntent} method.
     * 
     * @param intent
     */
    public void onNewIntent(Intent intent) {
        // Stack iterates from bottom to top, so a reversed copy offers the intent to the top scene
        // first; the first scene that returns true stops delivery.
        ArrayList<Scene> rev = new ArrayList<Scene>(mSceneStack);
        Collections.reverse(rev);
        for (Scene scene : rev) {
            if (scene.onNewIntent(intent))
                break;
        }
    }

    @SuppressWarnings("ucd")
    public static interface OnMotionEventListener {
        void onMotionEvent(MotionEvent event);
    }

    /**
     * Called in registration order by onMotionEvent when no view uses an event; a listener added
     * twice is called twice, and remove drops only its first occurrence.
     */
    ArrayList<OnMotionEventListener> mUnhandledMotionEventListeners = new ArrayList<OnMotionEventListener>();
    public void registerUnhandledMotionEventListener(
            OnMotionEventListener listener) {
        mUnhandledMotionEventListeners.add(listener);
    }

    public void unregisterUnhandledMotionEventListener(
            OnMotionEventListener listener) {
        mUnhandledMotionEventListeners.remove(listener);
    }

    LoadingView mLoadingView = null;
    public void showLoadingAnimation(float duration) {
        // Loaded from the asset once, then reused by every later show and hide.
        if (mLoadingView == null) {
            // TODO: Is synchronous loading okay?
            mLoadingView = (LoadingView) ViewFactory.loadFromAssetFile(mAppScene.getGVRContext(), "views/LoadingView.aquino");
        }

        // Having a parent means it is already shown or fading out, so repeat calls don't add it twice. It starts
        // at alpha 0 and fades to 1; a duration of 0 sets full alpha without animating.
        if (mLoadingView.getParent() == null) {
            boolean animate = (duration != 0.0f);
            mLoadingView.setAlpha(0, true);
            mAppScene.addSceneObject(mLoadingView);
            mLoadingView.start();
            mLoadingView.setAlpha(1.0f, animate, duration, null);
        } else if (mLoadingHidePending) {
            mLoadingView.setAlpha(1.0f, duration != 0.0f, duration, null);
        }
        mLoadingHidePending = false;
    }

    /**
     * True only while a timed hide's fade is running; showLoadingAnimation clears it to cancel the
     * pending removal.
     */
    private boolean mLoadingHidePending = false;

    /**
     * Does nothing if the view was never loaded or is already detached. A duration of 0 stops and
     * detaches it at once, while a nonzero duration fades it to alpha 0 first and detaches it in
     * the callback.
     */
    public void hideLoadingAnimation(float duration) {
        if (mLoadingView != null) {
            if (mLoadingView.getParent() == null) {
                return;
            }
            
            boolean animate = (duration != 0.0f);
            if (animate) {
                mLoadingHidePending = true;
                mLoadingView.setAlpha(0, animate, duration, new Runnable() {
                    @Override
                    public void run() {
                        if (!mLoadingHidePending) {
                            // Shown again while the fade ran, so it stays attached.
                            mLoadingView.setAlpha(1.0f, false, 0, null);
                            return;
                        }
                        mLoadingHidePending = false;
                        mLoadingView.stop();
                        // Checked again because an immediate hide may have detached the view while
                        // the fade was running.
                        if (mLoadingView.getParent() != null) {
                            mLoadingView.getParent().removeChildObject(mLoadingView);
                        }
                    }
                });
            } else {
                mLoadingView.stop();
                if (mLoadingView.getParent() != null) {
                    mLoadingView.getParent().removeChildObject(mLoadingView);
                }
            }
        }
    }

    public View getLoadingView() {
        return mLoadingView;
    }

    /**
     * Both cursor notifications require setGVRScene, which sets mCursorManager.
     */
    public void cursorEnteredActiveView() {
        mCursorManager.cursorEnteredActiveView();
    }

    public void cursorLeftActiveView() {
        mCursorManager.cursorLeftActiveView();
    }

    boolean mEnableDoubleClickRecenter = true;
    /**
     * Pushes the shared PopupView onto the current scene with the new resource and message, unless
     * it is already the top view, in which case the new values are dropped. mAppScene must be set
     * even when there is no scene, because the context is read first.
     */
    public void showPopupView(int resourceID, String message) {
        Scene s = getCurrentScene();
        GVRContext context = mAppScene.getGVRContext();
        if (s != null) {
            PopupView popView = PopupView.getInstance(context);
            if (s.getCurrentView() != popView) {
                popView.setResourceID(resourceID);
                popView.setMessage(message);
                s.pushView(popView);
            }
        }
    }

    /**
     * Set by channelsReady and never reset here; it gates only the controller-added path, since
     * showOnboardView can also be called directly.
     */
    boolean mChannelDataIsReady = false;
    public void showOnboardView ()
    {
        Scene s = getCurrentScene();
        GVRContext context = mAppScene.getGVRContext();
        // The onboarding view is pushed only when showOnboard allows it, it has not been shown
        // yet, and it is not already the top view.
        if (s != null && OnboardView.showOnboard(context)) {

            if (!OnboardView.getInstance(context).hasShown())
            {
                if (s.getCurrentView() != OnboardView.getInstance(context)) { // only add if not already on screen
                    s.pushView(OnboardView.getInstance(context));
                }
            }

        }
    }

    public void channelsReady () { mChannelDataIsReady = true;  }

    public static SceneManager getInstance() {
        return mInstance;
    }

    public boolean onMotionEvent(MotionEvent motionEvent) {
        // Offers the motion event to the views under the cursor; returns true
        // if one of them handled it
        boolean INSIDE_CONTROL = false;

        if (mPickingEnabled && (CursorManager.getInstance() != null)) {
            if ( CursorManager.getInstance().isCursorEnabled()) {

                // Both passes below walk this array in the order CursorManager returns it.
                GVRPicker.GVRPickedObject[] picked = CursorManager.getInstance().getPickedObjects(); // these picks will be traversed, in order

                if (picked != null) {
                    // pass the ability to intercept or the motion event
                    for (GVRPicker.GVRPickedObject p : picked) {
                        if (p != null && p.getHitObject() instanceof View) {
                            View hitObj = (View) p.getHitObject();

                            if(hitObj.isEnabled()) {
                                // offer event to UI objects, handler indicates if will be used or not
                                if (hitObj.onPreMotionEvent(picked, motionEvent)) {
                                    return true;
                                }
                            }
                        }
                    }

                    // if we get here, we know the motion event was not intercepted
                    View objectThatUsedIt = getMotionHandler( picked, motionEvent );

                    if (objectThatUsedIt != null) { // used the event as we are inside a control
                        INSIDE_CONTROL = true;
                    }
                }
            }
            // Also reached when the cursor is disabled or nothing is picked, so the unhandled
            // listeners get every event that no view used.
            if( !INSIDE_CONTROL )
            {   // not handled by any view, so pass it to the unhandled event listeners
                for( OnMotionEventListener listener : mUnhandledMotionEventListeners)
                {
                    listener.onMotionEvent(motionEvent);
                }
            }
            return INSIDE_CONTROL;
        } else {
            // Without a CursorManager the event is reported as unused and the unhandled listeners
            // are not called.
            return false;
        }
    }
    /**
     * Offers the event to each enabled view in pick order and returns whatever view its
     * onMotionEvent returns, which need not be the view that was hit; returns null when none uses
     * it. The array must not be null.
     */
    public static View getMotionHandler(GVRPicker.GVRPickedObject[] picked, MotionEvent motionEvent )
    {
        for (GVRPicker.GVRPickedObject p : picked) {
            if (p != null && p.getHitObject() instanceof View) {
                View hitObject = (View) p.getHitObject();
                if(hitObject.isEnabled())
                {
                    View objectThatCanUseEvent = hitObject.onMotionEvent(motionEvent);
                    if (objectThatCanUseEvent != null)
                    {
                        // the first view to use the motion event stops event dispatch
                        return objectThatCanUseEvent;
                    }

                }
            }
        }

        return null;
    }

    /**
     * The old top gets onDisappear but not onDestroy, so it stays on the stack and can be resumed
     * by popScene. The cursor is turned off and then set from the new scene's flag, which requires
     * setGVRScene first.
     */
    public static void pushScene(Scene scene) {
        Scene currentScene;
        if (mSceneStack.size() > 0)
            currentScene = mSceneStack.peek();
        else
            currentScene = null;

        if (currentScene != null) {
            currentScene.onDisappear();
            if (currentScene.getHasCursor())
                mCursorManager.enableCursor(false);
        }

        mSceneStack.push(scene);
        mCursorManager.enableCursor(scene.getHasCursor());
        scene.onAppear();
    }

    /**
     * Throws EmptyStackException on an empty stack. The revealed scene gets onAppear before the
     * cursor is updated; when the stack becomes empty the cursor is left as it was.
     */
    public static void popScene() {
        Scene currentScene;
        currentScene = mSceneStack.pop();
        currentScene.onDisappear();
        currentScene.onDestroy();
        if (mSceneStack.size() > 0) {
            mSceneStack.peek().onAppear();
            mCursorManager.enableCursor(mSceneStack.peek().getHasCursor());
        }
    }

    /**
     * Pops only when the given scene is the top one, compared by identity; otherwise nothing
     * happens. peek still throws on an empty stack.
     */
    public static void popScene(Scene scene) {
        if (mSceneStack.peek() == scene) {
            popScene();
        }
    }

    /**
     * Replaces the top scene: the old one is destroyed, and the scene beneath it receives no
     * lifecycle call. Throws EmptyStackException when the stack is empty.
     */
    public static void switchToScene(Scene scene) {
        Scene currentScene;
        currentScene = mSceneStack.pop();
        currentScene.onDisappear();
        currentScene.onDestroy();
        mSceneStack.push(scene);
        mCursorManager.enableCursor(scene.getHasCursor());
        scene.onAppear();
    }

    public static Scene getCurrentScene() {
        if (mSceneStack != null) {
            return mSceneStack.size() > 0 ? mSceneStack.peek() : null;
        } else {
            return null;
        }
    }

    public void enablePicking() {
        mCursorManager.enablePicking();
    }

    /**
     * Hover entries are cleared under the lock before picking is turned off; the cleared views do
     * not receive onLeave.
     */
    public void disablePicking() {
        synchronized (mCurrentHoverObjects) {
            mCurrentHoverObjects.clear();
        }
        mCursorManager.disablePicking();
    }


    /**
     * onPick and onNoPick are ignored; hovering is tracked only through onEnter, onExit and
     * onInside.
     */
    public class PickHandler implements IPickEvents {
        @Override
        public void onPick(GVRPicker picker) {
        }

        @Override
        public void onNoPick(GVRPicker picker) {
        }

        @Override
        public void onEnter(GVRSceneObject model, GVRPicker.GVRPickedObject collision) {
            if (model instanceof View) {
                synchronized (mCurrentHoverObjects) {
                    final View hoverView = (View) model;
                    // The hover is recorded even for a disabled view, but only an enabled view
                    // gets onEnter.
                    mCurrentHoverObjects.put(collision.getHitDistance(), hoverView);
                    if (hoverView.isEnabled()) {
                        hoverView.onEnter();
                    }
                }
            }
        }

        @Override
        public void onExit(GVRSceneObject model) {
            synchronized (mCurrentHoverObjects) {
                if (model instanceof View) {
                    final View hoverView = (View) model;
                    // Removal is by value: the first entry holding this view is removed, and the
                    // break stops the iteration before the modified TreeMap would throw
                    // ConcurrentModificationException. onLeave runs even for disabled views and
                    // for views that are not in the map.
                    for (Map.Entry<Float, View> entry : mCurrentHoverObjects.entrySet()) {
                        if (entry.getValue().equals(hoverView)) {
                            mCurrentHoverObjects.remove(entry.getKey());
                            break;
                        }
                    }
                    hoverView.onLeave();
                    mCursorManager.onExit(hoverView);
                }
            }
        }

        @Override
        public void onInside(GVRSceneObject model, GVRPicker.GVRPickedObject collision) {
            if (model instanceof View) {
                View inside = (View) model;
                float[] loc = collision.getHitLocation();
                // Only the x and y of the hit location are passed on.
                inside.onMoveInside(loc[0], loc[1]);
                String name = inside.getName();
                // Only named views reach CursorManager; a disabled named view is reported as an
                // exit on every inside event.
                if (name != null && !name.isEmpty()) {
                    if (inside.isEnabled())
                        mCursorManager.onInside(inside, collision.getHitDistance());
                    else
                        mCursorManager.onExit(inside);
                }

            }
        }
    }

}
