package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Stand-in for ExoPlayer 2.8's DefaultDataSourceFactory: data sources for files and http(s) URLs. */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener<? super DataSource> listener) {
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return uri -> {
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
                c.setRequestProperty("User-Agent", userAgent);
                int code = c.getResponseCode();
                if (code / 100 != 2) {
                    c.disconnect();
                    throw new IOException("Response code: " + code + " for " + uri);
                }
                return c.getInputStream();
            }
            // Only http, https and file URIs open here, unlike ExoPlayer's DefaultDataSource,
            // which also reads asset and content URIs.
            if (scheme == null || "file".equals(scheme)) return new FileInputStream(uri.getPath());
            throw new IOException("Unsupported scheme: " + uri);
        };
    }
}
