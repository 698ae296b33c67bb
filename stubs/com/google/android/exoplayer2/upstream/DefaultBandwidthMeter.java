package com.google.android.exoplayer2.upstream;

import android.os.Handler;

import com.google.android.exoplayer2.util.Clock;

/**
 * Stand-in for ExoPlayer 2.8's DefaultBandwidthMeter. Nothing here reads a bandwidth estimate
 * (the player stand-in does not switch variants), so it takes no samples.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
    private DefaultBandwidthMeter() {}

    public static final class Builder {
        public Builder setEventListener(Handler eventHandler, BandwidthMeter.EventListener eventListener) {
            return this;
        }

        public Builder setClock(Clock clock) {
            return this;
        }

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter();
        }
    }
}
