/*
 * Wraps an ExoPlayer-based player behind the MoviePlayer interface. The constructor builds a
 * bandwidth meter, an adaptive track selector that prefers English text and a load control, all
 * sharing one NTP clock. It then creates the player on a dedicated high-priority handler thread
 * and blocks until the player exists. A caller sets a source with a setMovieUri overload, which
 * wraps it in a LoopingMediaSource, and then calls prepare or preparePromise. The promise resolves
 * when the player first reaches READY and is rejected on a player error or on release, while
 * player events feed the base class's start, completion, caption and size listeners.
 */
package com.selrerel.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.selrerel.mediaplayer.exo.NVR_HlsPlaylistParser;
import com.selrerel.mediaplayer.exo.NVR_LoadControl;
import com.selrerel.mediaplayer.exo.NVR_NTPClock;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class ExoMoviePlayer extends MoviePlayer {
    /**
     * Written on ExoplayerThread and polled by the constructor, so volatile makes the assignment
     * visible to the waiting loop; release sets it back to null, which is why every method
     * null-checks it.
     */
    private volatile SimpleExoPlayer player;

    /**
     * Last size reported by onVideoSizeChanged; both stay 0 until the first report.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    private DataSource.Factory mediaDataSourceFactory;
    private BandwidthMeter bandwidthMeter = null;

    /**
     * Set only by the HLS branch of buildMediaSource; while it is null, hasClosedCaptions and
     * hasSubtitles return false without reading the parser flags.
     */
    private NVR_HlsPlaylistParser nvr_hlsPlaylistParser = null;

    private Handler mainHandler = null;
    public BandwidthListener bandwidthListener = null;

    /**
     * One clock instance is handed to the bandwidth meter, the track selection factory and the
     * player so their timings agree.
     */
    private NVR_NTPClock m_ntpClock = null;

    /**
     * Source handed to prepare and preparePromise; it is null until a setMovieUri overload has
     * run.
     */
    private LoopingMediaSource mLoopingSource;

    /**
     * Deferred for the latest preparePromise call, settled from player callbacks and from release.
     * Each access copies it to a local and locks on that object, so the isPending check and the
     * resolve or reject happen as one step.
     */
    private volatile DeferredObject<Void, MediaError, Void> mPreparedDeferred;

    public ExoMoviePlayer(final Context context) {
        super(context);

        m_ntpClock = new NVR_NTPClock();

        // A no-argument Handler binds to the looper of the constructing thread, so bandwidth
        // events are delivered there and the constructor needs a thread that has a Looper.
        mainHandler = new Handler();
        bandwidthListener = new BandwidthListener();
        bandwidthMeter = (new DefaultBandwidthMeter.Builder()).setEventListener(mainHandler, bandwidthListener).
                setClock(m_ntpClock).build();

        // Create a default TrackSelector
        final AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(
                        bandwidthMeter,
                        10000,
                        25000,
                        25000,
                        0.75f,
                        0.75f,
                        2000,
                        m_ntpClock
                );

        final DefaultTrackSelector.ParametersBuilder parametersBuilder = new DefaultTrackSelector.ParametersBuilder();

        parametersBuilder.setPreferredTextLanguage("eng");

        // The adaptive factory above picks video quality from the shared bandwidth meter's
        // estimates.
        final DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        trackSelector.setParameters(parametersBuilder.build());

        // The allocator hands out 64 * 1024 = 65536-byte buffers and trims its memory when reset.
        final NVR_LoadControl loadControl = new NVR_LoadControl(
                new DefaultAllocator(true, 64 * 1024),
                2500,
                30000,
                2500,
                5000);

        // The player is built inside a Runnable on this thread's looper, so its internal callbacks
        // run here rather than on the caller's thread; release quits the thread.
        hThread = new HandlerThread("ExoplayerThread");
        hThread.setPriority(Thread.MAX_PRIORITY);
        hThread.start();
        Handler mHandler = new Handler(hThread.getLooper());

        mHandler.post(new Runnable() {
            @Override
            public void run() { // Code to run on thread

                player = new NVR_ExoPlayer(new DefaultRenderersFactory(context), trackSelector, loadControl, m_ntpClock);
            }
        });

        // Wait until the player has been created on the player thread.
        while (player == null) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // An interrupt is only printed, so the loop keeps polling every millisecond until
                // the player is assigned.
                e.printStackTrace();
            }
        }

        player.addListener(new Player.DefaultEventListener() {
            @Override
            public void onLoadingChanged( boolean isLoading) {
            }

            @Override
            public void onPlayerStateChanged( boolean playWhenReady, int playbackState) {
                // Only READY and ENDED are handled; buffering and idle states pass through without
                // effect.
                switch (playbackState) {
                    case Player.STATE_READY: {
                        // READY is reported again after rebuffering or seeking, so start listeners
                        // fire each time, but the deferred resolves once because isPending is
                        // false afterwards.
                        final DeferredObject<Void, MediaError, Void> pending = mPreparedDeferred;
                        if (pending != null) {
                            synchronized (pending) {
                                if (pending.isPending())
                                    pending.resolve(null);
                            }
                        }

                        if (playStartedListeners != null) {
                            synchronized (playStartedListeners) {
                                for (final OnPlayStartedListener l : playStartedListeners) {
                                    l.onStarted();
                                }
                            }
                        }
                        break;
                    }
                    case Player.STATE_ENDED: {
                        if (completeListeners != null) {
                            synchronized (completeListeners) {
                                for (OnPlayCompletedListener l : completeListeners) {
                                    l.onCompleted();
                                }
                            }
                        }
                        break;
                    }
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                final DeferredObject<Void, MediaError, Void> pending = mPreparedDeferred;
                if (pending != null) {
                    synchronized (pending) {
                        if (pending.isPending()) {
                            // A source error maps to MEDIA_ERROR_IO, a renderer error to
                            // Integer.MIN_VALUE and an unexpected error to
                            // MEDIA_ERROR_UNSUPPORTED; a null error or any other type keeps -1.
                            int reason = -1;
                            if (error!=null && error.type == ExoPlaybackException.TYPE_SOURCE) {
                                reason = MediaPlayer.MEDIA_ERROR_IO;
                            } else if (error!=null && error.type == ExoPlaybackException.TYPE_RENDERER) {
                                reason = Integer.MIN_VALUE;
                            } else if(error!=null && error.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                                reason = MediaPlayer.MEDIA_ERROR_UNSUPPORTED;
                            }
                            pending.reject(new MediaError(MediaPlayer.MEDIA_ERROR_UNKNOWN, reason));
                            // Cleared so a later error or release does not settle this promise
                            // again.
                            mPreparedDeferred = null;
                        }
                    }
                }
                // Stopping leaves the player idle, so playback needs a new prepare call.
                if (player != null)
                    player.stop();
            }

            @Override
            public void onPositionDiscontinuity( int reason) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }
        });

        player.addTextOutput(new TextRenderer.Output() {
            @Override
            public void onCues(List<Cue> cues) {
                // Texts of all cues are joined with no separator; an empty cue list still sends
                // the empty string to every caption listener.
                String msg = "";
                for (Cue cue : cues) {
                    if (cue.text != null)
                        msg += cue.text.toString();
                }
                synchronized (ccListeners) {
                    for (OnClosedCaptionListener l : ccListeners) {
                        l.timedTextReceived(msg);
                    }
                }
            }
        });

        player.addVideoListener(new VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                // The size is stored before notifying, so a listener that calls getVideoWidth sees
                // the new values.
                mVideoWidth = width;
                mVideoHeight = height;
                triggerVideoSizeChanged(width, height);
            }

            @Override
            public void onRenderedFirstFrame() {
            }
        });
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public void stop() {
        if(player!=null) player.stop();
    }

    public void pause() {
        if(player!=null) player.setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        // Counts as playing only when playback is requested and the state is READY; buffering with
        // play-when-ready set returns false.
        if(player!=null && player.getPlayWhenReady() && player.getPlaybackState()==Player.STATE_READY) {
            return true;
        } else
            return false;
    }

    /**
     * True only means prepare was issued. Preparation is asynchronous, so the logged track groups
     * are just those known at call time.
     */
    public boolean prepare() {
        if(player!=null) {
            player.prepare(mLoopingSource);
            final TrackGroupArray arr = player.getCurrentTrackGroups();
            for(int i=0; i<arr.length; i++) {
                Log.d("FAB-TRACK", arr.get(i).toString());
            }
            return true;
        } else
            return false;
    }

    public Promise<Void, MediaError, Void> preparePromise() {
        // Each call replaces the previous deferred, so the listeners settle only the newest
        // promise.
        mPreparedDeferred = new DeferredObject<>();
        if(player!=null) {
            player.prepare(mLoopingSource);
            final TrackGroupArray arr = player.getCurrentTrackGroups();
            for(int i=0; i<arr.length; i++) {
                Log.d("FAB-TRACK", arr.get(i).toString());
            }
        } else {
            // With no player, for example after release, the promise is rejected at once with
            // Integer.MIN_VALUE.
            mPreparedDeferred.reject(new MediaError(MediaPlayer.MEDIA_ERROR_UNKNOWN, Integer.MIN_VALUE));
        }
        return mPreparedDeferred;
    }

    private static byte[] getUTF8Bytes(String key) { return key.getBytes(StandardCharsets.US_ASCII); }

    /**
     * This overload always treats the URI as HLS, uses the library's stock playlist parser and
     * leaves nvr_hlsPlaylistParser as it was.
     */
    public void setMovieUri(Uri uri) {
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                getContext(),
                Util.getUserAgent(getContext(), "AndroidClient"),
                (DefaultBandwidthMeter) bandwidthMeter );

        HlsPlaylistParser playlistParser = new com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser();

        final HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);

        factory.setPlaylistParser(playlistParser);
        // Chunkless preparation lets HLS prepare from playlist information without first loading
        // media segments when the playlist declares its codecs.
        factory.setAllowChunklessPreparation(true);

        // Wrapping with the default loop count makes the source repeat indefinitely.
        mLoopingSource = new LoopingMediaSource(factory.createMediaSource(uri));
    }

    /**
     * Picks the source type from the URI path: a path ending in .m3u8 gives HLS, .mpd gives DASH,
     * .ism gives SmoothStreaming, and anything else, such as .mp4, gives a progressive extractor
     * source. It also replaces mediaDataSourceFactory, and overrideExtension reaches only the HLS
     * parser.
     */
    private MediaSource buildMediaSource(Uri uri, @Nullable String overrideExtension) {
        mediaDataSourceFactory = new DefaultDataSourceFactory(
            getContext(),
            Util.getUserAgent(getContext(), "AndroidClient"),
            (DefaultBandwidthMeter) bandwidthMeter );

        @C.ContentType int type = Util.inferContentType(uri);
        switch (type) {
        case C.TYPE_DASH:
            return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mediaDataSourceFactory), mediaDataSourceFactory).setManifestParser(new DashManifestParser()).createMediaSource(uri);
        case C.TYPE_SS:
            return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(mediaDataSourceFactory), mediaDataSourceFactory).setManifestParser(new SsManifestParser()).createMediaSource(uri);
        case C.TYPE_HLS:
            nvr_hlsPlaylistParser = new NVR_HlsPlaylistParser(overrideExtension);

            final HlsMediaSource.Factory factory = new HlsMediaSource.Factory(mediaDataSourceFactory);

            factory.setPlaylistParser(nvr_hlsPlaylistParser);
            factory.setAllowChunklessPreparation(true);
            return factory.createMediaSource(uri);
        case C.TYPE_OTHER:
            return new ExtractorMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(uri);
        default: {
            // Reached only if inferContentType returns a value outside the four handled types.
            throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }


    /**
     * Unlike the other overload, the type is inferred from the URI, and the HLS case installs the
     * custom parser that the caption checks depend on.
     */
    public void setMovieUri(Uri uri, String overrideExtension) {
        mLoopingSource = new LoopingMediaSource(buildMediaSource(uri, overrideExtension));
    }

    /**
     * The flags are static on NVR_HlsPlaylistParser, so they reflect whichever parser last set
     * them, not only this instance's.
     */
    public boolean hasClosedCaptions() {
        if(nvr_hlsPlaylistParser!=null)
            return !NVR_HlsPlaylistParser.mNoClosedCaptions;
        else
            return false;
    }

    public boolean hasSubtitles() {
        if(nvr_hlsPlaylistParser!=null)
            return !NVR_HlsPlaylistParser.mNoSubtitles;
        else
            return false;
    }

    /**
     * Passing false has the same effect as pause; passing true starts playback once the player is
     * READY.
     */
    public void setPlayWhenReady(boolean ready) {
        if(player!=null) player.setPlayWhenReady(ready);
    }

    /**
     * Package-private access to the context held by the base class, used when building data source
     * factories.
     */
    Context getContext() {
        return mContext;
    }

    /**
     * Samples arrive on mainHandler's thread and are ignored.
     */
    private class BandwidthListener implements BandwidthMeter.EventListener {
        @Override
        public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
        }
    }

    @Override
    public void setSurface(Surface surface) {
        // Passing null detaches the player from any surface.
        if(player!=null)player.setVideoSurface(surface);
    }

    /**
     * Releases the movie player so that it can't be used anymore. You
     * should not make any calls on this after it has been released.
     */
    public void release() {
        // Rejected before the player is torn down, so a waiter on preparePromise is not left
        // pending forever.
        final DeferredObject<Void, MediaError, Void> pending = mPreparedDeferred;
        if (pending != null) {
            synchronized (pending) {
                if (pending.isPending())
                    pending.reject(new MediaError(MediaPlayer.MEDIA_ERROR_UNKNOWN, Integer.MIN_VALUE));
            }
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        // quitSafely lets messages already queued on the player thread run before its looper
        // stops.
        hThread.quitSafely();
    }

    /**
     * Created and started in the constructor; release assumes it is non-null.
     */
    HandlerThread hThread;
}
