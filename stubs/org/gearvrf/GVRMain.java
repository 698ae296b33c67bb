// Stand-in for the GearVR framework: the application's main, initialised and stepped on the GL thread.
package org.gearvrf;

public class GVRMain {
    volatile GVRContext mContext;

    public enum SplashMode {
        AUTOMATIC, MANUAL, NONE
    }

    public void onInit(GVRContext gvrContext) throws Throwable {
    }

    public void onStep() {
    }

    public boolean onBackPress() {
        return false;
    }

    public SplashMode getSplashMode() {
        return SplashMode.AUTOMATIC;
    }

    public GVRContext getGVRContext() {
        return mContext;
    }
}
