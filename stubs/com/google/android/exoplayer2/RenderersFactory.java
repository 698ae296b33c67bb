package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.8's RenderersFactory. The player stand-in does the renderers' work
 * itself (timing, video size, text), so a factory only names the renderers a player is built with.
 */
public interface RenderersFactory {
}
