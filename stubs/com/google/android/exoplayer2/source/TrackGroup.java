package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

/** Stand-in for ExoPlayer 2.8's TrackGroup: the formats of one group of tracks. */
public final class TrackGroup {
    public final int length;
    private final Format[] formats;

    /**
     * Accepts zero formats, unlike ExoPlayer, whose TrackGroup requires at least one.
     */
    public TrackGroup(Format... formats) {
        this.formats = formats;
        length = formats.length;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("TrackGroup");
        for (Format f : formats) s.append(" [").append(f.language).append(", ").append(f.width).append('x').append(f.height).append(']');
        return s.toString();
    }
}
