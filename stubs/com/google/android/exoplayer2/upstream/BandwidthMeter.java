package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer 2.8's BandwidthMeter. */
public interface BandwidthMeter {
    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }
}
