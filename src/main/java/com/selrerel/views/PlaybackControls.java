/*
 * Drives a movie player's on-screen controls: a transport bar showing playback and buffer progress
 * with a draggable head, play/pause, fast-forward and rewind buttons, and time labels. Child
 * widgets are looked up by name in the constructor, and setMoviePlayerView then subscribes this
 * object to the player's prepared, started, progress and completed events, which feed setProgress
 * and the playback state. Button handlers seek or pause the player and report to analytics and to
 * the registered listeners. Positions and durations are in milliseconds, and setMoviePlayerView
 * and setOnUserInteractionListener have to be called before the buttons are used, since most
 * handlers dereference both without a null check.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.MoviePlayerView;
import com.selrerel.mediaplayer.MoviePlayer;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageButtonView;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRTransform;

public class PlaybackControls extends View
        implements MoviePlayer.OnPreparedListener,
                   MoviePlayer.OnPlayStartedListener, MoviePlayer.OnDurationUpdatedListener,
                   MoviePlayer.OnPlayCompletedListener {

    /**
     * Seek steps in milliseconds: rewind 10 s, fast-forward 30 s.
     */
    private static final int SEEK_REWIND_AMOUNT = 10000;
    private static final int SEEK_FORWARD_AMOUNT = 30000;

    private MoviePlayerView mMoviePlayerView;
    private OnTransportSeekListener mTransportSeekListener;
    private OnRewindListener mOnRewindListener;
    private OnPlaybackStateChangeListener mPlaybackStateChanged;
    private Runnable onUserInteractionListener;

    /**
     * Whether the hover head was last on the far side of the progress head; updateHoverImage swaps
     * the hover image only when this flips.
     */
    private boolean mIsAfterCurrent = true;
    private float mCurrentProgressX = 0f;
    /**
     * Starts at 1 so setProgress can divide by it before onPrepared supplies the real length.
     */
    private long mTotalDuration = 1;
    /**
     * Kept so that leaving the bar can put the time label back at the current progress.
     */
    private float mCurrentProgressPercent = 0f;

    // Transport Bar related widgets
    private boolean mTransportHovering = false;
    private ImageView mTransportHead;
    private ImageView mTransportHeadHover;
    private ButtonView mTransportBarButton;
    private ImageView mFillFG;
    private ImageView mFillBuffer;
    private ImageView mTransportTimeBG;
    private TextView mCurrentTime;
    private TextView mCurrentTimeHover;

    // Playback buttons
    private ImageButtonView mPlayButton;
    private ImageButtonView mFastForward;
    private ImageButtonView mRewind;

    private PlaybackState mCurrentState = PlaybackState.PAUSED;

    private View mOnboarding;

    public enum PlaybackState {
        PAUSED,
        PLAYING;
    }


    public PlaybackControls(GVRContext context, JsonObject properties) {
        super(context, properties);

        // find controls
        mTransportHead = (ImageView) findChildByName("transportHead");
        mTransportHeadHover = (ImageView) findChildByName("transportHeadHover");
        mTransportHeadHover.setEnable(false);
        mTransportBarButton = (ButtonView) findChildByName("transportBarButton");
        mCurrentTime = (TextView) findChildByName("currentTime");
        mCurrentTimeHover = (TextView) findChildByName("currentTimeHover");
        mTransportTimeBG = (ImageView) findChildByName("transportTimeBG");
        mFillFG = (ImageView) findChildByName("transportFGWhite");
        mFillBuffer = (ImageView) findChildByName("transportFGBuffer");

        mOnboarding = findChildByName("onboarding");

        // Must run after the bar, hover head and time widgets above are found, because its
        // listeners use them.
        setupTransportButton();

        mPlayButton = (ImageButtonView) findChildByName("playButton");
        mPlayButton.setOnClickListener(new ButtonView.OnClickListener() {

            @Override
            public void onClick(ButtonView buttonView) {
                if (mMoviePlayerView != null) {

                    if (mMoviePlayerView.isPlaying()) {

                        // was playing
                        setPlaybackState(PlaybackState.PAUSED);
                        mMoviePlayerView.pause();

                        // Analytics
                        AnalyticsServerProxy.getInstance().sendUIButtonTap("pause", "movie_player");
                    } else {

                        long progress = mMoviePlayerView.getMoviePlayer().getCurrentPosition();

                        // An exact match with the full duration is treated as having played to the
                        // end, so play restarts from 0 and resumes only once the seek completes.
                        if (progress == mTotalDuration) {

                            setProgress(0);
                            setBufferProgress(0);

                            mMoviePlayerView.getMoviePlayer().seekTo(
                                    0, new MoviePlayer.OnSeekCompleteListener() {

                                        @Override
                                        public void onSeekComplete() {

                                            setPlaybackState(PlaybackState.PLAYING);
                                            mMoviePlayerView.resume();
                                        }
                                    });
                        } else {

                            // was paused
                            mMoviePlayerView.getMoviePlayer().clearSeekListener();
                            setPlaybackState(PlaybackState.PLAYING);
                            mMoviePlayerView.resume();
                        }

                        // Analytics
                        AnalyticsServerProxy.getInstance().sendUIButtonTap("play", "movie_player");
                    }

                    updateButtonStates();
                }
                onUserInteractionListener.run();
            }
        });

        mFastForward = (ImageButtonView) findChildByName("fastForward");
        mFastForward.setOnClickListener(new ButtonView.OnClickListener() {

            @Override
            public void onClick(ButtonView buttonView) {

                // Clamped to the duration: at 100000 of 120000, 130000 becomes 120000, and the
                // completion handler then pauses instead of resuming.
                long seekDuration = mMoviePlayerView.getMoviePlayer().getCurrentPosition()
                        + SEEK_FORWARD_AMOUNT;

                final int finalDuration = (int) Math.min(seekDuration, mTotalDuration);

                mMoviePlayerView.getMoviePlayer().seekTo(
                        finalDuration,
                        new MoviePlayer.OnSeekCompleteListener() {

                            @Override
                            public void onSeekComplete() {

                                if (finalDuration == mTotalDuration) {
                                    mMoviePlayerView.pause();
                                    setPlaybackState(PlaybackState.PAUSED);
                                } else {
                                    mMoviePlayerView.resume();
                                    setPlaybackState(PlaybackState.PLAYING);
                                }
                                updateButtonStates();
                            }
                        });

                // Moves the bar immediately, without waiting for the seek to complete.
                setProgress(finalDuration);

                AnalyticsServerProxy.getInstance().sendUIButtonTap("fast_forward", "movie_player");

                onUserInteractionListener.run();
            }
        });

        mRewind = (ImageButtonView) findChildByName("rewind");
        mRewind.setOnClickListener(new ButtonView.OnClickListener() {

            @Override
            public void onClick(ButtonView buttonView) {

                final long fromTime = mMoviePlayerView.getMoviePlayer().getCurrentPosition();

                long seekDuration = fromTime - SEEK_REWIND_AMOUNT;
                // Clamped at 0: rewinding from 4000 seeks to 0. Playback always resumes after the
                // seek, unlike fast-forward.
                final int finalDuration = (int) Math.max(seekDuration, 0);

                mMoviePlayerView.getMoviePlayer().seekTo(
                        finalDuration,
                        new MoviePlayer.OnSeekCompleteListener() {

                            @Override
                            public void onSeekComplete() {
                                mMoviePlayerView.resume();
                                setPlaybackState(PlaybackState.PLAYING);
                                updateButtonStates();
                            }
                        });

                setProgress(finalDuration);

                AnalyticsServerProxy.getInstance().sendUIButtonTap("rewind", "movie_player");

                onUserInteractionListener.run();

                if (mOnRewindListener != null) {
                    // Receives the position from before the seek and the clamped target.
                    mOnRewindListener.onRewind(fromTime, finalDuration);
                }
            }
        });

        setProgress(0);
        setBufferProgress(0);
    }

    public interface OnPlaybackStateChangeListener {
        void onPlaybackStateChanged(PlaybackState state);
    }

    public interface OnTransportSeekListener {
        void onTransportSeek(long fromTime, long toTime);
    }

    public void setOnPlaybackStateChangeListener(OnPlaybackStateChangeListener listener) {
        mPlaybackStateChanged = listener;
    }

    public void setOnTransportSeekListener(OnTransportSeekListener listener) {
        mTransportSeekListener = listener;
    }

    public void setOnUserInteractionListener(Runnable listener) {
        onUserInteractionListener = listener;
    }

    public PlaybackState getCurrentPlaybackState() {
        return mCurrentState;
    }

    /**
     * Listeners hear only real transitions; setting the same state twice fires once.
     */
    private void setPlaybackState(PlaybackState state) {
        boolean changed = (mCurrentState != state);
        mCurrentState = state;

        if (changed && mPlaybackStateChanged != null) {
            mPlaybackStateChanged.onPlaybackStateChanged(state);
        }
    }

    /**
     * Sets the state directly, so the state-change listener is not notified.
     */
    public void forceButtonStatePlay() {
        mCurrentState = PlaybackState.PLAYING;
        updateButtonStates();
    }

    private void updateButtonStates() {

        // PAUSED shows the pause images and any other state shows the play images.
        if (mCurrentState == PlaybackState.PAUSED) {

            try {
                mPlayButton.setDefaultImage("image://transport_button_pause_default");
                mPlayButton.setHoverImage("image://transport_button_pause_hover");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {

            try {
                mPlayButton.setDefaultImage("image://transport_button_play_default");
                mPlayButton.setHoverImage("image://transport_button_play_hover");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Attaches the playback controls to a movie player view and
     * registers for its prepared, started, progress and completion
     * events to update the UI.
     **/
    public void setMoviePlayerView(MoviePlayerView moviePlayerView) {

        // Detaches this object from the previous player so its events stop updating these
        // controls; moviePlayerView must be non-null, since it is dereferenced below.
        if (mMoviePlayerView != null) {

            MoviePlayer player = mMoviePlayerView.getMoviePlayer();

            player.removeOnPreparedListener(this);
            player.removeOnPlayStartedListener(this);
            player.removeOnDurationUpdatedListener(this);
        }

        mMoviePlayerView = moviePlayerView;

        MoviePlayer player = mMoviePlayerView.getMoviePlayer();

        player.addOnPreparedListener(this);
        player.addOnPlayStartedListener(this);
        player.addOnDurationUpdatedListener(this);
        player.addOnPlayCompletedListened(this);
    }

    public void setProgress(long progress) {

        // Fraction played, e.g. 30000 of 120000 gives 0.25.
        float percent = (float) progress / mTotalDuration;

        mCurrentProgressPercent = percent;
        
        // fill foreground
        GVRTransform t = mFillFG.getTransform();
        // With the bar at x 0, width 2 and percent 0.25, the fill centre goes to 0 - 0.5*2*0.75 =
        // -0.75, and its x scale below is a quarter of the bar's.
        t.setPositionX( 
                mTransportBarButton.getTransform().getPositionX() - 
                0.5f * mTransportBarButton.getWidth() * (1f - percent));

        mFillFG.getTransform().setScale(
                percent * mTransportBarButton.getTransform().getScaleX(),
                mTransportBarButton.getTransform().getScaleY(),
                mTransportBarButton.getTransform().getScaleZ());

        // transport head
        mCurrentProgressX = mTransportBarButton.getTransform().getPositionX() - 0.5f * mTransportBarButton.getWidth() + percent * mTransportBarButton.getWidth();

        t = mTransportHead.getTransform();
        t.setPosition(
                mCurrentProgressX,
                t.getPositionY(),
                t.getPositionZ());

        // The progress head moved, so the hover head may now be on the other side of it and need
        // the other image.
        updateHoverImage(mTransportHeadHover.getTransform().getPositionX());
        
        //set current time text
        String formattedDuration = getFormattedDuration((long)(mTotalDuration*(1.0f-percent)));
        
        mCurrentTime.setText(formattedDuration);
        updateTimerScale(mCurrentTime, formattedDuration);

        // If not hovering, move time text under transport
        if ( !mTransportHovering ) {
            updateTimeLocation(percent);
        }
    }

    public void setBufferProgress(long progress) {

        // Buffer progress is a 0-100 value, not milliseconds; the fill math matches the foreground
        // fill above.
        float percent = progress / 100.0f;

        GVRTransform t = mFillBuffer.getTransform();
        t.setPositionX( 
                mTransportBarButton.getTransform().getPositionX() - 
                0.5f * mTransportBarButton.getWidth() * (1f - percent));

        mFillBuffer.getTransform().setScale(
                percent * mTransportBarButton.getTransform().getScaleX(),
                mTransportBarButton.getTransform().getScaleY(),
                mTransportBarButton.getTransform().getScaleZ());
    }

    private void setupTransportButton() {

        mTransportBarButton.setUserInteractionEnabled(true);

        mTransportBarButton.setOnMoveInsideListener(new OnMoveInsideListener() {

            @Override
            public void onMoveInside(View view, float hitX, float hitY) {

                mTransportHovering = true;

                GVRTransform t = mTransportHeadHover.getTransform();
                // hitX is measured from the bar centre: the percent below gives 0 at hitX =
                // -width/2 and 1 at +width/2.
                float offsetX = mTransportBarButton.getTransform().getPositionX() + hitX;
                t.setPosition(offsetX, t.getPositionY(), t.getPositionZ());
                updateHoverImage(offsetX);

                // button state flag 2 set: drag the progress along
                if ((mTransportBarButton.getButtonState() & ButtonView.BUTTON_STATE_PRESSED) == ButtonView.BUTTON_STATE_PRESSED) {
                    updateProgress();
                    mTransportHeadHover.setEnable(false);
                } else {
                    mTransportHeadHover.setEnable(true);
                }
                
                float percent = (hitX + (mTransportBarButton.getWidth()/2f))/mTransportBarButton.getWidth();
                updateTimeLocation(percent);
            }
        });

        mTransportBarButton.setOnLeaveListener(new OnLeaveListener() {

            @Override
            public void onLeave(View view) {
                mTransportHovering = false;
                mTransportHeadHover.setEnable(false);
                updateTimeLocation(mCurrentProgressPercent);
            }
        });

        mTransportBarButton.setOnClickListener(new ButtonView.OnClickListener() {

            @Override
            public void onClick(ButtonView button) {

                onUserInteractionListener.run();

                // Position before the seek is read first so the seek listener gets both ends;
                // updateProgress takes the target from the hover head's last position.
                final long fromTime = mMoviePlayerView.getMoviePlayer().getCurrentPosition();
                final long newProgress = updateProgress();
                mMoviePlayerView.getMoviePlayer().seekTo((int) newProgress);
                mTransportSeekListener.onTransportSeek(fromTime, newProgress);
            }
        });
    }
    
    private void updateTimeLocation(float percent)
    {
        // Elapsed time at the given fraction; the label and its background are both moved to that
        // point on the bar.
        String formattedDuration = getFormattedDuration((long)(mTotalDuration*percent));
            
        mCurrentTimeHover.setText(formattedDuration);
        
        updateTimerScale(mCurrentTimeHover, formattedDuration);
        
        GVRTransform t = mCurrentTimeHover.getTransform();
        float offsetX = mTransportBarButton.getTransform().getPositionX() - 0.5f * mTransportBarButton.getWidth() + percent * mTransportBarButton.getWidth();
        t.setPosition(offsetX, t.getPositionY(), t.getPositionZ() );
        
        t = mTransportTimeBG.getTransform();
        t.setPosition(offsetX, t.getPositionY(), t.getPositionZ() );
    }
    
    private void updateTimerScale(View timer, String time)
    {

        // Strings with an hour part are 8 characters ("01:02:05") and shrink to 0.4; "mm:ss" is 5
        // and stays at 0.5.
        if (time.length() > 6) { // set scale for time > 59:59
            timer.getTransform().setScale(0.4f, 0.4f, 0.4f);
        } else {
            timer.getTransform().setScale(0.5f, 0.5f, 0.5f);
        }
    }

    private long updateProgress() {

        float pageX = mTransportHeadHover.getTransform().getPositionX();
        float parentX = mTransportBarButton.getTransform().getPositionX();
        float movedX = pageX - parentX;
        // Example: bar at 0, width 2, hover head at 0.5 gives (0.5 + 1) / 2 = 0.75, so 120000 ms
        // of content maps to 90000. Values left of the bar are clamped to 0.
        float percent = (movedX + mTransportBarButton.getWidth() * 0.5f)
                / mTransportBarButton.getWidth();

        if (percent < 0) {
            percent = 0f;
        }

        long newProgress = (long) (mTotalDuration * percent);

        setProgress(newProgress);

        return newProgress;
    }

    private void updateHoverImage(float offsetX) {

        // Only swaps the image when the hover point crosses the progress head, not on every move.
        if (!mIsAfterCurrent && offsetX > mCurrentProgressX) {
            mIsAfterCurrent = true;
            mTransportHeadHover.setImage("image://transport_playbar_head_white");
        } else if (mIsAfterCurrent && offsetX <= mCurrentProgressX) {
            mIsAfterCurrent = false;
            mTransportHeadHover.setImage("image://transport_playbar_head_blue");
        }
    }

    private String getFormattedDuration(long duration) {

        // Splits milliseconds into parts: 3725000 gives 1 h, then 125000 left gives 2 min, then
        // 5000 gives 5 s, formatted as "01:02:05". Under an hour the hour field is dropped, so
        // 125000 gives "02:05".
        long hours = TimeUnit.HOURS.convert(duration, TimeUnit.MILLISECONDS);
        duration -= TimeUnit.MILLISECONDS.convert(hours, TimeUnit.HOURS);

        long minutes = TimeUnit.MINUTES.convert(duration, TimeUnit.MILLISECONDS);
        duration -= TimeUnit.MILLISECONDS.convert(minutes, TimeUnit.MINUTES);

        long seconds = TimeUnit.SECONDS.convert(duration, TimeUnit.MILLISECONDS);

        String formatted;
        if (hours > 0) {
            formatted = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            formatted = String.format("%02d:%02d", minutes, seconds);
        }

        return formatted;
    }

    @Override
    public void onPrepared(long duration) {
        // Later progress fractions are taken against this duration.
        mTotalDuration = duration;
        
        setPlaybackState(PlaybackState.PLAYING);
    }

    @Override
    public void onStarted() {
        setPlaybackState(PlaybackState.PLAYING);
    }

    @Override
    public void onDurationUpdated(final long currentDuration) {

        // The value is passed to setProgress as the current position; the work is posted with
        // runOnGlThread so the transform and text changes run on the GL thread rather than on the
        // caller's.
        getGVRContext().runOnGlThread(new Runnable() {

            @Override
            public void run() {
                setProgress(currentDuration);
            }
        });
    }

    @Override
    public void onCompleted() {
        // The button images are refreshed here because the player ended without a button press.
        setPlaybackState(PlaybackState.PAUSED);
        updateButtonStates();
    }
    
    public void onHide()
    {
    	hideOnBoarding();
    }
    
    public void hideOnBoarding() {

		mOnboarding.setEnable(false);
    }

    public void setOnControlsEnterListener(OnEnterListener onEnterListener) {
        findChildByName("controlsHover").setOnEnterListener(onEnterListener);
    }

    public void setOnControlsLeaveListener(OnLeaveListener onLeaveListener) {
        findChildByName("controlsHover").setOnLeaveListener(onLeaveListener);
    }

    public void setOnHomeClickListener(ButtonView.OnClickListener clickListener) {
        ((ButtonView) findChildByName("homeButton")).setOnClickListener(clickListener);
    }

    public void setOnRewindListener(OnRewindListener listener) {
        mOnRewindListener = listener;
    }

    public interface OnRewindListener {
        void onRewind(long fromTime, long toTime);
    }

    @Override
    public void onDestroy() {
        // Clears the handlers set through the setters above and drops the player and listener
        // references.
        findChildByName("controlsHover").setOnEnterListener(null);
        findChildByName("controlsHover").setOnLeaveListener(null);
        ((ButtonView) findChildByName("homeButton")).setOnClickListener(null);

        mMoviePlayerView = null;
        mTransportSeekListener = null;
        mPlaybackStateChanged = null;
    }
}
