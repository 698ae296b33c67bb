// Stand-in for the GearVR framework: the listeners that receive a scene's events.
package org.gearvrf;

import java.util.concurrent.CopyOnWriteArrayList;

public class GVREventReceiver {
    final CopyOnWriteArrayList<IEvents> mListeners = new CopyOnWriteArrayList<>();

    GVREventReceiver() {
    }

    public void addListener(IEvents listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(IEvents listener) {
        mListeners.remove(listener);
    }
}
