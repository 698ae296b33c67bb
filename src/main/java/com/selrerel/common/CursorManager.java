/*
 * Keeps one shared cursor for a GearVRf scene: a parent view holds whichever cursor view is on top
 * of a stack, and that parent is attached either to the camera view (gaze) or to the active cursor
 * controller, whose new parent object also gets a picker component. init must run before
 * getInstance returns anything, and setActiveController and enableCursor decide where the parent
 * goes, with that placement posted to the framework thread and guarded by a lock and a destroyed
 * flag. Views report hover through onInside and onExit, which swap the top cursor for the view's
 * registered cursor, while cursorEnteredActiveView and cursorLeftActiveView animate its scale.
 * onShutdown detaches the cursor and picker, and onDestroy drops the references and the singleton.
 */
package com.selrerel.common;

import com.selrerel.androidclient.BuildConfig;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.View;

import java.util.Stack;
import java.util.TreeMap;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRRenderData;
import org.gearvrf.GVRCursorController;
import org.gearvrf.GVRPicker;
import org.gearvrf.GVRSceneObject;
import org.gearvrf.animation.GVRScaleAnimation;
import org.gearvrf.io.GVRControllerType;

public class CursorManager {
    private static final String TAG = "CursorManager";
    /**
     * Compares two different string literals, so this is false; it is read only by the placement
     * check in onInside.
     */
    private static final boolean mIsViveFocus = "vrdaydream".contentEquals("vrvivewave");
    public static final float EYE_TO_OBJECT_DEFAULT = 2.4f;
    public static final float EYE_TO_OBJECT_FAR = 12.0f;
    public static final float FAR_EYE_SCALE = 6.0f;
    /**
     * Mutable and read only when a cursor is built (constructor and the image overload of
     * registerCursor), so changing it affects only cursors created afterwards.
     */
    public static float EYE_TO_OBJECT = EYE_TO_OBJECT_DEFAULT;


    /**
     * Set by init and cleared by onDestroyInternal, so getInstance returns null before init and
     * after destroy.
     */
    static CursorManager mInstance;

    GVRContext mGVRContext = null;
    /**
     * The controller the cursor parent follows; while null, enableCursorUnguarded leaves the
     * parent detached from the scene.
     */
    GVRCursorController mActiveController = null;

    /**
     * The top entry is the cursor shown under mCursorParent; the constructor pushes the default
     * cursor as the base entry.
     */
    Stack<View> mCursorStack = new Stack<View>();
    /**
     * Counts nested hovers over actionable views; only a return to zero shrinks the cursor back.
     */
    int mCursorOverActionableViewCount = 0;
    View mActiveCursor = null;
    View mCursorParent = null;
    /**
     * Set by enableCursorUnguarded when the scene scale is not 1; it is passed negated to
     * setSceneObject and, when true, skips the depth placement in onInside.
     */
    boolean mUsingScale = false;
    /**
     * One-shot flag handed to the controller on the next CONTROLLER enable, then cleared.
     */
    boolean mDropCursor = false;
    boolean mUsingFarCursor = false;

    /**
     * The view whose cursor is on top of the stack; mCurrentCursorOwnerZ is its reported depth,
     * and a view with a smaller z takes over.
     */
    View mCurrentCursorOwner = null;
    float mCurrentCursorOwnerZ = 0.0f;
    boolean mDisableCursorSwitching = false;

    /**
     * Cursors keyed by id; registering an existing id replaces the earlier view.
     */
    private TreeMap<String, View> mRegisteredCursors = new TreeMap<>();
    /**
     * Last requested enabled state, reapplied whenever the active controller changes.
     */
    private boolean mCursorEnabled = false;
    private boolean mDestroyed = false;
    /**
     * Serializes teardown with placement and picking so they never interleave across threads.
     */
    private final Object mDestroyLock = new Object();

    GVRPicker mPicker;
    /**
     * Object the picker is attached to, kept so the picker can be detached before it is moved.
     */
    private GVRSceneObject mCurrentPickerOwner;

    /**
     * Needs a current cursor: after the last stack entry is popped mActiveCursor is null and this
     * throws. Far puts the cursor at z -12 with scale 6, near at z -2.4 with scale 1; only the
     * cursor on top now is changed.
     */
    public void setEyeToFar(boolean farDistance) {
        mUsingFarCursor = farDistance;
        if (farDistance) {
            mActiveCursor.getTransform().setPosition(0.0f, 0.0f, -EYE_TO_OBJECT_FAR);

            mActiveCursor.getTransform().setScale(FAR_EYE_SCALE, FAR_EYE_SCALE, FAR_EYE_SCALE);
        } else {
            mActiveCursor.getTransform().setPosition(0.0f, 0.0f, -EYE_TO_OBJECT_DEFAULT);

            mActiveCursor.getTransform().setScale(1.0f, 1.0f, 1.0f);
        }
    }

    public static final int DEFAULT_INDEX = 0;
    public static final int BACK_INDEX = 1;
    public static final int ARROW_INDEX = 2;

    /**
     * Private; callers go through init. Any exception during setup is only printed, leaving the
     * instance partly built.
     */
    private CursorManager(GVRContext context){
        mGVRContext = context;


        if(mActiveCursor == null) {
            try {
                mCursorParent = new View(mGVRContext);
                mCursorParent.setName("cursorParent");

                // The default cursor is square, sized by the first entry of the build-config
                // cursor sizes.
                float cursorSize = BuildConfig.CURSOR_SIZE[0];
                ImageView cursor = new ImageView(mGVRContext, cursorSize, cursorSize);
                cursor.setImage(R.drawable.cursor_default);
                cursor.setName("defaultCursor");
                cursor.getTransform().setPosition(0.0f, 0.0f, -EYE_TO_OBJECT);
                // With depth test off and transparent rendering order the cursor draws over scene
                // geometry instead of being hidden behind it.
                cursor.getRenderData().setDepthTest(false);
                cursor.getRenderData().setRenderingOrder(GVRRenderData.GVRRenderingOrder.TRANSPARENT);

                mActiveCursor = cursor;


                // Set up a default picker.
                mPicker = new GVRPicker(mGVRContext, mGVRContext.getMainScene());

                // The default cursor becomes the child of the parent, the base of the stack and
                // the "default" entry that onInside falls back to.
                mCursorParent.addChildObject(mActiveCursor);
                mCursorStack.push(mActiveCursor);
                registerCursor("default", mActiveCursor);
            }
            catch(Exception e){ e.printStackTrace(); }
        }
    }

    /**
     * Does nothing if init has not run.
     */
    public static void onShutdown() {
        if(mInstance != null) {
            mInstance.onShutdownInternal();
        }
    }

    /**
     * Sets mDestroyed first, so later guarded calls return early; with no controller the parent is
     * detached from the scene, otherwise the controller releases it.
     */
    public void onShutdownInternal() {
        synchronized(mDestroyLock) {
            mDestroyed = true;
            if (mActiveController == null) {
                if (mCursorParent != null && mCursorParent.getParent() != null) {
                    mCursorParent.getParent().removeChildObject(mCursorParent);
                }
            }
            else {
                mActiveController.resetSceneObject();
            }

            if (mCurrentPickerOwner != null) {
                mCurrentPickerOwner.detachComponent(mPicker.getType());
                mCurrentPickerOwner = null;
            }
        }
    }

    public static void onDestroy() {
        if(mInstance != null) {
            mInstance.onDestroyInternal();
        }
    }

    /**
     * Drops all references; enableCursor dereferences mGVRContext before any check, so it must not
     * be called after this.
     */
    public void onDestroyInternal() {
        synchronized(mDestroyLock) {
            mCurrentPickerOwner = null;
            mActiveController = null;
            mCursorParent = null;
            mPicker = null;
            mGVRContext = null;
            // Clears the static singleton, so getInstance returns null until init runs again.
            mInstance =  null;
        }
    }

    public static void init(GVRContext context) {
        mInstance = new CursorManager(context);
    }

    public static CursorManager getInstance() {
        return mInstance;
    }

    /**
     * Takes effect on the next CONTROLLER enable, where it is passed to setSceneObject and then
     * reset.
     */
    public void requestDropCursor() {
        mDropCursor = true;
    }

    public void requestLiftCursor() {
        mDropCursor = false;
        enableCursor(true);
    }

    /**
     * Posted to the framework thread, so the change is not yet applied when this returns.
     */
    public void enableCursor(final boolean cursorEnabled) {
        mGVRContext.runOnTheFrameworkThread(new Runnable() {
            @Override
            public void run() {
                enableCursorUnguarded(cursorEnabled);
            }
        });
    }

    /**
     * Always detaches the parent first. With no controller it stays detached; with GAZE and
     * enabled it is added to the current scene's camera view; with CONTROLLER and enabled the
     * controller takes it and the picker moves to the controller's new parent; any other type
     * leaves it detached.
     */
    private void enableCursorUnguarded(boolean cursorEnabled) {
        synchronized (mDestroyLock) {
            if(mDestroyed){
                return;
            }
            mCursorEnabled = cursorEnabled;
            if (mActiveController == null) {
                if (mCursorParent.getParent() != null) {
                    mCursorParent.getParent().removeChildObject(mCursorParent);
                }
                return;
            }

            if (mCursorParent.getParent() != null) {
                mCursorParent.getParent().removeChildObject(mCursorParent);
            }

            if (mActiveController.getControllerType() == GVRControllerType.GAZE) {
                if (cursorEnabled) {
                    if (mCursorParent.getParent() != null) {
                        mCursorParent.getParent().removeChildObject(mCursorParent);
                    }
                    mCursorParent.getTransform().setScale(1.0f, 1.0f, 1.0f);
                    if (SceneManager.getCurrentScene() != null) {
                        SceneManager.getCurrentScene().addCameraView(mCursorParent);
                    }
                } else {
                    if (mCursorParent.getParent() != null) {
                        mCursorParent.getParent().removeChildObject(mCursorParent);
                    }
                }
            } else if (mActiveController.getControllerType() == GVRControllerType.CONTROLLER) {
                if (cursorEnabled) {
                    if (mCurrentPickerOwner != null) {
                        mCurrentPickerOwner.detachComponent(mPicker.getType());
                        mCurrentPickerOwner = null;
                    }
                    mActiveController.resetSceneObject();
                    // Example: a scene scale of 0.5 scales the parent to 0.5 and sets mUsingScale;
                    // a scale of 1 clears it.
                    float cursorScale = 1.0f;
                    if (SceneManager.getCurrentScene() != null) {
                        cursorScale = SceneManager.getCurrentScene().getSceneScale();
                    }
                    if (cursorScale != 1.0f) {
                        mUsingScale = true;
                    }
                    else{
                        mUsingScale = false;
                    }
                    mCursorParent.getTransform().setScale(cursorScale, cursorScale, cursorScale);
                    if (mCursorParent.getParent() != null) {
                        mCursorParent.getParent().removeChildObject(mCursorParent);
                    }
                    mActiveController.setSceneObject(mCursorParent, !mUsingScale, mDropCursor);
                    if (mDropCursor) {
                        mDropCursor = false;
                    }
                    // The picker is attached to whatever object the controller made the parent's
                    // parent, and that object is remembered for the next detach.
                    if (mCursorParent.getParent() != null) {
                        mCurrentPickerOwner = mCursorParent.getParent();
                        mCursorParent.getParent().attachComponent(mPicker);
                    }
                } else {
                    // Disabling also clears the picker's owner before the controller releases the
                    // parent.
                    if (mCurrentPickerOwner != null) {
                        mCurrentPickerOwner.detachComponent(mPicker.getType());
                        mPicker.setOwnerObject(null);
                        mCurrentPickerOwner = null;
                    }
                    mActiveController.resetSceneObject();
                }
            }
        }
    }

    public GVRControllerType getControllerType() {
        if (mActiveController != null) {
            return mActiveController.getControllerType();
        }

        // Reported when no controller has been set.
        return GVRControllerType.UNKNOWN;
    }

    /**
     * No-op after shutdown; the picker must exist, which holds from construction until destroy.
     */
    public void enablePicking() {
        synchronized (mDestroyLock) {
            if(mDestroyed){
                return;
            }
            mPicker.enable();
        }
    }

    public void disablePicking() {
        synchronized (mDestroyLock) {
            if(mDestroyed){
                return;
            }
            mPicker.disable();
        }
    }

    /**
     * The controller must not be null. The previous one is disabled and releases the parent, the
     * new one is reset, and placement is rerun on the framework thread with the last requested
     * enabled state.
     */
    public void setActiveController(GVRCursorController controller) {
        synchronized (mDestroyLock) {
            if(mDestroyed){
                return;
            }

            if (mActiveController != null) {
                mActiveController.setEnable(false);
                mActiveController.resetSceneObject();
            }

            mActiveController = controller;
            mActiveController.resetSceneObject();
            mGVRContext.runOnTheFrameworkThread(new Runnable() {
                @Override
                public void run() {
                    enableCursorUnguarded(mCursorEnabled);
                }
            });
        }
    }

    /**
     * Each enter increments the count and animates over 0.2 s to scale 1.3, or 6.3 when the far
     * cursor is used, each 0.3 above its resting scale of 1 or 6.
     */
    public void cursorEnteredActiveView() {
        mCursorOverActionableViewCount++;

        if (mActiveCursor != null) {
            float cursorScale = mUsingFarCursor ? 6.3f : 1.3f;

            GVRScaleAnimation cursorHoverScale = new GVRScaleAnimation(mActiveCursor, 0.2f, cursorScale, cursorScale, cursorScale);
            cursorHoverScale.start(mActiveCursor.getGVRContext().getAnimationEngine());
        }
    }

    /**
     * Shrinks back only when the count reaches zero: enter A, enter B, leave B leaves the count at
     * 1 and the cursor enlarged.
     */
    public void cursorLeftActiveView() {
        mCursorOverActionableViewCount--;

        if (mCursorOverActionableViewCount == 0) {
            if (mActiveCursor != null) {
                float cursorScale = mUsingFarCursor ? FAR_EYE_SCALE : 1.0f;

                GVRScaleAnimation cursorHoverScale = new GVRScaleAnimation(mActiveCursor, 0.2f, cursorScale, cursorScale, cursorScale);
                cursorHoverScale.start(mActiveCursor.getGVRContext().getAnimationEngine());
            }
        }
    }

    /**
     * Builds an image cursor with the same depth, depth-test and render-order settings as the
     * default cursor, but does not show it.
     */
    public void registerCursor(String id, int cursorImageResource, float size_x, float size_y){
        ImageView cursor = new ImageView(mGVRContext, size_x, size_y);
        cursor.setImage(cursorImageResource);
        cursor.getTransform().setPosition(0.0f, 0.0f, -EYE_TO_OBJECT);
        cursor.getRenderData().setDepthTest(false);
        cursor.getRenderData().setRenderingOrder(GVRRenderData.GVRRenderingOrder.TRANSPARENT);
        cursor.setName(id);
        mRegisteredCursors.put(id, cursor);
    }

    /**
     * Renames the given view to id; its transform and render settings are left as they are.
     */
    public void registerCursor(String id, View cursor_view){
        cursor_view.setName(id);
        mRegisteredCursors.put(id, cursor_view);
    }

    public String getActiveCursorName(){
        if(mActiveCursor != null){
            return mActiveCursor.getName();
        }
        return null;
    }

    /**
     * Unknown names are ignored. The previous top is detached from the parent and the new cursor
     * is attached and becomes active.
     */
    public void pushCursor(String name){
        if(mRegisteredCursors.containsKey(name))
        {
            View cursor = mRegisteredCursors.get(name);
            View currentCursor = null;
            if(mCursorStack.size() > 0){
                currentCursor = mCursorStack.peek();
            }
            mCursorStack.push(cursor);
            if(currentCursor != null){
                mCursorParent.removeChildObject(currentCursor);
            }
            mCursorParent.addChildObject(cursor);
            mActiveCursor = cursor;
        }
    }

    /**
     * Same as the named overload without the registry lookup; the view need not be registered.
     */
    public void pushCursor(View cursor_view){
        View currentCursor = null;
        if(mCursorStack.size() > 0){
            currentCursor = mCursorStack.peek();
        }
        mCursorStack.push(cursor_view);
        if(currentCursor != null){
            mCursorParent.removeChildObject(currentCursor);
        }
        mCursorParent.addChildObject(cursor_view);
        mActiveCursor = cursor_view;
    }

    /**
     * Empty stack returns at once. Popping the last entry leaves no child under the parent and
     * mActiveCursor null.
     */
    public void popCursor(){
        if(mCursorStack.size() == 0){
            return;
        }
        View currentCursor = mCursorStack.peek();
        mCursorStack.pop();
        View previousCursor = null;
        if(mCursorStack.size() > 0){
            previousCursor = mCursorStack.peek();

        }
        mCursorParent.removeChildObject(currentCursor);
        if(previousCursor != null){
            mCursorParent.addChildObject(previousCursor);
        }
        mActiveCursor = previousCursor;
    }

    /**
     * While set, onInside and onExit ignore hover, so the current cursor stays in place.
     */
    public void disableDynamicCursors(){
        mDisableCursorSwitching = true;
    }

    public void enableDynamicCursors(){
        mDisableCursorSwitching = false;
    }


    /**
     * Only the current owner's exit pops its cursor; exits from other views are ignored.
     */
    public void onExit(View touchable){
        if(mDisableCursorSwitching){
            return;
        }
        if(touchable == mCurrentCursorOwner) {
            mCurrentCursorOwner = null;
            popCursor();
        }
    }

    /**
     * Takes ownership when there is no owner or the view is nearer: with the owner at z 3, a view
     * at z 2 pops the owner's cursor and pushes its own, while a view at z 4 is ignored. An empty,
     * null or unregistered cursor name falls back to "default", and onEnter is called if the view
     * has not entered yet.
     */
    public void onInside(View touchable, float z){
        if(mDisableCursorSwitching){
            return;
        }

        if(touchable == mCurrentCursorOwner){
            return;
        }
        if(mCurrentCursorOwner == null || z < mCurrentCursorOwnerZ) {
            String cursorName = touchable.getCursor();
            if(cursorName == null || cursorName.isEmpty() || !mRegisteredCursors.containsKey(cursorName)){
                cursorName = "default";
            }
            if(mCurrentCursorOwner != null){
                popCursor();
            }
            mCurrentCursorOwnerZ = z;
            mCurrentCursorOwner = touchable;
            pushCursor(cursorName);
            if(!mCurrentCursorOwner.hasEntered()) {
                mCurrentCursorOwner.onEnter();
            }
            // The first literal comparison is true, so this reduces to !mUsingScale; the cursor is
            // drawn one render order above the owner and moved to depth -z.
            if (!mUsingScale && ("vrdaydream".contentEquals("vrdaydream")||mIsViveFocus)) {
                // place the cursor just in front of the view that owns focus, in render order and depth
                if (mActiveCursor.getRenderData() != null) {
                    mActiveCursor.getRenderData().setRenderingOrder(mCurrentCursorOwner.getRenderOrder() + 1);
                }
                mActiveCursor.getTransform().setPosition(mActiveCursor.getTransform().getPositionX(), mActiveCursor.getTransform().getPositionY(), -mCurrentCursorOwnerZ);
            }
        }
    }

    /**
     * Returns the parent container, not the cursor on top of the stack.
     */
    public View getCursor(){
        return mCursorParent;
    }

    /**
     * Peek throws EmptyStackException if every cursor has been popped.
     */
    public View getCurrentCursor() {
        return mCursorStack.peek();
    }

    public GVRPicker.GVRPickedObject[] getPickedObjects() {
        // Null once onDestroyInternal has cleared the picker.
        if (mPicker != null) {
            return mPicker.getPicked();
        }

        return null;
    }

    public boolean isCursorEnabled() {
        return mCursorEnabled;
    }
}
