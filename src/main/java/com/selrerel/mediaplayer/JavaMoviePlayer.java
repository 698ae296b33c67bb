/*
 * Adapts the platform MediaPlayer to the MoviePlayer contract. A MediaPlayerStateWatcher subclass
 * records stopped and completed state and reports each start. The constructor wires the platform
 * callbacks (prepared, completion, error, info, video size, buffering) to the listener lists
 * inherited from the base class. Preparation is asynchronous: prepare, preparePromise and resume
 * call prepareAsync, and onPrepared resolves any deferred and starts playback if mPlayWhenReady is
 * set. While playing, mDurationUpdateRunnable reposts itself on mHandler every second to report
 * the position, and destroy shares mDestroyLock with it so a tick does not read a player that
 * destroy has released.
 */
package com.selrerel.mediaplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class JavaMoviePlayer extends MoviePlayer {
  private static final String TAG = "JavaMoviePlayer";
  private Handler mHandler;
  /**
   * Created by prepare or preparePromise. It is resolved in onPrepared and rejected by handleError
   * or stop, and those two clear it so the next preparePromise starts a fresh preparation.
   */
  private DeferredObject<Void, MediaError, Void> mPreparedDeferred;
  /**
   * When true, onPrepared and setPlayWhenReady start playback as soon as the player is prepared.
   */
  boolean mPlayWhenReady;
  boolean mIsPrepared;
  boolean mIsPreparing;
  float mBufferedDuration;
  boolean mIsBufferingActive;
  // True as long as there are not enough milliseconds of video buffered for the playback to be smooth.
  // The video should be paused until there is sufficient buffer to start the playback.
  boolean mIsPausedForBuffering;
  /**
   * Seconds of buffered media, compared with mBufferedDuration, needed before buffered playback
   * resumes; for example 3 seconds buffered reports 3 / 6 * 100 = 50 percent.
   */
  public static final int MEDIA_BUFFER_DURATION = 6;
  int mDuration;
  /**
   * Held by both the tick runnable and destroy, so destroy cannot release and null mMediaPlayer
   * while a tick is reading the position.
   */
  private final Object mDestroyLock = new Object();

  private Runnable mDurationUpdateRunnable = new Runnable() {
    // Position in milliseconds at the previous tick, so each tick can pass the previous and
    // current whole-second positions; for example 1499 ms then 2501 ms gives 1 and 3.
    private long mLastDuration = 0;

    @Override
    public void run() {
      synchronized (mDestroyLock) {
        if (mMediaPlayer == null) {
          return;
        }
        long currentPosition = mMediaPlayer.getCurrentPosition();
        synchronized (durationListeners) {
          for (OnDurationUpdatedListener listener : durationListeners) {
            listener.onDurationUpdated(currentPosition);
            // A listener may destroy the player from its callback; returning here skips the
            // remaining listeners and the reschedule.
            if (mDestroyed) {
              return;
            }
          }
        }
        // Math.round turns milliseconds into whole seconds, so 2500 ms becomes 3 and 2499 ms
        // becomes 2.
        fireScheduledDurationListeners(Math.round(mLastDuration / 1000f), Math.round(currentPosition / 1000f));
        mLastDuration = currentPosition;
        if (!mDestroyed) {
          // Keeps a once-per-second chain going until destroyed; pause and stop remove the pending
          // post to end it.
          mHandler.postDelayed(mDurationUpdateRunnable, 1 * 1000);
        }
      }
    }
  };

  /**
   * Built as a field initializer, so it exists before the constructor body attaches the platform
   * listeners to it.
   */
  MediaPlayerStateWatcher mMediaPlayer = new MediaPlayerStateWatcher(new MediaPlayerStateWatcher.OnMediaWatcherPlayStarted() {

    @Override
    public void onPlayStarted() {
      synchronized (playStartedListeners) {
        for (OnPlayStartedListener listener : playStartedListeners) {
          listener.onStarted();
        }
      }

      synchronized (mDestroyLock) {
        // Removing first keeps a single pending tick when start is called repeatedly, instead of
        // one extra chain per call.
        mHandler.removeCallbacks(mDurationUpdateRunnable);
        mHandler.postDelayed(mDurationUpdateRunnable, 1 * 1000);
      }
    }
  });

  /**
   * Shared by the error callback and the info callback. It rejects a pending preparation, tells
   * error listeners, and, if playback was held for buffering, tells buffering listeners to stop.
   */
  void handleError(int what, int extra) {
    if (mPreparedDeferred != null && (mPreparedDeferred.isPending())) {
      mPreparedDeferred.reject(new MediaError(what, extra));
      mPreparedDeferred = null;
    }
    // A deferred that already resolved is kept, so an error after a successful preparation leaves
    // mIsPrepared set; only a pending or absent preparation resets the flags.
    if (mPreparedDeferred == null) {
      mIsPrepared = false;
      mIsPreparing = false;
    }
    Log.d(TAG, String.format("Media Player onError: what: %d, extra: %d", what, extra));
    if (errorListeners != null) {
      synchronized (errorListeners) {
        for (OnErrorListener listener : errorListeners) {
          listener.onError(what, extra);
        }
      }
    }
    if (mIsPausedForBuffering) {
      synchronized (bufferingListeners) {
        if (bufferingListeners != null) {
          for (OnBufferingUpdatedListener listener : bufferingListeners) {
            listener.stop();
          }
        }
      }
    }
    mIsBufferingActive = false;
  }

  public JavaMoviePlayer(Context context) {
    super(context);
    // A Handler built without a Looper uses the constructing thread's looper, so duration ticks
    // run on that thread.
    mHandler = new Handler();
    mPlayWhenReady = false;
    mIsPrepared = false;
    mIsPreparing = false;
    mBufferedDuration = 0.0f;
    mIsBufferingActive = false;
    mIsPausedForBuffering = false;
    mDuration = 0;

    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

      @Override
      public void onPrepared(MediaPlayer player) {
        mIsPrepared = true;
        mIsPreparing = false;
        // Promise callbacks run before playback starts and before prepared listeners receive the
        // duration in milliseconds.
        if (mPreparedDeferred != null)
          mPreparedDeferred.resolve(null);

        if (mPlayWhenReady) {
          startPlaying();
        }

        long duration = mMediaPlayer.getDuration();
        synchronized (preparedListeners) {
          for (MoviePlayer.OnPreparedListener listener : preparedListeners) {
            listener.onPrepared(duration);
          }
        }
      }
    });

    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

      @Override
      public void onCompletion(MediaPlayer player) {
        // destroy nulls the field, so a completion arriving afterwards is ignored.
        if (mMediaPlayer == null)
          return;
        mMediaPlayer.setComplete(true);
        // Listeners are told only when pause or stop has not marked the watcher stopped.
        if (!mMediaPlayer.isStopped()) {
          synchronized(completeListeners) {
            for (OnPlayCompletedListener listener : completeListeners) {
              listener.onCompleted();
            }
          }
        }
        mIsBufferingActive = false;
      }
    });

    mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

      @Override
      public boolean onError(MediaPlayer player, int what, int extra) {
        handleError(what, extra);
        // Returning false leaves the error unhandled, so the platform also calls the completion
        // listener.
        return false;
      }
    });

    mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

      @Override
      public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        triggerVideoSizeChanged(width, height);
      }
    });

    mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

      @Override
      public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // This info code is treated as an error.
        if (what == MediaPlayer.MEDIA_INFO_AUDIO_NOT_PLAYING)
          handleError(what, extra);
        return false;
      }
    });

    mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
      @Override
      public void onBufferingUpdate(MediaPlayer player, int percent) {
        synchronized (bufferingListeners) {
          for (OnBufferingUpdatedListener listener : bufferingListeners) {
            // The platform passes the share of content buffered as a percentage from 0 to 100.
            listener.updateProgress(percent);
          }
        }
      }
    });
  }

  /**
   * Once mBufferedDuration reaches MEDIA_BUFFER_DURATION, this restarts playback, reports 100
   * percent and stops the listeners. Below that it reports the share buffered so far.
   */
  private void resumeAfterBuffering(MediaPlayer player) {
    if (mIsPausedForBuffering && !player.isPlaying()) {
      if (mBufferedDuration >= MEDIA_BUFFER_DURATION) {
        player.start();
        mIsPausedForBuffering = false;
        synchronized (bufferingListeners) {
          for (OnBufferingUpdatedListener listener : bufferingListeners) {
            listener.updatePausedProgress(100);
          }
          for (OnBufferingUpdatedListener listener : bufferingListeners) {
            listener.stop();
          }
        }
      }
      else {
        synchronized (bufferingListeners) {
          for (OnBufferingUpdatedListener listener : bufferingListeners) {
            // The percentage is capped at 100; for example 4.5 seconds gives 4.5 / 6 * 100 = 75.
            listener.updatePausedProgress(Math.min((int) (mBufferedDuration / MEDIA_BUFFER_DURATION * 100), 100));
          }
        }
      }
    }
  }

  private void pauseForBuffering(MediaPlayer player) {
    // The unbraced if governs the whole following if statement, so nothing happens while the
    // duration is unknown or zero.
    if (mDuration > 0)
    if (mIsBufferingActive && player.isPlaying() && mBufferedDuration < MEDIA_BUFFER_DURATION) {
      // With nothing buffered at all, playback is left running and not marked as held.
      if (mBufferedDuration > 0) {
        player.pause();
        synchronized (bufferingListeners) {
          for (OnBufferingUpdatedListener listener : bufferingListeners) {
            listener.start(0);
          }
        }
        mIsPausedForBuffering = true;
      }
    }
  }

  @Override
  public void addOnPreparedListener(OnPreparedListener listener) {
    super.addOnPreparedListener(listener);
    // A listener added after preparation gets the duration at once, since onPrepared will not fire
    // again for it.
    if (mIsPrepared) {
      listener.onPrepared(mMediaPlayer.getDuration());
    }
  }

  private void startPlaying() {
    mMediaPlayer.start();
  }

  @Override
  public void setMovieUri(Uri uri) {
    try {
      // Exceptions from the source or the player state are printed and swallowed, so the caller
      // gets no signal here.
      mMediaPlayer.setDataSource(mContext, uri);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void setMovieFile(AssetFileDescriptor afd) {
    try {
      mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The AssetFileDescriptor overload of setDataSource needs API 24; setMovieFile passes
   * descriptor, offset and length for older levels.
   */
  @TargetApi(24)
  @Override
  public void setMovieAsset(AssetFileDescriptor afd) {
    try {
      mMediaPlayer.setDataSource(afd);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean prepare() {
    mIsPreparing = true;
    // preparePromise returns this deferred instead of starting a second preparation.
    mPreparedDeferred = new DeferredObject<>();
    mMediaPlayer.prepareAsync();
    return true;
  }

  @Override
  public Promise<Void, MediaError, Void> preparePromise() {
    // With a deferred present, repeated calls share it and do not call prepareAsync again. A
    // player prepared through resume has no deferred, so the first call here resolves at once.
    if (mPreparedDeferred == null) {
      mPreparedDeferred = new DeferredObject<>();
      if (mIsPrepared) {
        mPreparedDeferred.resolve(null);
      } else {
        mIsPreparing = true;
        mMediaPlayer.prepareAsync();
      }
    }
    return mPreparedDeferred.promise();
  }

  public void resume() {
    // Calls during preparation are dropped; playback then starts only if mPlayWhenReady was
    // already set.
    if (mIsPreparing)
      return;

    if (mIsPrepared) {
      mMediaPlayer.start();
      mHandler.removeCallbacks(mDurationUpdateRunnable);
      mHandler.postDelayed(mDurationUpdateRunnable, 1 * 1000);
    }
    else {
      // Asks onPrepared to start playback once the asynchronous preparation ends.
      setPlayWhenReady(true);
      mIsPreparing = true;
      mMediaPlayer.prepareAsync();
    }
  }

  @Override
  public void pause() {
    if (mMediaPlayer != null)
      mMediaPlayer.pause();
    mHandler.removeCallbacks(mDurationUpdateRunnable);
  }

  @Override
  public void stop() {
    if (mMediaPlayer != null)
      mMediaPlayer.stop();
    // After stop the platform player must be prepared again before it can start, so both flags are
    // cleared.
    mIsPrepared = false;
    mIsPreparing = false;
    if (mPreparedDeferred != null && mPreparedDeferred.isPending()) {
      // Waiting promises are rejected with MEDIA_ERROR_UNKNOWN and extra 0.
      mPreparedDeferred.reject(new MediaError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
    }
    mPreparedDeferred = null;
    mHandler.removeCallbacks(mDurationUpdateRunnable);
  }

  @Override
  public boolean isPrepared() {
    return mIsPrepared;
  }

  @Override
  public Handler getHandler() {
    return mHandler;
  }

  @Override
  public boolean isPlaying() {
    return mMediaPlayer.isPlaying();
  }

  @Override
  public boolean isComplete() {
    // A destroyed player counts as complete.
    return mMediaPlayer == null || mMediaPlayer.isComplete();
  }

  @Override
  public void reset() {
    mMediaPlayer.reset();
    super.reset();
  }

  @Override
  public void destroy() {
    // A tick in progress finishes before the player is released, and later ticks see null and
    // return.
    synchronized (mDestroyLock) {
      super.destroy();

      if (mMediaPlayer != null) {
        mMediaPlayer.stop();
        mMediaPlayer.reset();
        mMediaPlayer.release();
        mMediaPlayer = null;
      }
    }
  }

  @Override
  public void setSurface(Surface surface) {
    mMediaPlayer.setSurface(surface);
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    mPlayWhenReady = playWhenReady;
    if (mPlayWhenReady) {
      // Starts at once only when already prepared and not playing; otherwise onPrepared starts it.
      if (mIsPrepared && !mMediaPlayer.isPlaying())
        startPlaying();
    }
  }

  @Override
  public void seekTo(int position, final OnSeekCompleteListener seekListener) {
    // Only one seek listener is kept. Each call replaces it, and null clears it, before the seek
    // starts: the player may complete it on its own thread at once.
    if (seekListener != null) {
      mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer player) {
          seekListener.onSeekComplete();
        }
      } );
    }
    else {
      mMediaPlayer.setOnSeekCompleteListener(null);
    }
    mMediaPlayer.seekTo(position);
  }

  @Override
  public void clearSeekListener() {
    mMediaPlayer.setOnSeekCompleteListener(null);
  }

  @Override
  public long getCurrentPosition() {
    return mMediaPlayer.getCurrentPosition();
  }

  @Override
  public long getDuration() {
    return mMediaPlayer.getDuration();
  }

  @Override
  public int getVideoWidth() {
    return mMediaPlayer.getVideoWidth();
  }

  @Override
  public int getVideoHeight() {
    return mMediaPlayer.getVideoHeight();
  }

  // MediaPlayer that tracks its stopped and completed state and reports when playback starts.
  private static class MediaPlayerStateWatcher extends MediaPlayer {
    interface OnMediaWatcherPlayStarted {
      void onPlayStarted();
    }

    /**
     * Starts true. start sets it false and pause and stop set it true, so it stays false through
     * natural completion and onCompletion then tells listeners.
     */
    private boolean mStopped;
    /**
     * Set by the completion callback and cleared by each start, so playing again after completion
     * reports not complete.
     */
    private boolean mIsComplete;
    private OnMediaWatcherPlayStarted mOnMediaWatcherPlayStarted;

    public MediaPlayerStateWatcher(OnMediaWatcherPlayStarted onMediaWatcherPlayStarted) {
      super();
      mStopped = true;
      mIsComplete = false;
      mOnMediaWatcherPlayStarted = onMediaWatcherPlayStarted;
    }

    @Override
    public void start() {
      mIsComplete = false;
      mStopped = false;
      super.start();
      // Called after super.start, so listeners see a started player; the outer class schedules the
      // duration ticks from here.
      if (mOnMediaWatcherPlayStarted != null)
        mOnMediaWatcherPlayStarted.onPlayStarted();
    }

    @Override
    public void pause() {
      mStopped = true;
      super.pause();
    }

    @Override
    public void stop() {
      mStopped = true;
      super.stop();
    }

    public boolean isStopped() {
      return mStopped;
    }

    @Override
    public void release() {
      // Dropped before release so the watcher no longer refers to the outer player.
      mOnMediaWatcherPlayStarted = null;
      super.release();
    }

    public void setComplete(boolean complete) {
      mIsComplete = complete;
    }

    public boolean isComplete() {
      return mIsComplete;
    }
  }
}
