package com.google.android.exoplayer2;

import android.content.Context;

/** Stand-in for ExoPlayer 2.8's DefaultRenderersFactory: video, audio and text renderers. */
public class DefaultRenderersFactory implements RenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
