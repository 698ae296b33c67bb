// Stand-in for the GearVR framework: maps an animation's linear progress to its eased progress.
package org.gearvrf.animation;

public interface GVRInterpolator {
    float mapRatio(float ratio);
}
