package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.util.Clock;

/**
 * Stand-in for ExoPlayer 2.8's AdaptiveTrackSelection, for its Factory. The player stand-in does
 * not switch variants: an HLS stream plays its first listed variant, as a stream starts.
 */
public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {}

    public static final class Factory implements TrackSelection.Factory {
        public Factory(BandwidthMeter bandwidthMeter, int minDurationForQualityIncreaseMs,
                int maxDurationForQualityDecreaseMs, int minDurationToRetainAfterDiscardMs,
                float bandwidthFraction, float bufferedFractionToLiveEdgeForQualityIncrease,
                long minTimeBetweenBufferReevaluationMs, Clock clock) {
        }
    }
}
