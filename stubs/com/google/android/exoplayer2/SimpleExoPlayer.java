/*
 * The object lock guards all shared state, because the loader thread and the handler both touch
 * it. loadId lets a load that finishes after a newer prepare, stop or release drop its result. The
 * updater reposts itself only while READY and playing when ready.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Surface;

import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.webvtt.WebvttCue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for ExoPlayer 2.8's SimpleExoPlayer, a player that does not decode: prepare loads what
 * the MediaSource says of its media on a loading thread (BUFFERING), then the player reports the
 * video size and turns READY. While READY and playing when ready, its position advances with the
 * Clock; at the media's end it turns ENDED unless the source loops, and the text track's cues go
 * to the text outputs at their times. Listeners are called on the looper of the thread that built
 * the player (the main looper if that has none), as ExoPlayer's are. No frames reach the surface.
 */
public class SimpleExoPlayer implements Player {
    private final TrackSelector trackSelector;
    private final Clock clock;
    private final Handler handler;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<TextOutput> textOutputs = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final Runnable updater = this::update;

    private int state = STATE_IDLE;
    private boolean playWhenReady, released;
    private int loadId;
    private MediaSource.Media media;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    /** The media time (ms, not wrapped by looping) at clock time positionAtMs. */
    private long positionMs, positionAtMs, loops;
    private List<Cue> cues = Collections.emptyList();

    /**
     * Only the track selector and clock are kept. The renderers factory, load control, DRM session
     * manager and analytics factory are ignored, unlike ExoPlayer, which builds its renderers and
     * buffering from them.
     */
    protected SimpleExoPlayer(RenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl,
            @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
            AnalyticsCollector.Factory analyticsCollectorFactory, Clock clock) {
        this.trackSelector = trackSelector;
        this.clock = clock;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addTextOutput(TextOutput output) {
        textOutputs.add(output);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    /**
     * Empty body: the surface is dropped and nothing is drawn to it, unlike ExoPlayer, which
     * renders video frames onto it.
     */
    public void setVideoSurface(Surface surface) {
    }

    public synchronized void prepare(final MediaSource mediaSource) {
        final int id = ++loadId;
        media = null;
        trackGroups = TrackGroupArray.EMPTY;
        setState(STATE_BUFFERING);
        positionMs = 0;
        loops = 0;
        showCues(Collections.emptyList());
        post(l -> l.onLoadingChanged(true));
        final String language = trackSelector instanceof DefaultTrackSelector
                ? ((DefaultTrackSelector) trackSelector).getParameters().preferredTextLanguage : null;
        new Thread(() -> {
            MediaSource.Media loaded = null;
            ExoPlaybackException error = null;
            try {
                loaded = mediaSource.load(language);
            } catch (IOException e) {
                error = ExoPlaybackException.createForSource(e);
            } catch (RuntimeException e) {
                error = ExoPlaybackException.createForUnexpected(e);
            }
            onLoaded(id, loaded, error);
        }, "ExoPlayer:Loader").start();
    }

    private synchronized void onLoaded(int id, MediaSource.Media loaded, ExoPlaybackException error) {
        if (id != loadId || released) return;
        post(l -> l.onLoadingChanged(false));
        if (error != null) {
            setState(STATE_IDLE);
            post(l -> l.onPlayerError(error));
            return;
        }
        media = loaded;
        List<TrackGroup> groups = new ArrayList<>();
        if (loaded.video != null) groups.add(new TrackGroup(loaded.video));
        if (loaded.text != null) groups.add(new TrackGroup(loaded.text));
        trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
        if (loaded.video != null && loaded.video.width > 0) {
            final int width = loaded.video.width, height = loaded.video.height;
            // Rotation is always reported as 0 and the pixel ratio as 1, whatever the media holds.
            handler.post(() -> {
                for (VideoListener l : videoListeners) l.onVideoSizeChanged(width, height, 0, 1f);
            });
        }
        setState(STATE_READY);
        schedule();
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        rebase();
        this.playWhenReady = playWhenReady;
        notifyState();
        schedule();
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized int getPlaybackState() {
        return state;
    }

    public synchronized TrackGroupArray getCurrentTrackGroups() {
        return trackGroups;
    }

    @Override
    public synchronized long getDuration() {
        return media == null ? C.TIME_UNSET : media.durationMs;
    }

    @Override
    public synchronized long getCurrentPosition() {
        long time = mediaTimeMs(), duration = media == null ? 0 : media.durationMs;
        if (duration <= 0) return time;
        return media.loops ? time % duration : Math.min(time, duration);
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        rebase();
        this.positionMs = Math.max(0, positionMs);
        loops = 0;
        post(l -> l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK));
        if (state == STATE_ENDED) setState(STATE_READY);
        schedule();
    }

    public synchronized void stop() {
        loadId++;
        setState(STATE_IDLE);
        positionMs = getCurrentPosition();
        loops = 0;
        handler.removeCallbacks(updater);
        showCues(Collections.emptyList());
    }

    public synchronized void release() {
        stop();
        released = true;
        handler.removeCallbacksAndMessages(null);
    }

    private long mediaTimeMs() {
        return positionMs + (state == STATE_READY && playWhenReady ? clock.elapsedRealtime() - positionAtMs : 0);
    }

    /** Carries the advancing position over to a new start time, before playing starts or stops. */
    private void rebase() {
        positionMs = mediaTimeMs();
        positionAtMs = clock.elapsedRealtime();
    }

    private void setState(int state) {
        if (this.state == state) return;
        rebase();
        this.state = state;
        notifyState();
    }

    private void notifyState() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        post(l -> l.onPlayerStateChanged(playWhenReady, state));
    }

    private void post(final Consumer<Player.EventListener> event) {
        if (released) return;
        handler.post(() -> {
            for (Player.EventListener l : listeners) event.accept(l);
        });
    }

    private void showCues(List<Cue> shown) {
        if (shown.equals(cues) || released) return;
        cues = shown;
        final List<Cue> out = Collections.unmodifiableList(shown);
        handler.post(() -> {
            for (TextOutput o : textOutputs) o.onCues(out);
        });
    }

    private void schedule() {
        handler.removeCallbacks(updater);
        handler.post(updater);
    }

    /** Ends, loops and shows the cues due at the position, then runs again at the next such time. */
    private synchronized void update() {
        handler.removeCallbacks(updater);
        if (media == null || (state != STATE_READY && state != STATE_ENDED)) return;
        long duration = media.durationMs, time = mediaTimeMs();
        if (media.loops && duration > 0 && time / duration != loops) {
            loops = time / duration;
            post(l -> l.onPositionDiscontinuity(DISCONTINUITY_REASON_PERIOD_TRANSITION));
        }
        if (!media.loops && duration > 0 && time >= duration && state == STATE_READY) {
            setState(STATE_ENDED);
            positionMs = duration;
        }
        long position = getCurrentPosition(), positionUs = position * 1000, nextUs = Long.MAX_VALUE;
        List<Cue> shown = new ArrayList<>();
        for (WebvttCue cue : media.cues) {
            if (cue.startTime <= positionUs && positionUs < cue.endTime) shown.add(cue);
            if (cue.startTime > positionUs) nextUs = Math.min(nextUs, cue.startTime);
            else if (cue.endTime > positionUs) nextUs = Math.min(nextUs, cue.endTime);
        }
        showCues(shown);
        if (state != STATE_READY || !playWhenReady) return;
        long next = nextUs == Long.MAX_VALUE ? Long.MAX_VALUE : (nextUs + 999) / 1000;
        if (duration > 0) next = Math.min(next, duration);
        if (next != Long.MAX_VALUE) handler.postDelayed(updater, Math.max(1, next - position));
    }
}
