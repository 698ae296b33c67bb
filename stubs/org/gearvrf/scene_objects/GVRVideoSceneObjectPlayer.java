// Stand-in for the GearVR framework: the player behind a video scene object.
package org.gearvrf.scene_objects;

import android.view.Surface;

public interface GVRVideoSceneObjectPlayer<T> {
    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }

    T getPlayer();

    void setSurface(Surface surface);

    void release();

    void pause();

    void start();

    void addOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void removeOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    int getVideoWidth();

    int getVideoHeight();

    boolean canReleaseSurfaceImmediately();
}
