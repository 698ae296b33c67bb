// Stand-in for the GearVR framework: a scene, a root object holding the camera rig and the scene's objects.
package org.gearvrf;

public class GVRScene extends GVRHybridObject {
    private final GVRSceneObject mRoot;
    private final GVRCameraRig mMainCameraRig;
    private final GVREventReceiver mEventReceiver = new GVREventReceiver();
    /**
     * The flag is stored and never read in this stub, so setting it changes nothing, unlike in the
     * framework.
     */
    private volatile boolean mPickVisible = true;

    GVRScene(GVRContext gvrContext) {
        super(gvrContext);
        mRoot = new GVRSceneObject(gvrContext);
        mMainCameraRig = new GVRCameraRig(gvrContext);
        mRoot.addChildObject(mMainCameraRig);
    }

    public GVRSceneObject getRoot() {
        return mRoot;
    }

    public void addSceneObject(GVRSceneObject sceneObject) {
        mRoot.addChildObject(sceneObject);
    }

    public GVRCameraRig getMainCameraRig() {
        return mMainCameraRig;
    }

    public void setPickVisible(boolean pickVisible) {
        mPickVisible = pickVisible;
    }

    public GVREventReceiver getEventReceiver() {
        return mEventReceiver;
    }
}
