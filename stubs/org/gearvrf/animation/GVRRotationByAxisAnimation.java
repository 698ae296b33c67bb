// Stand-in for the GearVR framework: turns a scene object about an axis, by angle degrees per cycle.
package org.gearvrf.animation;

import org.gearvrf.GVRHybridObject;
import org.gearvrf.GVRSceneObject;
import org.gearvrf.GVRTransform;

public class GVRRotationByAxisAnimation extends GVRAnimation {
    private final GVRTransform mTransform;
    private final float mAngle, mAxisX, mAxisY, mAxisZ;
    private float mApplied;

    public GVRRotationByAxisAnimation(GVRSceneObject target, float duration, float angle, float x, float y, float z) {
        super(target, duration);
        mTransform = target.getTransform();
        mAngle = angle;
        mAxisX = x;
        mAxisY = y;
        mAxisZ = z;
    }

    @Override
    void onCycleStart() {
        mApplied = 0;
    }

    @Override
    protected void animate(GVRHybridObject target, float ratio) {
        float angle = ratio * mAngle;
        mTransform.rotateByAxis(angle - mApplied, mAxisX, mAxisY, mAxisZ);
        mApplied = angle;
    }
}
