package com.google.android.exoplayer2.drm;

/** Stand-in for ExoPlayer 2.8's FrameworkMediaCrypto: the type parameter of the player's DrmSessionManager. */
public final class FrameworkMediaCrypto {
    private FrameworkMediaCrypto() {}
}
