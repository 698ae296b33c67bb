package com.selrerel.androidclient;

import com.selrerel.mediaplayer.MoviePlayer;
import com.selrerel.serverapi.AdvertExperience;
import com.selrerel.serverapi.Experience;
import com.selrerel.serverapi.ExperienceManager;

import java.util.ArrayList;

//Subclasses give this handler a UI type and implement
//the display callbacks for the countdown UI.
public abstract class NextUpHandler implements MoviePlayer.OnDurationUpdatedListener {

	public static int UITYPE_NEXTUP = 0;
	public static int UITYPE_SKIP_AD = 1;
	public static int UITYPE_SKIP_SIZZLE = 2;


	/**
	 * Length of time in seconds to trigger the NEXT_UP display
	 */
	private int NEXT_UP_TRIGGER = Configuration.CONTINUOUS_PLAY_TRIGGER_TIME;

	/**
	 * Duration that NEXT_UP should be displayed on the 3D overlay window before auto-complete
	 * if not dismissed
	 */
	private int NEXT_UP_DURATION = Configuration.CONTINUOUS_PLAY_COUNTDOWN_TIME;

	/**
	 * The offset in seconds for the NextUp UI to overlap the end of the video
	 */
	private int NEXT_UP_OVERLAP = Configuration.CONTINUOUS_PLAY_MAX_OVERLAP;

	//An advert is shown once every advertIteration experiences.
	protected static int advertIteration = 2;
	/**
	 * Shared by every handler and read together with advertIteration in shouldShowAdvert.
	 */
	protected static int experienceShownCount = 0;


	protected boolean mIsShowing = false;
	protected MoviePlayer mMoviePlayer;
	private boolean mTriggered = false;
	private boolean mIsComplete = false;
	/**
	 * Guards mIsShowing, mTriggered, mIsComplete, mTriggerTime and mShowDuration across the player
	 * callbacks and hide().
	 */
	private final Object mTriggerLock = new Object();
	/**
	 * Wall-clock milliseconds, -1 until the first trigger. mShowDuration is also in milliseconds.
	 */
	private long mTriggerTime = -1;
	private int mShowDuration = -1;
	protected int uiType = UITYPE_NEXTUP;

	protected ArrayList<Experience> mExperienceQueue;  //The queue for the interface
	protected Experience mExperience;  //Experience being shown.
	protected ArrayList<AdvertExperience> mAdvertQueue;  //The queue for the interface

	public NextUpHandler(MoviePlayer moviePlayer, ArrayList<Experience> experienceQueue, Experience experience, ArrayList<AdvertExperience> advertExperiences) {
		this.mMoviePlayer = moviePlayer;
		this.mExperienceQueue = experienceQueue;
		this.mExperience = experience;
		this.mAdvertQueue = advertExperiences;
		this.uiType  = UITYPE_NEXTUP;

		// The handler stays registered until stopDurationListening is called.
		moviePlayer.addOnDurationUpdatedListener(this);
	}

	public NextUpHandler(MoviePlayer moviePlayer, ArrayList<Experience> experienceQueue, Experience experience, ArrayList<AdvertExperience> advertExperiences, int type) {
		this.mMoviePlayer = moviePlayer;
		this.mExperienceQueue = experienceQueue;
		this.mExperience = experience;
		this.mAdvertQueue = advertExperiences;
		this.uiType = type;

		moviePlayer.addOnDurationUpdatedListener(this);
	}

	public void stopDurationListening(){
		getMoviePlayer().removeOnDurationUpdatedListener(this);
	}

	protected MoviePlayer getMoviePlayer() {
		return mMoviePlayer;
	}

	public void onSeek(long previousPosition, long currentPosition) {

		// Converts seconds to milliseconds. For example, a 10-second trigger on a 300000 ms video
		// gives a trigger position of 290000.
		long triggerDuration = NEXT_UP_TRIGGER * 1000;
		// Synchronized with onDurationUpdated() through the mIsShowing and mTriggered variables.
		synchronized (mTriggerLock) {
			long triggerPosition = (mMoviePlayer.getDuration() - triggerDuration);
			// If the NextUp UI is currently showing, we hide it post-haste
			if (mIsShowing)
				hide();
			// If the user has seeked back before the beginning of the trigger window,
			// then allow NEXT_UP to trigger again if the user seeks forward later.
			if (currentPosition < triggerPosition) {
				mTriggered = false;
				return;
			}
			// The NEXT_UP UI should only be triggered if we are currently in the trigger window,
			// and that it does not trigger more than once in this window.
			if (currentPosition >= triggerPosition && !mTriggered) {
				mTriggered = true;
				trigger(currentPosition);
			}
		}
	}

	public void onRewind(long previousPosition) {
		long triggerDuration = NEXT_UP_TRIGGER * 1000;
		// Synchronized with onDurationUpdated() through the mIsShowing and mTriggered variables.
		synchronized (mTriggerLock) {
			long triggerPosition = (mMoviePlayer.getDuration() - triggerDuration);
			// If the user has rewound to or before the trigger position,
			// allow the NextUp UI to trigger again
			if (mTriggered && previousPosition <= triggerPosition)
				mTriggered = false;
		}
	}

	private void trigger(long position) {

		synchronized (mTriggerLock) {
			if (mIsShowing)
				return;
			// The UI is shown for at least NEXT_UP_OVERLAP seconds, and longer when triggered
			// further from the end. For example, duration 300000, position 285000 and overlap 5
			// give max(15000, 5000) = 15000 ms.
			mShowDuration = (int) Math.max(mMoviePlayer.getDuration() - position, (NEXT_UP_OVERLAP * 1000));
			// The value passed is in milliseconds.
			onTrigger(mShowDuration);
			// Stamped after onTrigger returns, so the countdown is measured from that moment.
			mTriggerTime = System.currentTimeMillis();
			mIsShowing = true;
		}
	}

	/**
	 * Return the experience which is currently being displayed
	 */
	public Experience getCurrentExperience() {
		return mExperience;
	}

	public ArrayList<Experience> getCurrentExperienceQueue() {
		return mExperienceQueue;
	}

	/**
	 * Return the next element in line in the experience queue given to the constructor
	 */
	public Experience getNextExperience() {
		return ExperienceManager.getNextExperience(mExperience, mExperienceQueue);
	}

	/**
	 * Return the next element in line in the experience queue given to the constructor
	 *
	 * @param experience Return the experience after the given experience.
	 */
	public Experience getNextExperience(Experience experience) {
		return ExperienceManager.getNextExperience(experience, mExperienceQueue);
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	protected abstract void onTrigger(int timeUntilEnd);

	protected abstract void onHide();

	protected abstract void onCountdownComplete();

	//Called whenever the display countdown is updated
	protected abstract void onCountdownUpdate(int secondsLeft);


	public boolean isAnAdvert() {
		return (uiType == UITYPE_SKIP_AD);
	}



	/**
	 * With advertIteration 2, counts 0, 2 and 4 return true. The count moves only through
	 * incrementExperienceShown.
	 */
	public static boolean shouldShowAdvert() {
		if (experienceShownCount % advertIteration == 0)
			return true;

		return false;
	}

	public static void incrementExperienceShown() {
		experienceShownCount ++;
	}

	/**
	 * For ad and sizzle types, onHide runs and true is returned even if nothing was showing.
	 */
	public boolean hide() {
		synchronized (mTriggerLock) {
			if (uiType == UITYPE_NEXTUP) {
				boolean wasShowing = mIsShowing;
				mIsShowing = false;
				if (wasShowing) {
					onHide();
					return true;
				}
				else return false;
			}
			else {
				onHide();
				return true;
			}
		}
	}

	/**
	 * Get the total time that the NextUp UI will be displayed after it has been triggered.
	 */
	public int getTotalTimerDuration() {
		return NEXT_UP_DURATION;
	}

	@Override
	public void onDurationUpdated(long currentPosition) {
		synchronized (mTriggerLock) {
			if (mIsComplete)
				return;

			// Ad and sizzle types trigger on the first duration update, whatever the position.
			if (uiType != UITYPE_NEXTUP) {
				if (!mIsShowing) {
					mTriggered = true;
					trigger(currentPosition);
				} else {
					// Rounded to whole seconds: 1400 ms left gives 1, and 400 ms gives 0, which
					// completes.
					int remaining = Math.round((((mTriggerTime + mShowDuration) - System.currentTimeMillis()) / 1000f));

					if (remaining > 0) {
						onCountdownUpdate(remaining);
					} else {
						onCountdownComplete();
						mIsComplete = true;
					}
				}

			}
			else {
				// Check again under lock whether the UI is showing,
				// in case onSeek() or onRewind() was executed when the lock was released.
				// Also, check that the UI has not already completed to prevent double onComplete calls,
				// which can occur when the user seeks a division past the end of the video.
				if (mIsShowing) {
					//Determine the time remaining from totalDuration and the time at which the end of video UI was triggered.
					int remaining = Math.round((((mTriggerTime + mShowDuration) - System.currentTimeMillis()) / 1000f));

					// Here 0 counts as an update, so completion waits until the rounding gives -1,
					// i.e. more than 500 ms past the end.
					if (remaining < 0) {
						onCountdownComplete();
						mIsComplete = true;
					} else
						onCountdownUpdate(remaining);
				} else if (!mTriggered) {
					// One second wider than the window used by onSeek, e.g. a 10-second trigger
					// gives 11000 ms.
					long triggerDuration = (NEXT_UP_TRIGGER + 1) * 1000;
					long triggerPosition = (mMoviePlayer.getDuration() - triggerDuration);

					// The NEXT_UP UI should display only once in the trigger window, and never more than that.


					// START NEXT_UP UI IF WE'VE REACHED THE TRIGGER WINDOW
					if (triggerPosition <= currentPosition) {
						mTriggered = true;
						trigger(currentPosition);
					}
				}
			}
		}
	}

	/**
	 * stopDurationListening dereferences mMoviePlayer, so it must run before this.
	 */
	public void onDestroy() {
		mMoviePlayer = null;
	}
}
