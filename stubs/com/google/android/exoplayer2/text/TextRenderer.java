package com.google.android.exoplayer2.text;

/** Stand-in for ExoPlayer 2.8's TextRenderer, for its deprecated Output alias of TextOutput. */
public final class TextRenderer {
    @Deprecated
    public interface Output extends TextOutput {
    }

    private TextRenderer() {}
}
