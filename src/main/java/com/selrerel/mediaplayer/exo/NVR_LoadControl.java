package com.selrerel.mediaplayer.exo;

import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.upstream.DefaultAllocator;

/**
 * The player's buffering policy: DefaultLoadControl's, with the given allocator and thresholds
 * (ms). The ExoPlayer stand-in keeps no buffer, so nothing here has thresholds to apply.
 */
public class NVR_LoadControl implements LoadControl {
    public NVR_LoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs,
                           int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
    }
}
