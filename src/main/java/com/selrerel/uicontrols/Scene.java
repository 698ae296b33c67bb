package com.selrerel.uicontrols;

import android.content.Intent;

import java.util.Stack;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRSceneObject;
import org.gearvrf.animation.GVRAnimation;
import org.gearvrf.animation.GVROnFinish;
import org.gearvrf.animation.GVRPositionAnimation;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * A scene holding a stack of {@link View} objects under a root node, plus a stack of views
 * attached to the main camera rig.
 * <p>
 * Pushing a view moves the views already in the stack one layer back and fades them; popping a
 * view brings them one layer ahead again.
 */
public class Scene {
    /**
     * How many layers, counting the top view at layer 0, stay enabled after a push. With 1, only
     * the top view stays enabled, unless a view sets "alwaysShowInStack".
     */
    private int mMaxLayersToShow = 1;
    /**
     * Alpha change per layer when a view moves one layer back or ahead.
     */
    private static final float ALPHA_COEFFICIENT = 0.15f;
    /**
     * Alpha the popped view fades to before it is removed.
     */
    private static final float ALPHA_TRANSPARENCY = 0.2f;
    /**
     * Alpha for an "alwaysShowInStack" view the first time it is pushed back, from layer 0 to -1.
     */
    private static final float ALPHA_FIRST_LAYER_PUSH = 0.4f;

    private GVRContext mContext = null;
    private GVRSceneObject mRootNode = null;
    private GVRSceneObject mCameraNode = null;

    protected final Object mViewStackLock = new Object();
    protected Stack<View> mViewStack = new Stack<>();
    protected Stack<View> mCameraStack = new Stack<>();
    boolean mDisablePushBackPushAnimation = false;
    private boolean mHasCursor = true;
    private float mSceneScale = 1;
    private boolean mIsPaused = false;

    /**
     * Constructor.
     */
    public Scene(GVRContext gvrContext) {
        mContext = gvrContext;
        mRootNode = new GVRSceneObject(mContext);

        // set all children to use alpha fading
        if (mRootNode.getRenderData() != null) {
            mRootNode.getRenderData().setAlphaBlend(true);
        }
        mCameraNode = new GVRSceneObject(mContext);
    }

    public int getNumViewsInStack() {
        return mViewStack.size();
    }

    /**
     * Finds a view by name, searching the view stack first, then the camera stack, and finally the
     * GVRF main scene's hierarchy.
     *
     * @param viewName name of the view to find.
     * @return If the View is found, it is returned. If the View is not found null is returned.
     */
    public View findViewByName(final String viewName) {
        // Search order is view stack, camera stack, then the main scene. A node found in the main
        // scene is returned only if it is a View.
        View result = null;

        for (View aView : mViewStack) {
            result = aView.findChildByName(viewName);
            if (result != null) {
                return result;
            }
        }
        for (View aView : mCameraStack) {
            result = aView.findChildByName(viewName);
            if (result != null) {
                return result;
            }
        }

        GVRSceneObject node = mContext.getMainScene().getRoot().getSceneObjectByName(viewName);
        if (node != null && node instanceof View) {
            result = (View) node;
        }

        return result;
    }

    /**
     * Returns the name of the scene.
     *
     * @return The scene name; {@code null} unless overridden.
     */
    public String getName() {
        return null;
    }

    public View getCurrentView() {
        if (mViewStack.size() > 0) {
            return mViewStack.peek();
        } else {
            return null;
        }
    }

    public GVRContext getGVRContext() {
        return mContext;
    }

    /**
     * Prevents moving of views when pushing new views onto the stack.
     */
    public void disableMoveBackPushViewAnimation() {
        mDisablePushBackPushAnimation = true;
    }

    /**
     * Allows views to be moved back when pushing new view into the stack.
     */
    public void enableMoveBackPushViewAnimation() {
        mDisablePushBackPushAnimation = false;
    }

    /**
     * Called when {@link Scene} is attached to the screen.
     */
    public void onAppear() {
        // After onDestroy the context is null, so the scene can no longer attach to the main
        // scene.
        if (mContext == null) return;

        for (View view : mViewStack) {
            mRootNode.addChildObject(view);
        }

        for (View view : mCameraStack) {
            mCameraNode.addChildObject(view);
            view.onAppear();
        }

        mContext.getMainScene().addSceneObject(mRootNode);
        final GVRSceneObject cameraRig = mContext.getMainScene().getMainCameraRig();
        cameraRig.addChildObject(mCameraNode);
    }

    /**
     * Called when {@link Scene} is detached from the screen.
     */
    public void onDisappear() {
        for (View view : mViewStack) {
            mRootNode.removeChildObject(view);
            view.onDisappear();
        }

        for (View view : mCameraStack) {
            mCameraNode.removeChildObject(view);
            view.onDisappear();
        }

        final GVRSceneObject rootParent = mRootNode.getParent();
        if (rootParent != null) {
            rootParent.removeChildObject(mRootNode);
        }
        final GVRSceneObject cameraParent = mCameraNode.getParent();
        if (cameraParent != null) {
            cameraParent.removeChildObject(mCameraNode);
        }
    }

    /**
     * Override to pause the scene. The implementation should be reciprocal with {@link #onResume()}.
     */
    public void onPause() {

    }

    /**
     * Override to stop the scene.
     */
    public void onStop() {

    }

    /**
     * Override to resume the scene.
     *
     * @see #onPause()
     * @see #onStop()
     */
    public void onResume() {

    }

    /**
     * Releases the reference to the {@link GVRContext}.
     */
    public void onDestroy() {
        mContext = null;
    }

    /**
     * Layers count down from 0 (top) and each layer sits one unit further along z. For example,
     * layer -2 is placed at getRootPositionZ() - 2. Requires "currentLayer", which pushViewImpl
     * sets on every stacked view.
     */
    private void moveViewOneLayerBack(final View view, final Runnable onCompletion) {
        final int previousLayer = (int) view.getUserData("currentLayer");
        final int newLayer = previousLayer - 1;
        final int layerDelta = newLayer - previousLayer;
        view.addUserdata("currentLayer", new Integer(newLayer));
        final float zPos = view.getRootPositionZ() + ((float) newLayer) * 1.0f;

        final float layerAlpha = (float) view.getUserData("layerAlpha", 1.0f);

        final boolean alwaysShow = (boolean) view.getUserData("alwaysShowInStack", false);

        final float newAlpha;
        if (alwaysShow) {
            // layerDelta is always -1 here. With "alwaysShowInStack" the alpha goes 0.4, 0.25,
            // 0.1, then clamps at 0. Other views go straight to 0.
            float initialAlpha = newLayer == -1 ? ALPHA_FIRST_LAYER_PUSH : layerAlpha + (layerDelta) * ALPHA_COEFFICIENT;
            newAlpha = Math.max(initialAlpha, 0.0f);
        } else {
            newAlpha = 0.0f;
        }
        GVRPositionAnimation positionAnimation = new GVRPositionAnimation(view, 0.5f, view.getTransform().getPositionX(), view.getTransform().getPositionY(), zPos);
        positionAnimation.setOnFinish(new GVROnFinish() {
            @Override
            public void finished(GVRAnimation animation) {
                // The completion callback runs before the view is told it was pushed back or is
                // disabled.
                if (onCompletion != null) {
                    onCompletion.run();
                }
                // With mMaxLayersToShow = 1 the bound is 0, so every pushed-back view is disabled
                // unless "alwaysShowInStack" is set.
                if (alwaysShow || newLayer >= -(mMaxLayersToShow - 1)) {
                    view.onPushedBack(newAlpha, newLayer);
                } else {
                    view.setEnable(false);  //just push it pass the users vision
                }
            }
        });
        positionAnimation.start(mContext.getAnimationEngine());

        view.setAlpha(newAlpha, true, .5f, null);
        view.addUserdata("layerAlpha", newAlpha);
    }

    private void moveViewOneLayerAhead(View view, final Runnable onCompletion) {

        final int previousLayer = (int) view.getUserData("currentLayer");
        final int newLayer = previousLayer + 1;
        view.addUserdata("currentLayer", new Integer(newLayer));

        float newZPos = view.getRootPositionZ() + ((float) newLayer) * 1.0f;
        float layerAlpha = (float) view.getUserData("layerAlpha", 1.0f);

        final int layerDelta = (newLayer - previousLayer);
        // Alpha rises by 0.15 per layer, e.g. 0.25 becomes 0.4. Reaching layer 0 always restores
        // full opacity.
        float newAlpha = layerAlpha + layerDelta * ALPHA_COEFFICIENT;
        if (newLayer == 0) {
            newAlpha = 1.0f;
        }

        // With mMaxLayersToShow = 1 only a view arriving at layer 0 is re-enabled. Deeper views
        // get onPulledForward instead.
        if (newLayer > -(mMaxLayersToShow)) {
            view.setEnable(true);
        } else {
            view.onPulledForward(newAlpha, newLayer);
        }

        GVRPositionAnimation positionAnim = new GVRPositionAnimation(view, 0.5f, view.getTransform().getPositionX(), view.getTransform().getPositionY(), newZPos);
        if (onCompletion != null) {
            positionAnim.setOnFinish(new GVROnFinish() {
                @Override
                public void finished(GVRAnimation gvrAnimation) {
                    onCompletion.run();
                }
            });
        }
        positionAnim.start(mContext.getAnimationEngine());

        // the more negative, the more transparent it is
        view.setAlpha(newAlpha, true, .5f, null);
        view.addUserdata("layerAlpha", newAlpha);
    }

    public void pushViewImpl(final View view, final Runnable onCompletion) {
        synchronized (mViewStackLock) {
            // Pushing a view already in the stack changes nothing, but still completes.
            if (mViewStack.contains(view)) {
                if (onCompletion != null) {
                    onCompletion.run();
                }
                return;
            }

            // Existing views are moved back before the new view is pushed, so the new view is not
            // shifted and starts at layer 0.
            if (mViewStack.size() > 0) {
                if (!mDisablePushBackPushAnimation) {
                    for (View v : mViewStack) {
                        moveViewOneLayerBack(v, null);
                    }
                }
            }

            final View oldView;
            if (mViewStack.size() > 0) {
                oldView = mViewStack.peek();
            } else {
                oldView = null;
            }

            // The previous top view is disabled and told it is going to the background before the
            // new view is attached.
            if (oldView != null) {
                oldView.setEnabled(false);
                oldView.onWillMoveToBackground();
            }

            view.setScene(this);
            view.addUserdata("currentLayer", new Integer(0));
            mViewStack.push(view);

            view.onWillAppear();
            // The new view fades in from alpha 0. Its appear and foreground callbacks and
            // onCompletion run only after the fade.
            addViewToSceneAnimated(view, new Runnable() {
                @Override
                public void run() {
                    view.onAppear();
                    view.onWillMoveToForeground();
                    view.onMovedToForeground();

                    if (onCompletion != null) {
                        onCompletion.run();
                    }
                }
            });
        }
    }

    public void popViewImpl(final Runnable onCompletion) {
        synchronized (mViewStackLock) {
            if (mViewStack.size() == 0) {
                if (onCompletion != null) {
                    onCompletion.run();
                }
                return;
            }

            final View topView = mViewStack.pop();

            final View newTopView;

            if (mViewStack.size() > 0) {
                newTopView = mViewStack.peek();
            } else {
                newTopView = null;
            }
            // The new top's onMovedToForeground runs once for each remaining view, as each one
            // finishes moving ahead.
            if (!mDisablePushBackPushAnimation) {
                for (View v : mViewStack) {
                    moveViewOneLayerAhead(v, new Runnable() {
                        @Override
                        public void run() {
                            if (newTopView != null) {
                                newTopView.onMovedToForeground();
                            }
                        }
                    });
                }
            }

            topView.onWillDisappear();
            // Removal waits for the 0.2 s fade. The stack is checked again because it may have
            // changed by then.
            topView.setAlpha(ALPHA_TRANSPARENCY, true, .20f, new Runnable() {
                @Override
                public void run() {
                    mRootNode.removeChildObject(topView);
                    topView.onDisappear();
                    topView.setScene(null);
                    if (mViewStack.size() > 0 && newTopView != null) {
                        newTopView.setEnabled(true);
                        newTopView.onWillMoveToForeground();
                    }
                    if (onCompletion != null) {
                        onCompletion.run();
                    }
                }
            });
        }
    }

    public void pushView(final View view, final Runnable onCompletion) {
        // Stack and scene-graph changes happen on the GL thread. The push itself is deferred.
        view.getGVRContext().runOnGlThread(new Runnable() {
            @Override
            public void run() {
                pushViewImpl(view, onCompletion);
            }
        });
    }

    public void popView(final Runnable onCompletion) {
        // The lock guards only the emptiness check. The pop runs later on the GL thread. On an
        // empty stack, onCompletion runs at once on the calling thread.
        synchronized (mViewStackLock) {
            if (mViewStack.size() > 0) {
                // Send the rest of this functionality to the GL thread
                View topView = mViewStack.peek();
                topView.getGVRContext().runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        popViewImpl(onCompletion);
                    }
                });
            } else if (onCompletion != null) {
                onCompletion.run();
            }
        }
    }

    public void pushView(final View view) {
        pushView(view, null);
    }

    public void popView() {
        popView(null);
    }

    public Promise<View, Void, Void> popViewPromise() {
        synchronized (mViewStackLock) {
            final DeferredObject deferredObject = new DeferredObject();
            // Resolves with the view that was on top when this was called, or null if the stack
            // was empty.
            final View top = mViewStack.empty() ? null : mViewStack.peek();
            popView(new Runnable() {
                @Override
                public void run() {
                    deferredObject.resolve(top);
                }
            });

            return deferredObject.promise();
        }
    }

    public Promise<View, Void, Void> popAllViews() {

        if (!mViewStack.empty()) {

            // The chain has one more stage than there are views at call time. Stages that find the
            // stack empty resolve with null, so the returned promise may resolve with null.
            Promise<View, Void, Void> promise = popViewPromise();

            for (final View v : mViewStack.toArray(new View[0])) {
                promise = promise.then(new DonePipe<View, View, Void, Void>() {
                    @Override
                    public Promise<View, Void, Void> pipeDone(View view) {
                        synchronized (mViewStackLock) {
                            if (!mViewStack.empty()) {
                                return popViewPromise();
                            }
                        }
                        DeferredObject defer = new DeferredObject();
                        defer.resolve(null);
                        return defer.promise();

                    }
                });
            }

            return promise;
        } else {
            // With nothing to pop, an already-resolved promise with null is returned.
            DeferredObject defer = new DeferredObject();
            defer.resolve(null);
            return defer.promise();

        }
    }

    public void removeViewFromScene(View view) {
        view.onWillDisappear();
        mRootNode.removeChildObject(view);
        view.onDisappear();
    }

    public View.AnimationRunInstance addViewToSceneAnimated(View view, Runnable onCompletion) {
        // Alpha is set to 0 before attaching so the view never shows a frame at full opacity, then
        // it fades to 1 over 1 s.
        view.setAlpha(0, false, 0, null);
        addViewToScene(view);
        return view.setAlpha(1, true, 1.0f, onCompletion);
    }

    public void addViewToScene(View view) {
        mRootNode.addChildObject(view);
    }

    public void addCameraView(View view) {
        mCameraNode.addChildObject(view);
    }

    public void pushCameraView(View view) {
        mCameraStack.push(view);
        mCameraNode.addChildObject(view);
    }

    public void popCameraView() {
        // Stack.pop throws EmptyStackException when no camera view has been pushed.
        final View topView = mCameraStack.pop();
        mCameraNode.removeChildObject(topView);
    }

    public void removeCameraView(View view) {
        // Removes only the first occurrence of the view from the camera stack.
        mCameraStack.remove(view);
        mCameraNode.removeChildObject(view);
    }

    /**
     * Handles a back press.
     *
     * @return True if the back press was handled; false unless overridden.
     */
    public boolean onBackPress() {
        return false;
    }

    /**
     * Hands a new intent to the scene.
     *
     * @param intent The new intent.
     * @return True if the intent was handled; false unless overridden.
     */
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    /**
     * Checks whether the scene has cursor or not.
     *
     * @return True if the scene has a cursor, else false.
     */
    public boolean getHasCursor() {
        return mHasCursor;
    }

    /**
     * Sets the flag to capture cursor scene in order to hide/show the cursor for the scene.
     *
     * @param visible The flag to specify scene has cursor.
     */
    public void setHasCursor(boolean visible) {
        mHasCursor = visible;
    }

    /**
     * Gets the root node for the scene. This node is added to the main scene.
     *
     * @return Root node of the scene.
     */
    public GVRSceneObject getRootNode() {
        return mRootNode;
    }

    /**
     * Gets the camera node for the scene. This node is attached to the camera rig.
     *
     * @return Camera node of the scene.
     */
    public GVRSceneObject getCameraNode() {
        return mCameraNode;
    }

    public void setSceneScale(float scale) {
        mSceneScale = scale;
        // Both nodes get the same uniform scale, so world and camera-attached views stay
        // proportional.
        mRootNode.getTransform().setScale(scale, scale, scale);
        mCameraNode.getTransform().setScale(scale, scale, scale);
    }

    public float getSceneScale() {
        return mSceneScale;
    }
}
