package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.Collections;

import standin.MediaProbe;

/** Stand-in for ExoPlayer 2.8's ExtractorMediaSource: a progressive MP4, read with MediaProbe. */
public final class ExtractorMediaSource implements MediaSource {
    private final Uri uri;

    private ExtractorMediaSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public Media load(String preferredTextLanguage) throws IOException {
        MediaProbe.Info info = MediaProbe.probe(uri.toString());
        return new Media(info.durationMs, new Format(null, info.width, info.height), null, Collections.emptyList(), false);
    }

    public static final class Factory {
        /**
         * The data source factory is ignored here; ExoPlayer's source reads the media through it.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
