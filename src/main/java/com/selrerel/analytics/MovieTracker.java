/*
 * Tracks one video viewing session for analytics. The constructor makes a random session id.
 * Starting sends a start event and schedules a report every ten seconds; pause and resume stop and
 * restart that polling and leave paused time out of the watch duration. Stop and end send a final
 * stop event. Each poll passes from the Handler to the RunnableRunner, which sends the report and
 * reposts the poll while watching. mHandlerLock guards mWatching, mHandler and the polling
 * runnable across the lifecycle calls and destroy.
 */
package com.selrerel.analytics;

import android.os.Handler;

import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.Experience;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class MovieTracker {
    private String mContentId;

    /**
     * Generated once per tracker, so every event from this instance carries the same id.
     */
    private String mSessionId;

    /**
     * Wall-clock milliseconds when the start event was sent; the watch duration counts from here.
     */
    private long mStartWatchingTime;
    private String mStreamOrDL;

    /**
     * Total milliseconds spent paused, subtracted in getWatchDuration.
     */
    private long mWatchingOffset;
    private boolean mWatching = false;

    /**
     * Rebuilt by each startWatching and set to null by stopWatching; removeCallbacks must get the
     * same instance that was posted.
     */
    private Runnable mWatchingPolling;

    private boolean isPaused = false;
    /**
     * Time of the last pause in milliseconds; zero means never paused, and resume then adds
     * nothing.
     */
    private long mLastPause = 0;

    // Set to null in destroy() so no further polling is scheduled.
    private Handler mHandler;

    private final Object mHandlerLock = new Object();

    private VideoTimeProvider mVideoTimeProvider;

    private RunnableRunner mRunner;

    /**
     * Polling period in milliseconds.
     */
    private static final int WATCHING_ANALYTICS_INTERVAL = 10000;
    private String mVideoId;
    private String mVideoOrigin;

    public MovieTracker(Handler handler, RunnableRunner runner, VideoTimeProvider videoTimeProvider, String videoOrigin) {
        mVideoTimeProvider = videoTimeProvider;
        mSessionId = UUID.randomUUID().toString();
        mHandler = handler;
        mRunner = runner;
        mVideoOrigin = videoOrigin;
    }

    /**
     * After this nothing more is posted, a poll already running finds a null handler and does not
     * repost, and getVideoTime reports -1.
     */
    public void destroy() {
        // Drop pending polling callbacks and detach from the handler and time provider.
        synchronized (mHandlerLock) {
            if (mHandler != null) {
                mHandler.removeCallbacks(mWatchingPolling);
            }
            mHandler = null;
            mVideoTimeProvider = null;
        }
    }

    /**
     * @param experience If you pass this as null the content id is sent as empty
     * @param videoId    id of the video being watched
     */
    public void startAnalyticsWatching(Experience experience, String videoId) {
        String experienceId = "";
        if (experience != null)
            experienceId = experience.getId();

        mContentId = experienceId;
        mVideoId = videoId;
        // The current stream type is sent here, so setStreamType has to run first for the start
        // event to carry it.
        AnalyticsServerProxy.getInstance().sendWatchingStart(mContentId, mSessionId, mVideoOrigin, mStreamOrDL, videoId);
        // Duration is measured from this moment, taken after the start event is sent.
        mStartWatchingTime = System.currentTimeMillis();
        startWatching();
    }

    public void updateVideoId(String videoId) {
        mVideoId = videoId;
    }

    /**
     * Sends the stop with the completion flag true, where stopAnalyticsWatching sends false. Both
     * do nothing unless watching, so a paused tracker sends no stop.
     */
    public void endAnalyticsWatching(long videoTime, long timeLeft) {
        if (mWatching) {
            stopWatching();
            AnalyticsServerProxy.getInstance().sendWatchingStop(mContentId, mSessionId, mStreamOrDL, getWatchDuration(), videoTime, timeLeft, true, mVideoId);
        }
    }

    public void stopAnalyticsWatching(long videoTime, long timeLeft) {
        if (mWatching) {
            stopWatching();
            AnalyticsServerProxy.getInstance().sendWatchingStop(mContentId, mSessionId, mStreamOrDL, getWatchDuration(), videoTime, timeLeft, false, mVideoId);
        }
    }

    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Send media stream error information to the analytics server.
     *
     * @param errorType
     * @param errorString
     * @param errorCode
     * @param errorExtra
     * @param errorExceptionCode
     */
    public void sendMediaStreamErrorInfo(String errorType, String errorString,
                                         int errorCode, int errorExtra, int errorExceptionCode) {
        AnalyticsServerProxy.getInstance().sendMediaStreamErrorInfo(errorType, errorString, errorCode, errorExtra,
                errorExceptionCode);
    }

    /**
     * Sends one last report with the current duration, then stops polling. Pausing again, or
     * pausing while not watching, does nothing.
     */
    public void pauseAnalyticsWatching() {
        if (mWatching && !isPaused) {
            AnalyticsServerProxy.getInstance().sendWatching(mContentId, mSessionId, mVideoId, mStreamOrDL, getWatchDuration(), getVideoTime());
            stopWatching();
            isPaused = true;
            mLastPause = System.currentTimeMillis();
        }
    }

    /**
     * Adds the paused span to the offset: paused at 50,000 ms and resumed at 58,000 ms adds 8,000
     * ms, so those 8 s are left out of the duration.
     */
    public void resumeAnalyticsWatching() {
        if (isPaused) {
            isPaused = false;
            if (mLastPause!=0) {
                mWatchingOffset += System.currentTimeMillis() - mLastPause;
            }
            startWatching();
        }
    }

    public void setStreamType(String streamType) {
        mStreamOrDL = streamType;
    }

    public String getStreamType() {
        return mStreamOrDL;
    }

    /**
     * Elapsed milliseconds minus paused milliseconds, truncated to whole seconds: with a start at
     * 0, now at 65,500 and an offset of 8,000, this gives 57,500 ms, reported as 57.
     */
    private int getWatchDuration() {
        return (int) TimeUnit.SECONDS.convert(System.currentTimeMillis() - mStartWatchingTime - mWatchingOffset, TimeUnit.MILLISECONDS);
    }

    private long getVideoTime() {
        // -1 marks that no provider is attached, as after destroy.
        return mVideoTimeProvider != null ? mVideoTimeProvider.getVideoTime() : -1;
    }

    private void startWatching() {
        // The handler callback only hands work to mRunner, so reporting runs on whatever thread
        // the runner picks.
        mWatchingPolling = new Runnable() {
            @Override
            public void run() {
                mRunner.runRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because stopWatching may have run between posting and
                        // running.
                        if (mWatching) {
                            AnalyticsServerProxy.getInstance().sendWatching(
                                    mContentId, mSessionId, mVideoId, mStreamOrDL, getWatchDuration(), getVideoTime());
                            synchronized (mHandlerLock) {
                                if (mWatching && mHandler != null) {
                                    // Removing first keeps at most one pending copy of this
                                    // runnable on the handler.
                                    mHandler.removeCallbacks(mWatchingPolling);
                                    mHandler.postDelayed(mWatchingPolling, WATCHING_ANALYTICS_INTERVAL);
                                }
                            }
                        }
                    }
                });
            }
        };
        // If destroy has run, mWatching still becomes true but nothing is posted.
        synchronized (mHandlerLock) {
            mWatching = true;
            if (mHandler != null) {
                mHandler.removeCallbacks(mWatchingPolling);
                mHandler.postDelayed(mWatchingPolling, WATCHING_ANALYTICS_INTERVAL);
            }
        }
    }

    private void stopWatching() {
        synchronized (mHandlerLock) {
            mWatching = false;
            if (mHandler != null) {
                mHandler.removeCallbacks(mWatchingPolling);
            }
            // A later start builds a fresh runnable instead of reusing this one.
            mWatchingPolling = null;
        }
    }

    public interface VideoTimeProvider {
        long getVideoTime();
    }

    // Runs the periodic reporting work on a thread chosen by the owner.
    public interface RunnableRunner {
        void runRunnable(Runnable action);
    }
}
