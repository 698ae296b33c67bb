// Stand-in for the GearVR framework: one eye's camera (its settings are stored only).
package org.gearvrf;

public class GVRCamera extends GVRComponent {
    static final long TYPE = 5;
    private volatile int mBackgroundColor = 0xFF000000;

    GVRCamera(GVRContext gvrContext) {
        super(gvrContext, TYPE);
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }
}
