package com.google.android.exoplayer2.analytics;

/** Stand-in for ExoPlayer 2.8's AnalyticsCollector: the factory a player is built with; no analytics are collected. */
public class AnalyticsCollector {
    public static class Factory {
    }
}
