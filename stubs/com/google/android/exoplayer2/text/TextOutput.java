package com.google.android.exoplayer2.text;

import java.util.List;

/** Stand-in for ExoPlayer 2.8's TextOutput: receives the cues shown from now on (empty: none). */
public interface TextOutput {
    void onCues(List<Cue> cues);
}
