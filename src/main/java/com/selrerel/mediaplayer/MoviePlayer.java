package com.selrerel.mediaplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.Player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gearvrf.scene_objects.GVRVideoSceneObjectPlayer;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Base of the movie players: the listener lists that the subclasses fire directly, plus defaults
 * for what a subclass does not override. The lists are copy-on-write, so a listener may remove
 * itself while they are being fired.
 * <p>
 * ExoMoviePlayer overrides neither position, duration, seek nor prepared state, and keeps its
 * ExoPlayer in a private field. The defaults below find that field and read the player, track its
 * READY state for prepared and seek-complete callbacks, and report its position once a second as
 * JavaMoviePlayer does.
 */
public abstract class MoviePlayer {
  public interface OnPreparedListener {
    void onPrepared(long durationMs);
  }

  public interface OnPlayStartedListener {
    void onStarted();
  }

  public interface OnPlayCompletedListener {
    void onCompleted();
  }

  public interface OnDurationUpdatedListener {
    void onDurationUpdated(long positionMs);
  }

  public interface OnBufferingUpdatedListener {
    void start(int percent);

    void updateProgress(int percent);

    void updatePausedProgress(int percent);

    void stop();
  }

  public interface OnClosedCaptionListener {
    void timedTextReceived(String text);
  }

  public interface OnErrorListener {
    void onError(int what, int extra);
  }

  public interface OnSeekCompleteListener {
    void onSeekComplete();
  }

  /**
   * Rejection value of preparePromise, with MediaPlayer's error codes.
   */
  public static class MediaError {
    public final int what;
    public final int extra;

    MediaError(int what, int extra) {
      this.what = what;
      this.extra = extra;
    }
  }

  protected Context mContext;
  protected boolean mDestroyed = false;

  protected final List<OnPreparedListener> preparedListeners = new CopyOnWriteArrayList<>();
  protected final List<OnPlayStartedListener> playStartedListeners = new CopyOnWriteArrayList<>();
  protected final List<OnPlayCompletedListener> completeListeners = new CopyOnWriteArrayList<>();
  protected final List<OnDurationUpdatedListener> durationListeners = new CopyOnWriteArrayList<>();
  protected final List<OnBufferingUpdatedListener> bufferingListeners = new CopyOnWriteArrayList<>();
  protected final List<OnErrorListener> errorListeners = new CopyOnWriteArrayList<>();
  protected final List<OnClosedCaptionListener> ccListeners = new CopyOnWriteArrayList<>();
  protected final List<GVRVideoSceneObjectPlayer.OnVideoSizeChangedListener> sizeListeners = new CopyOnWriteArrayList<>();

  // Bound to the constructing thread, like the subclasses' own handlers; events are delivered here.
  private final Handler mDefaultHandler;
  private int mVideoWidth = 0;
  private int mVideoHeight = 0;

  // State of a subclass's ExoPlayer, kept from its events.
  private boolean mExoFieldSearched = false;
  private Field mExoField;
  private Player mExoPlayer;
  private boolean mExoPrepared = false;
  private boolean mExoComplete = false;
  private OnSeekCompleteListener mSeekListener;
  private boolean mSeekApplied = false;

  private final Player.EventListener mExoEvents = new Player.DefaultEventListener() {
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, final int playbackState) {
      // ExoPlayer calls back on its own thread; listeners are served on the handler's thread.
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          onExoStateChanged(playbackState);
        }
      });
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
      if (reason != Player.DISCONTINUITY_REASON_SEEK) {
        return;
      }
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          mSeekApplied = true;
          Player player = exoPlayer();
          if (player != null) {
            onExoStateChanged(player.getPlaybackState());
          }
        }
      });
    }
  };

  private final Runnable mExoPositionUpdate = new Runnable() {
    private long mLastPosition = 0;

    @Override
    public void run() {
      Player player = exoPlayer();
      // Stops for good once the player is released or this wrapper destroyed.
      if (player == null || mDestroyed) {
        return;
      }
      if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY) {
        long position = player.getCurrentPosition();
        for (OnDurationUpdatedListener listener : durationListeners) {
          listener.onDurationUpdated(position);
        }
        fireScheduledDurationListeners(Math.round(mLastPosition / 1000f), Math.round(position / 1000f));
        mLastPosition = position;
      }
      getHandler().postDelayed(this, 1000);
    }
  };

  public MoviePlayer(Context context) {
    mContext = context;
    Looper looper = Looper.myLooper();
    mDefaultHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
  }

  Context getContext() {
    return mContext;
  }

  /**
   * The subclass's ExoPlayer, or null when it has none (or has released it). The first time a
   * player is seen, this base starts following its state and position.
   */
  private Player exoPlayer() {
    try {
      if (!mExoFieldSearched) {
        mExoFieldSearched = true;
        for (Field field : getClass().getDeclaredFields()) {
          if (Player.class.isAssignableFrom(field.getType())) {
            field.setAccessible(true);
            mExoField = field;
          }
        }
      }
      Player player = mExoField == null ? null : (Player) mExoField.get(this);
      if (player != null && player != mExoPlayer) {
        mExoPlayer = player;
        player.addListener(mExoEvents);
        getHandler().removeCallbacks(mExoPositionUpdate);
        getHandler().postDelayed(mExoPositionUpdate, 1000);
      }
      return player;
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      return null;
    }
  }

  private void onExoStateChanged(int playbackState) {
    if (mDestroyed) {
      return;
    }
    mExoComplete = playbackState == Player.STATE_ENDED;
    if (playbackState == Player.STATE_IDLE) {
      // Stopped or failed: the player has to be prepared again.
      mExoPrepared = false;
    }
    if (playbackState != Player.STATE_READY) {
      return;
    }
    // A seek is complete once the player has applied it and is READY again.
    OnSeekCompleteListener seekListener = mSeekListener;
    if (mSeekApplied && seekListener != null) {
      mSeekListener = null;
      seekListener.onSeekComplete();
    }
    if (!mExoPrepared) {
      mExoPrepared = true;
      long duration = getDuration();
      for (OnPreparedListener listener : preparedListeners) {
        listener.onPrepared(duration);
      }
    }
  }

  private <T> void addListener(List<T> listeners, T listener) {
    listeners.add(listener);
    exoPlayer();
  }

  protected void triggerVideoSizeChanged(int width, int height) {
    mVideoWidth = width;
    mVideoHeight = height;
    for (GVRVideoSceneObjectPlayer.OnVideoSizeChangedListener listener : sizeListeners) {
      listener.onVideoSizeChanged(width, height);
    }
  }

  /**
   * Hook for actions scheduled at given playback seconds, called with each interval just played
   * (previous, current]. Nothing schedules any, so there is nothing to fire.
   */
  protected void fireScheduledDurationListeners(int previousSecond, int currentSecond) {
  }

  public void addOnPreparedListener(OnPreparedListener listener) {
    addListener(preparedListeners, listener);
    // Like JavaMoviePlayer, a late listener on a prepared ExoPlayer hears about it at once.
    if (mExoPrepared) {
      listener.onPrepared(getDuration());
    }
  }

  public void removeOnPreparedListener(OnPreparedListener listener) {
    preparedListeners.remove(listener);
  }

  public void addOnPlayStartedListener(OnPlayStartedListener listener) {
    addListener(playStartedListeners, listener);
  }

  public void removeOnPlayStartedListener(OnPlayStartedListener listener) {
    playStartedListeners.remove(listener);
  }

  public void addOnDurationUpdatedListener(OnDurationUpdatedListener listener) {
    addListener(durationListeners, listener);
  }

  public void removeOnDurationUpdatedListener(OnDurationUpdatedListener listener) {
    durationListeners.remove(listener);
  }

  public void addOnPlayCompletedListened(OnPlayCompletedListener listener) {
    addListener(completeListeners, listener);
  }

  public void addOnBufferingUpdatedListener(OnBufferingUpdatedListener listener) {
    addListener(bufferingListeners, listener);
  }

  public void addOnErrorListener(OnErrorListener listener) {
    addListener(errorListeners, listener);
  }

  public void addClosedCaptionListener(OnClosedCaptionListener listener) {
    addListener(ccListeners, listener);
  }

  public void addOnVideoSizeChangedListener(GVRVideoSceneObjectPlayer.OnVideoSizeChangedListener listener) {
    addListener(sizeListeners, listener);
  }

  public void removeOnVideoSizeChangedListener(GVRVideoSceneObjectPlayer.OnVideoSizeChangedListener listener) {
    sizeListeners.remove(listener);
  }

  public abstract void setSurface(Surface surface);

  public abstract void setMovieUri(Uri uri);

  /**
   * vendorKey unlocks encrypted streams; players without encryption support ignore it.
   */
  public void setMovieUri(Uri uri, String vendorKey) {
    setMovieUri(uri);
  }

  /**
   * For players that take only URIs: the descriptor's bytes are copied to a cache file, because the
   * caller closes the descriptor straight after this call.
   */
  public void setMovieFile(AssetFileDescriptor afd) {
    File file = new File(mContext.getCacheDir(), "movie-" + afd.getStartOffset() + "-" + afd.getLength());
    try {
      if (file.length() != afd.getLength()) {
        try (InputStream in = afd.createInputStream(); OutputStream out = new FileOutputStream(file)) {
          byte[] buffer = new byte[64 * 1024];
          for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
          }
        }
      }
      setMovieUri(Uri.fromFile(file), null);
    } catch (IOException e) {
      e.printStackTrace();
      file.delete();
      for (OnErrorListener listener : errorListeners) {
        listener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
      }
    }
  }

  public void setMovieAsset(AssetFileDescriptor afd) {
    setMovieFile(afd);
  }

  public abstract boolean prepare();

  /**
   * Resolves on the first prepared callback after this call, or at once when already prepared.
   */
  public Promise<Void, MediaError, Void> preparePromise() {
    final DeferredObject<Void, MediaError, Void> deferred = new DeferredObject<>();
    if (isPrepared()) {
      return deferred.resolve(null);
    }
    addOnPreparedListener(new OnPreparedListener() {
      @Override
      public void onPrepared(long durationMs) {
        preparedListeners.remove(this);
        if (deferred.isPending()) {
          deferred.resolve(null);
        }
      }
    });
    if (!prepare() && deferred.isPending()) {
      deferred.reject(new MediaError(MediaPlayer.MEDIA_ERROR_UNKNOWN, Integer.MIN_VALUE));
    }
    return deferred.promise();
  }

  public abstract void setPlayWhenReady(boolean playWhenReady);

  public void start() {
    setPlayWhenReady(true);
  }

  public void pause() {
    setPlayWhenReady(false);
  }

  public void stop() {
    pause();
  }

  /**
   * Forgets prepared state and any pending seek; listeners stay registered.
   */
  public void reset() {
    mExoPrepared = false;
    mExoComplete = false;
    mSeekListener = null;
  }

  /**
   * Drops every listener; a destroyed player reports nothing more.
   */
  public void destroy() {
    mDestroyed = true;
    getHandler().removeCallbacks(mExoPositionUpdate);
    mSeekListener = null;
    preparedListeners.clear();
    playStartedListeners.clear();
    completeListeners.clear();
    durationListeners.clear();
    bufferingListeners.clear();
    errorListeners.clear();
    ccListeners.clear();
    sizeListeners.clear();
  }

  public void release() {
    destroy();
  }

  public boolean isPlaying() {
    Player player = exoPlayer();
    return player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
  }

  public boolean isPrepared() {
    exoPlayer();
    return mExoPrepared;
  }

  public boolean isComplete() {
    return mExoComplete;
  }

  public Handler getHandler() {
    return mDefaultHandler;
  }

  public void setLooping(boolean looping) {
    // JavaMoviePlayer leaves looping to its MediaPlayer; ExoMoviePlayer always plays a looping
    // source.
    MediaPlayer mediaPlayer = this instanceof JavaMoviePlayer ? ((JavaMoviePlayer) this).mMediaPlayer : null;
    if (mediaPlayer != null) {
      mediaPlayer.setLooping(looping);
    }
  }

  public void seekTo(int positionMs) {
    seekTo(positionMs, null);
  }

  /**
   * The listener replaces any pending one and runs once the seek has completed.
   */
  public void seekTo(int positionMs, OnSeekCompleteListener seekListener) {
    Player player = exoPlayer();
    if (player != null) {
      mSeekListener = seekListener;
      mSeekApplied = false;
      player.seekTo(positionMs);
    }
  }

  public void clearSeekListener() {
    mSeekListener = null;
  }

  public long getCurrentPosition() {
    Player player = exoPlayer();
    return player == null ? 0 : player.getCurrentPosition();
  }

  /**
   * 0 while the duration is unknown (ExoPlayer reports a negative C.TIME_UNSET then).
   */
  public long getDuration() {
    Player player = exoPlayer();
    return player == null ? 0 : Math.max(0, player.getDuration());
  }

  public int getVideoWidth() {
    return mVideoWidth;
  }

  public int getVideoHeight() {
    return mVideoHeight;
  }

  public boolean hasSubtitles() {
    return false;
  }
}
