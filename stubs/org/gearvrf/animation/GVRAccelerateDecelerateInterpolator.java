// Stand-in for the GearVR framework: a cosine ease-in, ease-out interpolator.
package org.gearvrf.animation;

public class GVRAccelerateDecelerateInterpolator implements GVRInterpolator {
    private static final GVRAccelerateDecelerateInterpolator sInstance = new GVRAccelerateDecelerateInterpolator();

    public static GVRAccelerateDecelerateInterpolator getInstance() {
        return sInstance;
    }

    @Override
    public float mapRatio(float ratio) {
        float whole = (float) Math.floor(ratio);
        return whole + (-0.5f * ((float) Math.cos((ratio - whole) * Math.PI) - 1f));
    }
}
