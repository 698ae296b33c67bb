package com.google.android.exoplayer2.text;

/** Stand-in for ExoPlayer 2.8's Cue: a piece of timed text. */
public class Cue {
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
