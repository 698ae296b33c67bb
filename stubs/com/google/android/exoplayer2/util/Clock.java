package com.google.android.exoplayer2.util;

/** Stand-in for ExoPlayer 2.8's Clock: the time base of playback positions. */
public interface Clock {
    /** Milliseconds since boot, as SystemClock.elapsedRealtime. */
    long elapsedRealtime();
}
