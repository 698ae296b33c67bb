package com.google.android.exoplayer2.source.hls.playlist;

import com.google.android.exoplayer2.Format;

import java.util.List;

/** Stand-in for ExoPlayer 2.8's HlsMasterPlaylist: variants and renditions. */
public final class HlsMasterPlaylist extends HlsPlaylist {
    public final List<HlsUrl> variants, subtitles;
    /** The CLOSED-CAPTIONS renditions; empty when there are none or a variant declares CLOSED-CAPTIONS=NONE. */
    public final List<Format> muxedCaptionFormats;

    public HlsMasterPlaylist(String baseUri, List<HlsUrl> variants, List<HlsUrl> subtitles, List<Format> muxedCaptionFormats) {
        super(baseUri);
        this.variants = variants;
        this.subtitles = subtitles;
        this.muxedCaptionFormats = muxedCaptionFormats;
    }

    public static final class HlsUrl {
        public final String url;
        public final Format format;

        public HlsUrl(String url, Format format) {
            this.url = url;
            this.format = format;
        }
    }
}
