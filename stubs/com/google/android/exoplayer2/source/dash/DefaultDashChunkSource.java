package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

/** Stand-in for ExoPlayer 2.8's DefaultDashChunkSource, for its Factory (see DashMediaSource). */
public final class DefaultDashChunkSource {
    private DefaultDashChunkSource() {}

    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
