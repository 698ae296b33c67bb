// Stand-in for the GearVR framework: called once per frame on the GL thread.
package org.gearvrf;

public interface GVRDrawFrameListener {
    /** @param frameTime seconds since the previous frame */
    void onDrawFrame(float frameTime);
}
