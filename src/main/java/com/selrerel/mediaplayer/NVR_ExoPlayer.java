package com.selrerel.mediaplayer;

import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.util.Clock;

/**
 * The SimpleExoPlayer of ExoMoviePlayer, built with the player's own clock. Its events arrive on
 * the looper of the thread that builds it.
 */
public class NVR_ExoPlayer extends SimpleExoPlayer {
    public NVR_ExoPlayer(RenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl, Clock clock) {
        super(renderersFactory, trackSelector, loadControl, null, new AnalyticsCollector.Factory(), clock);
    }
}
