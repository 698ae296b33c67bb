package com.selrerel.mediaplayer;

import android.view.Surface;

/** Callbacks from MediaPlayerSelreRelService to the bound MediaPlayerService. */
interface IMediaPlayerServiceClient {
    void onSeekComplete();
    void onPrepared();
    void onVideoSizeChanged(int width, int height);
    void onCompletion();
    Surface getSurface();
}
