/*
 * Returns the child's loaded media with its loops flag set.
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

/** Stand-in for ExoPlayer 2.8's LoopingMediaSource: repeats its source forever. */
public final class LoopingMediaSource implements MediaSource {
    private final MediaSource childSource;

    public LoopingMediaSource(MediaSource childSource) {
        this.childSource = childSource;
    }

    @Override
    public Media load(String preferredTextLanguage) throws IOException {
        Media m = childSource.load(preferredTextLanguage);
        return new Media(m.durationMs, m.video, m.text, m.cues, true);
    }
}
