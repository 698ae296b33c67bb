/*
 * Plays a frame animation through ImageCycleAnimation, cycling this view through drawable
 * resources. The JSON constructor maps "imageList" and optional "completedList" entries from URI
 * strings to drawable IDs, reads "duration" (default 1.0) and "useAlternate", and creates the
 * animation only when an image list is present. startAnim and stopAnim run it on the context's
 * animation engine and track a playing flag.
 */
package com.selrerel.uicontrols;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selrerel.common.ImageCycleAnimation;
import com.selrerel.utils.Completable;
import com.selrerel.utils.CompletionCollectionCallback;

import org.gearvrf.GVRContext;

public class ImageCycleView extends View {

    private ImageCycleAnimation cycleAnimation;
    /**
     * Changed only by startAnim and stopAnim, so it does not follow the animation ending on its
     * own.
     */
    private boolean playing = false;

    public ImageCycleView(GVRContext gvrContext, float duration, int[] imageIds, int[] altLastFrames) {
        super(gvrContext);
        enableRendering();
        cycleAnimation = new ImageCycleAnimation(this, duration, imageIds, altLastFrames);
    }

    public ImageCycleView(GVRContext gvrContext, JsonObject controlSpec) {
        super(gvrContext, controlSpec);
        enableRendering();
        // Although named speed, this value is passed to ImageCycleAnimation as its duration.
        float speed = 1.0f;
        boolean useAlternateLastFrame = false;
        int[] images = null;
        int[] lastFrameImages = null;

        if (controlSpec.has("duration")) {
            speed = controlSpec.get("duration").getAsFloat();
        }
        if (controlSpec.has("useAlternate")) {
            useAlternateLastFrame = controlSpec.get("useAlternate").getAsBoolean();
        }
        // Without "imageList" no animation is created and cycleAnimation stays null; the control
        // methods below need an image list to have been given.
        if (controlSpec.has("imageList")) {
            JsonArray imageJsonArray = controlSpec.get("imageList").getAsJsonArray();
            images = new int[imageJsonArray.size()];
            for (int i = 0; i < images.length; i++) {
                String param = imageJsonArray.get(i).getAsString();
                images[i] = getResourceID(param);
            }
        }
        if (controlSpec.has("completedList")) {
            JsonArray imageJsonArray = controlSpec.get("completedList").getAsJsonArray();
            lastFrameImages = new int[imageJsonArray.size()];
            for (int i = 0; i < lastFrameImages.length; i++) {
                String param = imageJsonArray.get(i).getAsString();
                lastFrameImages[i] = getResourceID(param);
            }
        }

        if (images != null) {
            cycleAnimation = new ImageCycleAnimation(this, speed, images, lastFrameImages);
            cycleAnimation.useAlternate(useAlternateLastFrame);
        }
    }

    private int getResourceID(String filename) {
        //This assumes
        // that the filename only contains the URI
        //<type>://path.to.a.thing/resource
        //and not addittional query parameters.

        filename = filename.substring(filename.indexOf("://") + 3);
        return getGVRContext().getContext()
                .getResources()
                .getIdentifier(filename, "drawable", getGVRContext().getContext().getPackageName());
    }

    public void useAlternate(boolean alt) {
        cycleAnimation.useAlternate(alt);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void startAnim() {
        playing = true;
        cycleAnimation.start(getGVRContext().getAnimationEngine());
    }

    public void stopAnim() {
        playing = false;
        getGVRContext().getAnimationEngine().stop(cycleAnimation);
    }

    /**
     * Combines the parent's pending work with the animation's own frame loading; either may be
     * absent and is then skipped.
     */
    public Completable getLoadingCompletable() {
        CompletionCollectionCallback callback = new CompletionCollectionCallback();
        Completable parentCompletable = super.getLoadingCompletable();
        if (parentCompletable != null) {
            callback.addCompletable(parentCompletable);
        }
        if (cycleAnimation != null) {
            Completable childCompletable = cycleAnimation.getLoadingCompletable();
            if (childCompletable != null) {
                callback.addCompletable(childCompletable);
            }
        }
        return callback;
    }
}
