// Stand-in for the GearVR framework: runs the started animations every frame, as a draw-frame listener of its context.
package org.gearvrf.animation;

import java.util.concurrent.CopyOnWriteArrayList;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRDrawFrameListener;

public class GVRAnimationEngine {
    private final CopyOnWriteArrayList<GVRAnimation> mAnimations = new CopyOnWriteArrayList<>();

    /** Made once by each context, whose frames drive it. */
    public GVRAnimationEngine(GVRContext gvrContext) {
        gvrContext.registerDrawFrameListener(new GVRDrawFrameListener() {
            @Override
            public void onDrawFrame(float frameTime) {
                for (GVRAnimation animation : mAnimations) {
                    if (mAnimations.contains(animation)) {
                        animation.onFrame(frameTime, mAnimations);
                    }
                }
            }
        });
    }

    /** The context's one engine (the same as GVRContext.getAnimationEngine()). */
    public static GVRAnimationEngine getInstance(GVRContext gvrContext) {
        return gvrContext.getAnimationEngine();
    }

    /** Restarts the animation from its beginning; it runs once even if started twice. */
    public GVRAnimation start(GVRAnimation animation) {
        animation.reset();
        mAnimations.addIfAbsent(animation);
        return animation;
    }

    /** Removes it where it stands, without calling its GVROnFinish. */
    public void stop(GVRAnimation animation) {
        if (animation != null) {
            mAnimations.remove(animation);
        }
    }
}
