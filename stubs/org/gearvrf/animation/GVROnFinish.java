// Stand-in for the GearVR framework: called on the GL thread when an animation (or a repeated cycle) ends.
package org.gearvrf.animation;

public interface GVROnFinish {
    void finished(GVRAnimation animation);
}
