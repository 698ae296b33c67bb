/*
 * Renders an Android FrameLayout into a VR scene. The layout draws itself onto a Surface backed by
 * a SurfaceTexture, and the OES external texture behind that SurfaceTexture is mapped onto a quad
 * or a loaded mesh held by a child scene object. The JSON constructor sizes the layout, builds the
 * blur material and the mesh, and may start loadLayout. loadLayout runs on the UI thread, waits
 * for ViewSceneObject.init to create the surface, then inflates the resource. Each draw of the
 * view tree posts a GL-thread task that runs queued next-draw runnables and latches the new frame
 * with updateTexImage.
 */
package com.selrerel.uicontrols;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.selrerel.shaders.BlurShaderOES;

import java.io.IOException;
import java.util.ArrayList;

import org.gearvrf.GVRActivity;
import org.gearvrf.GVRAndroidResource;
import org.gearvrf.GVRContext;
import org.gearvrf.GVRExternalTexture;
import org.gearvrf.GVRMaterial;
import org.gearvrf.GVRMesh;
import org.gearvrf.GVRRenderData;
import org.gearvrf.GVRSceneObject;
import org.gearvrf.GVRTexture;

/**
 * A view that wraps an Android FrameLayout inside of a GearVR view.
 *
 * This class takes an Android FrameLayout instance and renders it into an OES
 * texture in order to render android views into VR. An OES texture is a special
 * android texture that is stored as a surface texture.<br>
 * <br>
 *
 * AndroidFrameView takes a layout id and attempts to inflate it onto a FrameLayout.
 */
public class AndroidFrameView extends View {
    static private final String TAG = AndroidFrameView.class.getSimpleName();

    /**
     * The layout that is inflated into and drawn onto the surface; only the JSON constructor
     * creates it, so it stays null when the single-argument constructor is used.
     */
    private FrameLayoutExt mFrameLayout;
    /**
     * Pixel size of the layout and of the SurfaceTexture buffer, separate from the view's
     * scene-space width and height.
     */
    private int mLayoutWidth;
    private int mLayoutHeight;
    /**
     * Serializes the remove, inflate, scale and enable sequence inside the layout-ready callback.
     */
    private final Object mOnReadyLock = new Object();
    /**
     * Child scene object that shows the texture; it stays null when the mesh file fails to load,
     * and then loadLayout does nothing.
     */
    private ViewSceneObject mLayoutSceneObject;
    /**
     * Scale applied to every child of the layout and passed to the blur shader as u_blur_scaled.
     */
    private float mViewScale;
    private GVRMaterial mBlurMaterial;

    public AndroidFrameView(GVRContext context) {
        super(context);
    }

    public AndroidFrameView(GVRContext context, JsonObject object) {
        super(context, object);
        if (!object.has("viewParams")) {
            throw new RuntimeException("Missing required \"layoutParams\" for frame view");
        }

        JsonObject layoutObject = object.get("viewParams").getAsJsonObject();

        // When width is omitted it is derived from the view's scene width at 200 pixels per unit,
        // so a width of 1.5 gives 300 pixels; height follows the same rule.
        mLayoutWidth = layoutObject.has("width") ? layoutObject.get("width").getAsInt() : (int)(this.getWidth() * 200);
        mLayoutHeight = layoutObject.has("height") ? layoutObject.get("height").getAsInt() : (int)(this.getHeight() * 200);
        mViewScale = layoutObject.has("scale") ? layoutObject.get("scale").getAsFloat() : 1;

        mFrameLayout = new FrameLayoutExt(context.getActivity());
        // This explicit pixel size replaces the WRAP_CONTENT params set in the FrameLayoutExt
        // constructor.
        mFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(mLayoutWidth, mLayoutHeight));

        mBlurMaterial = new GVRMaterial(context, BlurShaderOES.ID);
        mBlurMaterial.setFloat("u_blur_scaled", mViewScale);
        // The layout holds the material so that ViewSceneObject can read it back through
        // getMaterial and bind the external texture as its main texture.
        mFrameLayout.setMaterial(mBlurMaterial);

        GVRMesh mesh = null;
        if (layoutObject.has("geometryFile")) {
            String path = layoutObject.get("geometryFile").getAsString();
            try {
                mesh = context.getAssetLoader().loadMesh(new GVRAndroidResource(context, path));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Without a mesh file the texture is shown on a flat quad that matches the view's
            // scene size.
            mesh = context.createQuad(this.getWidth(), this.getHeight());
        }

        if (mesh != null) {
            mMesh = mesh;
            mLayoutSceneObject = new ViewSceneObject(context, mFrameLayout, mesh);
            // Ownership of the surface-backed scene object passes to this view as a child, so it
            // moves and renders with it.
            addChildObject(mLayoutSceneObject);
        }

        if (layoutObject.has("layout")) {
            int layoutId = layoutObject.get("layout").getAsInt();
            // Inflation starts at once with no completion callback, and it is still deferred until
            // the surface exists.
            loadLayout(layoutId, null);
        }
    }

    /**
     * The new scale is stored at once but applied on the UI thread. For each child, a runnable is
     * queued that sets u_blur_scaled when the GL thread next handles a drawn frame, and the child
     * is scaled; the final invalidate triggers that draw.
     */
    public void setTextureScale(float scale) {
        mViewScale = scale;
        GVRActivity activity = getGVRContext().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int numChildren = mFrameLayout.getChildCount();
                for (int i=0; i<numChildren; ++i) {
                    mFrameLayout.addOnNextDraw(new Runnable() {
                        @Override
                        public void run() {
                            mBlurMaterial.setFloat("u_blur_scaled", mViewScale);
                        }
                    });
                    android.view.View v = mFrameLayout.getChildAt(i);
                    v.setScaleX(mViewScale);
                    v.setScaleY(mViewScale);
                }
                mFrameLayout.invalidate();
            }
        });
    }

    public float getTextureScale() {
        return mViewScale;
    }

    @Override
    public void setRenderOrder(int renderOrder) {
        super.setRenderOrder(renderOrder);
        if (mLayoutSceneObject != null) {
            mLayoutSceneObject.getRenderData().setRenderingOrder(renderOrder);
        }
    }

    @Override
    protected void onNewParentObject(GVRSceneObject newParent) {
        super.onNewParentObject(newParent);
        final GVRActivity activity = getGVRContext().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getGVRContext().getActivity().registerView(mFrameLayout);
            }
        });
    }

    @Override
    protected void onRemoveParentObject(GVRSceneObject oldParent) {
        super.onRemoveParentObject(oldParent);
        GVRActivity activity = getGVRContext().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getGVRContext().getActivity().unregisterView(mFrameLayout);
            }
        });
    }

    /**
     * Calling this again swaps layouts, because old children are removed before inflating.
     * completeRunnable may be null; when given, it runs on the UI thread after inflation and
     * before the scene object is enabled.
     */
    public void loadLayout(int layoutId, Runnable completeRunnable) {
        GVRActivity activity = getGVRContext().getActivity();
        activity.runOnUiThread(new LoadLayoutRunnable(completeRunnable, layoutId));
    }

    /**
     * Finds views only after the inflation posted by loadLayout has run; before that the layout
     * has no children.
     */
    public android.view.View getAndroidViewById(int viewId) {
        return mFrameLayout.findViewById(viewId);
    }

    public void invalidate() {
        final GVRActivity activity = getGVRContext().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFrameLayout.invalidate();
            }
        });
    }

    public void onDestroy() {
        // Releases the surface and its SurfaceTexture before the base view is torn down.
        if (mLayoutSceneObject != null) {
            mLayoutSceneObject.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Runs on the UI thread and defers inflation until the scene object has its surface, because
     * customDraw returns without drawing while the layout has no scene object.
     */
    private class LoadLayoutRunnable implements Runnable {
        private Runnable mCompleteRunnable;
        private int mResourceId;

        private LoadLayoutRunnable(Runnable completeRunnable, int resourceId) {
            mCompleteRunnable = completeRunnable;
            mResourceId = resourceId;
        }

        @Override
        public void run() {
            // A null scene object means the mesh never loaded, so there is nothing to show the
            // layout on.
            if (mLayoutSceneObject == null) {
                return;
            }
            mLayoutSceneObject.init(mLayoutWidth, mLayoutHeight, new Runnable() {
                @Override
                public void run() {
                    synchronized (mOnReadyLock) {
                        // Clearing first makes repeated loads replace the layout rather than stack
                        // new views on the old ones.
                        mFrameLayout.removeAllViews();

                        android.view.View.inflate(getGVRContext().getActivity(), mResourceId, mFrameLayout);

                        int numChildren = mFrameLayout.getChildCount();
                        for (int i=0; i<numChildren; ++i) {
                            android.view.View v = mFrameLayout.getChildAt(i);
                            v.setScaleX(mViewScale);
                            v.setScaleY(mViewScale);
                            // A top-left pivot keeps scaled children anchored at the origin
                            // instead of shrinking toward their centers; for example, a 400-pixel
                            // child at scale 0.5 spans pixels 0 to 200.
                            v.setPivotX(0);
                            v.setPivotY(0);
                        }

                        if (mCompleteRunnable != null) {
                            mCompleteRunnable.run();
                        }

                        // Enabling comes last, after the content and the caller's callback are in
                        // place.
                        mLayoutSceneObject.setEnable(true);
                    }
                }
            });
        }
    }

    /**
     * Owns the external texture, SurfaceTexture and Surface for one AndroidViewInterface, and
     * lends the Surface canvas to that view for drawing.
     */
    private static class ViewSceneObject extends GVRSceneObject {
        private final AndroidViewInterface mView;
        private SurfaceTexture mSurfaceTexture;
        private Surface mSurface;
        private GVRTexture mTexture;

        /**
         * Callbacks waiting for init to finish; calls that arrive while setup is pending are
         * queued here so the GL and UI setup runs only once.
         */
        private ArrayList<Runnable> mOnInitializationCompleteRunnables = new ArrayList<Runnable>();
        /**
         * Registered on the view's tree observer during init, so every draw of the view starts
         * this path.
         */
        private ViewTreeObserver.OnDrawListener mViewTreeDrawListener = new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
                // Post the texture update from the UI thread with a one millisecond delay,
                // then run it on the GL thread.
                mView.getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getGVRContext().runOnGlThread(new Runnable() {
                            @Override
                            public void run() {
                                // markDirty reports whether customDraw produced a frame since the
                                // last onNextDraw; only then are queued runnables run and the flag
                                // cleared.
                                if (mView.markDirty()){
                                    mView.onNextDraw();
                                }

                                // Null after onDestroy releases it, so no frame is latched then.
                                if (mSurfaceTexture != null) {
                                    mSurfaceTexture.updateTexImage();
                                }
                            }
                        });
                    }
                },1);
            }
        };

        /**
         * mInitializing stops a second init from scheduling duplicate setup, and mInitialized lets
         * later calls run their callback at once.
         */
        private boolean mInitializing = false;
        private boolean mInitialized = false;

        /**
         * The texture id is read on the GL thread after a render. The SurfaceTexture and Surface
         * are then created on the UI thread, and every queued callback runs there.
         */
        public void init(final int width, final int height, final Runnable onInitializationCompleteRunnable) {
            if (mInitialized) {
                // Runs synchronously on the calling thread, which is the UI thread when called
                // from LoadLayoutRunnable.
                onInitializationCompleteRunnable.run();
                return;
            }

            mOnInitializationCompleteRunnables.add(onInitializationCompleteRunnable);
            if (mInitializing) {
                return;
            }
            mInitializing = true;

            final GVRContext context = getGVRContext();
            context.runOnGlThreadPostRender(0, new Runnable() {
                @Override
                public void run() {
                    final int textureId = mTexture.getId();

                    GVRActivity activity = context.getActivity();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSurfaceTexture = new SurfaceTexture(textureId);
                            mSurface = new Surface(mSurfaceTexture);
                            // The buffer matches the layout's pixel size, so the canvas lines up
                            // one to one with the laid-out views.
                            mSurfaceTexture.setDefaultBufferSize(width, height);

                            mView.getView().getViewTreeObserver().addOnDrawListener(mViewTreeDrawListener);
                            // Setting the scene object is what lets customDraw obtain a canvas;
                            // until then it returns without drawing.
                            mView.setSceneObject(ViewSceneObject.this);

                            // Invalidating forces a first draw into the new surface, which starts
                            // the frame-latching path.
                            mView.getView().invalidate();

                            android.view.View externalView = context.getActivity().getFullScreenView();
                            if (externalView != null) {
                                externalView.invalidate();
                            }

                            // Set before the callbacks run, so an init call made from a callback
                            // runs immediately instead of being added to the list being iterated.
                            mInitialized = true;
                            for (Runnable callback : mOnInitializationCompleteRunnables) {
                                callback.run();
                            }
                            mOnInitializationCompleteRunnables.clear();
                        }
                    });
                }
            });
        }

        public AndroidViewInterface getView() {
            return mView;
        }

        public ViewSceneObject(GVRContext context, AndroidViewInterface view, float width, float height) {
            this(context, view, context.createQuad(width, height));
        }

        /**
         * Draws the texture with standard source-alpha blending, no depth test and no shadows,
         * placed after the default geometry queue by GEOMETRY + 1000.
         */
        public ViewSceneObject(GVRContext context, AndroidViewInterface view, GVRMesh mesh) {
            super(context, mesh);

            GVRRenderData renderData = this.getRenderData();

            renderData.setAlphaBlend(true);
            renderData.setAlphaBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            renderData.setDepthTest(false);
            renderData.setRenderingOrder(GVRRenderData.GVRRenderingOrder.GEOMETRY + 1000);
            renderData.setCastShadows(false);

            mTexture = new GVRExternalTexture(context);

            // The view's own material, such as the blur material, is used when present; otherwise
            // a plain OES material displays the texture.
            GVRMaterial material = view.getMaterial();
            if (material == null) {
                material = new GVRMaterial(context, GVRMaterial.GVRShaderType.OES.ID);
            }
            material.setMainTexture(mTexture);

            this.getRenderData().setMaterial(material);

            this.mView = view;
        }

        public void onDestroy() {
            // Removing the listener first stops new frame tasks from being posted during teardown.
            mView.getView().getViewTreeObserver().removeOnDrawListener(mViewTreeDrawListener);
            // The Surface is drawn on the UI thread and the SurfaceTexture is latched on the GL
            // thread, so each is released on its own thread.
            getGVRContext().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSurface != null) {
                        mSurface.release();
                        mSurface = null;
                    }
                    // The SurfaceTexture release is posted to the GL thread only after the Surface
                    // has been released.
                    getGVRContext().runOnGlThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mSurfaceTexture != null) {
                                mSurfaceTexture.release();
                                mSurfaceTexture = null;
                            }
                        }
                    });
                }
            });
        }

        /**
         * Returns null before init or after onDestroy. A non-null canvas must be handed back
         * through unlockCanvasAndPost.
         */
        public Canvas lockCanvas() {
            if (mSurface == null) {
                return null;
            }

            Canvas canvas = mSurface.lockCanvas(null);
            return canvas;
        }

        public void unlockCanvasAndPost(Canvas canvas) {
            if (mSurface == null) {
                return;
            }

            mSurface.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Contract between a drawn Android view and ViewSceneObject: markDirty reports a new frame,
     * onNextDraw runs pending work on the GL thread, and getMaterial supplies an optional material
     * for the texture.
     */
    public interface AndroidViewInterface {
        void onNextDraw();
        boolean markDirty();

        void setSceneObject(ViewSceneObject sceneObject);
        android.view.View getView();

        GVRMaterial getMaterial();
    }

    /**
     * Draws its view hierarchy into the ViewSceneObject surface instead of the window canvas, and
     * holds runnables for the GL thread to run after a frame.
     */
    private static class FrameLayoutExt extends FrameLayout implements AndroidViewInterface {
        // When set, customDraw() runs from onLayout() instead of onDraw().
        private final static boolean mIsViveFocus = "vrdaydream".contentEquals("vrvivewave");

        /**
         * This list also serves as the lock for the dirty flag shared between the UI and GL
         * threads.
         */
        private final ArrayList<Runnable> mOnNextDraw;
        private GVRMaterial mMaterial;
        /**
         * Set after each custom draw and cleared by onNextDraw.
         */
        private boolean mIsOnNextDrawDirty;

        private ViewSceneObject mSceneObject = null;

        public FrameLayoutExt(GVRActivity context) {
            super(context);

            mOnNextDraw = new ArrayList<Runnable>();
            mIsOnNextDrawDirty = false;

            // Transparent so that only drawn content shows over the scene, matching the CLEAR fill
            // in customDraw.
            this.setBackgroundColor(Color.TRANSPARENT);
            this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        public void addOnNextDraw(Runnable runnable) {
            // Runnables are added from the UI thread and run from the GL thread.
            synchronized (mOnNextDraw) {
                mOnNextDraw.add(runnable);
            }
        }

        public void setMaterial(GVRMaterial material) {
            mMaterial = material;
        }

        public GVRMaterial getMaterial() {
            return mMaterial;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            if (mIsViveFocus && this.willNotDraw() && isDirty()) {
                customDraw();
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (mIsViveFocus) {
                // We don't used the passed in canvas object. We are doing a
                // custom draw to another canvas.
                return;
            }

            customDraw();
        }

        /**
         * Locks the surface canvas, clears it, draws the hierarchy through super.draw, then posts
         * the frame and marks the frame as dirty.
         */
        private void customDraw() {
            if (mSceneObject == null) {
                return;
            }

            Canvas customCanvas = null;
            try {
                customCanvas = mSceneObject.lockCanvas();
                // CLEAR mode resets every pixel to transparent, so the previous frame does not
                // show through transparent areas.
                customCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                // Draw the view hierarchy into the surface canvas instead of the one passed to onDraw().
                super.draw(customCanvas);
            } catch (Exception e) {
                Log.e(TAG, "Failed to draw to AndroidFrameView canvas");
                e.printStackTrace();
            } finally {
                // Unlocking in finally posts the canvas even when drawing throws, so the surface
                // is not left locked.
                if (customCanvas != null) {
                    mSceneObject.unlockCanvasAndPost(customCanvas);
                }
            }

            // Raising the flag tells the GL task that a new frame exists and that queued runnables
            // may run.
            synchronized(mOnNextDraw) {
                mIsOnNextDrawDirty = true;
            }
        }

        @Override
        public void onNextDraw() {
            // Runs on the GL thread. Runnables added meanwhile wait on the lock, so they are kept
            // for the next frame rather than lost.
            synchronized (mOnNextDraw) {
                if (mOnNextDraw.size() > 0) {
                    for (Runnable runnable : mOnNextDraw) {
                        runnable.run();
                    }
                    mOnNextDraw.clear();
                }

                mIsOnNextDrawDirty = false;
            }
        }

        @Override
        public boolean markDirty() {
            return mIsOnNextDrawDirty;
        }

        public void setDirty() {
            mIsOnNextDrawDirty = true;
        }

        public void setSceneObject(ViewSceneObject sceneObject) {
            mSceneObject = sceneObject;
        }

        @Override
        public android.view.View getView() {
            return this;
        }
    }
}
