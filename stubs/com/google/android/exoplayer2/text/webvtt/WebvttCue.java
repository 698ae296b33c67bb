package com.google.android.exoplayer2.text.webvtt;

import com.google.android.exoplayer2.text.Cue;

/** Stand-in for ExoPlayer 2.8's WebvttCue: a cue with its times in microseconds. */
public final class WebvttCue extends Cue {
    public final long startTime, endTime;

    public WebvttCue(long startTime, long endTime, CharSequence text) {
        super(text);
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
