package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.text.webvtt.WebvttCue;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2.8's MediaSource. Where the real one feeds the player's renderers with
 * samples, this one tells the player stand-in what the media holds.
 */
public interface MediaSource {
    /**
     * Reads the media (blocking: the player calls it on a loading thread).
     * @param preferredTextLanguage normalized language of the text track to pick, or null
     */
    Media load(String preferredTextLanguage) throws IOException;

    /** What a source plays: its duration, its video and text tracks and the text's cues. */
    final class Media {
        public final long durationMs;
        public final Format video, text;
        public final List<WebvttCue> cues;
        public final boolean loops;

        public Media(long durationMs, Format video, Format text, List<WebvttCue> cues, boolean loops) {
            this.durationMs = durationMs;
            this.video = video;
            this.text = text;
            this.cues = cues;
            this.loops = loops;
        }
    }
}
