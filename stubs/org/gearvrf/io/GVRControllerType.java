// Stand-in for the GearVR framework: the kinds of cursor controllers.
package org.gearvrf.io;

public enum GVRControllerType {
    UNKNOWN, GAZE, CONTROLLER
}
