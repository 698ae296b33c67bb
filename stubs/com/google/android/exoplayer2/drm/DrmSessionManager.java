package com.google.android.exoplayer2.drm;

/** Stand-in for ExoPlayer 2.8's DrmSessionManager: the type of the player's (unused, null) DRM argument. */
public interface DrmSessionManager<T> {
}
