/*
 * Builds a channel's detail page: a carousel of experiences, plus the title, description,
 * duration, play button and download button for the selected one. Carousel scroll callbacks choose
 * the selection in mDataSource. refreshExperienceFields and updatePlayButton then redraw the
 * fields and buttons from that selection, its network state and its download state. Pressing play
 * does one of three things: shows the download progress box, starts the third-party auth flow
 * through AuthHandler, or pushes a movie scene. Downloads are tracked in downloadingExperiences
 * and downloadExperienceIDMap, which ExperienceDownloadListener updates as request ids arrive and
 * downloads finish, cancel or run out of space. setInitialExperience looks up its index in the
 * list given to setExperiences, so it has to be called after it.
 */
package com.selrerel.views;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.AndroidClientActivity;
import com.selrerel.androidclient.AuthHandler;
import com.selrerel.androidclient.Configuration;
import com.selrerel.androidclient.DownloadExperience;
import com.selrerel.androidclient.MovieDownloader;
import com.selrerel.androidclient.MoviePlayerScene;
import com.selrerel.androidclient.NextUpHandler;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.RootScene;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.common.CursorManager;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.CachedArray;
import com.selrerel.serverapi.CachedExperienceArray;
import com.selrerel.serverapi.Experience;
import com.selrerel.serverapi.SelreRelServerProxy;
import com.selrerel.serverapi.VideoAsset;
import com.selrerel.serverapi.serialization.ResultMetadata;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.CarouselCellView;
import com.selrerel.uicontrols.CarouselView;
import com.selrerel.uicontrols.ImageButtonView;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.gearvrf.GVRContext;
import org.gearvrf.animation.GVRAnimation;
import org.gearvrf.animation.GVRRepeatMode;
import org.gearvrf.animation.GVRRotationByAxisAnimation;

/**
 * The view is its own listener for hover on the play and download buttons, for download button
 * clicks, for auth completion and for message box buttons. Callbacks tell their sources apart by
 * comparing object identity with the stored buttons and boxes.
 */
public class ChannelBrowseView extends View implements View.OnEnterListener, View.OnLeaveListener, ButtonView.OnClickListener, AuthHandler.AuthClient, MessageBox.MessageBoxClient
{
	private static final String TAG = "ChannelBrowseView";
	public static final String PAGEID = "movie_details";

	/**
	 * Supplies cells to the carousel and holds the current selection, which getCurrentSelection
	 * returns to nearly every method here.
	 */
	private ChannelDetailsDataSource	mDataSource	= new ChannelDetailsDataSource();

	/**
	 * The list last passed to setExperiences. It starts empty, so setInitialExperience called
	 * before any list is set finds no match and asks for a rotation of zero.
	 */
	ArrayList<Experience> mExperiences = new ArrayList<Experience>();
	
	private CarouselView mExperiencesScrollView;
	
	// download support
	ArrayList<Experience> downloadingExperiences    = new ArrayList<Experience>();
	/**
	 * Maps an experience id to its download request id. A missing key means no request id is known
	 * for it. removeID drops entries when a download completes, is cancelled or runs out of space.
	 */
	private HashMap<String,Long> downloadExperienceIDMap = new HashMap<String,Long>();
	/**
	 * Each box is created when first needed, and the message box callbacks identify which dialog
	 * was clicked by comparing against these references.
	 */
	private MessageBox mbComplete, mbOutOfSpace, mbWifiOnly;
	/**
	 * Created once on first use and then reused, both for new downloads and for reconnecting to
	 * downloads that are still running in onWillAppear.
	 */
	private ExperienceDownloadListener experienceDownloadListener = null;

	ImageButtonView mPlayButton = null;
	View mBackground = null;
	ImageView mThumbnail = null;
	TextView mExperienceTitle = null;
	TextView mExperienceDescription = null;
	TextView mDurationTime = null;
	ImageView mPlayButtonShadow = null;
	ImageView mPlayButtonSpinner = null;
	ButtonView mChannelPageLeftHelper = null;
	ButtonView mChannelPageRightHelper = null;
	BarrierAnimationView mLeftBarrierAnimation = null; 
	BarrierAnimationView mRightBarrierAnimation = null; 

	Experience mInitialExperience = null;
	Experience mChannelExperience = null;

	GVRAnimation mPlaySpinnerAnimation = null;

	boolean mIsAuthInProgress = false;
	private View mButtonGroup=null;
	private ImageButtonView mDownloadButton = null;

	/**
	 * Set from outside through setDisableDownloadButton; while true, addToolButtons never enables
	 * the download button.
	 */
	private boolean disableDownloadButton = false;


	/**
	 * A single progress dialog shared by the play click, the download click and the listener
	 * callbacks. Its download id decides which request's progress and completion it shows.
	 */
	private DownloadMessageBox	dlmBox = null;
	private DownloadManagerView mDownloadManagerView = null;
	/**
	 * Sentinel values stored as download ids. onWillAppear maps only request ids above zero, so
	 * these values cannot collide with ids it stores.
	 */
	private static final long DL_NONE     =  0L;
	private static final long DL_PENDING  = -1L;
	private static final long DL_COMPLETE = -2L;

	/**
	 * Carousel angle of the last selected experience.
	 * */
	float mCurrentAngle = Float.MAX_VALUE;

	/**
	 * Bit flags for the tool button masks in addToolButtons and removeToolButtons. BUTTON_ALL is
	 * -1, so every bit is set and it matches each flag.
	 */
	private static final int BUTTON_NONE     =  0;
	private static final int BUTTON_ALL      = -1;	// all buttons set
	private static final int BUTTON_DOWNLOAD =  1;
	private static final int BUTTON_CALENDAR =  2;
	private static final int BUTTON_ALARM    =  4;
	private static final int BUTTON_SHARE    =  8;
	private static final int BUTTON_LIKE     = 16;

	/**
	 * Values recorded in analyticVideoType when play starts: a local copy counts as a download and
	 * anything else as a stream.
	 */
	private static String CONTENT_STREAM = "streaming";
	private static String CONTENT_DOWNLOAD = "download";
	private String analyticVideoType = null;

	/**
	 * Fires when the cached experience array changes. It rebuilds the visible carousel cells and
	 * redraws the text fields, but not the play button.
	 */
	private CachedArray.CachedArrayChangeObserver mExperiencesUpdatedObserver = new CachedArray.CachedArrayChangeObserver()
	{
		@Override
		public void onDataSetChanged(CachedArray newArray,
				int offset, int count) {
			mExperiencesScrollView.refresh();
			refreshExperienceFields(false);
		}

		@Override
		public void onDataSetUpdateError(CachedArray newArray) {
		}
	};

	/**
	 * Records how the user last changed the selection: SWIPE when a scroll starts, PAGE from the
	 * arrow helpers. The scroll-finished handler consumes it to send one select event and then
	 * resets it to INVALID.
	 */
	private AnalyticsServerProxy.ChannelAction mLastAction = AnalyticsServerProxy.ChannelAction.INVALID;

	/**
	 * Linear search that returns true at the first experience whose id compares equal to id. It
	 * returns false for a null or empty list and for a null or empty id.
	 */
	public boolean experienceListContainsExperience(ArrayList<Experience> experiences, String id)
	{
		boolean found = false;
		if( experiences == null || experiences.size() == 0 )
			return found;
		
		if( id == null || id.length() == 0 )
			return found;
		
		int size = experiences.size();
		for(int i = 0; !found && i < size; i++) 
		{
			Experience experience = experiences.get(i);
					
			if( experience.getId().compareTo(id) == 0 )
			{
				found = true;
			}
		}
		
		return found;
	}
	
	/**
	 * Refreshes only experiences that need third-party auth or carry extra restrictions, after
	 * resetting their access status. The server reply is applied only if it matches the current
	 * selection, and it is copied into the existing object, so the data source keeps the same
	 * reference.
	 */
	private void refreshExperience(final Experience oldExp) {
		if (   oldExp != null &&
               (oldExp.getNeedsThirdPartyAuthentication() || oldExp.hasAdditionalRestrictions()))
		{
            // Reset the access status for not authenticated string
            oldExp.resetAccessStatus();

            Log.i(TAG,"refreshing exp = "+oldExp.getName());
			SelreRelServerProxy.OnExperienceResult experienceCompleteDelegate = new SelreRelServerProxy.OnExperienceResult() {

				@Override
				public void onResult(Experience gotExp, ResultMetadata metadata)
				{
					if (mDataSource != null)
					{
						Experience theExp = mDataSource.getCurrentSelection();

						//so long as we have an experience, and it's identical
						//to the one we got the callback with
						if ((theExp != null) && gotExp.getId().contentEquals(theExp.getId())) 
						{
						    theExp.copyExperience(gotExp);
						    refreshExperienceFields(true);
						}
					}

				}

				@Override
				public void onError() {
					Log.e(TAG,"Error in refreshing experience ");
				}
			};
			SelreRelServerProxy.getInstance().getExperience(oldExp.getId(), experienceCompleteDelegate);
		}
	}

	/**
	 * One full 360 degree turn of the spinner about the z axis each second, repeated with repeat
	 * count -1.
	 */
	private GVRAnimation createPlaySpinnerAnimation()
	{
		GVRAnimation anim = new GVRRotationByAxisAnimation(
				mPlayButtonSpinner,
				1.0f,
				360.0f,
				0.0f, 0.0f, 1.0f
				);
		anim.setRepeatMode(GVRRepeatMode.REPEATED);
		anim.setRepeatCount(-1);
		return anim;
	}
	
	/**
	 * Creates the animation on first use. Running attaches the spinner to the play button only if
	 * it is not already attached, then starts it. Stopping halts the animation and detaches the
	 * spinner, which hides it.
	 */
	private void playButtonAnimate(boolean run)
	{
		if( mPlaySpinnerAnimation == null )
		{
			mPlaySpinnerAnimation = createPlaySpinnerAnimation();
		}
		
		if( run == true )
		{
			if( mPlayButtonSpinner.getParent() != mPlayButton )
				mPlayButton.addChildObject(mPlayButtonSpinner);
			
			getGVRContext().getAnimationEngine().start(mPlaySpinnerAnimation);
		}
		else
		{
			getGVRContext().getAnimationEngine().stop(mPlaySpinnerAnimation);
			mPlayButton.removeChildObject(mPlayButtonSpinner);
		}
	}
	
	/**
	 * Every named child is used right after it is looked up, so the JSON layout must contain each
	 * of them.
	 */
	public ChannelBrowseView(GVRContext gvrContext, JsonObject jsonObj)
	{
		super(gvrContext, jsonObj);

		mLeftBarrierAnimation = (BarrierAnimationView) findChildByName("leftBarrierAnimation");
		mRightBarrierAnimation = (BarrierAnimationView) findChildByName("rightBarrierAnimation");

		mExperiencesScrollView = (CarouselView)this.findChildByName("ExperiencesScrollView");
		mExperiencesScrollView.setDataSource(mDataSource);
		
		mExperiencesScrollView.setCyclesThrough(false);
		mExperiencesScrollView.setScrollLimit(1);
		mExperiencesScrollView.enablePagination(1);
		// Marks the selection change as a swipe, so the select analytics event reports it as one.
		mExperiencesScrollView.setOnScrollStartedListener(new CarouselView.OnScrollStarted() {
			@Override
			public void onStarted() {
				mLastAction = AnalyticsServerProxy.ChannelAction.SWIPE;
			}
		});
		mExperiencesScrollView.setOnScrollFinishedListener(new CarouselView.OnScrollFinished() {
			@Override
			public void OnScrollFinished(final float angle)
			{

				// Each time a scroll finishes, both edge barriers fade out.
				mRightBarrierAnimation.startShowing(0);
				mLeftBarrierAnimation.startShowing(0);

				final ChannelDetailsCellView theView = (ChannelDetailsCellView) mExperiencesScrollView.getItemAtAngle(angle);

				if( theView == null )
					return;

				// A stop counts as a new selection only when it lies at least half an item's angle
				// from the last selected angle. For example, with 30 degrees per item, stopping 10
				// degrees away keeps the old selection. mCurrentAngle starts at Float.MAX_VALUE
				// and setExperiences resets it to that, so the first stop always passes.
				if( Math.abs(angle - mCurrentAngle) >= mExperiencesScrollView.getAnglePerItem() / 2)
				{
					Log.i(TAG, "Experience scrolled angle = " + Math.abs(angle - mCurrentAngle) );
					mCurrentAngle=angle;

					// A new selection cancels any auth that is still waiting and unlocks scrolling
					// again.
					mIsAuthInProgress=false;
					mExperiencesScrollView.setScrollEnabled(!mIsAuthInProgress);
					
					getGVRContext().runOnGlThread(new Runnable() {
						@Override
						public void run() 
						{
							//Let the Experience carousel know that we've selected this experience
							mDataSource.setSelectedItem(theView);

							Experience selectedExperience = null;
							if (theView.getBrowseView() != null)
								selectedExperience = theView.getBrowseView().getExperience();

							// The select event is sent only for a pending swipe or page action
							// when a channel and a selected experience are known. Resetting
							// mLastAction afterwards means a later stop with no new gesture sends
							// nothing.
							if (mLastAction != AnalyticsServerProxy.ChannelAction.INVALID &&
									mLastAction != AnalyticsServerProxy.ChannelAction.CLICK &&
									mChannelExperience != null && selectedExperience != null)
							{
								AnalyticsServerProxy.getInstance().sendExperienceSelectEvent(selectedExperience.getId(), mChannelExperience.getId(),
										(Integer) theView.getUserData("index"), mLastAction, selectedExperience.getThumbnailTypeString());
								mLastAction = AnalyticsServerProxy.ChannelAction.INVALID;
							}

							// Refreshes restricted experiences from the server, then redraws the
							// fields, including the play button.
							refreshExperience(selectedExperience);
							refreshExperienceFields(true);
						}
					});
				}
			}
		});
		// Fades the play button, its shadow, the title and the description according to how far
		// the selected cell sits from the carousel's current rotation.
		mExperiencesScrollView.setOnItemPositionChangeListener(new CarouselView.OnItemPositionChangedListener() {
			@Override
			public void OnItemPositionChanged(CarouselView carouselView, CarouselCellView itemView) {
				mDataSource.updateViewIfNeeded(carouselView, itemView);
				if(itemView == mDataSource.getCurrentSelectedItem()) {
					float angleForItem = carouselView.getAngleForItem(itemView);
					final float diff = Math.abs(angleForItem - carouselView.getCurrentRotation());
					float alpha;
					// The fade window is one eighth of an item's angle. With 40 degrees per item
					// the window is 5 degrees: an offset of 2.5 gives alpha 0.5, and any offset
					// over 5 gives alpha 0.
					if(diff > (carouselView.getAnglePerItem())/8) {
						alpha = 0;
					} else {
						alpha = 1.0f - diff / ((carouselView.getAnglePerItem())/8);
					}
					Experience curExperience = mDataSource.getCurrentSelection();
					// The fade is skipped when the selection cannot be played, so a disabled
					// button is not faded back in.
					if(canShowPlayButton(curExperience)) {
						final float theAlpha = alpha;
						// The title and description fades start from the play button's completion
						// callback, with durations of 0.2 and 0.3 seconds, so they follow it in a
						// stagger.
						mPlayButton.setAlpha(alpha, true, 0.1f, new Runnable() {
							@Override
							public void run() {
								mExperienceTitle.setAlpha(theAlpha, true, 0.2f, null);
								mExperienceDescription.setAlpha(theAlpha, true, 0.3f, null);
							}
						});
						mPlayButtonShadow.setAlpha(alpha, true, 0.1f, null);
					}
				}
			}
		});
		// When the carousel hits either end, that side's barrier plays and the stopper sound
		// sounds.
		mExperiencesScrollView.setOnBounceListener(new CarouselView.OnBounced() {
			@Override
			public void OnBouncedLeft() {
				mLeftBarrierAnimation.play();
				SoundManager.getInstance().playSound("Stopper1");
			}

			@Override
			public void OnBouncedRight() {
				mRightBarrierAnimation.play();
				SoundManager.getInstance().playSound("Stopper1");
				
			}
		});
		mExperiencesScrollView.setOnScrolledOffLimitsListener(new CarouselView.OnScrolledOfflimits() {
			@Override
			public void OnOffLimits(float offset) {
				// The overscroll offset sets barrier opacity as offset/5, clamped to 1. An offset
				// of -2 shows the left barrier at 0.4 and hides the right one; an offset of 7
				// shows the right barrier at 1.0.
				float alpha = Math.abs(offset) / 5;
				if(alpha > 1.0f) {
					alpha = 1.0f;
				}
				if(offset < 0) {
					mLeftBarrierAnimation.startShowing(alpha);
					mRightBarrierAnimation.startShowing(0);
				} else {
					mRightBarrierAnimation.startShowing(alpha);
					mLeftBarrierAnimation.startShowing(0);
				}
			}
			@Override
			public void forceOff(float offset) {
				if(offset >= 0) {
					mLeftBarrierAnimation.startShowing(0);
				} else {
					mRightBarrierAnimation.startShowing(0);
				}
			}

		});

	    mExperienceTitle = (TextView) this.findChildByName("ExperienceTitle");
	    mExperienceTitle.enableEllipsize(1);
	    mExperienceDescription = (TextView) this.findChildByName("ExperienceDescription");
	    mExperienceDescription.enableEllipsize(4);

	    mBackground = this.findChildByName("DetailsBackground");

	    mPlayButton = (ImageButtonView) this.findChildByName("PlayButton");
	    mPlayButton.setOnEnterListener(this);
		mPlayButton.setOnLeaveListener(this);
	    mPlayButton.setOnClickListener(new PlayButtonClickListener());
		mPlayButton.resetSingleAction();

		mButtonGroup = this.findChildByName("ButtonGroup");

	    mDownloadButton = (ImageButtonView)mButtonGroup.findChildByName("DownloadButton");		
	    mDownloadButton.setOnEnterListener(this);
		mDownloadButton.setOnLeaveListener(this);
	    // Clicks on the download button are handled by this class's own onClick.
	    mDownloadButton.setOnClickListener(this);

	    // With offline mode off, the download button is disabled and its whole button group is
	    // taken out of this view.
	    if(Configuration.ALLOW_OFFLINE_MODE == false) {
	    	mDownloadButton.setEnabled(false);
			this.removeChildObject(mButtonGroup);
	    }
	    
	    
	    mPlayButtonSpinner = (ImageView)mPlayButton.findChildByName("Spinner");
	    mPlayButtonShadow = (ImageView)this.findChildByName("playButtonShadow");
	    
	    // Stopping at construction leaves the spinner detached, so it stays hidden until play
	    // starts an auth.
	    playButtonAnimate(false);
	    
	    mChannelPageLeftHelper = (ButtonView)this.findChildByName("channelPageLeftHelper");
	    // The rotation runs on the GL thread, and the select sound plays only if rotateRight
	    // reports that it moved. The tap analytics and the PAGE action are recorded on the click's
	    // own thread.
	    mChannelPageLeftHelper.setOnClickListener(new ButtonView.OnClickListener() {
			@Override
			public void onClick(ButtonView objectView) {
				getGVRContext().runOnGlThread(new Runnable() {
					@Override
					public void run() {
						if(mExperiencesScrollView.rotateRight(1)){
							SoundManager.getInstance().playSound("SelectEvent");
						}
					}
				});

				AnalyticsServerProxy.getInstance().sendUIButtonTap("experiences_left", PAGEID);
				mLastAction = AnalyticsServerProxy.ChannelAction.PAGE;
			}
		});
	    
	    // Mirrors the left helper, rotating the carousel the other way with rotateLeft.
	    mChannelPageRightHelper = (ButtonView)this.findChildByName("channelPageRightHelper");
	    mChannelPageRightHelper.setOnClickListener(new ButtonView.OnClickListener() {
			@Override
			public void onClick(ButtonView objectView) {

				getGVRContext().runOnGlThread(new Runnable() {
					@Override
					public void run() {
						if(mExperiencesScrollView.rotateLeft(1)){
							SoundManager.getInstance().playSound("SelectEvent");
						}
					}
				});
				AnalyticsServerProxy.getInstance().sendUIButtonTap("experiences_right", PAGEID);
				mLastAction = AnalyticsServerProxy.ChannelAction.PAGE;
			}
		});

		mDurationTime = (TextView) this.findChildByName("TimeDuration");
	}

	/**
	 * On hover, the button grows by 15% over 0.1 seconds, and the play button's shadow grows with
	 * it so the two stay aligned.
	 */
	@Override
	public void onEnter(View view)
	{
		view.setScaleAnimated(1.15f, 1.15f, 1.15f, 0.1f);
		if (view == mPlayButton) {
			mPlayButtonShadow.setScaleAnimated(1.15f, 1.15f, 1.15f, 0.1f);
		}
		SoundManager.getInstance().playSound("Hover");
	}

	/**
	 * Restores scale 1 without a sound; only entering plays one.
	 */
	@Override
	public void onLeave(View view)
	{
		view.setScaleAnimated(1.0f, 1.0f, 1.0f, 0.1f);
		if (view == mPlayButton) {
			mPlayButtonShadow.setScaleAnimated(1.0f, 1.0f, 1.0f, 0.1f);
		}
	}

	/* used to refresh on screen experience display */
    private void refreshExperienceFields(boolean refreshPlayButton)
    {
		// The download button starts disabled on every redraw. It is re-enabled below only when
		// the selection has a non-empty download URL.
		if (hasToolButton(BUTTON_DOWNLOAD)) {
			removeToolButtons(BUTTON_DOWNLOAD);
		}

    	Experience experience = mDataSource.getCurrentSelection();
        if(experience != null) {
	        mExperienceTitle.setText(experience.getName());
	        mExperienceDescription.setText(experience.getDescription());

			// Callers pass false from the data-change observer and from setExperiences, and true
			// after a selection or an auth change.
			if(refreshPlayButton) {
				updatePlayButton(experience);
			}

			mDurationTime.setText(getDurationText(experience.getDuration()));

			if ((experience.getDownloadUrl() != null) &&
					(experience.getDownloadUrl().length() > 0)) {
				addToolButtons(BUTTON_DOWNLOAD);

				// This local shadows the field of the same name, and here it only picks the button
				// image. The completed image is used only when the downloader reports state 2 and
				// no request id is still mapped for the experience.
				boolean disableDownloadButton = true;

				Long downloadID = downloadExperienceIDMap.get(experience.getId());
				// 2 = downloaded
				if (((AndroidClientActivity)this.getGVRContext().getActivity()).
						getMovieDownloader().isExperienceDownloaded(this.getGVRContext().getContext(),
								experience) == 2 && downloadID == null) {
					disableDownloadButton = false;
				}
				updateDownloadButton(!disableDownloadButton);
			}
        }
        else {
			mExperienceTitle.setText("");
			mExperienceDescription.setText("");
			mDurationTime.setText("");
        }
    }

	/**
	 * Takes effect at the next refresh, through addToolButtons. It does not change the button's
	 * current state.
	 */
	public void setDisableDownloadButton(boolean val) {
		disableDownloadButton = val;
	}

    /**
     * Changes only the image: true shows the completed icon, false the plain download icon.
     * Enabled state is untouched, and any failure while loading an image is caught, leaving the
     * previous image.
     */
    private void updateDownloadButton(boolean downloaded) {
    	// set button based on downloaded(true) or not(false)
    	try {
	    	if (downloaded) {
	    		mDownloadButton.setDefaultImage("image://ic_details_download_complete");
	    	}
	    	else {
	    		mDownloadButton.setDefaultImage("image://ic_details_download");
	    	}
    	}
    	catch (Exception e) {
    		
    	}
    }
    
    /**
     * Decides whether the position-change handler fades the play controls. A null experience
     * returns true. Otherwise, third-party auth always allows play. With no stream URL, play needs
     * a completed download. Online, play is allowed. Offline, play needs a completed download or a
     * sideloaded experience. An UPCOMING or FINAL stream status overrides all of this with false.
     */
    private boolean canShowPlayButton(Experience experience) {
    	boolean showPlayButton = false; 
    	if(experience == null) {
    		return true;
    	}
    	
		String experienceURL = null, downloadURL = null;
		// Reads the first video of any type, whereas updatePlayButton reads only CONTENT videos.
		if (experience.getVideos().size() >= 1 && experience.getVideos().get(0) != null) {
			experienceURL = experience.getVideos().get(0).mUrl;
			downloadURL = experience.getVideos().get(0).mDownloadUrl;
		}

		int downloadState = ((AndroidClientActivity)this.getGVRContext().getActivity()).getMovieDownloader().isExperienceDownloaded(this.getGVRContext().getContext(), experience);

		ConnectivityManager cm = (ConnectivityManager)this.getGVRContext().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if(experience.getNeedsThirdPartyAuthentication()) {
			showPlayButton=true;
		} else {
			if(experienceURL == null) {
				if(downloadState == DownloadExperience.DL_COMPLETE) {
					showPlayButton = true;

				} else {
					showPlayButton = false;
				}
			} else if(netInfo != null) {
				showPlayButton = true;
			} else {
				if(netInfo == null) {
					// Offline, this check also enables the download button as a side effect.
					mDownloadButton.setEnabled(true);
				}
				if(downloadState == DownloadExperience.DL_COMPLETE || experience.isSideloadExperience()) {
					showPlayButton = true;
				} else {
					showPlayButton = false;
				}
			}
		}

		String status = experience.getStreamStatus();

		// getStreamStatus must not return null here, since toUpperCase is called on it directly.
		status = status.toUpperCase(Locale.ROOT);
		switch(status)
		{
		case "UPCOMING":
		case "FINAL":
			showPlayButton = false;
			break;
		}
		
		return showPlayButton;
    }
    
    //determine whether the play button should be enabled, and set it accordingly
    private void updatePlayButton(Experience experience)
    {
    	// The play button starts disabled with the normal play image, and a null experience leaves
    	// it that way.
    	boolean enablePlayButton = false;
    	String newTexture = "image://details_button_play";
    	
        if(experience != null) {
        	// Only CONTENT videos count, and the first one supplies both the stream URL and the
        	// download URL.
        	ArrayList<VideoAsset> mContentVideoList = experience.findVideosByType(VideoAsset.VideoType.CONTENT);
        	int contentVideoCnt = mContentVideoList.size();
        	
			String experienceURL = null, downloadURL = null;
			if (contentVideoCnt > 0) {    		
				experienceURL = mContentVideoList.get(0).mUrl;
				downloadURL = mContentVideoList.get(0).mDownloadUrl;
			
			}

			int downloadState = ((AndroidClientActivity)this.getGVRContext().getActivity()).getMovieDownloader().isExperienceDownloaded(this.getGVRContext().getContext(), experience);

			ConnectivityManager cm = (ConnectivityManager)this.getGVRContext().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();

			if(!experience.getNeedsThirdPartyAuthentication())
			{
				if(experienceURL == null) // No content url
				{
					// With no stream URL the download button is disabled, then re-enabled when a
					// download URL exists. Play is possible only from a completed download, which
					// also restores the normal image.
					mDownloadButton.setEnabled(false);
					mDownloadButton.setEnable(false);

					enablePlayButton=false;
					newTexture = "image://details_button_play_disable";
					if ((downloadURL != null)) {
						mDownloadButton.setEnabled(true);
						mDownloadButton.setEnable(true);
					}


					if(downloadState == DownloadExperience.DL_COMPLETE) {
						enablePlayButton = true;
						newTexture = "image://details_button_play";
					} else {
						enablePlayButton = false;
					}
				}
				else if(netInfo != null) // we have connectivity
				{
					enablePlayButton=true;
				}
				else // we need to check the download state
				{
					// Enable the download button
					mDownloadButton.setEnabled(true);

					if(downloadState == DownloadExperience.DL_COMPLETE || experience.isSideloadExperience()) {
						enablePlayButton = true;
					} else {
						mDownloadButton.setEnabled(false);
						enablePlayButton = false;
					}
				}
			}
			else
			{
				//we need to "deal" with third party auth stuff
				enablePlayButton = false;
	            // Every access status other than granted or preview swaps in the login image,
	            // including unknown ones through the default case.
	            String vendorState = experience.getVendorContent().getAccessStatus();

	            switch(vendorState)
	            {
	            case "granted":
	            case "preview":	
	            	// leave defaults
                    break;

	            case "not_authenticated":
	            case "denied":
	            case "pending":
	            default:
	            	// replace texture, leave button enabled
	            	newTexture = "image://details_button_play_login";
	            }

	            // Any experience with a stream URL keeps play enabled whatever its access status,
	            // so pressing it can start the auth flow.
	            if (experienceURL != null) {
	            	enablePlayButton = true;
	            }
			}
			
			String status = experience.getStreamStatus();

			status = status.toUpperCase(Locale.ROOT);
			switch(status)
			{
			// An UPCOMING or FINAL status disables play and shows the disabled image, overriding
			// every branch above.
			case "UPCOMING":
			case "FINAL":
				enablePlayButton = false;
				newTexture = "image://details_button_play_disable";
				break;
			}
        }
        

		// While an auth is in progress the button also stays disabled, whereas setEnable on the
		// button and its shadow follows only the experience's own result.
		mPlayButton.setEnabled(enablePlayButton && !mIsAuthInProgress);
		mPlayButton.setEnable(enablePlayButton);
		mPlayButtonShadow.setEnable(enablePlayButton);

		try {
			mPlayButton.setDefaultImage(newTexture);
		} catch (IOException e) {
			e.printStackTrace();
		}
    
    }
    
    
    
    /**
     * Handles play in order: an experience still downloading opens the progress box, one needing
     * third-party auth starts AuthHandler, and anything else starts the movie.
     */
    public class PlayButtonClickListener implements ButtonView.OnClickListener
    {
    	private boolean processing=false;

    	@Override
		public void onClick(ButtonView objectView) {
    		SoundManager.getInstance().playSound("SelectChannel");
			AnalyticsServerProxy.getInstance().sendUIButtonTap("play", PAGEID);
    	    Experience exp = mDataSource.getCurrentSelection();

			if(exp == null) {
				Log.e(TAG, "Play onClick Experience is null. Selecting "+mDataSource.getSelectedIndex()+" from count of "+mDataSource.getCount());
				return;
			}
			
            //check that download state allows for play
			if( experienceListContainsExperience(downloadingExperiences, exp.getId()))
            {
            	if (dlmBox == null) {
            		dlmBox = DownloadMessageBox.createInstance(ChannelBrowseView.this.getGVRContext());
            		dlmBox.setDismissOnClick(false);
            	}

            	String dialogTitle = getGVRContext().getContext().getString(R.string.dialog_dl_downloading_title);
            	String dialogText  = getGVRContext().getContext().getString(R.string.dialog_dl_currentlydownload_text);
            	String button1     = getGVRContext().getContext().getString(R.string.button_uppercase_manage_downloads);
            	String button2     = getGVRContext().getContext().getString(R.string.button_uppercase_close);
            		
            	// When no request id has arrived yet, the box gets the pending title and
            	// DL_PENDING. It then tracks no real request until onDownloadIDReceived or a
            	// STATUS_PENDING progress event supplies one.
            	Long dlId = downloadExperienceIDMap.get(exp.getId());
            	if (dlId == null) {
            		dialogTitle = getGVRContext().getContext().getString(R.string.dialog_dl_pending_title);
            		dlId = DL_PENDING;
            	}
            	
            	dlmBox.Show(dialogTitle, dialogText,
            					button1, button2, ChannelBrowseView.this);
            	dlmBox.setTitle(dialogTitle);
            	dlmBox.setDownloadID(dlId);
            }
            else if(exp.getNeedsThirdPartyAuthentication())
            {
            	// Locks the carousel and spins the play button until onAuthComplete or
            	// onMovedToForeground clears the flag; onBackPressed ignores back presses
            	// meanwhile.
            	mIsAuthInProgress=true;
            	mExperiencesScrollView.setScrollEnabled(!mIsAuthInProgress);
            	playButtonAnimate(true);

            	AuthHandler authHandler = new AuthHandler(getGVRContext(), ChannelBrowseView.this);
            	authHandler.setPrevScreen("movie_details");
            	authHandler.handleAuth(exp);
            }
            else
            {
            	analyticVideoType = CONTENT_STREAM;
            	
            	if(isExperienceDownloaded(exp)) {
            		analyticVideoType = CONTENT_DOWNLOAD;
            	}
            	startMovie(exp);
            }
		}
    }

    /**
     * State 2 is treated as a completed download, matching the value checked in
     * refreshExperienceFields and onClick.
     */
    private boolean isExperienceDownloaded(final Experience experience)
	{
    	return ((AndroidClientActivity) this.getGVRContext().getActivity()).getMovieDownloader().isExperienceDownloaded(this.getGVRContext().getContext(), experience) == 2;
	}

    /**
     * Recognizes only BUTTON_DOWNLOAD, which counts as present when the button group has a child
     * named DownloadButton; every other value gives false.
     */
    private boolean hasToolButton(int toolButton) {
    	boolean retval = false;
    	
    	switch(toolButton) {
    		case BUTTON_DOWNLOAD:
    			retval = (mButtonGroup.getSceneObjectByName("DownloadButton") != null);
    		break;
    	}
    	
    	return retval;
    }
    
    /**
     * BUTTON_NONE returns early, and only the download bit has an effect. BUTTON_ALL also disables
     * the button, since -1 & 1 is 1.
     */
    private void removeToolButtons(int buttonToolMask)
    {
    	if (buttonToolMask == BUTTON_NONE)
    		return;

    	if ((buttonToolMask & BUTTON_DOWNLOAD) > 0) {
			mDownloadButton.setEnabled(false);
			mDownloadButton.setEnable(false);
		}
    }

    /**
     * Works like removeToolButtons, but the disableDownloadButton field can block the enable.
     */
    private void addToolButtons(int buttonToolMask)
    {
    	if (buttonToolMask == BUTTON_NONE)
    		return;

		// only the download button is handled
    	if ((buttonToolMask & BUTTON_DOWNLOAD) > 0 && !disableDownloadButton) {
			mDownloadButton.setEnabled(true);
			mDownloadButton.setEnable(true);
		}
    }

	/**
	 * Supplies the channel id for select analytics; while it is null, scroll-finished sends no
	 * select events.
	 */
	public void setChannelExperience(Experience channelExperience)
	{
		mChannelExperience = channelExperience;
	}

	public void setExperiences(CachedExperienceArray exp)
	{
		// Without this reset, a new list whose first stop lands close to the old angle would not
		// count as a selection.
		mCurrentAngle = Float.MAX_VALUE; // Set to invalid so that the first item selected notifies when swiped
		// The observer is moved from the old cached array to the new one, so only the current
		// array triggers refreshes. The instanceof check skips plain lists set by the other
		// overload.
		if (mExperiences != null && (mExperiences instanceof CachedExperienceArray)) {
			((CachedExperienceArray)mExperiences).removeMediaSetObserver(mExperiencesUpdatedObserver);
		}

		mExperiences = exp;
		exp.addMediaSetObserver(mExperiencesUpdatedObserver);

		//reset the currently selected item
		mDataSource.setSelectedIndex(0);
		mDataSource.setExperiences(exp);
		mExperiencesScrollView.clear();
		mExperiencesScrollView.refresh();

		getGVRContext().runOnGlThread(new Runnable() {
			@Override
			public void run()
			{
				refreshExperienceFields(false);
			}
		});
	}

	/**
	 * Unlike the cached overload, this one does not reset mCurrentAngle and does not detach the
	 * observer from an earlier cached array.
	 */
	public void setExperiences(ArrayList<Experience> exp)
	{
		mExperiences = exp;

		//reset the currently selected item
		mDataSource.setSelectedIndex(0);
		mDataSource.setExperiences(exp);
		mExperiencesScrollView.clear();
		mExperiencesScrollView.refresh();

		getGVRContext().runOnGlThread(new Runnable() {
			@Override
			public void run()
			{
				refreshExperienceFields(false);
			}
		});
	}
	
	public void setInitialExperience(Experience exp)
	{
		mInitialExperience = exp;
		if( mInitialExperience != null )
		{
			// The index of the first id match; when nothing matches, index ends equal to the list
			// size.
			int index = 0;
			for( Experience i : mExperiences)
			{
				if( i.getId().equals(mInitialExperience.getId()))
					break;
				index++;
			}
			final int scrollTo = index;
			getGVRContext().runOnGlThread(new Runnable() {
				@Override
				public void run() {
					// When rotateLeft reports no movement, no scroll happens, so the
					// restricted-experience refresh is done here directly.
					if(!mExperiencesScrollView.rotateLeft(scrollTo)) {
						refreshExperience(mInitialExperience);
					}
				}
			});

			// Runs at once on the calling thread, before the queued rotation, so the play button
			// shows the initial experience's state right away.
			updatePlayButton(mInitialExperience);
		}
	}
	
	@Override public void onDisappear()
	{
		super.onDisappear();

		mPlayButton.resetSingleAction();
	}
	
	/**
	 * Coming back during an auth cancels it, unlocking the carousel and stopping the spinner.
	 * Otherwise a full redraw picks up any change in connectivity or download state.
	 */
	@Override
	public void onMovedToForeground()
	{
		if(mIsAuthInProgress==true)
		{
			mIsAuthInProgress=false;
			mExperiencesScrollView.setScrollEnabled(true);
			playButtonAnimate(false);
		}
		else
		{
			refreshExperienceFields(true);
		}

        mPlayButton.resetSingleAction();
	}
	
	@Override public void onWillAppear()
	{
		//show the back button
		RootScene rootScene = (RootScene)this.getScene();
		rootScene.showTopLeftBackButton();
		
		// Downloads are restored from the manifest only when none are tracked yet, so repeated
		// appearances do not add duplicates. Completed entries are skipped, and only request ids
		// above zero are mapped.
		ArrayList<DownloadExperience> dlMgrList = 
				((AndroidClientActivity)this.getGVRContext().getActivity()).getManifestManager().getArrayList();
		int listSize = dlMgrList.size();
		boolean setupListener = false;
		if (listSize > 0 && downloadingExperiences.size() == 0) {
			for (int ii = 0; ii < listSize; ii++) {
				DownloadExperience dlExp = dlMgrList.get(ii);
				// 2 = download completed
				if (dlExp.getDownloadState() != DownloadExperience.DL_COMPLETE) {
					setupListener = true;
					downloadingExperiences.add(dlExp.getExperience());
					long dlRequestID = dlExp.getDownloadRequestID();
					if (dlRequestID > 0)
						downloadExperienceIDMap.put(dlExp.getExperience().getId(), dlRequestID);
				}
			}
		}
		
		// When something is still downloading, the progress box is prepared without being shown,
		// and the shared listener is reattached so later callbacks reach this view.
		if (setupListener) {
			setupDownloadMessageBox(false /*prepare, don't show*/);
			if (experienceDownloadListener == null) {
				experienceDownloadListener = this.new ExperienceDownloadListener("ChannelBrowseView_listener");
			}
			((AndroidClientActivity)this.getGVRContext().getActivity()).getMovieDownloader().reconnectListeners(experienceDownloadListener);
		}
		
		
		super.onWillAppear();
	}
	
	/**
	 * Always reports the press as handled. During an auth it does nothing; otherwise it plays a
	 * sound and pops this view.
	 */
	@Override public boolean onBackPressed()
	{
		//do not allow back press when in auth mode
		if(mIsAuthInProgress==true)
		{
			return true;
		}

		SoundManager.getInstance().playSound("Negative1");

		popView();
		return true;
	}

	/**
	 * Passed to a box's popView. After the box is gone it pushes the download manager and
	 * re-enables the back-push animation that was disabled before the pop.
	 */
	public class DownloadManagerShower implements Runnable {
		@Override
		public void run() {
			pushView(mDownloadManagerView);
			getScene().enableMoveBackPushViewAnimation();
		}
	}
	
	/**
	 * Builds a fresh out-of-space box on each run, with an empty first button and a back button,
	 * then re-enables the back-push animation.
	 */
	public class OutOfSpaceShower implements Runnable {
		@Override
		public void run() {
			mbOutOfSpace = MessageBox.createInstance(getGVRContext(), "views/MessageBox_B1Wide.aquino");
    		String dialogTitle = getGVRContext().getContext().getString(R.string.dialog_dl_outofspace_title);
    		String dialogText  = getGVRContext().getContext().getString(R.string.dialog_dl_outofspace_text);
    		String button1     = getGVRContext().getContext().getString(R.string.button_uppercase_back);
    		mbOutOfSpace.Show(MessageBox.MessageBoxStyle.WARNING, dialogTitle, dialogText,
    	        				"", button1, ChannelBrowseView.this);

			getScene().enableMoveBackPushViewAnimation();
		}
	}
	
	/**
	 * Receives download callbacks for every request started or reconnected here. The title is only
	 * stored.
	 */
	public class ExperienceDownloadListener implements MovieDownloader.OnDownloadListener
	{
		String title;

		public ExperienceDownloadListener(String title)
		{
			this.title = title;
		}

		@Override
		public void onDownloadIDReceived(long downloadRequestID, String experienceID) {
			// Capture the download id
			downloadExperienceIDMap.put(experienceID, downloadRequestID);

			if (dlmBox != null)
				dlmBox.setDownloadID(downloadRequestID);
		}
		
		/**
		 * Finds the first experience id mapped to the request id, removes that map entry and the
		 * matching experience from downloadingExperiences, then stops. Stopping right after the
		 * removal means the key iterator is never advanced over the changed map.
		 */
		private void removeID(long id) {
			Iterator<String> expIter = downloadExperienceIDMap.keySet().iterator();
			boolean found = false;
			while (!found && expIter.hasNext()) {
				String expID = expIter.next();
				Long dlID = downloadExperienceIDMap.get(expID);
				if (dlID != null && dlID == id) {
					downloadExperienceIDMap.remove(expID);
					
					// remove the experience from the downloading experiences list
					int size = downloadingExperiences.size();
					boolean expDeleted = false;
					for (int jj = 0; !expDeleted && jj < size; jj++) {
						Experience exp = downloadingExperiences.get(jj);
						if( exp.getId().compareTo(expID) == 0) {
							downloadingExperiences.remove(exp);
							expDeleted = true;
						}
					}
					found = true;
				}
			}
		}

		@Override
		public void onOutOfSpace(long downloadRequestID, String experienceID) {
			Log.e("**--**", "Not enough space to download: " + experienceID);
			// remove the entry from the downloadExperienceIDMap
			removeID(downloadRequestID);
			
			updateDownloadButton(false);
			
			boolean dlInProgress = ((AndroidClientActivity)getGVRContext().getActivity()).getMovieDownloader().isDownloading();
			if (!dlInProgress)
				((AndroidClientActivity)getGVRContext().getActivity()).showDownloadingIndicator(false /*show*/);

			ChannelBrowseView.this.getScene().disableMoveBackPushViewAnimation();
			dlmBox.popView(new OutOfSpaceShower());
		}
		
		@Override
		public void onDownloadComplete(long downloadRequestID, String experienceID) {
			if (dlmBox != null) {
				long dlId = dlmBox.getDownloadID();
				if (dlId == downloadRequestID) {
					dlmBox.setProgressComplete();
				}
			}

			Experience exp = mDataSource.getCurrentSelection();
			
			Long id = downloadExperienceIDMap.get(exp.getId());
			// This runs before removeID, because the check needs the map entry that removeID
			// deletes.
			if (id != null && id == downloadRequestID) {
				updatePlayButton(exp);
				updateDownloadButton(true);
				
				// analytics
				AnalyticsServerProxy.getInstance().sendDownloadComplete(exp.getId());
			}


			// remove the id from the downloadExperienceIDMap
			removeID(downloadRequestID);
			
			boolean dlInProgress = ((AndroidClientActivity)getGVRContext().getActivity()).getMovieDownloader().isDownloading();			
			if (!dlInProgress)
				((AndroidClientActivity)getGVRContext().getActivity()).showDownloadingIndicator(false /*show*/);
		}

		@Override
		public void onCancel(long downloadRequestID) {
			// remove the id from the downloadExperienceIDMap
			removeID(downloadRequestID);
			updateDownloadButton(false);
			
			boolean dlInProgress = ((AndroidClientActivity)getGVRContext().getActivity()).getMovieDownloader().isDownloading();			
			if (!dlInProgress)
				((AndroidClientActivity)getGVRContext().getActivity()).showDownloadingIndicator(false /*show*/);
		}

		@Override
		public void onProgress(long downloadRequestID, String experienceID,
				long downloadBytes, long totalBytes, int state, int reason) {
			// Only two states act. STATUS_PENDING points the progress box at the request, and
			// STATUS_RUNNING updates its maximum and progress if it follows this id. The other
			// states and reasons change nothing.
			switch (state) {
			case DownloadManager.STATUS_FAILED:
				switch (reason) {
				case DownloadManager.ERROR_CANNOT_RESUME:
				case DownloadManager.ERROR_DEVICE_NOT_FOUND:
				case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
				case DownloadManager.ERROR_FILE_ERROR:
				case DownloadManager.ERROR_HTTP_DATA_ERROR:
				case DownloadManager.ERROR_INSUFFICIENT_SPACE:
				case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
				case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
				case DownloadManager.ERROR_UNKNOWN:

					break;
				}
				break;
			case DownloadManager.STATUS_PAUSED:

				break;
			case DownloadManager.STATUS_PENDING:
				if (dlmBox != null)
					dlmBox.setDownloadID(downloadRequestID);
				break;
			case DownloadManager.STATUS_RUNNING:
				if (dlmBox != null) {
					long dlId = dlmBox.getDownloadID();
					if (dlId == downloadRequestID) {
						dlmBox.setMaxValue(totalBytes);
						dlmBox.setProgress(downloadBytes);
					}
				}
				break;
			case DownloadManager.STATUS_SUCCESSFUL:

				break;
			}

			switch (reason) {
			case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
			case DownloadManager.PAUSED_UNKNOWN:
			case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
			case DownloadManager.PAUSED_WAITING_TO_RETRY:
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads the user's Wi-Fi-only download setting; with no stored value the default is true, so
	 * Wi-Fi is required.
	 */
	private boolean checkDownloadWifiOnly() {
		String preferenceFileKey = getGVRContext().getContext().getString(R.string.preference_file_key);
		SharedPreferences settings = getGVRContext().getContext().getSharedPreferences(preferenceFileKey, Context.MODE_PRIVATE);

		return settings.getBoolean("DownloadWifiOnly", true); // default value is true
	}

	@Override
	public void onClick(ButtonView objectView) {
		if (objectView == mDownloadButton) {
			// ensure the experience is valid before clicking on the download
			Experience exp = mDataSource.getCurrentSelection();
			if (exp != null) {
				Long id = downloadExperienceIDMap.get(exp.getId());
				MovieDownloader dlMgr = ((AndroidClientActivity)this.getGVRContext().getActivity()).getMovieDownloader(); 
				boolean downloaded = (dlMgr.isExperienceDownloaded(this.getGVRContext().getContext(), exp) == 2);
				if (id == null && downloaded) {
					mbComplete = MessageBox.createInstance(this.getGVRContext(), "views/MessageBox_B1Wide.aquino");
					mbComplete.setDismissOnClick(false);
					String dialogTitle = getGVRContext().getContext().getString(R.string.dialog_dl_complete_title);
					String dialogText  = getGVRContext().getContext().getString(R.string.dialog_dl_complete_text);
					String button1     = getGVRContext().getContext().getString(R.string.button_uppercase_manage_downloads);
					String button2     = getGVRContext().getContext().getString(R.string.button_uppercase_close);
					mbComplete.Show(MessageBox.MessageBoxStyle.SUCCESS, dialogTitle, dialogText,
			        				button1, button2, ChannelBrowseView.this);
				}
				else if (id != null && (id.longValue() != DL_COMPLETE)&&(id.longValue()!=DL_PENDING)) {
					dlmBox.setDownloadID(id);
					dlmBox.setProgress(0);
					pushView(dlmBox);
				}
				else if (id == null) {
					// The check looks only at whether Wi-Fi is switched on, through
					// WifiManager.isWifiEnabled, not at which network is active.
					WifiManager wifiService = (WifiManager) this.getGVRContext().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					boolean wifiOnlyPreference = checkDownloadWifiOnly();
					boolean wifiEnabled = wifiService.isWifiEnabled();
					
					if ( wifiOnlyPreference && ! wifiEnabled ) {
						if (mbWifiOnly == null) {
							mbWifiOnly = MessageBox.createInstance(this.getGVRContext(), "views/MessageBox_B2Wide.aquino");
							mbWifiOnly.setDismissOnClick(false);
						}
			    		String dialogTitle = getGVRContext().getContext().getString(R.string.dialog_dl_wifionly_title);
			    		String dialogText  = getGVRContext().getContext().getString(R.string.dialog_dl_wifionly_text);
			    		String button1     = getGVRContext().getContext().getString(R.string.button_uppercase_close);
			    		String button2     = getGVRContext().getContext().getString(R.string.button_uppercase_manage_downloads);
			    		mbWifiOnly.Show(MessageBox.MessageBoxStyle.INFORMATION, dialogTitle, dialogText,
			    	        				button1, button2, ChannelBrowseView.this);
			    		return;
					}

					// The progress box is shown before the download starts, so listener callbacks
					// that arrive early find it.
					setupDownloadMessageBox(true /*prepare and show*/);
					
					RootScene rootScene = (RootScene)this.getScene();
					if (!rootScene.isShowingDownloadIcon()) {
						rootScene.showDownloading();
					}
					
					// Added before download() so that pressing play at once shows the pending
					// dialog; the request id arrives later through onDownloadIDReceived.
					downloadingExperiences.add(exp);

					if (experienceDownloadListener == null) {
						experienceDownloadListener = this.new ExperienceDownloadListener("ChannelBrowseView_listener");
					}

					AnalyticsServerProxy.getInstance().sendDownloadStart(exp.getId());
					((AndroidClientActivity)this.getGVRContext().getActivity()).getMovieDownloader().download(exp, experienceDownloadListener);
				}
			}
		}
		AnalyticsServerProxy.getInstance().sendUIButtonTap("download", PAGEID);
	}

	/**
	 * When only preparing, an existing box is kept; showing always builds a new box. Either way
	 * the texts and buttons are the downloading ones.
	 */
	private void setupDownloadMessageBox(boolean show_prepare)
	{
		if (dlmBox != null) {
			if (!show_prepare)
				return;
		}

		dlmBox = DownloadMessageBox.createInstance(this.getGVRContext());
		dlmBox.setDismissOnClick(false);

		String dialogTitle = getGVRContext().getContext().getString(R.string.dialog_dl_downloading_title);
		String dialogText  = getGVRContext().getContext().getString(R.string.dialog_dl_downloading_text);
		String button1     = getGVRContext().getContext().getString(R.string.button_uppercase_manage_downloads);
		String button2     = getGVRContext().getContext().getString(R.string.button_uppercase_close);
		if (show_prepare)
		dlmBox.Show(dialogTitle, dialogText,
						button1, button2, ChannelBrowseView.this);
		else
		dlmBox.prepare(dialogTitle, dialogText,
						button1, button2, ChannelBrowseView.this);
	}
	
	
	private void startMovie(final Experience experience)
	{
		// The current scene's root is disabled at once, and the movie scene is built and pushed
		// later on the framework thread with the whole experience list.
		SceneManager.getCurrentScene().getRootNode().setEnable(false);
		this.getGVRContext().runOnTheFrameworkThread(new Runnable() {
			@Override
			public void run()
			{
				NextUpHandler.incrementExperienceShown();

				MoviePlayerScene movieScene = new MoviePlayerScene(getGVRContext(), ChannelBrowseView.PAGEID);

				movieScene.setUsesPlaybackControls(experience.getSupportsPlayControls());
				movieScene.setExperience(experience);
				movieScene.setExperienceList(mDataSource.mExperiences);
				CursorManager.getInstance().requestDropCursor();
				pushScene(movieScene);
			}
		});
		// Navigation analytics are sent right away, without waiting for the queued scene push.
		AnalyticsServerProxy.getInstance().sendUINavigation("movie_details", "movie_player", experience!= null ? experience.getId(): null);
	}

    /**
     * Formats a duration in seconds. From two hours up it rounds to quarter hours: 8100 gives "
     * 2.25" (%5.2f pads to five characters), 9000 gives " 2.5", and 10600 rounds up to "3". Below
     * that it shows minutes, and a one-hour window of 3570 to 3629 seconds shows as one hour.
     */
    private String getDurationText(long duration) {
    	String text = "ERROR";
    	final long secondsPerHour = 3600;
    	Context context = this.getGVRContext().getContext();
    	
    	if (duration >= 2 * secondsPerHour) {
    		// whole hours and the remaining fraction of an hour, rounded to quarters
    		float hours = (float) ((int) (duration / (float) secondsPerHour));
    		float fraction = (duration % secondsPerHour) / (float) secondsPerHour;

        	String remains;
    		if (fraction >= 7.0f / 8.0f) {
    			remains = String.valueOf((int)(hours + 1.0f));
    		}
    		else if (fraction >= 5.0f / 8.0f) {
    			// String.format without a Locale uses the default locale, so the decimal separator
    			// may be a comma.
    			remains = String.format("%5.2f", hours + (3.0f / 4.0f));
    		}
    		else if (fraction >= 3.0f / 8.0f) {
    			remains = String.format("%4.1f", hours + (1.0f / 2.0f));
    		}
    		else if (fraction >= 1.0f / 8.0f) {
    			remains = String.format("%5.2f", hours + (1.0f / 4.0f));
    		}
    		else {
    			remains = String.valueOf((int) hours);
    		}

    		text = context.getString(R.string.duration_hours_caps, remains);
    	}
    	else if (90l <= duration && duration < 2 * secondsPerHour) {
    		// about one hour shows as "1 hour", otherwise rounded to full minutes
    		if (3570l <= duration && duration < 3630l) {
    			text = context.getString(R.string.duration_hour_caps, 1);
    		} 
    		else {
    			int minutes = ((int) (duration / 60));
    			int seconds = (int) (duration % 60);

        		// Minutes round half up on the leftover seconds: 125 seconds gives 2, while 150
        		// and 90 give 3 and 2.
        		text = context.getString(R.string.duration_minutes_caps, (seconds < 30 ? 0 : 1) + minutes);
        	}
    	}
    	// exactly one minute
    	else if (60l <= duration && duration < 90l) {
    		text = context.getString(R.string.duration_minute_caps, String.valueOf(1));
    	}
    	// full seconds
    	else if (2l <= duration && duration < 60l) {
    		text = context.getString(R.string.duration_seconds_caps, (int) duration);
    	}
    	else if (duration == 1) {
    		text = context.getString(R.string.duration_second_caps, 1);
    	}
    	else if (duration == -1) {
    		text = context.getString(R.string.duration_live);
    	}
    	else {
    		// Zero and negative values other than -1 show as a single space rather than the
    		// "ERROR" default.
    		text = " ";
    	}
    	
    	return text;
    }

	@Override
	public void onAuthComplete(Experience returnedExperience)
	{
		if (mDataSource != null) {
			Experience curExperience = mDataSource.getCurrentSelection();

			//so long as we have an experience, and it's identical
			//to the one we got the callback with
			if (curExperience.getId().contentEquals(returnedExperience.getId())) {
				mIsAuthInProgress=false;
				mExperiencesScrollView.setScrollEnabled(!mIsAuthInProgress);
				playButtonAnimate(false);

				refreshExperienceFields(false);

				// A non-auth experience keeps the empty status, which falls to the default case,
				// so no movie starts.
				String vendorState = new String("");
				if(curExperience.getNeedsThirdPartyAuthentication())
				{
					vendorState = curExperience.getVendorContent().getAccessStatus();
				}

				switch(vendorState)
				{
					case "granted":
					case "preview":
						/* try to open the movie */
						startMovie(curExperience);
						break;

					case "not_authenticated":
					case "denied": 
					case "pending":
					default:
						break;
				}
			}
		}
	}


	@Override
	public void onButton1Clicked(MessageBox box) {
		String screenID = "downloading";
		String buttonID = "manage_downloads";
		if ((box == dlmBox) || (box == mbComplete)) {
    		if (box == mbComplete) {
    			screenID = "download_complete";
    			buttonID = "manage_downloads";
    		}
    		try {
				// navigate to downloads
				if (mDownloadManagerView == null) {
					mDownloadManagerView = (DownloadManagerView) ViewFactory.loadFromAssetFile(this.getGVRContext(), "views/DownloadManagerView.aquino");
				}
				this.getScene().disableMoveBackPushViewAnimation();
				box.popView(this.new DownloadManagerShower());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		else if (box == mbWifiOnly){
			screenID = "dl_wifi_only_warning";
			buttonID = "close";
			box.popView();
		}
		
		AnalyticsServerProxy.getInstance().sendUIButtonTap(buttonID, screenID);
	}

	@Override
	public void onButton2Clicked(MessageBox box) {
		String screenID = "downloading";
		String buttonID = "close";
		if ((box == dlmBox) || (box == mbComplete)) {
			if (box == mbComplete) {
				screenID = "download_complete";
				buttonID = "close";
			}
			box.popView();
		}
		else if(box == mbOutOfSpace) {
			screenID = "out_of_space_warning";
			buttonID = "back";
		}
		else if (box == mbWifiOnly) {
			screenID = "dl_wifi_only_warning";
			buttonID = "manage_downloads";
			try {
				// navigate to downloads
				if (mDownloadManagerView == null) {
					mDownloadManagerView = (DownloadManagerView) ViewFactory.loadFromAssetFile(this.getGVRContext(), "views/DownloadManagerView.aquino");
				}
				this.getScene().disableMoveBackPushViewAnimation();
				box.popView(this.new DownloadManagerShower());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		AnalyticsServerProxy.getInstance().sendUIButtonTap(buttonID, screenID);
	}
}
