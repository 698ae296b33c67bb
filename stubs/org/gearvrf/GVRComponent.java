// Stand-in for the GearVR framework: a component attached to a scene object, keyed by its type.
package org.gearvrf;

public class GVRComponent extends GVRHybridObject {
    private final long mType;
    volatile GVRSceneObject mOwner;
    volatile boolean mEnabled = true;

    GVRComponent(GVRContext gvrContext, long type) {
        super(gvrContext);
        mType = type;
    }

    public long getType() {
        return mType;
    }

    public void enable() {
        mEnabled = true;
    }

    public void disable() {
        mEnabled = false;
    }

    public void setOwnerObject(GVRSceneObject owner) {
        GVRSceneObject old = mOwner;
        mOwner = owner;
        if (old != null && old != owner) {
            old.mComponents.remove(mType, this);
        }
    }
}
