package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer 2.8's TrackSelector: chooses among the tracks of the media a player plays. */
public abstract class TrackSelector {
}
