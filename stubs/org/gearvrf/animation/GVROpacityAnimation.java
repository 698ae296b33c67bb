// Stand-in for the GearVR framework: fades a material (a scene object's, or a given one) to an opacity.
package org.gearvrf.animation;

import org.gearvrf.GVRHybridObject;
import org.gearvrf.GVRMaterial;
import org.gearvrf.GVRSceneObject;

public class GVROpacityAnimation extends GVRAnimation {
    private final GVRMaterial mMaterial;
    private final float mStart;
    private final float mDelta;

    /** Without render data or material the timeline still runs; only the opacity is not written. */
    public GVROpacityAnimation(GVRSceneObject target, float duration, float opacity) {
        this(target, target.getRenderData() == null ? null : target.getRenderData().getMaterial(), duration, opacity);
    }

    public GVROpacityAnimation(GVRMaterial target, float duration, float opacity) {
        this(target, target, duration, opacity);
    }

    private GVROpacityAnimation(GVRHybridObject target, GVRMaterial material, float duration, float opacity) {
        super(target, duration);
        mMaterial = material;
        mStart = material == null ? 1 : material.getOpacity();
        mDelta = opacity - mStart;
    }

    @Override
    protected void animate(GVRHybridObject target, float ratio) {
        if (mMaterial != null) {
            mMaterial.setOpacity(mStart + ratio * mDelta);
        }
    }
}
