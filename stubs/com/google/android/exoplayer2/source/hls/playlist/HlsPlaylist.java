package com.google.android.exoplayer2.source.hls.playlist;

/** Stand-in for ExoPlayer 2.8's HlsPlaylist: a master or a media playlist. */
public abstract class HlsPlaylist {
    /** The playlist's own URI, against which its relative URLs resolve. */
    public final String baseUri;

    protected HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
