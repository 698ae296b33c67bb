package com.selrerel.common;

import android.util.Log;

import com.selrerel.uicontrols.assets.MaterialFactory;
import com.selrerel.utils.Completable;
import com.selrerel.utils.CompletionCollectionCallback;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRHybridObject;
import org.gearvrf.GVRMaterial;
import org.gearvrf.GVRRenderData;
import org.gearvrf.GVRSceneObject;
import org.gearvrf.animation.GVRAnimation;
import org.gearvrf.animation.GVRRepeatMode;

/**
 * Swaps the render data's material across frames, repeating without end.
 */
public class ImageCycleAnimation extends GVRAnimation {

    private static final String TAG = "ImageCycleAnimation";

    private ImageSequence primaryImageSequence;
    private ImageSequence alternateImageSequence;
    private ImageSequence currentImageSequence;
    private GVRRenderData renderData;

    private final Object mFrameChangeLock = new Object();

    /**
     * Construct an image set animation for the given object.
     * 
     * @param renderData
     *            a {@link GVRRenderData} of the object.
     * @param duration
     *            the duration of the animation, in seconds.
     * @param frameResIds
     *            An array of image resource ids comprising the animation.
     * @param alternateFrameResIds
     *            An array of image resource ids comprising the alternate animation.
     */
    public ImageCycleAnimation(GVRRenderData renderData, float duration, int[] frameResIds, int[] alternateFrameResIds) {
        super(renderData, duration);
        this.renderData = renderData;
        primaryImageSequence = new ImageSequence(renderData.getGVRContext(), frameResIds);

        // The first frame shows at once, and the primary sequence plays until useAlternate is
        // called.
        currentImageSequence = primaryImageSequence;
        primaryImageSequence.onStart(this.renderData);
        if (alternateFrameResIds != null) {
            this.alternateImageSequence = new ImageSequence(renderData.getGVRContext(), alternateFrameResIds);
        }

        setRepeatMode(GVRRepeatMode.REPEATED);
        setRepeatCount(-1);
    }

    /**
     * Construct an image set animation for the given object.
     * 
     * @param object
     *            a {@link GVRSceneObject} with a {@link GVRRenderData}
     *            attached.
     * @param duration
     *            the duration of the animation, in seconds.
     * @param frameResIds
     *            An array of image resource ids comprising the animation.
     * @param alternateFrameResIds
     *            An array of image resource ids comprising the alternate animation.
     */
    public ImageCycleAnimation(GVRSceneObject object, float duration, int[] frameResIds, int[] alternateFrameResIds) {
        this(object.getRenderData(), duration, frameResIds, alternateFrameResIds);
    }

    /**
     * Does not change the sequence in play. The new frames are used only after a later
     * useAlternate(false).
     */
    public void setFrames(int[] frameResIds) {
        synchronized (mFrameChangeLock) {
            primaryImageSequence = new ImageSequence(renderData.getGVRContext(), frameResIds);
        }
    }

    /**
     * Set the animation to the specified state.
     * 
     * @param value
     *            Whether to switch to the alternate animation state.
     */
    public void useAlternate(boolean value) {
        // Passing true requires that alternate frames were given. Otherwise the current sequence
        // is null here.
        synchronized (mFrameChangeLock) {
            if (value) {
                currentImageSequence = alternateImageSequence;
            } else {
                currentImageSequence = primaryImageSequence;
            }
            currentImageSequence.onStart(renderData);
        }
    }

    @Override
    protected void animate(GVRHybridObject child, float ratio) {
        // Shares the lock with the setters, so a step never sees a half-switched sequence.
        synchronized (mFrameChangeLock) {
            if (currentImageSequence != null) {
                currentImageSequence.onStep(renderData, ratio);
            }
        }
    }

    /**
     * Covers only the sequences held at call time. Null when neither exists.
     */
    public Completable getLoadingCompletable() {
        if (primaryImageSequence == null && alternateImageSequence == null) {
            return null;
        }
        CompletionCollectionCallback cb = new CompletionCollectionCallback();
        if (primaryImageSequence != null) {
            cb.addCompletable(primaryImageSequence.getLoadingCompletable());
        }
        if (alternateImageSequence != null) {
            cb.addCompletable(alternateImageSequence.getLoadingCompletable());
        }
        return cb;
    }

    private class ImageSequence {

        private GVRMaterial frames[];
        private Completable frameLoads[];

        private float frameDelta;

        ImageSequence(GVRContext gvrContext, int frames[]) {
            initResources(gvrContext, frames);
        }

        private void initResources(GVRContext gvrContext, int frames[]) {

            final int actualSize = frames.length;

            // For example, 4 frames give 0.25, so a ratio of 0.6 picks frame 2. With zero frames
            // this is infinite, and onStep returns before using it.
            frameDelta = 1f / (float) actualSize;

            this.frames = new GVRMaterial[frames.length];
            frameLoads = new Completable[frames.length];

            if (actualSize == 0) {
                Log.w(TAG, "No materials generated for image set. Image set length is zero");
            }

            for (int i = 0; i < actualSize; ++i) {
                MaterialFactory.AsyncMaterialResult asyncMaterialResult = MaterialFactory.getMaterialFromUriAsync(gvrContext, frames[i]);
                this.frames[i] = asyncMaterialResult.material;
                this.frameLoads[i] = asyncMaterialResult.request;
            }
        }

        private void onStep(GVRRenderData renderData, float ratio) {

            // A single frame stays as set by onStart.
            if (frames.length <= 1) {
                return;
            }

            int currentMaterial = (int) (ratio / frameDelta);

            // a ratio of 1 would index one past the last frame
            if (currentMaterial >= frames.length) {
                currentMaterial = frames.length - 1;
            }

            renderData.setMaterial(frames[currentMaterial]);
        }

        private void onStart(GVRRenderData renderData) {

            // With no frames the material is left unchanged.
            if (frames.length < 1) {
                return;
            }
            renderData.setMaterial(frames[0]);
        }

        private Completable getLoadingCompletable() {
            CompletionCollectionCallback cb = new CompletionCollectionCallback();
            for (Completable loading : frameLoads) {
                cb.addCompletable(loading);
            }
            return cb;
        }
    }
}
