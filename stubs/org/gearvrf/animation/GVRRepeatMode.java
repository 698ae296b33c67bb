// Stand-in for the GearVR framework: how an animation repeats.
package org.gearvrf.animation;

public abstract class GVRRepeatMode {
    public static final int ONCE = 0;
    public static final int REPEATED = 1;
    public static final int PINGPONG = 2;
}
