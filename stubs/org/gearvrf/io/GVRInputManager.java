// Stand-in for the GearVR framework: the input devices; here the head gaze is the one cursor controller.
package org.gearvrf.io;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRCursorController;

public class GVRInputManager {
    private final List<GVRCursorController> mControllers = new CopyOnWriteArrayList<>();
    private final List<CursorControllerListener> mListeners = new CopyOnWriteArrayList<>();

    public GVRInputManager(GVRContext gvrContext) {
        mControllers.add(new GVRCursorController(gvrContext, GVRControllerType.GAZE));
    }

    public void addCursorControllerListener(CursorControllerListener listener) {
        // Listeners are stored but never called in this stub, whereas GearVRf calls them as
        // controllers come and go.
        mListeners.add(listener);
    }

    public void removeCursorControllerListener(CursorControllerListener listener) {
        mListeners.remove(listener);
    }

    public List<GVRCursorController> getCursorControllers() {
        return Collections.unmodifiableList(mControllers);
    }
}
