// Stand-in for the GearVR framework: turns a scene object about an axis through a pivot, by angle degrees per cycle.
package org.gearvrf.animation;

import org.gearvrf.GVRHybridObject;
import org.gearvrf.GVRSceneObject;
import org.gearvrf.GVRTransform;

public class GVRRotationByAxisWithPivotAnimation extends GVRAnimation {
    private final GVRTransform mTransform;
    private final float mAngle, mAxisX, mAxisY, mAxisZ, mPivotX, mPivotY, mPivotZ;
    private float mApplied;

    public GVRRotationByAxisWithPivotAnimation(GVRSceneObject target, float duration, float angle,
                                               float axisX, float axisY, float axisZ,
                                               float pivotX, float pivotY, float pivotZ) {
        super(target, duration);
        mTransform = target.getTransform();
        mAngle = angle;
        mAxisX = axisX;
        mAxisY = axisY;
        mAxisZ = axisZ;
        mPivotX = pivotX;
        mPivotY = pivotY;
        mPivotZ = pivotZ;
    }

    @Override
    void onCycleStart() {
        mApplied = 0;
    }

    @Override
    protected void animate(GVRHybridObject target, float ratio) {
        float angle = ratio * mAngle;
        mTransform.rotateByAxisWithPivot(angle - mApplied, mAxisX, mAxisY, mAxisZ, mPivotX, mPivotY, mPivotZ);
        mApplied = angle;
    }
}
