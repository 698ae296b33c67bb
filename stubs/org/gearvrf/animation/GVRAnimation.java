// Stand-in for the GearVR framework: an animation that the engine advances by frame time on the GL thread.
package org.gearvrf.animation;

import java.util.List;

import org.gearvrf.GVRHybridObject;

public abstract class GVRAnimation {
    private final GVRHybridObject mTarget;
    private final float mDuration;
    private volatile GVRInterpolator mInterpolator;
    private volatile GVROnFinish mOnFinish;
    private volatile int mRepeatMode = GVRRepeatMode.ONCE;
    private volatile int mRepeatCount = 2;
    private volatile float mElapsed;
    private volatile int mIterations;

    /** @param duration seconds per cycle */
    protected GVRAnimation(GVRHybridObject target, float duration) {
        mTarget = target;
        mDuration = duration;
    }

    /** @param ratio the interpolated progress of the cycle, 0 to 1 */
    protected abstract void animate(GVRHybridObject target, float ratio);

    public GVRAnimation setOnFinish(GVROnFinish onFinish) {
        mOnFinish = onFinish;
        return this;
    }

    public GVRAnimation setInterpolator(GVRInterpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }

    public GVRAnimation setRepeatMode(int repeatMode) {
        mRepeatMode = repeatMode;
        return this;
    }

    /** A negative count repeats forever. */
    public GVRAnimation setRepeatCount(int repeatCount) {
        mRepeatCount = repeatCount;
        return this;
    }

    public GVRAnimation start(GVRAnimationEngine engine) {
        return engine.start(this);
    }

    public GVRAnimation reset() {
        mElapsed = 0;
        mIterations = 0;
        onCycleStart();
        return this;
    }

    /** Called when a cycle begins; incremental animations restart their count here. */
    void onCycleStart() {
    }

    /** Advances by frameTime seconds; at its end it leaves running, then hears GVROnFinish. */
    void onFrame(float frameTime, List<GVRAnimation> running) {
        mElapsed += frameTime;
        boolean cycleEnd = mDuration <= 0 || mElapsed >= mDuration;
        float ratio = cycleEnd ? 1 : mElapsed / mDuration;
        if (mRepeatMode == GVRRepeatMode.PINGPONG && (mIterations & 1) == 1) {
            ratio = 1 - ratio;
        }
        GVRInterpolator interpolator = mInterpolator;
        animate(mTarget, interpolator == null ? ratio : interpolator.mapRatio(ratio));
        if (!cycleEnd) {
            return;
        }
        mIterations++;
        boolean again = mRepeatMode != GVRRepeatMode.ONCE && (mRepeatCount < 0 || mIterations < mRepeatCount);
        if (again) {
            mElapsed = mDuration > 0 ? mElapsed % mDuration : 0;
            onCycleStart();
        } else {
            running.remove(this);
        }
        GVROnFinish onFinish = mOnFinish;
        if (onFinish != null) {
            onFinish.finished(this);
        }
    }
}
