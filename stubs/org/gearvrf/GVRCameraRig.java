// Stand-in for the GearVR framework: the camera rig; its head object is the gaze, and the rig's children follow the head.
package org.gearvrf;

public class GVRCameraRig extends GVRSceneObject {
    private final GVRSceneObject mHead;
    private final GVRCamera mLeftCamera;
    private final GVRCamera mRightCamera;
    private volatile float mNearClippingDistance = 0.1f;
    private volatile float mFarClippingDistance = 1000f;

    GVRCameraRig(GVRContext gvrContext) {
        super(gvrContext);
        mHead = new GVRSceneObject(gvrContext);
        mLeftCamera = new GVRCamera(gvrContext);
        mRightCamera = new GVRCamera(gvrContext);
        super.addChildObject(mHead);
    }

    /** Children are attached to the head, so they move with the gaze (HUD and cursor). */
    @Override
    public boolean addChildObject(GVRSceneObject child) {
        return mHead.addChildObject(child);
    }

    public GVRSceneObject getHeadTransformObject() {
        return mHead;
    }

    public GVRSceneObject getOwnerObject() {
        return this;
    }

    public GVRCamera getLeftCamera() {
        return mLeftCamera;
    }

    public GVRCamera getRightCamera() {
        return mRightCamera;
    }

    public void setNearClippingDistance(float distance) {
        mNearClippingDistance = distance;
    }

    public void setFarClippingDistance(float distance) {
        mFarClippingDistance = distance;
    }
}
