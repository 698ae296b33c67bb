/*
 * Overlay shown while an ad plays: it shows the next experience's landscape thumbnail, counts down
 * until skipping is allowed, then switches to the ad's remaining time. The caller calls
 * setExperience before each ad to clear the stored duration, then updateCountdown on every tick
 * with the remaining time; the first value seen becomes the ad's duration. isSkippable reports
 * whether the wait phase has ended, and setOnSkipClickListener can replace this view as the skip
 * button's listener.
 */
package com.selrerel.views;

import android.util.Log;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.AssetManager;
import com.selrerel.androidclient.Configuration;
import com.selrerel.androidclient.R;
import com.selrerel.serverapi.Experience;
import com.selrerel.serverapi.ThumbnailAsset;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageButtonView;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRTexture;

public class SkipAdvertView extends View implements ButtonView.OnClickListener, AssetManager.AssetManagerClient {

	/**
	 * Number of countdown units after the ad starts before the skip wait ends.
	 */
	private static final int SKIP_WAIT_TIME = 5;
	private int countdownTime = Configuration.CONTINUOUS_PLAY_COUNTDOWN_TIME;
	private boolean timerCancelled = false;
	/**
	 * -1 means the duration is not yet known; the first updateCountdown call after setExperience
	 * stores it.
	 */
	private int advertDuration = -1;
	
	private ImageView thumbnailView = null;
	private View skipAdView = null;            // View in wait state
	private TextView skipCountdownText = null;  // Text element showing wait count
	private View adTimerView = null;         // view timer counting down while video plays
	private TextView adTimeRemainingText = null; // Text element showing seconds while video plays
	private ButtonView skipButton = null; // Button to skip on click.
	
	public SkipAdvertView(GVRContext gvrContext, JsonObject jsonSerialization)
	    {
	        super(gvrContext, jsonSerialization);
	        
		    thumbnailView = (ImageView)findChildByName("nextUpThumb");
		
		    skipAdView = findChildByName("skipCounter");
		    skipCountdownText = (TextView)findChildByName("skipTime");
		
		    adTimerView = findChildByName("remainingTime");
		    adTimeRemainingText = (TextView)findChildByName("adRemainingTime");
		    
		    skipButton = (ImageButtonView)findChildByName("skipButton");
		    
		    skipButton.setOnClickListener(this);
	    }

	/**
	 * The thumbnail loads asynchronously with this view as the AssetManager client; a non-null
	 * experience with no landscape asset keeps the previous image, and only a null experience gets
	 * the default drawable.
	 */
	public void setExperience(Experience experience)
    {
		advertDuration = -1;
        if (experience != null)
        {
            ThumbnailAsset asset = experience.findThumbnailAssetForAspectRatio(Experience.ThumbnailAspectRatio.LANDSCAPE);
            if (asset != null)
            {
            	AssetManager.getInstance().getTextureForUrl(getGVRContext(), asset.getUrl(), this);
            }
        }
        else
        {
            thumbnailView.setImage(R.drawable.default_media_landscape);
        }
    }
    
	/*
	 * View Lifecycle
	 */

	@Override
	public void onAppear()
	{
		// Show the wait timer, hide the remaining ad time
		skipAdView.setEnabled(true);
		// Both enable flags are set together, here and in hideSkipTimer, so the wait view and
		// remaining-time view swap consistently.
		skipAdView.setEnable(true);
		adTimerView.setEnabled(false);
		adTimerView.setEnable(false);
	}
	
	@Override
	public void onDisappear()
	{
		super.onDisappear();
	}
	
	 /*
     * Button Handlers
     */

    @Override
    public void onClick(ButtonView buttonView)
    {
    	if (buttonView==skipButton)
    	{
    		Log.i("**--**", "SKIP THE AD...");
    	}
    }

    /*
     * Asset Manager Callbacks
     */
    
	@Override
	public void onAssetReady(Object key, Object asset)
	{
		final GVRTexture texture = (GVRTexture)asset;
		// The texture is applied inside runOnGlThread, so the material change happens on the GL
		// thread.
		getGVRContext().runOnGlThread(new Runnable() 
		{	
			@Override
			public void run() 
			{
				thumbnailView.getRenderData().getMaterial().setMainTexture(texture);
			}
		});
	}
	
	@Override
	public void onAssetProgress(int key, int percentage)
	{

	}
	
	@Override
	public void onAssetRequestFailure(Object key)
	{

	}
	
	/*
	 * Class specific
	 */
	
	private void hideSkipTimer()
	{
		skipAdView.setEnabled(false);
		skipAdView.setEnable(false);
		adTimerView.setEnabled(true);
		adTimerView.setEnable(true);
	}
	
	/**
	 * Example with a first value of 30: the wait phase lasts while the value is at least 25; 28
	 * shows 3 (5 - (30 - 28)); 25 shows 0, writes 25 as remaining time and swaps to the ad timer;
	 * 24 and below only update the remaining time.
	 */
	public void updateCountdown( int adCountDown )
	{
		if( advertDuration < 0)
		{
			advertDuration = adCountDown;
		}

		countdownTime = adCountDown;
		
		if( adCountDown >= advertDuration - SKIP_WAIT_TIME)
		{
			countdownTime = SKIP_WAIT_TIME - (advertDuration - adCountDown);
			skipCountdownText.setText(Integer.toString(countdownTime));
			if( countdownTime == 0)
			{
				adTimeRemainingText.setText(Integer.toString(adCountDown));
				hideSkipTimer();
			}
		}
		else
		{
			// Checked so the views are swapped once, even if a tick skipped past the exact zero
			// value.
			if( skipAdView.isEnabled() )
			{
				hideSkipTimer();
			}
			adTimeRemainingText.setText(Integer.toString(countdownTime));
		}
	}
	
	public void setOnSkipClickListener( ButtonView.OnClickListener skipListener )
	{
		if( skipListener != null)
		{
			skipButton.setOnClickListener(skipListener);
		}
	}
	
	/**
	 * True once hideSkipTimer has run since the last onAppear, which resets it to false.
	 */
	public boolean isSkippable()
	{
		return adTimerView.isEnabled();
	}
}
