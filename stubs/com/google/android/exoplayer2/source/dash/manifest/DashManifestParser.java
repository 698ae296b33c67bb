package com.google.android.exoplayer2.source.dash.manifest;

/** Stand-in for ExoPlayer 2.8's DashManifestParser (see DashMediaSource: DASH manifests are not read). */
public final class DashManifestParser {
}
