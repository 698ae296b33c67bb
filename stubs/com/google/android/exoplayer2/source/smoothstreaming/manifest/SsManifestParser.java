package com.google.android.exoplayer2.source.smoothstreaming.manifest;

/** Stand-in for ExoPlayer 2.8's SsManifestParser (see SsMediaSource: SmoothStreaming manifests are not read). */
public final class SsManifestParser {
}
