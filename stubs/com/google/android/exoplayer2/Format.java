package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2.8's Format: the fields of a track that the stand-ins read. */
public final class Format {
    public static final int NO_VALUE = -1;

    public final String language;
    public final int width, height;

    public Format(String language, int width, int height) {
        this.language = language;
        this.width = width;
        this.height = height;
    }
}
