package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer 2.8's DefaultAllocator: the player stand-in keeps no media buffers, so nothing is allocated. */
public final class DefaultAllocator {
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    }
}
