/*
 * Plays an experience's videos inside a GearVRf scene: onAppear builds one MoviePlayerView per
 * video asset, onReadyToPlay plays the queued prerolls before the first content video, and
 * switchToExperienceVideoWithIndex swaps the active view and starts it once its onReady promise
 * resolves. Overlay controls held in mControlsContainer appear on a tap or hover and fade out on a
 * Handler timer. Player and promise errors meet under mErrorLock in checkForError and handleError,
 * which show a home or retry message box. The nested NextUpHandlerImp shows next-up, skip-ad or
 * skip-sizzle overlays when triggered and can launch a new scene for the next experience.
 */
package com.selrerel.androidclient;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import com.selrerel.Platform;
import com.selrerel.analytics.MovieTracker;
import com.selrerel.common.CursorManager;
import com.selrerel.mediaplayer.MoviePlayer;
import com.selrerel.serverapi.AdvertExperience;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.Experience;
import com.selrerel.serverapi.ExperienceManager;
import com.selrerel.serverapi.VideoAsset;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.Scene;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;
import com.selrerel.views.ClosedCaptionMenuView;
import com.selrerel.views.ClosedCaptionView;
import com.selrerel.views.LoadingView;
import com.selrerel.views.MessageBox;
import com.selrerel.views.NextUpView;
import com.selrerel.views.NvmProgressBarPlaybackView;
import com.selrerel.views.OnboardView;
import com.selrerel.views.PlaybackControls;
import com.selrerel.views.SkipAdvertView;
import com.selrerel.views.SkipSizzleView;
import com.selrerel.views.ViewSwitchingView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRDrawFrameListener;
import org.gearvrf.GVRTransform;
import org.gearvrf.animation.GVRAccelerateDecelerateInterpolator;
import org.gearvrf.animation.GVRAnimation;
import org.gearvrf.animation.GVRAnimationEngine;
import org.gearvrf.animation.GVRPositionAnimation;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.multiple.MultipleResults;

/**
 * Implements MovieTracker.VideoTimeProvider so the tracker built in the constructor can read the
 * playback position through getVideoTime, which reports -1 while no player view is active.
 */
public class MoviePlayerScene extends Scene implements MovieTracker.VideoTimeProvider {

    /**
     * Threshold for the average kbSpeed reported while a player downloads its data. An average
     * strictly between 0 and this value sets the slow-connection flag, but only if the experience
     * asks for stream warnings.
     */
    private static final int DOWNLOAD_WARNING_THRESHOLD = 8000;
    private static final String TAG = "MoviePlayerScene";
    /**
     * Used as the scene name returned by getName and as the page id for UI tap analytics from this
     * scene.
     */
    public static final String PAGEID = "movie_player";
    public static final String ENABLE_FPS_DEBUG_PREFERENCE = "enable_fps_debug";

    /**
     * All three durations are in seconds. startTimerToHideViews multiplies mHideControlsDelay by
     * 1000 to get milliseconds, so the default 5 gives a 5000 ms delay. Loading a view-switching
     * layout shortens them to 1, 1 and 0.5, and hideControls drops mFadeOutDuration to 0.5 once
     * playback controls exist.
     */
    private float mHideControlsDelay = 5;
    private float mFadeOutDuration = 3;
    private float mFastHideDuration = 0.75f;

    /**
     * Created on the thread that constructs the scene, so it posts to that thread's looper; it is
     * only used to post and cancel mHideControlsRunnable.
     */
    private Handler mHandler = new Handler();
    /**
     * The player view that is currently pushed and playing; most callbacks read it without a null
     * check, so it must be set by a video switch before they fire.
     */
    private MoviePlayerView mCurrentMoviePlayerView = null;
    /**
     * Cleared under mErrorLock on each switch to a new view; the error listener only stops the
     * player and hides next-up while this is true.
     */
    private boolean mCurrentMoviePlayerVisible = false;

    /**
     * Guards tracker teardown in onDisappear, the end-of-video analytics, onDestroy and the retry
     * path, so none of them sees a half-destroyed tracker or player list.
     */
    private final Object mDestroyLock = new Object();
    private MovieTracker mMovieTracker;

    /**
     * Set when the experience has any preroll asset, including ones skipped for a null or empty
     * URL. onReadyToPlay uses it to report preroll completion and reset the preroll's player
     * exactly once before content plays.
     */
    private boolean mHasPreRoll;

    private ViewSwitchingView mViewSwitchingView;
    private PlaybackControls mPlaybackControls;

    /**
     * Parent of both the playback controls and the view-switching layout; showing and hiding the
     * controls fades this one view and adds or removes it as an interactable view.
     */
    private View mControlsContainer = null;

    /**
     * Tracks whether mControlsContainer is shown, for both control types: showControls sets it and
     * hideControls clears it. The tap listener and onBackPress branch on it.
     */
    private boolean mIsViewSwitchingUIVisible = false;
    // UI views that are stacked on the current movie (settings, popups etc)
    private boolean mIsUIViewOnTop = false;

    private Experience mExperience = null;
    /**
     * The caller's list itself is kept, so removals made here (ads on back press) are seen by
     * anyone else holding it, and the next scene receives the same list.
     */
    private ArrayList<Experience> mExperienceQueue = null;

    /**
     * Rebuilt on every video switch and torn down on error or disappear; it is also a draw-frame
     * listener, so each replacement must be unregistered from the GVRContext before it is dropped.
     */
    private NextUpHandlerImp mNextUpHandler;

    /**
     * True until the first play start; taps are ignored and hovering can reopen the controls while
     * it holds. The play-started listener sets it back to true when playback controls exist but
     * are disabled, as during a preroll, so the content video later repeats the first-play
     * handling.
     */
    private boolean mFirstTimePlaying = true;
    private boolean mFirstHide = true;
    private boolean mPlaybackControlsEnabled = false;

    /**
     * Player views keyed by their position in mExperience.getVideos();
     * switchToExperienceVideoWithIndex and the preload chain look views up by that index. Set to
     * null in onDestroy, which the switch method checks.
     */
    private TreeMap<Integer, MoviePlayerView> mPlayerViews = new TreeMap<>();
    private TreeMap<Integer, Promise> mPlayerNVMLoads = new TreeMap<>();
    /**
     * Guards mIsInErrorState, mCurrentError, mErrorIsShown and the cancel flags of the current
     * onReady callbacks, which fire from promise and player threads.
     */
    private final Object mErrorLock = new Object();

    /**
     * Raised by the download progress listener on a slow average; the success callback then shows
     * the streaming warning dialog instead of starting playback, and showing that dialog lowers it
     * again.
     */
    private boolean mIsSlowConnectionTriggered = false;
    /**
     * While the cursor is over a control, startTimerToHideViews does nothing, so the controls stay
     * up until the leave listener restarts the timer.
     */
    private boolean mIsHoveringOverControls = false;
    private NvmProgressBarPlaybackView mNvmProgressView = null;
    private LoadingView mLoadingView = null;
    /**
     * Reset to true on each video switch and cleared after the first stream error report, so at
     * most one stream error detail is sent per switch.
     */
    private boolean mSendErrorInfoAnalytics = true;

    /**
     * Called from the play-started listener when the player reports subtitles; it attaches the
     * caption text to the current player view and animates the caption menu into the controls
     * container, so mCurrentMoviePlayerView must be set first.
     */
    public void showClosedCaptionView() {
        mCurrentMoviePlayerView.addChildObject(mCloseCaptionView);
        mControlsContainer.addSubViewAnimated(mCloseCaptionMenuView);
    }

    /**
     * Detaches the caption text from the current player; the switch and retry paths call it before
     * stopping the old view.
     */
    public void hideClosedCaptionView() {
        mCurrentMoviePlayerView.removeChildObject(mCloseCaptionView);
    }



    /**
     * Index of the last video passed to switchToExperienceVideoWithIndex, -1 before any switch;
     * the retry button replays this index.
     */
    private int mCurrentExperiencePlaying = -1;

    /**
     * Must be called before the scene appears, since onAppear and onReadyToPlay read mExperience.
     * Playable prerolls are pushed onto a stack, so they are played last-first: prerolls found as
     * A then B play B first, then A.
     */
    public void setExperience(Experience experience) {
        mExperience = experience;

        mPreRollVideos.clear();
        {
            ArrayList<VideoAsset> videoPrerolls = mExperience.findVideosByType(VideoAsset.VideoType.PREROLL);
            // Counts every preroll asset, even those dropped below for having no URL, so
            // completion is still reported when none can be played.
            mHasPreRoll = videoPrerolls.size() > 0;
            for (VideoAsset videoPreroll : videoPrerolls) {
                if (videoPreroll.mUrl == null) {
                    continue;
                }
                if (videoPreroll.mUrl.isEmpty()) {
                    continue;
                }
                mPreRollVideos.add(videoPreroll);
            }
        }
    }

    /**
     * Read by onAppear to decide whether to build PlaybackControls; onReadyToPlay later overwrites
     * it, forcing false for prerolls and the experience's own setting for content.
     */
    public void setUsesPlaybackControls(boolean enabled) {
        mPlaybackControlsEnabled = enabled;
    }

    public void setExperienceList(ArrayList<Experience> experienceList) {
        mExperienceQueue = experienceList;
    }

    /**
     * The pending error waiting for checkForError; checkForError takes it and sets it back to null
     * so each error is shown once.
     */
    private MoviePlayerView.ErrorInterface mCurrentError = null;
    /**
     * Set by the error listener and cleared on each video switch and by the home button; while
     * true, completion, hover, tap toggles and next-up triggers are ignored.
     */
    private boolean mIsInErrorState = false;

    /**
     * The current view's onReady callbacks; they are cancelled when switching views or handling an
     * error so a late result from an old view neither starts playback nor reports an error.
     */
    private CancelableDoneCallback<MultipleResults> mCurrentSuccessCallback;
    private CancelableFailCallback<MoviePlayerView.ErrorInterface> mCurrentFailureCallback;
    /**
     * While true, checkForError leaves new errors pending; only the retry button clears it, so one
     * error dialog is open at a time.
     */
    private boolean mErrorIsShown = false;

    /**
     * Views that need picking and the cursor; when this set becomes empty, picking and the cursor
     * are switched off again.
     */
    private final HashSet<View> mInteractableViews = new HashSet<>();

    /**
     * The trackingType string is handed to the MovieTracker; the constructor also loads the
     * progress, caption and loading views from assets and registers the scene for unhandled motion
     * events.
     */
    public MoviePlayerScene(GVRContext context, String trackingType) {
        super(context);


        setHasCursor(false);
        // Forced off, so the FPS text view below is never created and onAppear never registers
        // mFrameListener.
        mEnableFPSDebug = false;

        mNvmProgressView = (NvmProgressBarPlaybackView) ViewFactory.loadFromAssetFile(context, "views/NvmProgressBarPlaybackView.aquino");

        mCloseCaptionView = (ClosedCaptionView)ViewFactory.loadFromAssetFile(context, "views/ClosedCaptionView.aquino");


        mCloseCaptionMenuView = (ClosedCaptionMenuView)ViewFactory.loadFromAssetFile(context, "views/ClosedCaptionMenuView.aquino");
        // The menu drives the caption view, and its hover listeners pause and restart the controls
        // hide timer like the other controls.
        mCloseCaptionMenuView.setClosedCaptionsView(mCloseCaptionView);
        mCloseCaptionMenuView.setOnEnterListener(mViewStopFadeEnterListener);
        mCloseCaptionMenuView.setOnLeaveListener(mViewStartFadeLeaveListener);

        mLoadingView = (LoadingView) ViewFactory.loadFromAssetFile(context, "views/LoadingView.aquino");
        mLoadingView.getTransform().setPositionY(-0.2f);

        if (mEnableFPSDebug) {
            mFPSDebug = new TextView(context, 2, 1, "FPS");
            mFPSDebug.getTransform().setPosition(3.0f, 3.0f, -12.4f);
            addViewToScene(mFPSDebug);
        }

        // The tracker gets its own Handler plus a runner that forwards its work to the GVRContext
        // framework thread; passing this makes getVideoTime its source of playback position.
        mMovieTracker = new MovieTracker(new Handler(), new MovieTracker.RunnableRunner() {
            // the context is a constant, we need data we can test for null to see if we've been destroyed.
            GVRContext context = getGVRContext();
            @Override
            public void runRunnable(Runnable toRun) {
                if (context != null) {
                    context.runOnTheFrameworkThread(toRun);
                }
            }
        }, this, trackingType);

        // An empty container; playback controls are attached in onAppear, or the view-switching
        // layout after the design download.
        mControlsContainer = new View(getGVRContext());

        // Taps that no view handles reach mOnMotionListener; onDestroy unregisters it.
        SceneManager.getInstance().registerUnhandledMotionEventListener(mOnMotionListener);

        // Scales the whole scene down to a fifth of its size.
        setSceneScale(0.2f);
    }

    /**
     * Refreshes the FPS label at most once per second: with the last update at 3900 ms, a frame at
     * 4500 ms (600 ms later) is skipped and one at 5000 ms (1100 ms later) updates the text with
     * two decimals.
     */
    GVRDrawFrameListener mFrameListener = new GVRDrawFrameListener() {

        @Override
        public void onDrawFrame(float v) {
            if (mCurrentMoviePlayerView != null) {
                // every second update the FPS
                long now = System.currentTimeMillis();
                if (now - mLastFPSUpdate > 1000) {
                    mLastFPSUpdate = now;
                    float fps = mCurrentMoviePlayerView.getCurrentFPS();
                    mFPSDebug.setText(String.format("%.2f", fps));
                }
            }
        }
    };

    /**
     * Toggles the controls on a button release whenever some control type exists (playback
     * controls enabled, a view-switching layout, or captions), but only after the first play
     * start.
     */
    SceneManager.OnMotionEventListener mOnMotionListener = new SceneManager.OnMotionEventListener() {

        @Override
        public void onMotionEvent(MotionEvent ev) {
            if (mFirstTimePlaying) {
                // don't handle taps when not in control there
                return;
            }
            // if the user taps, toggle the controls
            if ( (mPlaybackControlsEnabled || mViewSwitchingView != null || mIsClosedCaptionEnabled) && ev.getActionMasked() == MotionEvent.ACTION_BUTTON_RELEASE) {
            	// if the user disables the menu, then we should wait to show
            	mFirstHide = false;
                toggleControlsUI();

                //analytics
                if(mIsViewSwitchingUIVisible){
                    AnalyticsServerProxy.getInstance().sendUIButtonTap("show_controls", PAGEID);
                }
                else {
                    AnalyticsServerProxy.getInstance().sendUIButtonTap("hide_controls", PAGEID);
                }
            }
        }
    };

    /**
     * May run off the framework thread; everything is done under mErrorLock, and checkForError
     * opens at most one error dialog however many errors arrive.
     */
    MoviePlayerView.OnErrorListener mOnErrorListener = new MoviePlayerView.OnErrorListener() {
        @Override
        public void onError(MoviePlayerView.ErrorInterface error) {
            // we were told there was an error, kill it and we'll handle it in the UI handler
            synchronized (mErrorLock) {
                mIsInErrorState = true;
                mCurrentError = error;
                if (mCurrentMoviePlayerVisible) {
                    if (mCurrentMoviePlayerView != null) {
                        mCurrentMoviePlayerView.stop();
                    }
                    if (mNextUpHandler != null) {
                        mNextUpHandler.hide();
                    }
                }
                checkForError();
            }
        }
    };

    /**
     * The caption lines currently displayed, oldest first; numClosedCaptionLinesToKeep caps it at
     * two lines.
     */
    private ArrayList<String> mClosedCaptions = new ArrayList<>();
    private int numClosedCaptionLinesToKeep = 2;

    /**
     * Keeps the last two distinct caption lines. With ["a", "b"] shown, caption "c" drops "a" and
     * shows "b\nc\n"; receiving "b" again returns without change.
     */
    private MoviePlayer.OnClosedCaptionListener mClosedCaptionListener = new MoviePlayer.OnClosedCaptionListener() {
        @Override
        public void timedTextReceived(String caption) {
            // An empty caption clears both the buffer and the view, then still falls through to be
            // stored like any other line.
            if(caption.length() == 0) {
                mClosedCaptions.clear();
                mCloseCaptionView.setText("");
            }

            if(mClosedCaptions.contains(caption)) {
                return;
            }

            if(mClosedCaptions.size() == numClosedCaptionLinesToKeep) {
                mClosedCaptions.remove(0);
            }

            mClosedCaptions.add(caption);
            String fullCaption = "";
            for(String capLine : mClosedCaptions) {
                fullCaption = fullCaption.concat(capLine).concat("\n");
            }

            if(mCloseCaptionView != null) {
                mCloseCaptionView.setText(fullCaption);
            }


        }
    };

    /**
     * Adds the view to the scene and to mInteractableViews under its lock, switching picking and
     * the cursor on every time.
     */
    private void addInteractableView(View view) {
        synchronized (mInteractableViews) {
            addViewToScene(view);
            mInteractableViews.add(view);
            // picking can be disabled if we're a simple movie player, we need it now.
            SceneManager.getInstance().enablePicking();
            CursorManager.getInstance().enableCursor(true);
        }
    }

    /**
     * Picking and the cursor are only switched off once the last interactable view is gone;
     * removing a view that is not in the set just leaves the set unchanged.
     */
    private void removeInteractableView(View view) {
        synchronized (mInteractableViews) {
            removeViewFromScene(view);
            mInteractableViews.remove(view);
            if (mInteractableViews.size() == 0) {
                SceneManager.getInstance().disablePicking();
                CursorManager.getInstance().enableCursor(false);
            }
        }
    }

    /**
     * Only OnboardView and MessageBox instances are tracked as interactable here; player views
     * pushed by video switches are not. An onboarding view also hides visible controls and marks a
     * UI view as on top for onBackPress.
     */
    @Override
    public void pushView(View view) {
        super.pushView(view);

        if (view instanceof OnboardView) {
            // hide the controls while the onboarding view is up
            if (mIsViewSwitchingUIVisible) {
                hideControls(mFastHideDuration);
            }
            mIsUIViewOnTop = true;
            synchronized (mInteractableViews) {
                mInteractableViews.add(view);
                // picking can be disabled if we're a simple movie player, we need it now.
                SceneManager.getInstance().enablePicking();
                CursorManager.getInstance().enableCursor(true);
            }
        } else if (view instanceof MessageBox) {
            synchronized (mInteractableViews) {
                mInteractableViews.add(view);
                // picking can be disabled if we're a simple movie player, we need it now.
                SceneManager.getInstance().enablePicking();
                CursorManager.getInstance().enableCursor(true);
            }
        }

    }

    /**
     * The top view is inspected before super.popView removes it. Removing an onboarding view may
     * switch picking off when no interactable views remain, while removing a message box keeps
     * picking and the cursor on.
     */
    @Override
    public void popView() {
        View topView = getCurrentView();
        if (topView instanceof OnboardView) {
            mIsUIViewOnTop = false;
            synchronized (mInteractableViews) {
                mInteractableViews.remove(topView);
                if (mInteractableViews.size() == 0) {
                    SceneManager.getInstance().disablePicking();
                    CursorManager.getInstance().enableCursor(false);
                }
            }
        } else if (topView instanceof MessageBox) {
            synchronized (mInteractableViews) {
                mInteractableViews.remove(topView);
                // picking can be disabled if we're a simple movie player, we need it now.
                SceneManager.getInstance().enablePicking();
                CursorManager.getInstance().enableCursor(true);
            }
        }

        super.popView();
    }

    /**
     * Always consumes the back press, doing the work on the framework thread in priority order:
     * visible controls are hidden, otherwise an overlay on top is popped, otherwise a showing
     * next-up overlay is dismissed, and only then is the scene popped.
     */
    @Override
    public boolean onBackPress() {
        getGVRContext().runOnTheFrameworkThread(new Runnable() {
            @Override
            public void run() {
                if (mIsViewSwitchingUIVisible) {
                    hideControls(mFastHideDuration);
                    if (mNextUpHandler != null) {
                        mNextUpHandler.hideFromInteraction();
                    }
                } else if (mIsUIViewOnTop) {
                    popView();
                } else {
                    if (mNextUpHandler != null && mNextUpHandler.hideFromInteraction() ) {
                        // handled the back press
                    } else {
                        // pop if there's no next up scene we're showing
                        SceneManager.popScene(MoviePlayerScene.this);
                        // when back is pressed, ensure the user doesn't unintentionally watch an ad
                        if (mExperienceQueue != null) {
                            // Walks backwards so removals do not shift entries still to be
                            // checked: [ad, movie, ad] loses index 2, keeps index 1, then loses
                            // index 0, leaving [movie].
                            for (int index = mExperienceQueue.size() - 1; index >= 0; --index) {
                                Experience exp = mExperienceQueue.get(index);
                                if (exp != null && exp.getType().compareTo("ad") == 0) {
                                    mExperienceQueue.remove(exp);
                                }
                            }
                        }

                    }
                }
            }
        });
        return true;
    }

    /**
     * Starts at 0, so the first switch to index 0 sends no view-switch analytics and does not
     * update the tracker's video id.
     */
    private int mCurrentVideoIndex = 0;

    /**
     * Per-player accumulator for download speed samples: their count and their running sum, used
     * to form an integer average.
     */
    private static class NvmProgess {
        int speedCount = 0;
        int averageDownload = 0;
    }

    /**
     * A mutable flag for the anonymous download listener, since local variables captured by it
     * must be effectively final.
     */
    private static class BoolWrapper {
        boolean val;
        BoolWrapper(boolean val) {
            this.val = val;
        }
    }

    /**
     * The first PLAYING state from the playback controls is skipped, because the play-started
     * listener already starts the tracker for that first play.
     */
    private boolean mFirstPlayingState = true;
    /**
     * Set in onDestroy; loadNextNvm checks it so the preload chain stops once the scene is
     * destroyed.
     */
    private boolean mDestroyed = false;

    /**
     * The next index in mPlayerViews that the preload chain will load. With three videos and the
     * first content at index 0, onReadyToPlay preloads index 0 and moves this to 1, the chain
     * preloads index 1 and moves it to 2, then stops because 3 - 1 > 2 fails.
     */
    private int mCurrentNvmLoadIndex = 0;
    /**
     * Preloads one player's data at a time: the next call is only made from the done callback of
     * the previous preload's promise.
     */
    private void loadNextNvm() {
        // block NVM loading if we're destroyed
        if (mDestroyed) {
            return;
        }
        // preload the NVMs one after another
        if (mExperience.getVideos().size() - 1 > mCurrentNvmLoadIndex) {
            Promise nextNvmLoad = mPlayerViews.get(mCurrentNvmLoadIndex).preloadNvm();
            ++mCurrentNvmLoadIndex;
            nextNvmLoad.done(new DoneCallback() {
                @Override
                public void onDone(Object o) {
                    loadNextNvm();
                }
            });
        }
    }

    /**
     * Builds a player view for every video asset before anything plays. Experiences with view
     * switching download their design first and start playback afterwards; the others attach
     * PlaybackControls when enabled and start at once.
     */
    @Override
    public void onAppear() {

        final ArrayList<VideoAsset> videoAssets = mExperience.getVideos();
        final int size = videoAssets.size();
        for (int ii = 0; ii < size; ++ii) {
            final VideoAsset videoAsset = videoAssets.get(ii);
            final MoviePlayerView playerView = createMoviePlayer(videoAsset);
            playerView.setExperienceId(mExperience.getId());
            playerView.setVideoAsset(videoAsset);
            playerView.setVendorContent(mExperience.getVendorContent());
            playerView.encryptStream(mExperience.isStreamEncrypted());
            // A fully transparent background for each player view.
            playerView.setBackgroundColor(0.0f, 0.0f, 0.0f, 0.0f);

            // Keyed by the asset's position in getVideos(), the same index used by onReadyToPlay
            // and the switch method.
            mPlayerViews.put(ii, playerView);
        }


        // The cursor starts hidden; it comes back when controls or dialogs are added as
        // interactable views.
        CursorManager.getInstance().enableCursor(false);

        if (mExperience.getSupportsViewSwitching()) {
            loadViewSwitchingUIFileAndStartVideo();
        } else {
            if (mPlaybackControlsEnabled) {
                mPlaybackControls = (PlaybackControls) ViewFactory.loadFromAssetFile(getGVRContext(), "views/PlaybackControls.aquino");
                // Every state change restarts the hide timer, which only counts while media is
                // playing or paused, and reports pause and resume to analytics with the position
                // in whole seconds.
                mPlaybackControls.setOnPlaybackStateChangeListener(new PlaybackControls.OnPlaybackStateChangeListener() {
                    @Override
                    public void onPlaybackStateChanged(PlaybackControls.PlaybackState newState) {
                        // stop any running timer to hide the view
                        stopTimerToHideViews();
                        // start timer to hide the view (media playing or paused)
                        if (newState == PlaybackControls.PlaybackState.PLAYING || newState == PlaybackControls.PlaybackState.PAUSED) {
                            startTimerToHideViews();
                        }
                        switch (newState) {
                            case PAUSED: {
                                // A local copy, because onDisappear can set mMovieTracker to null
                                // from another thread.
                                final MovieTracker tracker = mMovieTracker;
                                if (tracker != null) {
                                    tracker.pauseAnalyticsWatching();
                                    // TimeUnit.convert truncates, so a position of 61500 ms is
                                    // reported as 61 seconds.
                                    long secondsIndex = TimeUnit.SECONDS.convert(mCurrentMoviePlayerView.getMoviePlayer().getCurrentPosition(), TimeUnit.MILLISECONDS);
                                    AnalyticsServerProxy.getInstance().sendWatchingPause(mExperience.getId(), tracker.getSessionId(), tracker.getStreamType(), secondsIndex);
                                }
                            }
                            break;
                            case PLAYING: {
                                // first playing is handled elsewhere
                                if (mFirstPlayingState) {
                                    mFirstPlayingState = false;
                                    // Returning here skips the resume analytics for the first
                                    // PLAYING state; the hide timer has already been restarted
                                    // above.
                                    return;
                                }
                                final MovieTracker tracker = mMovieTracker;
                                if (tracker != null) {
                                    mMovieTracker.resumeAnalyticsWatching();
                                    long secondsIndex = TimeUnit.SECONDS.convert(mCurrentMoviePlayerView.getMoviePlayer().getCurrentPosition(), TimeUnit.MILLISECONDS);
                                    AnalyticsServerProxy.getInstance().sendWatchingResume(mExperience.getId(), tracker.getSessionId(), tracker.getStreamType(), secondsIndex);
                                }
                            }
                            break;
                        }
                    }
                });

                // make sure if the video is seeked the timer restarts
                mPlaybackControls.setOnTransportSeekListener(new PlaybackControls.OnTransportSeekListener() {
                    @Override
                    public void onTransportSeek(long milliSecondsPreviousPosition, long milliSecondsCurrentPosition) {
                        stopTimerToHideViews();
                        AnalyticsServerProxy.getInstance().sendUIButtonTap("seek", PAGEID);
                        long secondsPreviousPosition = TimeUnit.SECONDS.convert(milliSecondsPreviousPosition, TimeUnit.MILLISECONDS);
                        long secondsCurrentPosition = TimeUnit.SECONDS.convert(milliSecondsCurrentPosition, TimeUnit.MILLISECONDS);
                        AnalyticsServerProxy.getInstance().sendWatchingSeek(mExperience.getId(), getSessionId(), getStreamType(), secondsPreviousPosition, secondsCurrentPosition );

                        // seek could dismiss NextUp
                        if (mNextUpHandler != null) {
                            mNextUpHandler.onSeek(milliSecondsPreviousPosition, milliSecondsCurrentPosition);
                        }
                    }
                });

                // Popping the scene is posted to the framework thread, as are the other scene pops
                // here.
                mPlaybackControls.setOnHomeClickListener(new ButtonView.OnClickListener() {
                    @Override
                    public void onClick(ButtonView button) {
                        getGVRContext().runOnTheFrameworkThread(new Runnable() {
                            @Override
                            public void run() {
                                SceneManager.popScene(MoviePlayerScene.this);
                            }
                        });
                    }
                });

                mPlaybackControls.setOnUserInteractionListener(new Runnable() {
                    @Override
                    public void run() {
                        // user interaction dismisses NextUp
                        if (mNextUpHandler != null) {
                            mNextUpHandler.hideFromInteraction();
                        }
                    }
                });

                mPlaybackControls.setOnRewindListener(new PlaybackControls.OnRewindListener() {
                    @Override
                    public void onRewind(long milliSecondsPreviousPosition, long milliSecondsNewPosition) {
                        if (mNextUpHandler != null) {
                            mNextUpHandler.onRewind(milliSecondsNewPosition);
                        }
                    }
                });

                // Hovering over the controls pauses the hide timer and leaving restarts it.
                mPlaybackControls.setOnControlsEnterListener(mViewStopFadeEnterListener);
                mPlaybackControls.setOnControlsLeaveListener(mViewStartFadeLeaveListener);

                mControlsContainer.addChildObject(mPlaybackControls);
            }

            // Without a design file to wait for, playback can start straight away.
            onReadyToPlay();
        }


        // Picking starts off; addInteractableView and the message box paths turn it back on when
        // something can be selected.
        SceneManager.getInstance().disablePicking();

        if (mEnableFPSDebug) {
            getGVRContext().registerDrawFrameListener(mFrameListener);
        }



        super.onAppear();
        // The Oculus Go receives different performance parameters from other devices.
        if (Platform.isOculusGo()) {
            getGVRContext().setPerformanceParams(4, 2);
        } else {
            getGVRContext().setPerformanceParams(0, 2);
        }
    }

    /**
     * Filled by setExperience; onReadyToPlay pops one preroll per call.
     */
    private Stack<VideoAsset> mPreRollVideos = new Stack<>();
    /**
     * Called once when the scene is ready and again after each preroll completes. While
     * PrerollManager allows prerolls and some are left, it plays the next one with controls
     * disabled and no next-up; otherwise it reports preroll completion once and plays the first
     * CONTENT asset with next-up. Without a content asset nothing more is played.
     */
    public void onReadyToPlay() {

        MoviePlayerView firstPlayerView = null;
        if (PrerollManager.shouldShowPreRoll(getGVRContext().getContext()) && !mPreRollVideos.empty()) {
            final VideoAsset nextVideoToPlay = mPreRollVideos.pop();
            // indexOf finds the asset's position in getVideos(), which is also its key in
            // mPlayerViews.
            final int index = mExperience.getVideos().indexOf(nextVideoToPlay);

            // With controls disabled, taps cannot show them and the switch creates no
            // continuous-play handler for the preroll.
            mPlaybackControlsEnabled = false;
            getGVRContext().runOnTheFrameworkThread(new Runnable() {
                @Override
                public void run() {
                    switchToExperienceVideoWithIndex(index, false);
                }
            });
        } else {
            if (mHasPreRoll) {
                PrerollManager.onPreRollComplete(getGVRContext().getContext());
                mHasPreRoll = false;
                if (mCurrentMoviePlayerView != null) {
                    MoviePlayer mp = mCurrentMoviePlayerView.getMoviePlayer();
                    if (mp != null) {
                        // The preroll's player is reset before the content view is switched in.
                        mp.reset();
                    }
                }
            }
            // play the first content video
            ArrayList<VideoAsset> videoAssets = mExperience.findVideosByType(VideoAsset.VideoType.CONTENT);
            if (videoAssets.size() > 0) {
                final VideoAsset playVideo = videoAssets.get(0);
                final int index = mExperience.getVideos().indexOf(playVideo);
                firstPlayerView = mPlayerViews.get(index);
                getGVRContext().runOnTheFrameworkThread(new Runnable() {
                    @Override
                    public void run() {
                        // The content video gets the experience's own control setting back before
                        // switching with next-up enabled.
                        mPlaybackControlsEnabled = mExperience.getSupportsPlayControls();
                        switchToExperienceVideoWithIndex(index, true);
                    }
                });
            }
        }

        // preload the NVM of the first content video, the rest follow one by one
        if (firstPlayerView != null && mFirstTimePlaying) {
            ++mCurrentNvmLoadIndex;
            firstPlayerView.preloadNvm().done(new DoneCallback<Object>() {
                @Override
                public void onDone(Object o) {
                    loadNextNvm();
                }
            });
        }
    }


    /**
     * Pauses both the player and the tracker's watch timing.
     */
    @Override
    public void onPause() {
        if (mCurrentMoviePlayerView != null) {
            mCurrentMoviePlayerView.pause();
        }
        final MovieTracker tracker = mMovieTracker;
        if (tracker != null) {
            tracker.pauseAnalyticsWatching();
        }
    }

    /**
     * Resumes both the player and the tracker's watch timing.
     */
    @Override
    public void onResume() {
        if (mCurrentMoviePlayerView != null) {
            mCurrentMoviePlayerView.resume();
        }
        final MovieTracker tracker = mMovieTracker;
        if (tracker != null) {
            tracker.resumeAnalyticsWatching();
        }
    }

    /**
     * Computes the end analytics before the tracker is dropped: at 90500 ms of a 120000 ms video
     * it reports 90 seconds watched and 29 remaining, since both values are truncated. It then
     * stops the player, destroys next-up and cancels the hide timer and any control fade.
     */
    @Override
    public void onDisappear() {
        long currentPosition = (mCurrentMoviePlayerView != null? mCurrentMoviePlayerView.getMoviePlayer().getCurrentPosition() : 0 );
        long endPosition = (mCurrentMoviePlayerView != null ? mCurrentMoviePlayerView.getMoviePlayer().getDuration() : 0);
        long currentPositionInSeconds = TimeUnit.SECONDS.convert(currentPosition, TimeUnit.MILLISECONDS);
        long remainingSeconds = TimeUnit.SECONDS.convert(endPosition - currentPosition, TimeUnit.MILLISECONDS);
        // The tracker is ended and destroyed under mDestroyLock. sendVideoEndAnalyticsEvent takes
        // the same lock, so it never sees a tracker that is half torn down.
        synchronized (mDestroyLock) {
            if (mMovieTracker != null) {
                mMovieTracker.stopAnalyticsWatching(currentPositionInSeconds, remainingSeconds);
                mMovieTracker.destroy();
                mMovieTracker = null;
            }
        }
        if (mCurrentMoviePlayerView != null) {
            mCurrentMoviePlayerView.removeOnErrorListener(mOnErrorListener);
            mCurrentMoviePlayerView.stop();
        }
        if (mNextUpHandler != null) {
            getGVRContext().unregisterDrawFrameListener(mNextUpHandler);
            mNextUpHandler.stopDurationListening();
            mNextUpHandler.onDestroy();
            mNextUpHandler = null;
        }

        if (mPlaybackControls != null) {
            mPlaybackControls.setOnControlsEnterListener(null);
            mPlaybackControls.setOnControlsLeaveListener(null);
        }

        stopTimerToHideViews();
        if (mCurrentControlsAnim != null) {
            mCurrentControlsAnim.stop();
            mCurrentControlsAnim = null;
        }

        if (mEnableFPSDebug) {
            getGVRContext().unregisterDrawFrameListener(mFrameListener);
        }

        super.onDisappear();
    }

    /**
     * Runs under mDestroyLock so the retry path and end analytics cannot interleave with it; it
     * destroys every player view, removes remaining interactable views, re-enables picking and
     * drops the listeners and views this scene created.
     */
    @Override
    public void onDestroy() {
        synchronized (mDestroyLock) {
            mDestroyed = true;
            if (mNextUpHandler != null) {
                mNextUpHandler.hide();
            }

            super.onDestroy();


            for (Map.Entry<Integer, MoviePlayerView> entry : mPlayerViews.entrySet()) {
                entry.getValue().onDestroy();
            }
            mPlayerViews = null;

            if (mNvmProgressView != null) {
                removeViewFromScene(mNvmProgressView);
            }
            mNvmProgressView = null;

            synchronized (mInteractableViews) {
                // Iterates over a copy because removeInteractableView removes from the set; its
                // own synchronized block is reentrant on the same lock.
                for (View view : new HashSet<>(mInteractableViews)) {
                    removeInteractableView(view);
                }
            }

            SceneManager.getInstance().unregisterUnhandledMotionEventListener(mOnMotionListener);
            // Picking is left on when the scene goes away, whatever this scene had switched off.
            SceneManager.getInstance().enablePicking();

            if (mCurrentControlsAnim != null) {
                mCurrentControlsAnim.stop();
                mCurrentControlsAnim = null;
            }
            if (mLoadingView != null) {
                mLoadingView.stop();
                if (mLoadingView.getParent() != null) {
                    removeViewFromScene(mLoadingView);
                }
            }
            mCurrentMoviePlayerView = null;
            mPlayerViews = null;

            if (mPlaybackControls != null) {
                mPlaybackControls.onDestroy();
                mPlaybackControls = null;
            }

            mOnMotionListener = null;
            mOnErrorListener = null;
            mViewStartFadeLeaveListener = null;
            mViewStopFadeEnterListener = null;
            mHideControlsRunnable = null;
            mViewSwitchingButtonClick = null;

        }
    }

    /**
     * Continuous play needs the feature flag and a valid next experience in the queue.
     */
    private boolean shouldShowNextUp() {
        return Configuration.CONTINUOUS_PLAY_ENABLED && ExperienceManager.isNextExperienceValid(mExperience, mExperienceQueue);
    }

    /**
     * Used by the view-switching buttons, so switching angles never creates a continuous-play or
     * skip-ad handler.
     */
    private void switchToExperienceVideoWithIndex(int index) {
        switchToExperienceVideoWithIndex(index, false);
    }

    /**
     * Returns early after onDestroy or for an index with no player view, such as -1. It rebuilds
     * the next-up handler, and when the target differs from the current view it tears the old one
     * down, pushes and loads the new one and starts it once its onReady promise resolves.
     */
    private void switchToExperienceVideoWithIndex(final int index, boolean launchNextUp) {

        if (mPlayerViews == null) {
            return;
        }
        final MoviePlayerView playerView = mPlayerViews.get(index);
        if (playerView == null) {
            return;
        }
        // Clearing the error state lets the retry button restart playback through this method.
        mIsInErrorState = false;
        mCurrentExperiencePlaying = index;
        mSendErrorInfoAnalytics = true;

        // instantiate the next experience handler (if we're the main movie)
        if (mNextUpHandler != null) {
            getGVRContext().unregisterDrawFrameListener(mNextUpHandler);
            mNextUpHandler.stopDurationListening();
            mNextUpHandler.onDestroy();
            mNextUpHandler = null;
        }


        // Handler choice: controls enabled with launchNextUp gives continuous play when
        // shouldShowNextUp allows; otherwise launchNextUp on an ad experience gives skip-ad; a
        // sizzle experience gives skip-sizzle even without launchNextUp. An ad experience with
        // controls enabled takes the first branch.
        if (mPlaybackControlsEnabled && launchNextUp) {
            if (shouldShowNextUp()){
                mNextUpHandler = new NextUpHandlerImp(playerView.getMoviePlayer(), mExperienceQueue, mExperience, null);
                getGVRContext().registerDrawFrameListener(mNextUpHandler);
            }
        } else if(launchNextUp && mExperience.getType().compareTo(Experience.EXPERIENCE_TYPE_AD) == 0){
            mNextUpHandler = new NextUpHandlerImp(playerView.getMoviePlayer(), mExperienceQueue, mExperience, null, NextUpHandler.UITYPE_SKIP_AD);
            getGVRContext().registerDrawFrameListener(mNextUpHandler);
        } else if (mExperience.getType().compareTo(Experience.EXPERIENCE_TYPE_SIZZLE) == 0){
            mNextUpHandler = new NextUpHandlerImp(playerView.getMoviePlayer(), mExperienceQueue, mExperience, null, NextUpHandler.UITYPE_SKIP_SIZZLE);
            getGVRContext().registerDrawFrameListener(mNextUpHandler);
        }

        // Switching to the view already playing skips the reload; only the handler rebuild and
        // analytics below apply.
        if (playerView != mCurrentMoviePlayerView) {
            if (mCurrentMoviePlayerView != null) {
                // cleanup the handlers that call back to us
                hideClosedCaptionView();
                mCurrentMoviePlayerView.removeOnErrorListener(mOnErrorListener);
                mCurrentMoviePlayerView.stop();
                // Pops the old player view, which was pushed when it became current.
                popView();
            }

            // Cancellation happens under mErrorLock, the same lock the callbacks take, so once
            // this block ends the old view's onReady can no longer start playback or report an
            // error.
            synchronized (mErrorLock) {
                if (mCurrentSuccessCallback != null) {
                    mCurrentSuccessCallback.cancel();
                    mCurrentSuccessCallback = null;
                }
                if (mCurrentFailureCallback != null) {
                    mCurrentFailureCallback.cancel();
                    mCurrentFailureCallback = null;
                }

                mCurrentMoviePlayerVisible = false;
            }

            // The progress view shown here is removed again when play starts or when an error is
            // handled.
            playerView.hideNvm();
            playerView.addOnErrorListener(mOnErrorListener);
            addViewToScene(mNvmProgressView);
            mCurrentMoviePlayerView = playerView;
            // Captions are first enabled from the asset's subtitle support; the play-started
            // listener later replaces this with what the player actually reports.
            if(mCurrentMoviePlayerView.mVideoAsset.supportsSubtitle()) {
                mIsClosedCaptionEnabled = true;
            } else {
                mIsClosedCaptionEnabled = false;
            }
            if (mPlaybackControls != null) {
                mPlaybackControls.setMoviePlayerView(mCurrentMoviePlayerView);
                mPlaybackControls.forceButtonStatePlay();
            }

            // Runs under mErrorLock via CancelableDoneCallback. A slow connection reported during
            // the download shows the warning dialog, whose try-again button then starts playback.
            mCurrentSuccessCallback = new CancelableDoneCallback<MultipleResults>(mErrorLock) {
                @Override
                public void onDoneUncanceled(MultipleResults multipleResults) {
                    if (mIsSlowConnectionTriggered) {
                        showSlowStreamingDialog();
                    } else {
                        playerView.startPlaying();
                    }
                }
            };

            // The outer lock is already held by CancelableFailCallback; Java monitors are
            // reentrant, so taking it again is harmless.
            mCurrentFailureCallback = new CancelableFailCallback<MoviePlayerView.ErrorInterface>(mErrorLock) {
                @Override
                public void onFailUncanceled(MoviePlayerView.ErrorInterface errorHandling) {
                    synchronized (mErrorLock) {
                        mCurrentError = errorHandling;
                        checkForError();
                    }
                }
            };

            // The view is pushed before loading, and the callbacks are attached to its onReady
            // promise only after loadVideo has been given the experience's download path.
            CursorManager.getInstance().requestDropCursor();
            pushView(playerView);
            playerView.loadVideo(MovieDownloader.getFullDownloadPath(getGVRContext().getContext(), mExperience));
            mCurrentMoviePlayerView.onReady().then(mCurrentSuccessCallback, mCurrentFailureCallback);
        }

        // Only a change of index sends view-switch analytics and moves the tracker to the new
        // video id; a null asset reports a null id.
        if (mCurrentVideoIndex != index) {
            mCurrentVideoIndex = index;

            VideoAsset videoAsset = mExperience.getVideos().get(index);

            AnalyticsServerProxy.getInstance().sendViewswitchChange(mExperience.getId(), getSessionId(), getStreamType(), videoAsset!= null? videoAsset.mId : null);

            mMovieTracker.updateVideoId(videoAsset!= null? videoAsset.mId : null);
        }
    }

    /**
     * Each player gets its own speed accumulator and metric flag, captured by its download
     * listener. Completion handling differs for prerolls, which advance to the next preroll or
     * content, and for other videos, which may end the scene.
     */
    private MoviePlayerView createMoviePlayer(final VideoAsset videoAsset) {
        final BoolWrapper postedMetric = new BoolWrapper(false);
        final NvmProgess progress = new NvmProgess();
        boolean isAudioDescriptionEnabled = videoAsset.supportsSubtitle();

        final MoviePlayerView playerView = new MoviePlayerView(getGVRContext(), isAudioDescriptionEnabled);
        playerView.addOnPlayStartedListener(new MoviePlayer.OnPlayStartedListener() {
            @Override
            public void onStarted() {

                // The first frame completes the progress display and removes it from the scene.
                if (mNvmProgressView != null) {
                    mNvmProgressView.progressComplete();
                    removeViewFromScene(mNvmProgressView);
                }
                // Captions follow the player's actual subtitle tracks; the listener is added to
                // mCurrentMoviePlayerView, the view that was switched in.
                mIsClosedCaptionEnabled = playerView.getMoviePlayer().hasSubtitles();
                if( mIsClosedCaptionEnabled) {
                    mCurrentMoviePlayerView.getMoviePlayer().addClosedCaptionListener(mClosedCaptionListener );
                    showClosedCaptionView();
                } else {
                    hideClosedCaptionView();
                }
                // First play shows the controls when not in error and either playback controls are
                // enabled or a view-switching layout exists, or whenever captions are on; the
                // tracker starts here too.
                if (mFirstTimePlaying) {
                    mFirstTimePlaying = false;
                    // prevent showing up
                    if ((!mIsInErrorState && ((mPlaybackControls != null &&
                            mPlaybackControlsEnabled) || mViewSwitchingView != null)) || mIsClosedCaptionEnabled) {

                        CursorManager.getInstance().setEyeToFar(false);
                        showControls();
                        startTimerToHideViews();
                    }
                    // We want to fake the state here, so the user can call it again
                    // but we don't want to limit the UI, only the playback controls
                    if (mPlaybackControlsEnabled == false && mPlaybackControls != null) {
                        mFirstTimePlaying = true;
                    }

                    if (mMovieTracker != null) {
                        mMovieTracker.startAnalyticsWatching(mExperience, videoAsset != null ? videoAsset.mId : null);
                    }
                }
            }
        });


        // Prerolls and other videos get different completion listeners.
        if (videoAsset.mType != VideoAsset.VideoType.PREROLL) {
            playerView.addOnPlayCompletedListener(new MoviePlayer.OnPlayCompletedListener() {
                @Override
                public void onCompleted() {
                    // Completion is ignored in the error state. Otherwise the watch is ended, and
                    // a live experience or one with no valid next experience pops the scene; in
                    // the remaining case the next-up handler moves on to the next experience.
                    synchronized (mErrorLock) {
                        // don't complete if there's an error
                        if (!mIsInErrorState) {
                            sendVideoEndAnalyticsEvent();
                            if (mExperience.isLive() || !shouldShowNextUp()) {

                                GVRContext context = getGVRContext();
                                if (context != null) {
                                    context.runOnTheFrameworkThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SceneManager.popScene(MoviePlayerScene.this);
                                            if (sizzleCompleteListener != null &&
                                                    mExperience.getType().compareTo(Experience.EXPERIENCE_TYPE_SIZZLE) == 0) {
                                                sizzleCompleteListener.onSizzleComplete();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            });
        } else {
            // A finished preroll ends its analytics and calls onReadyToPlay, which plays the next
            // preroll or the first content video.
            playerView.addOnPlayCompletedListener(new MoviePlayer.OnPlayCompletedListener() {
                @Override
                public void onCompleted() {
                    sendVideoEndAnalyticsEvent();
                    onReadyToPlay();
                }
            });
        }
        // Progress UI updates are posted to the GL thread, and speed samples accumulate for the
        // average; a kbSpeed of -1 updates the UI but adds no sample.
        playerView.setNvmDownloadProgressListener(new MoviePlayerView.OnNvmDownloadProgress() {
            @Override
            public void updateProgress(final int percentLoaded, final int kbSpeed) {
                if (getGVRContext() == null) {
                    Log.e(TAG, "getGVRContext() returned null, preventing MoviePlayerScene.switchToExperienceVideoWithIndex().setNvmDownloadProgressListener - updateProgress(). Recovered.");
                    return;
                }

                getGVRContext().runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mNvmProgressView != null) {
                            mNvmProgressView.updateDownloadProgress(percentLoaded);
                        } else {
                            Log.e(TAG, "updateProgress tried to update a null object. Recovered");
                        }
                    }
                });
                if (kbSpeed == -1) {
                    return;
                }
                ++progress.speedCount;
                progress.averageDownload += kbSpeed;

                // want to know the average times
                if (percentLoaded == 100 && postedMetric.val == false && progress.speedCount > 0) {
                    postedMetric.val = true;
                    AnalyticsServerProxy.getInstance().sendNVMDownloadMetric(videoAsset.mModelUrl, progress.averageDownload / progress.speedCount);
                }

                if(percentLoaded==100 && progress.speedCount != 0){
                    // The integer average is widened to float afterwards: 27000 / 3 gives 9000,
                    // which is not below the threshold, while samples of 5000 and 7000 give 6000
                    // and raise the flag if the experience allows the warning.
                    float aveSpeed = progress.averageDownload/progress.speedCount;
                    if(0 < aveSpeed && aveSpeed < DOWNLOAD_WARNING_THRESHOLD){
                        //User is behind a slow connection
                        Log.e(TAG, "MoviePlayerScene.showing slow speed warning. AveSpeed:" + aveSpeed);
                        if (mExperience.shouldShowStreamWarning()) {
                            Log.e(TAG, "show stream warning");
                            mIsSlowConnectionTriggered = true;
                        }
                    }
                }
            }
        });

        // The load progress goes to the progress view on the GL thread; nothing happens once the
        // scene has lost its GVRContext.
        playerView.setNvmLoadProgressListener(new NVMModel.OnNVMLoadingListener() {
            @Override
            public void updateProgress(final float percentLoaded) {
                // the scene may already be unloaded while this is still being called
                if (getGVRContext() == null) {
                    Log.e(TAG, "getGVRContext() returned null, preventing MoviePlayerScene.switchToExperienceVideoWithIndex().setNvmLoadProgressListener - updateProgress(). Recovered.");
                    return;
                }

                getGVRContext().runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mNvmProgressView != null) {
                            mNvmProgressView.updateNVMLoadingProgress(percentLoaded);
                        } else {
                            Log.e(TAG, "updateProgress tried to update a null object. Recovered");
                        }
                    }
                });
            }
        });

        // Buffering shows the loading view from 0, updatePausedProgress moves it, and stop removes
        // it; updateProgress only feeds the buffer bar of the playback controls.
        playerView.addOnBufferingUpdatedListener(new MoviePlayer.OnBufferingUpdatedListener() {
            @Override
            public void start(int percentage) {
                mLoadingView.setProgress(0);
                mLoadingView.start();
                addViewToScene(mLoadingView);
            }

            @Override
            public void updateProgress(int percentage) {
                Log.d(TAG, "buffering ... " + percentage);
                if (mPlaybackControls != null) {
                    mPlaybackControls.setBufferProgress(percentage);
                }
            }

            @Override
            public void updatePausedProgress(int percentage) {
                mLoadingView.setProgress(percentage);
            }

            @Override
            public void stop() {
                mLoadingView.stop();
                removeViewFromScene(mLoadingView);
            }
        });

        return playerView;
    }

    private ClosedCaptionView mCloseCaptionView = null;
    private ClosedCaptionMenuView mCloseCaptionMenuView = null;
    private long mLastFPSUpdate = 0;
    private boolean mEnableFPSDebug = false;
    private TextView mFPSDebug = null;
    private boolean mIsClosedCaptionEnabled = false;

    /**
     * Told after the scene is popped when a sizzle experience finishes playing or is skipped.
     */
    public interface OnSizzleCompleteListener {
        void onSizzleComplete();
    }
    private OnSizzleCompleteListener sizzleCompleteListener = null;

    public void setSizzleCompleteListener(OnSizzleCompleteListener listener) {
        sizzleCompleteListener = listener;
    }

    /**
     * Shares mDestroyLock with onDisappear, so after the tracker is destroyed this does nothing.
     * Positions are truncated to seconds like the other analytics.
     */
    private void sendVideoEndAnalyticsEvent() {
        synchronized (mDestroyLock) {
            if (mCurrentMoviePlayerView != null && mMovieTracker != null) {
                long currentPosition = mCurrentMoviePlayerView.getMoviePlayer().getCurrentPosition();
                long endPosition = mCurrentMoviePlayerView.getMoviePlayer().getDuration();
                long currentPositionInSeconds = TimeUnit.SECONDS.convert(currentPosition, TimeUnit.MILLISECONDS);
                long remainingSeconds = TimeUnit.SECONDS.convert(endPosition - currentPosition, TimeUnit.MILLISECONDS);
                mMovieTracker.endAnalyticsWatching(currentPositionInSeconds, remainingSeconds);
            }
        }
    }

    /**
     * Takes the pending error exactly once and marks a dialog as shown, then pops every view
     * before handleError runs; errors arriving meanwhile stay pending until retry clears
     * mErrorIsShown.
     */
    private void checkForError() {
         synchronized (mErrorLock) {
             if (!mErrorIsShown && mCurrentError != null) {
                 final MoviePlayerView.ErrorInterface error = mCurrentError;
                 mCurrentError = null;
                 mErrorIsShown = true;
                 popAllViews().then(new DoneCallback<View>() {
                     @Override
                     public void onDone(View view) {
                         handleError(error);
                     }
                 });
            }
         }
    }


    /**
     * Handles an error with no extra text for the general error report.
     */
    private void handleError(MoviePlayerView.ErrorInterface error) {
        handleError(error, null);
    }

    // alternateErrorString is sent along with the general error report
    private void handleError(MoviePlayerView.ErrorInterface error, String alternateErrorString) {
        synchronized (mErrorLock) {
            if (mNextUpHandler != null) {
                mNextUpHandler.stopDurationListening();
                getGVRContext().unregisterDrawFrameListener(mNextUpHandler);
                mNextUpHandler.hide();
                mNextUpHandler.onDestroy();
                mNextUpHandler = null;
            }
            String errorString;
            String errorMessage = error.getErrorMessage();

            errorString = errorMessage;
            Log.e(TAG, "Error Loading Movie Player View: " + errorMessage);


            if (mNvmProgressView != null) {
                removeViewFromScene(mNvmProgressView);
            }

            if (mLoadingView != null) {
                mLoadingView.stop();
                removeViewFromScene(mLoadingView);
            }

            // If this is a video streaming error, send additional information based on the type and extra error information.
            if (error instanceof MoviePlayerView.VideoSteamException) {
                MoviePlayerView.VideoSteamException errorExt = (MoviePlayerView.VideoSteamException) error;
                Log.d("ycm", String.format("MoviePlayerScene onError: what: %d, extra: %d", errorExt.what, errorExt.extra));
                if (mCurrentMoviePlayerView != null && mSendErrorInfoAnalytics && isKnownError(errorExt.what)) {
                    mSendErrorInfoAnalytics = false;
                    String videoPath = mCurrentMoviePlayerView.getVideoPath();
                    mMovieTracker.sendMediaStreamErrorInfo(mExperience.getId(), videoPath, 0, errorExt.what, errorExt.extra);
                }
            } else {
                AnalyticsServerProxy analyticsServerProxy = AnalyticsServerProxy.getInstance();
                if (analyticsServerProxy != null) {
                    analyticsServerProxy.sendGeneralClientError(mExperience != null ? mExperience.getId() : "null", errorString, alternateErrorString);
                }
            }

            showMediaUnavailableError();
            // A near-instant fade so the controls are gone before the dialog.
            hideControls(0.01f);
            if (mCurrentSuccessCallback != null) {
                mCurrentSuccessCallback.cancel();
                mCurrentSuccessCallback = null;
            }
            if (mCurrentFailureCallback != null) {
                mCurrentFailureCallback.cancel();
                mCurrentFailureCallback = null;
            }
        }
    }

    /**
     * Returns null once onDisappear has dropped the tracker, after logging it.
     */
    public String getSessionId() {
        if (mMovieTracker == null) {
            Log.e("**--**", "MoviePlayerScene.getSessionId() - mMovieTracker is null.");
        }

        return (mMovieTracker != null? mMovieTracker.getSessionId() : null);
    }

    /**
     * Returns null once onDisappear has dropped the tracker, after logging it.
     */
    public String getStreamType() {
        if (mMovieTracker == null) {
            Log.e("**--**", "MoviePlayerScene.getStreamType() - mMovieTracker is null.");
        }

        return (mMovieTracker != null? mMovieTracker.getStreamType() : null);
    }

    /**
     * Only valid while the tracker exists, before the scene disappears.
     */
    public void setStreamType(String streamType) {
        mMovieTracker.setStreamType(streamType);
    }

    /**
     * The message box starts disabled; the runnable passed to Show enables its buttons, the cursor
     * and picking. The first button leaves the scene, the second retries the video that failed.
     */
    private void showMediaUnavailableError() {
        CursorManager.getInstance().requestLiftCursor();
        Context context = getGVRContext().getContext();

        String title = context.getString(R.string.media_unavailable);
        String message = context.getString(R.string.unable_to_stream);
        String buttonLeft = context.getString(R.string.button_uppercase_go_home);
        String buttonRight = context.getString(R.string.button_uppercase_retry);

        final MessageBox messageBox = MessageBox.createInstance(getGVRContext());
        messageBox.setEnabled(false);
        messageBox.Show(MessageBox.MessageBoxStyle.INFORMATION, title, message, buttonLeft, buttonRight,
                new MessageBox.MessageBoxClient() {
                    @Override
                    public void onButton1Clicked(MessageBox messageBox) {
                        // close message box and scene showing errors
                        mIsInErrorState = false;
                        MoviePlayerScene.this.popView();
                        // After popping this scene, the now-current scene also loses its top view
                        // when it has more than one view in its stack.
                        SceneManager.popScene(MoviePlayerScene.this); // pop the scene

                        if (SceneManager.getCurrentScene().getNumViewsInStack() > 1) {
                            SceneManager.getCurrentScene().popView();
                        }
                    }

                    @Override
                    public void onButton2Clicked(MessageBox messageBox) {
                        // disable  user movements
                        CursorManager.getInstance().enableCursor(false);
                        SceneManager.getInstance().disablePicking();

                        // allow new error messages to come through
                        synchronized (mErrorLock) {
                            mErrorIsShown = false;
                        }

                        // try to restart the scene
                        synchronized (mDestroyLock) {
                            if (mCurrentMoviePlayerView != null) {
                                hideClosedCaptionView();
                                mCurrentMoviePlayerView.removeOnErrorListener(mOnErrorListener);
                                mCurrentMoviePlayerView.stop();
                            }
                            mCurrentMoviePlayerView = null;
                        }
                        // a preroll is retried without the next up handling
                        boolean enablePrerolls = true;
                        // A preroll at any valid index is retried with launchNextUp false.
                        if (mCurrentExperiencePlaying >= 0 && mCurrentExperiencePlaying < mExperience.getVideos().size()) {
                            VideoAsset videoAsset = mExperience.getVideos().get(mCurrentExperiencePlaying);
                            if (videoAsset != null && videoAsset.mType == VideoAsset.VideoType.PREROLL) {
                                enablePrerolls = false;
                            }
                        }
                        switchToExperienceVideoWithIndex(mCurrentExperiencePlaying, enablePrerolls);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        messageBox.setEnabled(true); // enable buttons when finished

                        // enable user movements
                        CursorManager.getInstance().enableCursor(true);
                        SceneManager.getInstance().enablePicking();
                    }
                });
    }

    /**
     * Picking and the cursor are switched on for the dialog. Back-home leaves the scene; try-again
     * starts the current view anyway.
     */
    private void showSlowStreamingDialog() {

        String title = getGVRContext().getContext().getString(R.string.streaming_issues);
        String message = getGVRContext().getContext().getString(R.string.streaming_issues_message);
        String button1 = getGVRContext().getContext().getString(R.string.button_uppercase_back_home);
        String button2 = getGVRContext().getContext().getString(R.string.button_uppercase_try_again);

        // enable user movements
        CursorManager.getInstance().enableCursor(true);
        SceneManager.getInstance().enablePicking();

        final MessageBox messageBox = MessageBox.createInstance(getGVRContext());

        messageBox.Show(MessageBox.MessageBoxStyle.WARNING, title, message, button1, button2,
                new MessageBox.MessageBoxClient() {
                    @Override
                    public void onButton1Clicked(MessageBox messageBox) {
                        // close message box and scene showing errors
                        MoviePlayerScene.this.popView();
                        SceneManager.popScene(MoviePlayerScene.this); // pop the scene

                        if (SceneManager.getCurrentScene().getNumViewsInStack() > 1) {
                            SceneManager.getCurrentScene().popView();
                        }
                    }

                    @Override
                    public void onButton2Clicked(MessageBox messageBox) {
                        // disable  user movements
                        CursorManager.getInstance().enableCursor(false);
                        SceneManager.getInstance().disablePicking();
                        mCurrentMoviePlayerView.startPlaying();
                    }
                });
        // reset flag
        mIsSlowConnectionTriggered = false;
    }

    /**
     * Downloads the experience's design archive, loads its layout with the %CACHEDIR% macro
     * replaced by the saved location, shortens the control timings and then starts playback on the
     * framework thread. A parse or download failure goes straight to handleError.
     */
    private void loadViewSwitchingUIFileAndStartVideo() {
        final GVRContext context = getGVRContext();
        AssetManager.getInstance().getZipFileContents(context, mExperience.getDesignUrl(), new AssetManager.AssetManagerClient() {
            @Override
            public void onAssetReady(Object asset, Object savedFileLocation) {
                final String fileLoc = (String) savedFileLocation;
                try {
                    TreeMap<String, String> replacementValues = new TreeMap<>();
                    replacementValues.put("%CACHEDIR%", fileLoc);

                    // The layout is only attached while the container exists.
                    if (mControlsContainer != null) {
                        mViewSwitchingView = (ViewSwitchingView) ViewFactory.loadFromFileReplacingMacros(context, fileLoc + "layout.aquino", replacementValues);
                        mViewSwitchingView.setOnClickListener(mViewSwitchingButtonClick);
                        mViewSwitchingView.setOnEnterButton(mViewStopFadeEnterListener);
                        mViewSwitchingView.setOnLeaveButton(mViewStartFadeLeaveListener);
                        mControlsContainer.addChildObject(mViewSwitchingView);

                        mHideControlsDelay = 1f;
                        mFadeOutDuration = 1f;
                        mFastHideDuration = 0.5f;
                    }

                    getGVRContext().runOnTheFrameworkThread(new Runnable() {
                        @Override
                        public void run() {
                            onReadyToPlay();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    mCurrentError = new MoviePlayerView.SimpleError("Failed to parse NVM: " + asset.toString());
                    handleError(new MoviePlayerView.SimpleError("Failed to process design file."), asset.toString());
                }
            }

            @Override
            public void onAssetRequestFailure(Object details) {
                Log.e(TAG, "Failed to fetch the design file!");
                synchronized (mErrorLock) {
                    mCurrentError = new MoviePlayerView.SimpleError("Failed to fetch NVM: " + details.toString());
                    handleError(new MoviePlayerView.SimpleError("Failed to download design file."), details.toString());
                }
            }

            @Override
            public void onAssetProgress(int downloadRate, int percentProgress) {

            }
        });
    }

    /**
     * Wraps a promise callback so it can be cancelled. onDone and cancel take the same lock, so
     * once cancel returns the wrapped work cannot start, and work already running finishes before
     * cancel returns.
     */
    private abstract class CancelableDoneCallback<K> implements DoneCallback<K> {
        private boolean mIsCanceled = false;
        private final Object lock;

        CancelableDoneCallback(Object lock) {
            this.lock = lock;
        }

        @Override
        public void onDone(K result) {
            synchronized (lock) {
                if (!mIsCanceled) {
                    onDoneUncanceled(result);
                }
            }
        }

        public void cancel() {
            synchronized (lock) {
                mIsCanceled = true;
            }
        }

        public abstract void onDoneUncanceled(K result);
    }

    /**
     * The failure counterpart of CancelableDoneCallback, with the same locking between onFail and
     * cancel.
     */
    private abstract class CancelableFailCallback<K> implements FailCallback<K> {
        private boolean mIsCanceled = false;
        private final Object lock;

        CancelableFailCallback(Object lock) {
            this.lock = lock;
        }

        @Override
        public void onFail(K result) {
            synchronized (lock) {
                if (!mIsCanceled) {
                    onFailUncanceled(result);
                }
            }
        }

        public void cancel() {
            synchronized (lock) {
                mIsCanceled = true;
            }
        }

        public abstract void onFailUncanceled(K result);
    }

    /**
     * Each view-switching button stores its target video index as user data under "index"; the
     * switch uses no next-up, and the controls are hidden quickly afterwards.
     */
    ButtonView.OnClickListener mViewSwitchingButtonClick = new ButtonView.OnClickListener() {
        @Override
        public void onClick(ButtonView view) {
            int index = (Integer) view.getUserData("index");
            switchToExperienceVideoWithIndex(index);
            hideControls(mFastHideDuration);
        }
    };

    /**
     * Set up listeners to stop fade when hovering over the controls, and start the fade
     * when exiting the controls.
     */
    View.OnEnterListener mViewStopFadeEnterListener = new View.OnEnterListener() {
        // Ignored in the error state. Hovering pauses the hide timer, and the controls reopen on
        // hover only while they are hidden and the first-play flag still holds.
        @Override
        public void onEnter(View view) {
            // errors can occur asynchronously, ignore hovering while in the error state
            if (mIsInErrorState) {
                return;
            }
            mIsHoveringOverControls = true;
            stopTimerToHideViews();
            if (!mIsViewSwitchingUIVisible && mFirstTimePlaying) {
                showControls();
            }
        }
    };

    /**
     * Leaving a control clears the hover flag and restarts the hide timer.
     */
    View.OnLeaveListener mViewStartFadeLeaveListener = new View.OnLeaveListener() {
        @Override
        public void onLeave(View view) {
            mIsHoveringOverControls = false;
            startTimerToHideViews();
        }
    };

    /**
     * Does nothing in the error state; opening the controls also asks the view-switching layout to
     * show its onboarding view when one is available.
     */
    private void toggleControlsUI() {
        if (mIsInErrorState) {
            return; // do nothing, the error dialog is already visible
        }
        if (mIsViewSwitchingUIVisible) {
            hideControls(mFastHideDuration);
        } else {
            if (mViewSwitchingView != null) {
                mViewSwitchingView.showOnboardingViewIfAvailable(false);
            }
            showControls();
        }
    }

    /**
     * Any pending hide is removed first, so at most one is queued. With playback controls, the
     * timer only starts while they are PLAYING or PAUSED; without them it always starts, for
     * example after 1000 ms once a view-switching layout is loaded.
     */
    private void startTimerToHideViews() {
        if (!mIsHoveringOverControls) {
            mHandler.removeCallbacks(mHideControlsRunnable);
            if (mPlaybackControls == null) {
                mHandler.postDelayed(mHideControlsRunnable, (long) (mHideControlsDelay * 1000));
            } else {
                // start hide timer UI only if media is playing or paused
                PlaybackControls.PlaybackState playbackState = mPlaybackControls.getCurrentPlaybackState();
                if (playbackState == PlaybackControls.PlaybackState.PLAYING || playbackState == PlaybackControls.PlaybackState.PAUSED) {
                    mHandler.postDelayed(mHideControlsRunnable, (long) (mHideControlsDelay * 1000));
                }
            }
        }
    }

    private void stopTimerToHideViews() {
        mHandler.removeCallbacks(mHideControlsRunnable);
    }

    /**
     * The running fade of the controls container; each new fade stops it first so two fades never
     * run together.
     */
    private View.AnimationRunInstance mCurrentControlsAnim = null;
    /**
     * Only acts while the controls are shown. The fade ends by removing the container from the
     * interactable views, which may switch picking off, and later automatic hides with playback
     * controls use the shorter 0.5 second fade.
     */
    private void hideControls(float duration) {
        if (mIsViewSwitchingUIVisible) {
            mIsViewSwitchingUIVisible = false;
            if (mCurrentControlsAnim != null) {
                mCurrentControlsAnim.stop();
            }
            mCurrentControlsAnim = mControlsContainer.setAlpha(0.0f, true, duration, new Runnable() {
                @Override
                public void run() {
                    removeInteractableView(mControlsContainer);
                    stopTimerToHideViews();
                    mCurrentControlsAnim = null;
                }
            });

            mFirstHide = false;
            if (mPlaybackControls != null) {
                mFadeOutDuration = 0.5f;
                mPlaybackControls.onHide();
            }
            if (mNextUpHandler != null) {
                mNextUpHandler.moveDown();
            }
        }
    }

    /**
     * Posted by startTimerToHideViews; hides the controls with the current fade-out duration.
     */
    private Runnable mHideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls(mFadeOutDuration);
        }
    };

    /**
     * Sets alpha to 0 before adding the container so the half-second fade-in starts from
     * invisible, then starts the hide timer and moves the next-up overlay back up.
     */
    private void showControls() {
        if (mControlsContainer != null) {
            CursorManager.getInstance().requestDropCursor();
            mIsViewSwitchingUIVisible = true;
            mControlsContainer.onWillAppear();
            if (mViewSwitchingView != null) {
                mViewSwitchingView.onWillAppear(); // ensure the ViewSwitch UI enables picking
            }
            if (mCurrentControlsAnim != null) {
                mCurrentControlsAnim.stop();
            }
            mControlsContainer.setAlpha(0.0f);
            addInteractableView(mControlsContainer);
            mCurrentControlsAnim = mControlsContainer.setAlpha(1.0f, true, 0.5f, null);
            startTimerToHideViews();

            if (mNextUpHandler != null) {
                mNextUpHandler.moveUp();
            }
        }
    }

    @Override
    public String getName() {
        return PAGEID;
    }

    /**
     * The position in milliseconds of the current player, read by the tracker.
     */
    @Override
    public long getVideoTime() {
        // used for tracker
        if (mCurrentMoviePlayerView != null) {
            return mCurrentMoviePlayerView.getMoviePlayer().getCurrentPosition();
        }
        return -1;
    }

    /**
     * Only these MediaPlayer error codes trigger the stream error detail report in handleError.
     */
    private boolean isKnownError(int what) {
        return what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                || what == MediaPlayer.MEDIA_ERROR_MALFORMED
                || what == MediaPlayer.MEDIA_ERROR_IO
                || what == MediaPlayer.MEDIA_ERROR_TIMED_OUT
                || what == MediaPlayer.MEDIA_ERROR_UNKNOWN
                || what == MediaPlayer.MEDIA_ERROR_SERVER_DIED
                || what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK;
    }

    /**
     * Shows the overlay chosen by uiType when its base class triggers, and launches the next
     * experience at most once. As a duration listener it is added to the player in its
     * constructors and removed in onDestroy; as a draw-frame listener it drives the end-of-video
     * fade.
     */
    private final class NextUpHandlerImp extends NextUpHandler implements MoviePlayer.OnDurationUpdatedListener, GVRDrawFrameListener {
        private final static float MOVE_DURATION = 0.75f;
        /**
         * Vertical offset applied when the overlay is moved down, out of the way of the shown
         * controls.
         */
        private final static float MOVE_Y = -0.54f;
        private final static String NEXT_UP_PAGEID = "continuous_play";

        private float mStartX, mStartY, mStartZ;
        /**
         * Both values are milliseconds before the end of the video; see onDrawFrame for how they
         * map to the fade ratio.
         */
        private int FADE_START = Configuration.CONTINUOUS_PLAY_FADE_START_TIME * 1000;       // start the effect this long before the end
        private int FADE_END = Configuration.CONTINUOUS_PLAY_FADE_END_TIME * 1000;          // end the effect this long before the end
        /**
         * Guards mFired so only one next scene is ever launched, whichever of click, countdown or
         * skippable-ad hide gets there first.
         */
        private final Object launchLock = new Object();
        private boolean mFired = false;

        private GVRAnimation mCurrentMoveAnim;
        private NextUpView mCurrentNextUpDialog = null;
        private SkipAdvertView skipAdvertView = null;
        private SkipSizzleView skipSizzleView = null;
        private boolean mMovedDown = false;
        private boolean mFadeEnabled = false;
        /**
         * Set by the cancel button or an interaction; when set, onHide does not send its exit
         * cancel report.
         */
        private boolean mCancelled = false;
        private boolean mMovementEnabled = Configuration.CONTINUOUS_PLAY_MOVE_WITH_PLAYBACK_CONTROLS;


        public NextUpHandlerImp(MoviePlayer moviePlayer, ArrayList<Experience> experienceQueue, Experience currentExperience, ArrayList<AdvertExperience> adverts) {

            super(moviePlayer, experienceQueue, currentExperience, adverts);
            mFadeEnabled = Configuration.CONTINUOUS_PLAY_FADE_ENABLED;
            moviePlayer.addOnDurationUpdatedListener(this);
        }

        public NextUpHandlerImp(MoviePlayer moviePlayer, ArrayList<Experience> experienceQueue, Experience currentExperience, ArrayList<AdvertExperience> adverts, int uiType) {
            super(moviePlayer, experienceQueue, currentExperience, adverts, uiType);
            mFadeEnabled = Configuration.CONTINUOUS_PLAY_FADE_ENABLED;
            moviePlayer.addOnDurationUpdatedListener(this);

        }




        /**
         * Returns early in the error state. It picks the next non-ad experience, builds the
         * overlay for uiType, records its start position and adds it as an interactable view so
         * picking and the cursor come on.
         */
        @Override
        protected void onTrigger(int durationUntilExit) {

            // if an error occurred for some reason and we're in the error state, don't show
            if (mIsInErrorState) {
                return;
            }
            mCancelled = false;

            // continuous play has taken over, hide the onboarding view
            if (mPlaybackControls != null ) {
                mPlaybackControls.hideOnBoarding();
            }

            Experience nextExperience = getNextExperience();
            GVRTransform nextUpTransform = null;
            mCurrentNextUpDialog = null;
            skipAdvertView = null;

            // skip over ads
            while(nextExperience != null && nextExperience.getType().compareTo("ad") == 0){
                nextExperience = getNextExperience(nextExperience);
            }

            if (uiType == UITYPE_SKIP_AD ) {
                if (skipAdvertView == null) {
                    skipAdvertView = (SkipAdvertView) ViewFactory.loadFromAssetFile(getGVRContext(), "views/SkipAdvertView.aquino");
                    nextUpTransform = skipAdvertView.getTransform();

                    skipAdvertView.setOnSkipClickListener(new ButtonView.OnClickListener() {
                        @Override
                        public void onClick(ButtonView buttonView) {
                            launchNextMovieScene("click");
                        }
                    });
                }
            } else if (uiType == UITYPE_SKIP_SIZZLE) {
                skipSizzleView = (SkipSizzleView) ViewFactory.loadFromAssetFile(getGVRContext(), "views/SkipSizzleView.aquino");
                nextUpTransform = skipSizzleView.getTransform();
                skipSizzleView.setOnSkipClickListener(new ButtonView.OnClickListener() {
                    @Override
                    public void onClick(ButtonView buttonView) {
                        getGVRContext().runOnTheFrameworkThread(new Runnable() {
                            @Override
                            public void run() {
                                SceneManager.popScene(MoviePlayerScene.this);
                                if (sizzleCompleteListener != null) {
                                    sizzleCompleteListener.onSizzleComplete();
                                }
                            }
                        });
                    }
                });
            } else {
                mCurrentNextUpDialog = (NextUpView) ViewFactory.loadFromAssetFile(getGVRContext(), "views/NextUp.aquino");
                nextUpTransform = mCurrentNextUpDialog.getTransform();

                mCurrentNextUpDialog.setOnSkipClickListener(new ButtonView.OnClickListener() {
                    @Override
                    public void onClick(ButtonView buttonView) {
                        AnalyticsServerProxy.getInstance().sendUIButtonTap("skip", NEXT_UP_PAGEID);
                        launchNextMovieScene("click");
                    }
                });

                final Experience unmodifiableNextExperience = nextExperience;
                mCurrentNextUpDialog.setOnCancelListener(new ButtonView.OnClickListener() {
                    @Override
                    public void onClick(ButtonView buttonView) {
                        AnalyticsServerProxy.getInstance().sendUIButtonTap("cancel", NEXT_UP_PAGEID);
                        AnalyticsServerProxy.getInstance().sendContinuousPlayCancel(mExperience.getId(), mMovieTracker.getSessionId(), unmodifiableNextExperience.getId(), "cancel_countdown");
                        mCancelled = true;
                        hide();
                    }
                });
            }

            if (nextUpTransform != null) {
                mStartX = nextUpTransform.getPositionX();
                mStartY = nextUpTransform.getPositionY();
                mStartZ = nextUpTransform.getPositionZ();

                // The overlay starts lowered when the controls were hidden before it appeared, or
                // when movement is disabled.
                if (mMovedDown || !mMovementEnabled) {
                    nextUpTransform.setPositionY(mStartY + MOVE_Y);
                }
            }

            if(uiType == UITYPE_SKIP_AD){
                MoviePlayerScene.this.addInteractableView(skipAdvertView);
                CursorManager.getInstance().setEyeToFar(true);

                skipAdvertView.setExperience(nextExperience);
                skipAdvertView.onAppear();
            } else if (uiType == UITYPE_SKIP_SIZZLE) {
                MoviePlayerScene.this.addInteractableView(skipSizzleView);
                skipSizzleView.setExperience(mExperience);
                skipSizzleView.onAppear();
            } else {
                MoviePlayerScene.this.addInteractableView(mCurrentNextUpDialog);

                mCurrentNextUpDialog.setExperience(nextExperience);
                // Milliseconds are rounded to whole seconds, so 7600 ms shows 8.
                mCurrentNextUpDialog.updateCountdown(Math.round(durationUntilExit / 1000F));
                mCurrentNextUpDialog.onAppear();

                CursorManager.getInstance().requestDropCursor();

                // send continuous_play analytics trigger
                final MoviePlayer player = getMoviePlayer();
                // Truncated to whole seconds, like the other analytics positions.
                final long secondsRemaining = TimeUnit.SECONDS.convert(player.getDuration() - player.getCurrentPosition(), TimeUnit.MILLISECONDS);
                AnalyticsServerProxy.getInstance().sendContinuousPlayTrigger(mExperience.getId(), mMovieTracker.getSessionId(), nextExperience.getId(),  (int) secondsRemaining);
            }
        }

        /**
         * Forwards the countdown to whichever overlay is showing; the next-up dialog may already
         * have been cleared by onHide.
         */
        @Override
        protected void onCountdownUpdate(int remaining) {
            if(uiType == UITYPE_SKIP_AD){
                skipAdvertView.updateCountdown(remaining);
            } else if (uiType == UITYPE_SKIP_SIZZLE){
                skipSizzleView.updateContdown(remaining);
            } else {
                // in this case, the next up handler was cleared
                if (mCurrentNextUpDialog == null) {
                    return;
                }
                mCurrentNextUpDialog.updateCountdown(remaining);
            }
        }

        /**
         * Make sure that the NextUpScene doesn't do anything at the end of the scene.
         */

        public boolean hideFromInteraction() {

            if (mIsShowing && uiType == UITYPE_NEXTUP) {
                mCancelled = true;

                Experience experience = getNextExperience();
                AnalyticsServerProxy.getInstance().sendContinuousPlayCancel(mExperience.getId(), mMovieTracker.getSessionId(), experience.getId(), "interaction");
            }
            return hide();
        }

        // called on hide
        @Override
        protected void onHide() {
            stopCurrentMoveAnim();
            if (mCurrentNextUpDialog != null) {
                mCurrentNextUpDialog.onDisappear();
                MoviePlayerScene.this.removeInteractableView(mCurrentNextUpDialog);
                mCurrentNextUpDialog = null;
            }
            if (skipAdvertView != null && skipAdvertView.isSkippable()) {
                skipAdvertView.onDisappear();
                MoviePlayerScene.this.removeInteractableView(skipAdvertView);
                skipAdvertView = null;
                launchNextMovieScene("countdown");
            }

            // if the user hits stop, the message box opens, or the video is seeked
            if (!mCancelled && uiType != UITYPE_SKIP_SIZZLE) {
                Experience experience = getNextExperience();
                final String nextExperienceId = experience != null ? experience.getId() : null;
                AnalyticsServerProxy.getInstance().sendContinuousPlayCancel(mExperience.getId(), mMovieTracker.getSessionId(), nextExperienceId, "exit");
            }
        }

        /**
         * If the user hasn't made a choice, launch the next scene.
         */
        @Override
        protected void onCountdownComplete() {
            launchNextMovieScene("countdown");
        }

        @Override
        public void onDrawFrame(float frameTime) {
            if(mFadeEnabled) {
                MoviePlayer moviePlayer = getMoviePlayer();
                if (moviePlayer != null && moviePlayer.isPrepared()) {
                    long currentPosition = moviePlayer.getCurrentPosition();
                    long endPosition = moviePlayer.getDuration() - FADE_START;    // start the effect x seconds from the end
                    int normalizedLength = FADE_START - FADE_END;
                    float ratio = Math.max(Math.min((float)(currentPosition - endPosition) / (float) normalizedLength, 1), 0);
                    mCurrentMoviePlayerView.setFadeEffectRatio(ratio);
                }
            }
        }

        /**
         * Only the first call launches. On the framework thread it builds a new MoviePlayerScene
         * with the continuous-play tracking type and the same queue, links the two sessions in
         * analytics and switches to it.
         */
        private void launchNextMovieScene(final String launchAction) {
            stopCurrentMoveAnim();
            CursorManager.getInstance().setEyeToFar(false);
            // only one next scene may be launched
            synchronized (launchLock) {
                if (mFired) {
                    return;
                }
                mFired = true;
                GVRContext context = getGVRContext();
                if (context != null) {
                    context.runOnTheFrameworkThread(new Runnable() {
                        @Override
                        public void run() {
                            GVRContext context = getGVRContext();
                            if (context == null) {
                                Log.e(TAG, "launchNextMovieScene() - run() context is NULL.");
                                return;
                            }
                            Experience experience = getNextExperience();

                            if (context == null) {
                                Log.e("**--**", "launchNextMovieScene() - run() context is NULL.");
                            }

                            if (experience == null) {
                                Log.e("**--**", "next experience is null!");
                                return;
                            }

                            if (experience == null) {
                                Log.e(TAG, "next experience is null!");
                                return;
                            }
                            // continuous play
                            MoviePlayerScene nextUpScene = new MoviePlayerScene(context, NEXT_UP_PAGEID);
                            nextUpScene.setUsesPlaybackControls(experience.getSupportsPlayControls());
                            nextUpScene.setExperience(experience);
                            nextUpScene.setExperienceList(mExperienceQueue);

                            AnalyticsServerProxy.getInstance().sendContinuousPlayNextVideo(mExperience.getId(), MoviePlayerScene.this.getSessionId(), experience.getId(), nextUpScene.getSessionId(), launchAction);
                            SceneManager.switchToScene(nextUpScene);
                        }
                    });
                }
            }
        }

        /**
         * Stops the overlay's running move animation, if one was started.
         */
        private void stopCurrentMoveAnim() {
            if (mCurrentMoveAnim != null) {
                GVRAnimationEngine.getInstance(getGVRContext()).stop(mCurrentMoveAnim);
            }
        }

        /**
         * Records the lowered state for overlays created later; only the next-up dialog is
         * animated, the skip overlays stay in place.
         */
        public void moveDown() {
            mMovedDown = true;
            if(mMovementEnabled){
                stopCurrentMoveAnim();
                if (mCurrentNextUpDialog != null) {
                    mCurrentMoveAnim = new GVRPositionAnimation(mCurrentNextUpDialog, MOVE_DURATION, mStartX, mStartY + MOVE_Y, mStartZ);
                    mCurrentMoveAnim.setInterpolator(GVRAccelerateDecelerateInterpolator.getInstance());
                    mCurrentMoveAnim.start(GVRAnimationEngine.getInstance(getGVRContext()));
                }
            }
        }

        /**
         * Animates the next-up dialog back to its recorded start position.
         */
        public void moveUp() {
            mMovedDown = false;
            if(mMovementEnabled) {
                stopCurrentMoveAnim();
                if (mCurrentNextUpDialog != null) {
                    mCurrentMoveAnim = new GVRPositionAnimation(mCurrentNextUpDialog, MOVE_DURATION, mStartX, mStartY, mStartZ);
                    mCurrentMoveAnim.setInterpolator(GVRAccelerateDecelerateInterpolator.getInstance());
                    mCurrentMoveAnim.start(GVRAnimationEngine.getInstance(getGVRContext()));
                }
            }
        }

        /**
         * Detaches the duration listener added by the constructor before the base class tears
         * down.
         */
        @Override
        public void onDestroy() {
            if (getMoviePlayer() != null) {
                this.getMoviePlayer().removeOnDurationUpdatedListener(this);
            }
            super.onDestroy();
        }
    }
}
