package com.google.android.exoplayer2.source.hls.playlist;

import java.util.List;

/** Stand-in for ExoPlayer 2.8's HlsMediaPlaylist: the segments and their total duration. */
public final class HlsMediaPlaylist extends HlsPlaylist {
    public final List<Segment> segments;
    /** The sum of the segments' EXTINF durations. */
    public final long durationUs;

    public HlsMediaPlaylist(String baseUri, List<Segment> segments, long durationUs) {
        super(baseUri);
        this.segments = segments;
        this.durationUs = durationUs;
    }

    public static final class Segment {
        public final String url;
        public final long durationUs;

        public Segment(String url, long durationUs) {
            this.url = url;
            this.durationUs = durationUs;
        }
    }
}
