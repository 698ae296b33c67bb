package com.selrerel.mediaplayer;

import com.selrerel.mediaplayer.IMediaPlayerServiceClient;

/** A movie player in MediaPlayerSelreRelService, driven over binder by MediaPlayerService. */
interface IMediaPlayerSelreRelService {
    void setClient(IMediaPlayerServiceClient client);
    long getDuration();
    long getPosition();
    void setLooping(boolean looping);
    void reset();
    void stop();
    void pause();
    void start();
    void seekTo(int msec);
    void setPlayWhenReady(boolean playWhenReady);
    void prepareAsync();
    void setDataSource(String path);
}
