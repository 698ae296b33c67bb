/*
 * Plays one video asset as a step of a SequencedScene. onPreload must run first because it builds
 * the MoviePlayerView; loadEvent then tells the sequencer the event is loaded once the player is
 * prepared, starts playback when the view is ready, and starts analytics on play. MovieTracker
 * reads the playhead through getVideoTime and posts its work on this event's Handler. The inner
 * next-up handler fades the picture near the end, shows a countdown for the next queued
 * experience, and then switches to a new scene built around a fresh event for that experience.
 * onCompleted and onDestroy both close the analytics session.
 */
package com.selrerel.androidclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;

import com.selrerel.analytics.MovieTracker;
import com.selrerel.mediaplayer.MoviePlayer;
import com.selrerel.serverapi.AdvertExperience;
import com.selrerel.serverapi.Experience;
import com.selrerel.serverapi.VideoAsset;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;
import com.selrerel.views.NextUpView;

import java.util.ArrayList;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRDrawFrameListener;
import org.gearvrf.GVRSceneObject;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.multiple.MultipleResults;

public class MovieSequencedEvent extends SequencedScene.VRSequencedEvent
    implements MoviePlayer.OnPlayCompletedListener, MovieTracker.VideoTimeProvider
{

    /**
     * Passed as the analytics source for each follow-on event that the next-up countdown creates.
     */
    private final static String PAGEID = "continuous_play";
    private MoviePlayerView mMoviePlayerView;
    private Experience mExperience;
    private ArrayList<Experience> mExperienceQueue;
    /**
     * Bound to the Looper of the thread that constructs the event. MovieTracker's runnables are
     * posted to it.
     */
    private Handler mHandler = new Handler();
    private NextUpHandler mNextUpHandler;
    private MovieTracker mMovieTracker;

    private VideoAsset mVideoAsset;

    /**
     * experience and experienceQueue may both be null, as with a packaged launch.
     */
    MovieSequencedEvent(GVRContext context, VideoAsset videoAsset, Experience experience, ArrayList<Experience> experienceQueue, String source) {
        super(context);
        mVideoAsset = videoAsset;
        mMovieTracker = new MovieTracker(mHandler, new MovieTracker.RunnableRunner() {
            @Override
            public void runRunnable(Runnable runnable) {
                mHandler.post(runnable);
            }
        }, this, source);
        mExperience = experience;
        mExperienceQueue = experienceQueue;
    }

    /**
     * Reports the position reached and the time left before stopping. For example, at 40 000 of
     * 100 000 it reports 40 000 and 60 000. Stopping the view after the report keeps these values
     * intact.
     */
    @Override
    public void onDestroy(){
        MoviePlayer player = mMoviePlayerView.getMoviePlayer();
        mMovieTracker.endAnalyticsWatching(player.getCurrentPosition(), player.getDuration() - player.getCurrentPosition());
        mMovieTracker.destroy();
        mNextUpHandler.hide();
        mMoviePlayerView.stop();

        super.onDestroy();
    }

    @Override
    public void loadEvent(final EventSequencer.SequencedEvent.OnEventLoaded listener) {
        // The sequencer learns that the event is loaded only when the player is prepared, not when
        // loadEvent returns.
        mMoviePlayerView.getMoviePlayer().addOnPreparedListener(new MoviePlayer.OnPreparedListener() {
            @Override
            public void onPrepared(long duration) {
                listener.onLoaded();
            }
        });

        mMoviePlayerView.addOnPlayStartedListener(new MoviePlayer.OnPlayStartedListener() {
            @Override
            public void onStarted() {
                mMovieTracker.startAnalyticsWatching(mExperience, mVideoAsset.mId);
            }
        });
        // Playback starts only once the view's ready promise resolves.
        mMoviePlayerView.onReady().then(
                new DoneCallback<MultipleResults>() {
                    @Override
                    public void onDone(MultipleResults video) {
                        mMoviePlayerView.startPlaying();
                    }
                },

                new FailCallback<MoviePlayerView.ErrorInterface>() {
                    @Override
                    public void onFail(MoviePlayerView.ErrorInterface error) {
                        // errors are ignored here
                    }
                });
        // Created after the listeners are added, with no trigger points, following the player and
        // queue held by this event.
        mNextUpHandler = new NextUpHandlerImpl(mMoviePlayerView.getMoviePlayer(), mExperienceQueue, mExperience, null);
    }

    @Override
    public void onPreload(EventSequencer.SequencedEvent event) {

        boolean hasSubtitles = mVideoAsset.supportsSubtitle();

        // The subtitle capability of the asset decides how the view is built.
        mMoviePlayerView = new MoviePlayerView(getGVRContext(), hasSubtitles);
        // a packaged video (MainActivity.launchDirectPackagedVideo) comes without an experience
        mMoviePlayerView.setExperienceId(mExperience == null ? null : mExperience.getId());
       mMoviePlayerView.setVideoAsset(mVideoAsset);
	    // a downloaded copy plays when there is one (as in MoviePlayerScene); else the stream
	    mMoviePlayerView.loadVideo(mExperience == null ? null : MovieDownloader.getFullDownloadPath(getGVRContext().getContext(), mExperience));
        // When playback ends, the view calls onCompleted, which closes the analytics session.
        mMoviePlayerView.addOnPlayCompletedListener(this);
    }

    @Override
    View getView() {
        return mMoviePlayerView;
    }

    @Override
    public void onCompleted() {
        MoviePlayer player = mMoviePlayerView.getMoviePlayer();
        mMovieTracker.endAnalyticsWatching(player.getCurrentPosition(), player.getDuration() - player.getCurrentPosition());
    }

    @Override
    public long getVideoTime() {
        // Returns -1 until onPreload has created the view.
        return mMoviePlayerView != null ? mMoviePlayerView.getMoviePlayer().getCurrentPosition() : -1;
    }

    @Override
    public boolean isAsync(){
        // Marks the event as asynchronous; its loading completes only when loadEvent's prepared
        // listener calls onLoaded.
        return true;
    }


    /**
     * Handles the next-up countdown for this event. As a draw-frame listener it also fades the
     * picture each frame from creation until onHide unregisters it.
     */
    private class NextUpHandlerImpl extends NextUpHandler implements GVRDrawFrameListener {
        /**
         * Configuration values scaled by 1000 before use in the fade ratio in onDrawFrame.
         */
        private int FADE_START = Configuration.CONTINUOUS_PLAY_FADE_START_TIME * 1000;
        private int FADE_END = Configuration.CONTINUOUS_PLAY_FADE_END_TIME * 1000;
        private NextUpView mCurrentNextUpDialog;

        /**
         * Creates a handler.
         * @param player    The player that the handler will be controlling
         * @param experienceQueue   If part of a queue, the experiences that follow in the queue
         * @param experience    The current experience that is playing
         * @param triggerPoints    The advert experiences passed to the base handler
         */
        public NextUpHandlerImpl(MoviePlayer player, ArrayList<Experience> experienceQueue, Experience experience, ArrayList<AdvertExperience> triggerPoints) {
            super(player, experienceQueue, experience, triggerPoints);
            getGVRContext().registerDrawFrameListener(this);
        }

        @Override
        protected void onTrigger(int trigger) {
            // The dialog is created only when a next experience exists, so mCurrentNextUpDialog
            // can stay null and later methods check for that.
            if (getNextExperience() != null) {
                mCurrentNextUpDialog = (NextUpView) ViewFactory.loadFromAssetFile(getGVRContext(), "views/NextUpNoInteraction.aquino");
                SceneManager.getCurrentScene().addViewToScene(mCurrentNextUpDialog);
                mCurrentNextUpDialog.setExperience(getNextExperience());
                mCurrentNextUpDialog.onAppear();
            }
        }


        @Override
        protected void onHide() {
            getGVRContext().unregisterDrawFrameListener(this);
            if (mCurrentNextUpDialog != null) {
                GVRSceneObject parent = mCurrentNextUpDialog.getParent();
                if (parent != null) {
                    parent.removeChildObject(mCurrentNextUpDialog);
                }
                // Duration listening is stopped only when a dialog was shown.
                stopDurationListening();
            }

        }

        @Override
        protected void onCountdownComplete() {
            // Completes this handler before the next scene is built.
            complete();

            Experience nextExperience = getNextExperience();
            if (nextExperience != null) {
                SequencedScene thisScene = new SequencedScene(getGVRContext());
                VideoAsset asset = nextExperience.getVideos().get(0);
                // The new event receives the same queue and the continuous-play source, so the
                // chain can keep advancing through the queue.
                thisScene.queueEvent(new MovieSequencedEvent(getGVRContext(), asset, getNextExperience(), getCurrentExperienceQueue(), PAGEID));
                // Without a queue, the follow-on scene ends with the same preview-complete message
                // and showPostRoll result as MainActivity's single-video path.
                if (getCurrentExperienceQueue() == null) {
                    thisScene.setOnCompleteListener(new EventSequencer.OnSequenceComplete() {
                        @Override
                        public void onSequenceComplete() {
                            TextView textView = new TextView(getGVRContext(), 2.0f, 2.0f, getGVRContext().getContext().getResources().getText(R.string.preview_vr_complete).toString());
                            textView.setTextSize(4);
                            textView.getTransform().setPositionZ(-3.5f);
                            textView.getTransform().setPositionY(0.3f);
                            textView.setTextColor(ContextCompat.getColor(getGVRContext().getContext(), R.color.nvrWhiteText));
                            textView.setGravity(Gravity.CENTER);
                            thisScene.pushCameraView(textView);
                            Intent resultData = new Intent();
                            resultData.putExtra("showPostRoll", true);
                            thisScene.getGVRContext().getActivity().setResult(Activity.RESULT_OK, resultData);
                        }
                    });
                }
                // Replaces the current scene rather than pushing on top of it.
                SceneManager.switchToScene(thisScene);
            }
        }

        @Override
        protected void onCountdownUpdate(int secondsRemaining) {
            if (mCurrentNextUpDialog != null) {
                mCurrentNextUpDialog.updateCountdown(secondsRemaining);
            }
        }

        @Override
        public void onDrawFrame(float v) {
            MoviePlayer player = getMoviePlayer();
            if (player != null && mMoviePlayerView != null && player.isPrepared()) {
                // The ratio is 0 at duration minus FADE_START and reaches 1 at duration minus
                // FADE_END, then is clamped to [0,1]. For example, with 10 000 and 2 000 on a 100
                // 000 video, position 94 000 gives 4 000 / 8 000 = 0.5.
                float ratio = (float) ((player.getCurrentPosition() - (player.getDuration() - FADE_START))) / (float) (FADE_START - FADE_END);
               mMoviePlayerView.setFadeEffectRatio(Math.max(Math.min(ratio, 1.0f), 0.0f));
            }
        }
    }
}
