// Stand-in for the GearVR framework: hears cursor controllers come and go.
package org.gearvrf.io;

import org.gearvrf.GVRCursorController;

public interface CursorControllerListener {
    void onCursorControllerAdded(GVRCursorController controller);

    void onCursorControllerRemoved(GVRCursorController controller);
}
