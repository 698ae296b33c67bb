// Stand-in for the GearVR framework: an input device that carries a cursor object under the camera rig.
package org.gearvrf;

import org.gearvrf.io.GVRControllerType;

public class GVRCursorController {
    private final GVRContext mContext;
    private final GVRControllerType mControllerType;
    private final GVRSceneObject mControllerObject;
    private GVRSceneObject mCursor;
    /**
     * The enable flag and the near and far depths are only stored in this stub and nothing reads
     * them, whereas the framework uses them to switch the controller on or off and to bound how
     * near or far the cursor may go.
     */
    private volatile boolean mEnabled = true;
    private volatile float mNearDepth;
    private volatile float mFarDepth;

    public GVRCursorController(GVRContext gvrContext, GVRControllerType controllerType) {
        mContext = gvrContext;
        mControllerType = controllerType;
        mControllerObject = new GVRSceneObject(gvrContext);
    }

    public GVRControllerType getControllerType() {
        return mControllerType;
    }

    public void setEnable(boolean enable) {
        mEnabled = enable;
    }

    public void setPosition(float x, float y, float z) {
        mControllerObject.getTransform().setPosition(x, y, z);
    }

    public void setNearDepth(float depth) {
        mNearDepth = depth;
    }

    public void setFarDepth(float depth) {
        mFarDepth = depth;
    }

    /** Makes cursor a child of this controller's object, which hangs under the camera rig. */
    public synchronized void setSceneObject(GVRSceneObject cursor, boolean moveCursor, boolean dropCursor) {
        resetSceneObject();
        if (mControllerObject.getParent() == null) {
            mContext.getMainScene().getMainCameraRig().addChildObject(mControllerObject);
        }
        mControllerObject.addChildObject(cursor);
        mCursor = cursor;
    }

    public synchronized void resetSceneObject() {
        if (mCursor != null && mCursor.getParent() == mControllerObject) {
            mControllerObject.removeChildObject(mCursor);
        }
        mCursor = null;
    }
}
