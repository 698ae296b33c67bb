/*
 * Defines a base 2D panel on a GearVRf scene object: a quad mesh drawn with premultiplied alpha
 * blending, an optional mesh collider for pointer picking, and an optional background-color child
 * view. Pointer, motion and back-key events go first to this view's listeners or gesture detectors
 * and then bubble up through the chain of View parents until one consumes them or a non-View
 * parent is reached. Opacity, render order, collider enabling and loading completion are applied
 * across the child subtree. Views can be built in code or from a JSON description whose "children"
 * entries are built by ViewFactory and attached in order. Scene navigation calls go to the owning
 * Scene or the SceneManager singleton.
 */
package com.selrerel.uicontrols;

import android.opengl.GLES20;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selrerel.androidclient.MainActivity;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.common.ColorMaterial;
import com.selrerel.uicontrols.assets.MaterialFactory;
import com.selrerel.uicontrols.serialization.ViewFactory;
import com.selrerel.utils.Completable;
import com.selrerel.utils.CompletionCollectionCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.gearvrf.GVRAndroidResource;
import org.gearvrf.GVRCollider;
import org.gearvrf.GVRContext;
import org.gearvrf.GVRMesh;
import org.gearvrf.GVRMeshCollider;
import org.gearvrf.GVRPicker;
import org.gearvrf.GVRRenderData;
import org.gearvrf.GVRSceneObject;
import org.gearvrf.animation.GVRAnimation;
import org.gearvrf.animation.GVRAnimationEngine;
import org.gearvrf.animation.GVROnFinish;
import org.gearvrf.animation.GVROpacityAnimation;
import org.gearvrf.animation.GVRScaleAnimation;

public class View extends GVRSceneObject {
    /**
     * Static, so one flag is shared by every View in the process.
     */
    protected static boolean offlineMode;
    boolean mIsEnabled = true;
    /**
     * Detectors are fed events in the order they were added.
     */
    ArrayList<GestureDetector> mGestureDetectors = new ArrayList();
    OnEnterListener mEnterListener = null;
    OnLeaveListener mLeaveListener = null;
    OnMoveInsideListener mMoveInsideListener = null;
    /**
     * Set by onEnter and cleared by onLeave; read through hasEntered().
     */
    private boolean isEntered = false;
    Scene mParentScene = null;
    float mWidth = 0.0f;
    float mHeight = 0.0f;
    GVRCollider mCollider = null;
    protected GVRMesh mMesh;
    private ImageView mBackgroundColorView;
    String mHelperText = null;
    /**
     * Filled only by the JSON constructor and applied to the transform once, so these values do
     * not follow later moves of the transform.
     */
    private float mRootPositionX = 0.0f;
    private float mRootPositionY = 0.0f;
    private float mRootPositionZ = 0.0f;
    String mCursor = null;
    /**
     * Stored even when no render data exists, so getRenderOrder can still report it; a render data
     * created later by enableRendering starts at TRANSPARENT instead.
     */
    private int mRenderOrder = GVRRenderData.GVRRenderingOrder.TRANSPARENT;
    /**
     * TreeMap keeps keys sorted and rejects a null key with a NullPointerException.
     */
    private TreeMap<String, Object> mUserData = new TreeMap();
    boolean mFixedAlpha = false;
    float mAlpha = 1.0f;
    boolean mInheritsAlpha = true;

    public interface OnEnterListener {
        void onEnter(View view);
    }

    public interface OnLeaveListener {
        void onLeave(View view);
    }

    public interface OnMoveInsideListener {
        void onMoveInside(View view, float f, float f2);
    }

    /**
     * Collects the opacity animations started by one animated setAlpha call across a subtree, so
     * they can all be stopped together.
     */
    public class AnimationRunInstance {
        ArrayList<GVRAnimation> animations = new ArrayList();
        GVRContext context;

        public AnimationRunInstance(GVRContext context) {
            this.context = context;
        }

        /**
         * Stops every collected animation on the context's engine; animations that have already
         * finished are still in the list.
         */
        public void stop() {
            GVRAnimationEngine animationEngine = this.context.getAnimationEngine();
            Iterator<GVRAnimation> it = this.animations.iterator();
            while (it.hasNext()) {
                animationEngine.stop(it.next());
            }
        }

        public void addAnimation(GVRAnimation animation) {
            this.animations.add(animation);
        }
    }

    /**
     * Creates a zero-size view with no render data and no mesh until enableRendering,
     * setDimensions or a collider call creates one.
     */
    public View(GVRContext gvrContext) {
        super(gvrContext);
    }

    /**
     * Size must be set before enableRendering, because that call builds the quad mesh from mWidth
     * and mHeight.
     */
    public View(GVRContext gvrContext, float width, float height) {
        super(gvrContext);
        this.mWidth = width;
        this.mHeight = height;
        enableRendering();
    }

    public float getWidth() {
        return this.mWidth;
    }

    public float getHeight() {
        return this.mHeight;
    }

    public float getRootPositionX() {
        return this.mRootPositionX;
    }

    public float getRootPositionY() {
        return this.mRootPositionY;
    }

    public float getRootPositionZ() {
        return this.mRootPositionZ;
    }

    /**
     * Builds a new quad each call rather than resizing the old one, and passes it to the render
     * data and to a mesh collider so drawing and picking keep the same shape.
     */
    public void setDimensions(float x, float y) {
        this.mWidth = x;
        this.mHeight = y;
        this.mMesh = getGVRContext().createQuad(x, y);
        if (getRenderData() != null) {
            getRenderData().setMesh(this.mMesh);
        }
        // Only a GVRMeshCollider can take a mesh; other collider types keep their current shape.
        if (!(this.mCollider == null || !(this.mCollider instanceof GVRMeshCollider))) {
            ((GVRMeshCollider) this.mCollider).setMesh(this.mMesh);
        }
        // The background child is resized to match, because it was created at the old size.
        if (this.mBackgroundColorView != null) {
            this.mBackgroundColorView.setDimensions(this.mWidth, this.mHeight);
        }
    }

    /**
     * Lazily makes a quad from the current size; a mesh loaded from a geometry file or set by
     * setDimensions is kept.
     */
    private void ensureMesh() {
        if (this.mMesh == null) {
            this.mMesh = getGVRContext().createQuad(this.mWidth, this.mHeight);
        }
    }

    /**
     * Does nothing if render data is already attached, so repeated calls do not replace the
     * material or mesh.
     */
    public void enableRendering() {
        if (getRenderData() == null) {
            GVRRenderData rd = new GVRRenderData(getGVRContext());
            rd.getMaterial().setMainTexture(MaterialFactory.getDefaultTexture());
            rd.setAlphaBlend(true);
            // premultiplied alpha
            rd.setAlphaBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // With depth testing off, overlapping transparent panels are layered only by render
            // order and draw order, not by depth.
            rd.setDepthTest(false);
            rd.setRenderingOrder(GVRRenderData.GVRRenderingOrder.TRANSPARENT);
            rd.setCastShadows(false);
            ensureMesh();
            rd.setMesh(this.mMesh);
            attachComponent(rd);
        }
    }

    /**
     * mMesh is kept after detaching, so a later enableRendering reuses the same mesh.
     */
    public void disableRendering() {
        if (getRenderData() != null) {
            detachComponent(getRenderData().getType());
        }
    }

    public String getHelperText() {
        return this.mHelperText;
    }

    /**
     * Orders at or above TRANSPARENT force alpha blending on and depth testing off; lower orders
     * keep whatever blend and depth settings the render data already had.
     */
    public void setRenderOrder(int i) {
        this.mRenderOrder = i;
        if (getRenderData() != null) {
            if (i >= GVRRenderData.GVRRenderingOrder.TRANSPARENT) {
                getRenderData().setAlphaBlend(true);
                getRenderData().setDepthTest(false);
            }
            getRenderData().setRenderingOrder(i);
        }
    }

    public int getRenderOrder() {
        return getRenderData() != null ? getRenderData().getRenderingOrder() : this.mRenderOrder;
    }

    /**
     * Views in the subtree go through setRenderOrder, so they also get the blending rule; other
     * scene objects only get the order number.
     */
    public void setRenderOrderRecursively(int i) {
        setRenderOrderRecursivelyHelper(this, i);
    }

    private void setRenderOrderRecursivelyHelper(GVRSceneObject gvrSceneObject, int i) {
        if (gvrSceneObject instanceof View) {
            ((View) gvrSceneObject).setRenderOrder(i);
        } else if (gvrSceneObject.getRenderData() != null) {
            gvrSceneObject.getRenderData().setRenderingOrder(i);
        }
        for (GVRSceneObject gvrSceneObject2 : gvrSceneObject.getChildren()) {
            setRenderOrderRecursivelyHelper(gvrSceneObject2, i);
        }
    }

    /**
     * The animation runs from the current scale and is not tracked, so it cannot be stopped
     * through an AnimationRunInstance.
     */
    public void setScaleAnimated(float x, float y, float z, float duration) {
        (new GVRScaleAnimation(this, duration, x, y, z)).start(getGVRContext().getAnimationEngine());
    }

    public void setScene(Scene scene) {
        this.mParentScene = scene;
    }

    /**
     * Falls back to the SceneManager's current scene and caches it, so later scene changes do not
     * move this view to another scene.
     */
    public Scene getScene() {
        if (this.mParentScene == null) {
            this.mParentScene = SceneManager.getInstance().getCurrentScene();
        }
        return this.mParentScene;
    }

    public void setEnabled(boolean enabled) {
        this.mIsEnabled = enabled;
    }

    public void setInheritsAlpha(boolean inherit) {
        this.mInheritsAlpha = inherit;
    }

    public void setFixedAlpha(boolean fixedAlpha) {
        this.mFixedAlpha = fixedAlpha;
    }

    public boolean getFixedAlpha() {
        return this.mFixedAlpha;
    }

    public boolean getInheritsAlpha() {
        return this.mInheritsAlpha;
    }

    @Override
    public boolean isEnabled() {
        // A view is enabled only if its own flag and every View ancestor's flag are true; the walk
        // stops at the first parent that is not a View.
        if (!this.mIsEnabled) {
            return this.mIsEnabled;
        }
        GVRSceneObject parent = getParent();
        if (parent instanceof View) {
            return ((View) parent).isEnabled();
        }
        return this.mIsEnabled;
    }

    /**
     * Unpacks an ARGB color int into 0..1 floats, e.g. 0x80FF0000 gives r=1, g=0, b=0 and
     * alpha=128/255≈0.502.
     */
    public void setBackgroundColor(int colorId) {
        int color = ContextCompat.getColor(getGVRContext().getContext(), colorId);
        setBackgroundColor(((float) ((color >> 16) & 255)) / 255.0f, ((float) ((color >> 8) & 255)) / 255.0f, ((float) (color & 255)) / 255.0f, ((float) ((color >> 24) & 255)) / 255.0f);
    }

    /**
     * The background ImageView is created once, at the view's current size, then only recolored;
     * the color is set before the view is added as a child.
     */
    public void setBackgroundColor(float r, float g, float b, float alpha) {
        boolean addChild = false;
        if (this.mBackgroundColorView == null) {
            this.mBackgroundColorView = new ImageView(getGVRContext(), this.mWidth, this.mHeight);
            addChild = true;
        }
        this.mBackgroundColorView.setColorImage(r, g, b, alpha);
        if (addChild) {
            addChildObject(this.mBackgroundColorView);
        }
    }

    /**
     * Leaves rgba untouched when no background color was ever set.
     */
    public void getBackgroundColor(float[] rgba) {
        if (this.mBackgroundColorView != null) {
            ((ColorMaterial) this.mBackgroundColorView.getMaterial()).getColorValues(rgba);
        }
    }

    public boolean hasEntered() {
        return this.isEntered;
    }

    /**
     * Only views with a collider report to SceneManager; the listener runs before isEntered
     * changes, so it still sees hasEntered() as false.
     */
    public void onEnter() {
        if (this.mCollider != null) {
            SceneManager.getInstance().cursorEnteredActiveView();
        }
        if (this.mEnterListener != null) {
            this.mEnterListener.onEnter(this);
        }
        this.isEntered = true;
    }

    /**
     * Mirrors onEnter, and hasEntered() still returns true inside the leave listener.
     */
    public void onLeave() {
        if (this.mCollider != null) {
            SceneManager.getInstance().cursorLeftActiveView();
        }
        if (this.mLeaveListener != null) {
            this.mLeaveListener.onLeave(this);
        }
        this.isEntered = false;
    }

    public void onMoveInside(float x, float y) {
        if (this.mMoveInsideListener != null) {
            this.mMoveInsideListener.onMoveInside(this, x, y);
        }
    }

    public void setOnEnterListener(OnEnterListener enterListener) {
        this.mEnterListener = enterListener;
    }

    public void setOnLeaveListener(OnLeaveListener leaveListener) {
        this.mLeaveListener = leaveListener;
    }

    public void setOnMoveInsideListener(OnMoveInsideListener eventListener) {
        this.mMoveInsideListener = eventListener;
    }

    /**
     * Always replaces any existing collider with a new mesh collider over the current mesh, built
     * with a false flag, unlike setUserInteractionEnabled, which passes true.
     */
    public void useMeshForCollider() {
        if (this.mCollider != null) {
            detachCollider();
        }
        ensureMesh();
        this.mCollider = new GVRMeshCollider(getGVRContext(), false);
        ((GVRMeshCollider) this.mCollider).setMesh(this.mMesh);
        attachComponent(this.mCollider);
    }

    /**
     * Creates the collider only once and reuses it; disabling detaches it but keeps mCollider, so
     * enabling again reattaches the same collider.
     */
    public void setUserInteractionEnabled(boolean enabled) {
        if (enabled) {
            ensureMesh();
            if (this.mCollider == null) {
                this.mCollider = new GVRMeshCollider(getGVRContext(), true);
                ((GVRMeshCollider) this.mCollider).setMesh(this.mMesh);
            }
            // getCollider() reports what is attached to the scene object, while mCollider may hold
            // a detached collider.
            if (getCollider() == null) {
                attachComponent(this.mCollider);
            }
        } else if (getCollider() != null) {
            detachCollider();
        }
    }

    /**
     * Turns picking off without detaching the collider, so enableCollider can turn it back on.
     */
    public void disableCollider() {
        if (this.mCollider != null) {
            this.mCollider.disable();
        }
    }

    public void enableCollider() {
        if (this.mCollider != null) {
            this.mCollider.enable();
        }
    }

    /**
     * Toggles colliders of every View in the subtree; views without a collider are skipped,
     * colliders on non-View objects are left as they are, and their children are still visited.
     */
    private static void setEnabledCollidersRecurse(GVRSceneObject gvrSceneObject, boolean isTouchable) {
        if (gvrSceneObject instanceof View) {
            if (isTouchable) {
                ((View) gvrSceneObject).enableCollider();
            } else {
                ((View) gvrSceneObject).disableCollider();
            }
        }
        for (GVRSceneObject gvrSceneObject2 : gvrSceneObject.getChildren()) {
            setEnabledCollidersRecurse(gvrSceneObject2, isTouchable);
        }
    }

    public void enableColliderTree() {
        setEnabledCollidersRecurse(this, true);
    }

    public void disableColliderTree() {
        setEnabledCollidersRecurse(this, false);
    }

    public void addGestureDetector(GestureDetector detector) {
        this.mGestureDetectors.add(detector);
    }

    /**
     * Base views never handle the event themselves; it is passed to the nearest View ancestor, and
     * a root view returns false.
     */
    public boolean onPreMotionEvent(GVRPicker.GVRPickedObject[] picked, MotionEvent event) {
        GVRSceneObject parent = getParent();
        if (parent == null || !(parent instanceof View)) {
            return false;
        }
        return ((View) parent).onPreMotionEvent(picked, event);
    }

    /**
     * Every detector sees the event even after one consumes it. If none do, the event goes to the
     * parent, so a child with no detectors under a parent whose detector returns true yields the
     * parent. Null means no view in the chain consumed it.
     */
    public View onMotionEvent(MotionEvent event) {
        boolean consumed = false;
        Iterator it = this.mGestureDetectors.iterator();
        while (it.hasNext()) {
            if (((GestureDetector) it.next()).onTouchEvent(event)) {
                consumed = true;
            }
        }
        if (!consumed) {
            GVRSceneObject parent = getParent();
            if (parent != null && (parent instanceof View)) {
                return ((View) parent).onMotionEvent(event);
            }
        }
        return consumed ? this : null;
    }

    /**
     * isUsed is placed after the || so each detector still gets the event once an earlier one has
     * returned true.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean isUsed = false;
        Iterator it = this.mGestureDetectors.iterator();
        while (it.hasNext()) {
            isUsed = ((GestureDetector) it.next()).onTouchEvent(event) || isUsed;
        }
        return isUsed;
    }

    /**
     * Throws ClassCastException if the named object exists but is not a View.
     */
    public View findChildByName(String targetName) {
        return (View) getSceneObjectByName(targetName);
    }

    /**
     * getIdentifier returns 0 for an unknown name; -1 is returned only when the lookup throws, so
     * callers must check both values.
     */
    public int getResourceId(String name, String type) {
        try {
            return getGVRContext().getContext().getResources().getIdentifier(name, type, getGVRContext().getContext().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Animations are tracked only when animate is true. If nothing got animated, because no view
     * in the subtree has render data or all have fixed alpha, onFinished runs at once. With
     * animate false, onFinished is never run.
     */
    public AnimationRunInstance setAlpha(float alpha, boolean animate, float duration, final Runnable onFinished) {
        AnimationRunInstance animationInstance = null;
        if (animate) {
            animationInstance = new AnimationRunInstance(getGVRContext());
        }
        setAlpha(alpha, animate, duration, onFinished, animationInstance);
        if (!(onFinished == null || animationInstance == null || animationInstance.animations.size() != 0)) {
            onFinished.run();
        }
        return animationInstance;
    }

    /**
     * The wrapper lets onFinished run at most once, although the same wrapper is attached to every
     * animation in the subtree; with equal durations it fires when the first animation finishes.
     */
    public void setAlpha(float alpha, boolean animate, float duration, final Runnable onFinished, AnimationRunInstance animationInstance) {
        Runnable onFinishedWrapper = null;
        if (onFinished != null) {
            onFinishedWrapper = new Runnable() {
                private boolean hasRun = false;

                public void run() {
                    if (!this.hasRun) {
                        this.hasRun = true;
                        onFinished.run();
                    }
                }
            };
        }
        // A fixed-alpha view keeps its own opacity, but its children are still visited below.
        if (getRenderData() != null && !this.mFixedAlpha) {
            if (animate) {
                GVROpacityAnimation anim = new GVROpacityAnimation(this, duration, alpha);
                if (onFinished != null) {
                    final Runnable runnable = onFinishedWrapper;
                    anim.setOnFinish(new GVROnFinish() {
                        public void finished(GVRAnimation gvrAnimation) {
                            runnable.run();
                        }
                    });
                }
                anim.start(getGVRContext().getAnimationEngine());
                if (animationInstance != null) {
                    animationInstance.addAnimation(anim);
                }
            } else {
                getRenderData().getMaterial().setOpacity(alpha);
            }
        }
        // Children that do not inherit alpha are skipped with their whole subtree. Non-View
        // children get the opacity at once, even when animating, and their own children are not
        // visited.
        for (GVRSceneObject sceneObject : children()) {
            if (sceneObject instanceof View) {
                View child = (View) sceneObject;
                if (child.getInheritsAlpha()) {
                    child.setAlpha(alpha, animate, duration, onFinishedWrapper, animationInstance);
                }
            } else if (sceneObject.getRenderData() != null) {
                sceneObject.getRenderData().getMaterial().setOpacity(alpha);
            }
        }
    }

    /**
     * Unlike the animated overload, this ignores the children's inherit-alpha setting; fixed alpha
     * only protects each view's own material.
     */
    public void setAlpha(float alpha, boolean recursive) {
        if (!this.mFixedAlpha && getRenderData() != null) {
            getRenderData().getMaterial().setOpacity(alpha);
        }
        if (recursive) {
            for (GVRSceneObject sceneObject : getChildren()) {
                if (sceneObject instanceof View) {
                    ((View) sceneObject).setAlpha(alpha, recursive);
                } else if (sceneObject.getRenderData() != null) {
                    sceneObject.getRenderData().getMaterial().setOpacity(alpha);
                }
            }
        }
    }

    /**
     * Affects only this view's own material, not its children or the background view.
     */
    public void setAlpha(float alpha) {
        if (getRenderData() != null && !this.mFixedAlpha) {
            getRenderData().getMaterial().setOpacity(alpha);
        }
    }

    /**
     * A disabled view, or a view under a disabled View ancestor, shows no cursor.
     */
    public String getCursor() {
        return isEnabled() ? this.mCursor : null;
    }

    /**
     * Base views do not handle back; the press bubbles up to the nearest View ancestor, and a root
     * view returns false.
     */
    public boolean onBackPressed() {
        GVRSceneObject parent = getParent();
        if (parent == null || !(parent instanceof View)) {
            return false;
        }
        return ((View) parent).onBackPressed();
    }

    /**
     * These delegate to the owning Scene, which getScene may resolve lazily from SceneManager.
     */
    public void pushView(View view) {
        getScene().pushView(view);
    }

    public void popView() {
        getScene().popView();
    }

    public void pushView(View newView, Runnable onFinished) {
        getScene().pushView(newView, onFinished);
    }

    public void popView(Runnable onFinished) {
        getScene().popView(onFinished);
    }

    public void pushScene(Scene newScene) {
        SceneManager.getInstance().pushScene(newScene);
    }

    public void popScene() {
        SceneManager.getInstance().popScene();
    }

    /**
     * Opacity is set to zero before the subview is attached, so it is never drawn at its old
     * opacity, then faded to finalAlpha.
     */
    public void addSubViewAnimated(View subview, float finalAlpha, float duration, Runnable animationCompletion) {
        subview.setAlpha(0.0f, false, 0.0f, null);
        addChildObject(subview);
        subview.setAlpha(finalAlpha, true, duration, animationCompletion);
    }

    public void addSubViewAnimated(View subview) {
        addSubViewAnimated(subview, 1.0f, 1.0f, null);
    }

    public void addSubViewAnimated(View subview, float duration) {
        addSubViewAnimated(subview, 1.0f, duration, null);
    }

    /**
     * This overload takes duration before finalAlpha, the reverse of the four-argument version.
     */
    public void addSubViewAnimated(View subview, float duration, float finalAlpha) {
        addSubViewAnimated(subview, finalAlpha, duration, null);
    }

    public void addUserdata(String key, Object data) {
        this.mUserData.put(key, data);
    }

    public Object getUserData(String key) {
        return this.mUserData.get(key);
    }

    /**
     * A key stored with a null value also returns defaultValue.
     */
    public Object getUserData(String key, Object defaultValue) {
        Object lookupValue = this.mUserData.get(key);
        return lookupValue == null ? defaultValue : lookupValue;
    }

    /**
     * Only completables present in the subtree at this moment are collected; views added later are
     * not waited on. The activity's main object must be a MainActivity or the cast throws.
     */
    public void runOnLoadingComplete(Runnable runnable) {
        CompletionCollectionCallback callback = new CompletionCollectionCallback(runnable);
        addCompletablesRecurse(callback, this);
        ((MainActivity) getGVRContext().getActivity().getMain()).addCompletionCallbackCheck(callback);
    }

    /**
     * Walks the whole subtree depth-first, so nested views that are still loading all delay the
     * callback.
     */
    private static void addCompletablesRecurse(CompletionCollectionCallback callback, GVRSceneObject gvrSceneObject) {
        if (gvrSceneObject instanceof View) {
            Completable loadingCompletable = ((View) gvrSceneObject).getLoadingCompletable();
            if (loadingCompletable != null) {
                callback.addCompletable(loadingCompletable);
            }
        }
        for (GVRSceneObject gvrSceneObject2 : gvrSceneObject.getChildren()) {
            addCompletablesRecurse(callback, gvrSceneObject2);
        }
    }

    /**
     * The base view has nothing to load, so it adds nothing to the completion check.
     */
    public Completable getLoadingCompletable() {
        return null;
    }

    public static void setOfflineMode(boolean offline) {
        offlineMode = offline;
    }

    public static boolean isOffline() {
        return offlineMode;
    }

    /**
     * Lifecycle hooks are empty in the base class and exist to be overridden.
     */
    public void onPushedBack(float fractionOfBackPush, int index) {
    }

    public void onPulledForward(float fractionOfForwardPull, int index) {
    }

    public void onWillMoveToBackground() {
    }

    public void onWillMoveToForeground() {
    }

    public void onDestroy() {
    }

    public void onMovedToBackground() {
    }

    public void onMovedToForeground() {
    }

    public void onWillAppear() {
    }

    public void onAppear() {
    }

    public void onWillDisappear() {
    }

    public void onDisappear() {
    }

    /**
     * Parses a JSON description in a fixed order: size and flags, root position, scale, rotation,
     * optional mesh file, background color, alpha, enable flags, name, render order and helper
     * text; then the transform is set and child views are built.
     */
    public View(GVRContext gvrContext, JsonObject root) {
        super(gvrContext);
        float scaleX;
        float scaleY;
        float scaleZ;
        float rotateX;
        float rotateY;
        float rotateZ;
        // "name" is required; a missing key makes get return null and this line throw.
        String name = root.get("name").getAsString();
        // Height is read only under the width check, so a "width" without "height" throws.
        if (root.has("width")) {
            this.mWidth = root.get("width").getAsFloat();
            this.mHeight = root.get("height").getAsFloat();
        }
        if (root.has("inheritsAlpha")) {
            // The value is compared as a string, so "TRUE" or "True" also count as true and any
            // other value counts as false.
            this.mInheritsAlpha = root.get("inheritsAlpha").getAsString().equalsIgnoreCase("true");
        }
        if (root.has("fixedAlpha")) {
            this.mFixedAlpha = root.get("fixedAlpha").getAsString().equalsIgnoreCase("true");
        }
        if (root.has("cursor")) {
            this.mCursor = root.get("cursor").getAsString();
        }
        if (root.has("position")) {
            // Position, scale and rotation arrays must each hold at least three numbers, read as
            // x, y, z.
            JsonArray position = root.get("position").getAsJsonArray();
            this.mRootPositionX = position.get(0).getAsFloat();
            this.mRootPositionY = position.get(1).getAsFloat();
            this.mRootPositionZ = position.get(2).getAsFloat();
        } else {
            this.mRootPositionY = 0.0f;
            this.mRootPositionX = 0.0f;
            this.mRootPositionZ = 0.0f;
        }
        if (root.has("scale")) {
            JsonArray scale = root.get("scale").getAsJsonArray();
            scaleX = scale.get(0).getAsFloat();
            scaleY = scale.get(1).getAsFloat();
            scaleZ = scale.get(2).getAsFloat();
        } else {
            scaleY = 1.0f;
            scaleX = 1.0f;
            scaleZ = 1.0f;
        }
        if (root.has("rotation")) {
            JsonArray rotate = root.get("rotation").getAsJsonArray();
            rotateX = rotate.get(0).getAsFloat();
            rotateY = rotate.get(1).getAsFloat();
            rotateZ = rotate.get(2).getAsFloat();
        } else {
            rotateY = 0.0f;
            rotateZ = 0.0f;
            rotateX = 0.0f;
        }
        // A mesh file that fails to load only prints the error; mMesh stays null and later code
        // falls back to a quad from width and height.
        JsonElement geometryFile = root.get("geometryFile");
        if (geometryFile != null) {
            try {
                this.mMesh = gvrContext.getAssetLoader().loadMesh(new GVRAndroidResource(gvrContext, geometryFile.getAsString()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs after width and height are read, so the background ImageView gets the right size.
        if (root.has("backgroundColor")) {
            int backgroundColorId = getResourceId(root.get("backgroundColor").getAsString(), "color");
            // Both the exception value and the not-found value of getResourceId are skipped,
            // leaving no background.
            if (backgroundColorId != -1 && backgroundColorId != 0) {
                setBackgroundColor(backgroundColorId);
            }
        }
        if (root.has("alpha")) {
            this.mAlpha = root.get("alpha").getAsFloat();
            // setAlpha only changes an attached render data, and this constructor attaches none
            // itself; the value is still kept in mAlpha.
            setAlpha(this.mAlpha);
        }
        if (root.has("enabled")) {
            setEnable(root.get("enabled").getAsBoolean());
        }
        // Runs after the geometry file is loaded, so the collider uses that mesh instead of a
        // quad.
        if (root.has("userInteractionEnabled")) {
            setUserInteractionEnabled(root.get("userInteractionEnabled").getAsBoolean());
        }
        setName(name);
        JsonElement renderOrder = root.get("renderOrder");
        if (renderOrder != null) {
            String order = renderOrder.getAsString();
            // Names match case-sensitively; any other string leaves the default order.
            switch (order) {
                case "transparent":
                    setRenderOrder(GVRRenderData.GVRRenderingOrder.TRANSPARENT);
                    break;
                case "overlay":
                    setRenderOrder(GVRRenderData.GVRRenderingOrder.OVERLAY);
                    break;
                case "background":
                    setRenderOrder(GVRRenderData.GVRRenderingOrder.BACKGROUND);
                    break;
                default:
                    break;
            }
        }
        if (root.has("helperText")) {
            this.mHelperText = root.get("helperText").getAsString();
        }
        // Rotations are applied about X, then Y, then Z, then scale and position are set; changing
        // this order changes the final orientation.
        getTransform().rotateByAxis(rotateX, 1.0f, 0.0f, 0.0f);
        getTransform().rotateByAxis(rotateY, 0.0f, 1.0f, 0.0f);
        getTransform().rotateByAxis(rotateZ, 0.0f, 0.0f, 1.0f);
        getTransform().setScale(scaleX, scaleY, scaleZ);
        getTransform().setPosition(this.mRootPositionX, this.mRootPositionY, this.mRootPositionZ);
        JsonArray children = root.getAsJsonArray("children");
        if (children != null) {
            // Each child object needs a "type" string, and children are attached in array order
            // after this view's transform is set.
            for (JsonElement jsonElement : children) {
                JsonObject childObject = jsonElement.getAsJsonObject();
                addChildObject(ViewFactory.loadViewUsingClassName(gvrContext, childObject.get("type").getAsString(), childObject));
            }
        }
    }
}
