package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for ExoPlayer 2.8's ParsingLoadable: loads a URI and parses what it holds. */
public final class ParsingLoadable {
    public interface Parser<T> {
        T parse(Uri uri, InputStream inputStream) throws IOException;
    }

    private ParsingLoadable() {}

    public static <T> T load(DataSource dataSource, Parser<? extends T> parser, Uri uri) throws IOException {
        try (InputStream in = dataSource.open(uri)) {
            return parser.parse(uri, in);
        }
    }
}
