// Stand-in for the GearVR framework: moves a scene object from where it stood at construction to a position.
package org.gearvrf.animation;

import org.gearvrf.GVRHybridObject;
import org.gearvrf.GVRSceneObject;
import org.gearvrf.GVRTransform;

public class GVRPositionAnimation extends GVRAnimation {
    private final GVRTransform mTransform;
    private final float mStartX, mStartY, mStartZ;
    private final float mDeltaX, mDeltaY, mDeltaZ;

    public GVRPositionAnimation(GVRSceneObject target, float duration, float x, float y, float z) {
        super(target, duration);
        mTransform = target.getTransform();
        mStartX = mTransform.getPositionX();
        mStartY = mTransform.getPositionY();
        mStartZ = mTransform.getPositionZ();
        mDeltaX = x - mStartX;
        mDeltaY = y - mStartY;
        mDeltaZ = z - mStartZ;
    }

    @Override
    protected void animate(GVRHybridObject target, float ratio) {
        mTransform.setPosition(mStartX + ratio * mDeltaX, mStartY + ratio * mDeltaY, mStartZ + ratio * mDeltaZ);
    }
}
