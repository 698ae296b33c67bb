// Stand-in for the GearVR framework: the root of the framework's objects, each bound to its context.
package org.gearvrf;

public class GVRHybridObject {
    private final GVRContext mGVRContext;

    public GVRHybridObject(GVRContext gvrContext) {
        mGVRContext = gvrContext;
    }

    public GVRContext getGVRContext() {
        return mGVRContext;
    }
}
