/*
 * Shows a promoted experience as a dialog with a thumbnail, masthead, description, tip, and watch
 * and cancel buttons. It also runs a gaze-driven swap between a strip of thumb bumps and a message
 * box. Entering the message hit box starts the slide-up animations, and the finished() callback
 * chains them into a cross-fade; leaving runs the reverse fade and then a slide-down through the
 * same callback. Watch reaches startMovie either directly or after an experience refresh and a
 * possible third-party authorization through onResult and onAuthComplete. setExperience must run
 * before setPromoData and before the view comes to the foreground, since both read mExperience.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.AndroidClientActivity;
import com.selrerel.androidclient.AuthHandler;
import com.selrerel.androidclient.MoviePlayerScene;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.RootScene;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.Experience;
import com.selrerel.serverapi.SelreRelServerProxy;
import com.selrerel.serverapi.ThumbnailAsset;
import com.selrerel.serverapi.VideoAsset;
import com.selrerel.serverapi.serialization.ResultMetadata;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.TextButtonView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;

import java.util.ArrayList;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRSceneObject;
import org.gearvrf.animation.GVRAnimation;
import org.gearvrf.animation.GVRInterpolator;
import org.gearvrf.animation.GVROnFinish;
import org.gearvrf.animation.GVROpacityAnimation;
import org.gearvrf.animation.GVRPositionAnimation;
import org.gearvrf.animation.GVRScaleAnimation;

public class HeroDialogView extends View implements ButtonView.OnClickListener, View.OnEnterListener, View.OnLeaveListener, GVROnFinish,
        AuthHandler.AuthClient, SelreRelServerProxy.OnExperienceResult {
	
    /**
     * Page identifier sent with each analytics call here, and passed to the movie scene and to
     * AuthHandler as the previous screen.
     */
    private static final String PAGEID = "hero_dialog";

	private Experience mExperience;
    /**
     * Stream type recorded on a Watch tap; startMovie's runnable hands it to the player scene once
     * and then resets it to null.
     */
    private String analyticVideoType = null;
    private static String CONTENT_STREAM = "streaming";
    private static String CONTENT_DOWNLOAD = "download";

	private ImageView mMasthead;
	private TextView mMastheadText;
	private ImageView mThumbnail;
	private ImageView mRedbar;
	private TextView mDescription;
	private TextView mTip;
	private TextButtonView mWatchButton;
	private TextButtonView mCancelButton;
	private ImageView mMessageBG;
	private TextButtonView mMessageHitBox;
	private TextButtonView mThumbBumpHitBox;
	private ImageView mBottomShadow;
	private ImageView mThumbBumps;

	private GVROpacityAnimation thumbFadeInAnim;
	private GVROpacityAnimation messageFadeInAnim;
	
	private GVRPositionAnimation shadowSlideUpAnim;
	private GVRScaleAnimation shadowScaleUpAnim;
	private GVRPositionAnimation thumbSlideUpAnim;
	private GVRPositionAnimation thumbSlideDownAnim;
	private GVRSceneObject thumbSlideDownTarget;

	public static final float SLIDE_DURATION = 0.25f;
	
	/**
	 * Y values for the raised (banner open) and lowered states; the slide-down interpolator scales
	 * the up values toward zero, which matches the down values.
	 */
	private static final float thumbBumpUpPosY = 0.536289f;
	private static final float thumbBumpDownPosY = 0.0f;	
	private static final float shadowUpPosY = 0.270160f;
	private static final float shadowDownPosY = 0.000000f;
	private static final float shadowScaleUpY = 0.603633f;
	private static final float shadowScaleDownY = 0.072436f;

	public HeroDialogView(GVRContext context, JsonObject descriptor) {
		super(context, descriptor);

		// The descriptor must supply each named child with the matching control type, because
		// every lookup is cast directly.
		mMasthead = (ImageView) findChildByName("masthead");
		mMastheadText = (TextView) findChildByName("masthead_text");
		mThumbnail = (ImageView) findChildByName("Thumbnail");
		mRedbar = (ImageView) findChildByName("redbar");
		mDescription = (TextView) findChildByName("experienceDesc");
		mTip = (TextView) findChildByName("experienceTip");
		mTip.enableEllipsize(3);
		mWatchButton = (TextButtonView) findChildByName("watchNowButton");
		mCancelButton = (TextButtonView) findChildByName("cancelButton");
        mWatchButton.setOnClickListener(this);
        mWatchButton.resetSingleAction();
        mCancelButton.setOnClickListener(this);
        mCancelButton.resetSingleAction();

		mMessageBG = (ImageView) findChildByName("messageBG");
		mMessageHitBox = (TextButtonView) findChildByName("messageHitBox");
		mMessageHitBox.setOnEnterListener(this);
		mMessageHitBox.setOnLeaveListener(this);
		mDescription.enableEllipsize(4);

		GVRSceneObject view = (GVRSceneObject) findChildByName("thumbBumpHitBox");
		mThumbBumpHitBox = (TextButtonView) view;
		mBottomShadow = (ImageView) findChildByName("bottomShadow");
		// Raising moves the shadow to shadowUpPosY and stretches it to 1.95 by shadowScaleUpY in
		// parallel with thumbSlideUpAnim, which is the only one of the three that reports
		// completion.
		shadowSlideUpAnim = new GVRPositionAnimation(mBottomShadow, SLIDE_DURATION, 0, shadowUpPosY, 0.105f);
		shadowScaleUpAnim = new GVRScaleAnimation(mBottomShadow, SLIDE_DURATION, 1.95f, shadowScaleUpY, 1.0f);

		mThumbBumps = (ImageView) findChildByName("thumbBumps");
		
		thumbSlideUpAnim =  new GVRPositionAnimation(mThumbBumps, SLIDE_DURATION, 0, thumbBumpUpPosY, 0.105f);
		thumbSlideUpAnim.setOnFinish(this);
		
		// the slide-down animation drives the thumb bumps through its interpolator, not its target
		thumbSlideDownTarget = new GVRSceneObject(getGVRContext());
		// The animation still needs a target, so a fresh scene object that is never added to the
		// scene absorbs its position updates; only its 0.25 s timing and finished callback matter.
		thumbSlideDownAnim =  new GVRPositionAnimation(thumbSlideDownTarget, SLIDE_DURATION, 0, thumbBumpUpPosY,  0.105f);
		thumbSlideDownAnim.setOnFinish(this);
		
		thumbSlideDownAnim.setInterpolator(new ThumbSlideDownInterpolator());

		tFadeInInterpolator = new ThumbFadeInInterpolator();
		// Both fades nominally take the hit box's opacity to 1, but their interpolators set each
		// piece's opacity every frame, so the thumb bumps and the message cross-fade in opposite
		// directions.
		thumbFadeInAnim = new GVROpacityAnimation(mThumbBumpHitBox, SLIDE_DURATION, 1);
		thumbFadeInAnim.setInterpolator(tFadeInInterpolator);
		thumbFadeInAnim.setOnFinish(this);
		
		messageFadeInAnim = new GVROpacityAnimation(mMessageHitBox, SLIDE_DURATION, 1);
		mFadeInInterpolator = new MessageFadeInInterpolator();
		messageFadeInAnim.setInterpolator(mFadeInInterpolator);
		messageFadeInAnim.setOnFinish(this);

		// Starts in the closed state, with the thumb bumps attached and the message pieces
		// detached from their hit box.
		hideMessageBox();
	}

	@Override public void onWillAppear() {
		// Assumes the hosting scene is a RootScene; the back button shows only while this dialog
		// is up and is hidden again in onWillDisappear.
		super.onWillAppear();
        ((RootScene)getScene()).showTopLeftBackButton();
	}

	@Override public void onWillDisappear()
	{
		super.onWillDisappear();
        ((RootScene)getScene()).hideTopLeftBackButton();

		thumbSlideDownTarget = null;
	}

    /**
     * Re-arms both buttons on every return to the foreground, since Watch is disabled when tapped.
     * It then disables Watch again when the first CONTENT video has no URL, for example with an
     * empty asset list or an empty mUrl.
     */
    @Override public void onMovedToForeground() 
    {
        mWatchButton.setEnabled(true);
        mWatchButton.resetSingleAction();
        mCancelButton.setEnabled(true);
        mCancelButton.resetSingleAction();

        ArrayList<VideoAsset> videoAssets = mExperience.findVideosByType(VideoAsset.VideoType.CONTENT);
        String url = null;
        if (videoAssets.size() > 0)
            url = videoAssets.get(0).mUrl;
        //disable button if no content url is available.
        if (url == null || url.length() == 0)
        {
            mWatchButton.setEnabled(false);
            mWatchButton.setEnable(false);
        }
    }

	/**
	 * Stores the experience for later calls and loads its landscape thumbnail; when there is none,
	 * the thumbnail image is left untouched.
	 */
	public void setExperience(Experience experience)	{
		this.mExperience = experience;
		ThumbnailAsset asset = experience.findThumbnailAssetForAspectRatio(Experience.ThumbnailAspectRatio.LANDSCAPE);
		if (asset != null)
			mThumbnail.setImage(asset.getUrl());
	}

	/**
	 * Reads mExperience for the masthead, so setExperience must come first. BLINKTYPE_LIVE gets
	 * the live image and caption, and any other blink type gets the featured ones.
	 */
	public void setPromoData(SelreRelServerProxy.PromoData data)
	{
		mDescription.setText(data.paragraphText);
		mTip.setText(data.subText);
		mWatchButton.setText(data.buttonText);
		mCancelButton.setText(data.cancelText);
		
		String mastheadText;
		int mastheadImage;
		
		if (mExperience.getBlinkType() == Experience.BLINKTYPE_LIVE)
		{
			mastheadImage = R.drawable.hero_masthead_live;
			mastheadText = "LIVE EVENT IN PROGRESS";
		}
		else
		{
			mastheadImage = R.drawable.hero_masthead_featured;
			mastheadText = "FEATURED";
		}

		mMasthead.setImage(mastheadImage);
		mMastheadText.setText(mastheadText);
	}
	
	/**
	 * These four helpers show and hide pieces by attaching them to or detaching them from their
	 * hit box, not by toggling visibility.
	 */
	private void hideThumbBumps() {
		mThumbBumpHitBox.removeChildObject(mBottomShadow);
		mThumbBumpHitBox.removeChildObject(mThumbBumps);
	}

	private void showThumbBumps()	{
		mThumbBumpHitBox.addChildObject(mBottomShadow);
		mThumbBumpHitBox.addChildObject(mThumbBumps);
	}
	
	private void hideMessageBox() {
		mMessageHitBox.removeChildObject(mDescription);
		mMessageHitBox.removeChildObject(mMessageBG);
		mMessageHitBox.removeChildObject(mRedbar);
	}

	private void showMessageBox()	{
		mMessageHitBox.addChildObject(mDescription);
		mMessageHitBox.addChildObject(mMessageBG);
		mMessageHitBox.addChildObject(mRedbar);
	}

	/**
	 * Watch logs the tap and records streaming or download (download when the downloader returns 2
	 * for this experience). It disables itself so a second tap cannot start another request. It
	 * then either refetches the experience, continuing in onResult or onError, or starts playback
	 * at once. Cancel pops the dialog before logging.
	 */
	@Override public void onClick(ButtonView buttonView)
	{
	    if (buttonView == mWatchButton)
	    {
            AnalyticsServerProxy.getInstance().sendUIButtonTap("watch_now", PAGEID);
            analyticVideoType = CONTENT_STREAM;
            if(((AndroidClientActivity)getGVRContext().getActivity()).getMovieDownloader().isExperienceDownloaded(getGVRContext().getContext(), mExperience) == 2)
            {
                analyticVideoType = CONTENT_DOWNLOAD;
            }

            mWatchButton.setEnabled(false);
            if (this.mExperience.getNeedsThirdPartyAuthentication()){
                SelreRelServerProxy.getInstance().getExperience(mExperience.getId(), this);
            }
            else
                startMovie();
        }
	    else if (buttonView == mCancelButton)
	    {

            SceneManager.getCurrentScene().popView();
            AnalyticsServerProxy.getInstance().sendUIButtonTap("cancel", PAGEID);
        }
	}

	//Check authentication before playing the movie (Third party only)
    public void onResult(Experience experience, ResultMetadata metdata)
    {
        // Only the refreshed experience's vendor status is checked: granted or preview plays at
        // once, and any other value hands the stored mExperience to a new AuthHandler with this
        // dialog as its client.
        String accessStatus = experience.getVendorContent().getAccessStatus();
        if (accessStatus.equals("granted") || accessStatus.equals("preview")){
            startMovie();
        }else {
            AuthHandler authHandler = new AuthHandler(getGVRContext(), this);
            authHandler.setPrevScreen(PAGEID);
            authHandler.handleAuth(this.mExperience);
        }
    }

    /**
     * Server lookup failed, so an error box with localized title, message and close label is
     * shown; no other state changes here.
     */
    public void onError()
    {
        String ok = getGVRContext().getContext().getString(R.string.button_uppercase_close);
        String message = getGVRContext().getContext().getString(R.string.cannot_find_server);
        String title = getGVRContext().getContext().getString(R.string.cannot_find_server_title);

        MessageBox.createInstance(getGVRContext()).Show(MessageBox.MessageBoxStyle.ERROR,title,message,"",ok,null);
    }
    public void onAuthComplete(Experience exp)  {
        // The status stays empty, and playback is skipped, unless the experience needs third-party
        // auth and its vendor status is granted or preview; Watch is re-enabled in every case so
        // the user can retry.
        String accessStatus = "";
        if (exp.getNeedsThirdPartyAuthentication())
            accessStatus = exp.getVendorContent().getAccessStatus();
        if (accessStatus.equals("granted") || accessStatus.equals("preview"))
            startMovie();
        this.mWatchButton.setEnabled(true);
    }

    private void startMovie()
    {
        // Pops the dialog first, then builds and pushes the player scene on the framework thread;
        // the navigation event below is sent without waiting for that runnable.
        SceneManager.getCurrentScene().popView();

        getGVRContext().runOnTheFrameworkThread(new Runnable()
        {
            @Override
            public void run()
            {
                MoviePlayerScene scene = new MoviePlayerScene(getGVRContext(), PAGEID);
                scene.setUsesPlaybackControls(mExperience.getSupportsPlayControls());
                scene.setExperience(mExperience);
                if (analyticVideoType != null)
                {
                    scene.setStreamType(analyticVideoType);
                    analyticVideoType = null;
                }
                pushScene(scene);
            }
            }
        );
        AnalyticsServerProxy.getInstance().sendUINavigation(PAGEID, "movie_player", mExperience.getId());
    }

    /**
     * Gaze entering the message area opens the banner by sliding the thumb bumps and shadow up
     * while the shadow stretches; reset lets each animation replay from its start, and the message
     * appears only once thumbSlideUpAnim finishes.
     */
    @Override public void onEnter(final View view) {
		if (view == mMessageHitBox)	{
			// open the drop banner
			thumbSlideUpAnim.reset();
			thumbSlideUpAnim.start(getGVRContext().getAnimationEngine());
			shadowSlideUpAnim.reset();
			shadowSlideUpAnim.start(getGVRContext().getAnimationEngine());
			shadowScaleUpAnim.reset();
			shadowScaleUpAnim.start(getGVRContext().getAnimationEngine());
		}
	}

	@Override public void onLeave(final View view)
	{
		if (view == mMessageHitBox)
		{
			// Reattaches the thumb bumps before fading them in, because the message fade-in's
			// finish detaches them.
			showThumbBumps();
			thumbFadeInAnim.reset();
			thumbFadeInAnim.start(getGVRContext().getAnimationEngine());
		}
	}

	/**
	 * Open chain: slide-up finishes, the message is attached and faded in, then the thumb bumps
	 * are detached. Close chain: thumb fade-in finishes, the message is detached and the
	 * slide-down runs, then the thumb bumps are reattached and the hit box is enabled.
	 */
	@Override public void finished(GVRAnimation anim)
	{
		if (anim == thumbSlideUpAnim)
		{
			showMessageBox();
			messageFadeInAnim.reset();
			messageFadeInAnim.start(getGVRContext().getAnimationEngine());
		}
		else if (anim == thumbSlideDownAnim)
		{
			showThumbBumps();
			mThumbBumpHitBox.setEnabled(true);
		}
		else if (anim == thumbFadeInAnim)
		{
			hideMessageBox();
			thumbSlideDownAnim.reset();
			thumbSlideDownAnim.start(getGVRContext().getAnimationEngine());
		}
		else if (anim == messageFadeInAnim)	{
			hideThumbBumps();
		}
	}
	
	/**
	 * Moves the real objects from their up values toward zero as ratio goes from 0 to 1, and
	 * returns ratio unchanged for the placeholder. At ratio 0.5, thumb y = 0.536289 × 0.5 ≈ 0.268,
	 * shadow y ≈ 0.135, and shadow scale y = 0.072436 + 0.531197 × 0.5 ≈ 0.338.
	 */
	public class ThumbSlideDownInterpolator implements GVRInterpolator
	{
        @Override
		public float mapRatio(float ratio)
    	{
        float invRatio = 1f - ratio;
    	mThumbBumps.getTransform().setPositionY(thumbBumpUpPosY * invRatio);
    	mBottomShadow.getTransform().setPositionY(shadowUpPosY * invRatio);
    	mBottomShadow.getTransform().setScaleY(shadowScaleDownY + ((shadowScaleUpY - shadowScaleDownY) * invRatio));
        return ratio;
    	}
    }

    private MessageFadeInInterpolator mFadeInInterpolator;
	/**
	 * Each frame the shadow and thumb bumps take 1 − ratio and the message background, description
	 * and red bar take ratio; at ratio 0.25 the thumb pieces sit at 0.75 and the message pieces at
	 * 0.25.
	 */
	public class MessageFadeInInterpolator implements GVRInterpolator
	{
		@Override
		public float mapRatio(float ratio)
		{
			float invRatio = 1f - ratio;
			mBottomShadow.getMaterial().setOpacity(invRatio);
			mThumbBumps.getMaterial().setOpacity(invRatio);
			mMessageBG.getMaterial().setOpacity(ratio);
			mDescription.setAlpha(ratio);
			mRedbar.getMaterial().setOpacity(ratio);
			return ratio;
		}
	}

	private ThumbFadeInInterpolator tFadeInInterpolator;
	/**
	 * Fades only the shadow and thumb bumps, from 1 down to 0 as ratio rises, and leaves the
	 * message pieces alone.
	 */
	public class ThumbFadeOutInterpolator implements GVRInterpolator
	{
        @Override
		public float mapRatio( float ratio)
		{
		float invRatio = 1f - ratio;
		mBottomShadow.getMaterial().setOpacity(invRatio);
		mThumbBumps.getMaterial().setOpacity(invRatio);
		return ratio;
		}
	}

	/**
	 * Mirror of MessageFadeInInterpolator: the thumb pieces take ratio and the message pieces 1 −
	 * ratio, so both sets are half visible at 0.5.
	 */
	public class ThumbFadeInInterpolator implements GVRInterpolator
	{
        @Override
		public float mapRatio(float ratio)
		{
		mBottomShadow.getMaterial().setOpacity(ratio);
		mThumbBumps.getMaterial().setOpacity(ratio);
		float invRatio = 1f - ratio;
		mMessageBG.getMaterial().setOpacity(invRatio);
		mDescription.setAlpha(invRatio);
		mRedbar.getMaterial().setOpacity(invRatio);
		return ratio;
		}
	}
}
