// Stand-in for the GearVR framework: scales a scene object from its scale at construction to a scale.
package org.gearvrf.animation;

import org.gearvrf.GVRHybridObject;
import org.gearvrf.GVRSceneObject;
import org.gearvrf.GVRTransform;

public class GVRScaleAnimation extends GVRAnimation {
    private final GVRTransform mTransform;
    private final float mStartX, mStartY, mStartZ;
    private final float mDeltaX, mDeltaY, mDeltaZ;

    public GVRScaleAnimation(GVRSceneObject target, float duration, float x, float y, float z) {
        super(target, duration);
        mTransform = target.getTransform();
        mStartX = mTransform.getScaleX();
        mStartY = mTransform.getScaleY();
        mStartZ = mTransform.getScaleZ();
        mDeltaX = x - mStartX;
        mDeltaY = y - mStartY;
        mDeltaZ = z - mStartZ;
    }

    @Override
    protected void animate(GVRHybridObject target, float ratio) {
        mTransform.setScale(mStartX + ratio * mDeltaX, mStartY + ratio * mDeltaY, mStartZ + ratio * mDeltaZ);
    }
}
