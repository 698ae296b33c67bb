package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer 2.8's TrackSelectionArray, the type of Player.EventListener.onTracksChanged's argument. */
public final class TrackSelectionArray {
    private TrackSelectionArray() {}
}
