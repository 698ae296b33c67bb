package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.8's LoadControl, the player's buffering policy. The player stand-in
 * has all it plays in hand once its source is loaded, so it keeps no buffer to govern.
 */
public interface LoadControl {
}
