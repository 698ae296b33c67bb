package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.Configuration;
import com.selrerel.serverapi.Experience;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageButtonView;
import com.selrerel.uicontrols.View;

import org.gearvrf.GVRContext;

/**
 * Overlay whose skip button stays hidden until a fixed wait has passed since the first countdown
 * value. The caller calls setExperience to clear the stored duration, then updateContdown on every
 * tick; isSkippable reports whether the button has been shown since onAppear hid it.
 */
public class SkipSizzleView extends View implements ButtonView.OnClickListener {

	private static final int SKIP_WAIT_TIME = 5;
	private int countdownTime = Configuration.CONTINUOUS_PLAY_COUNTDOWN_TIME;
	/**
	 * -1 marks the duration as unknown until the next updateContdown call.
	 */
	private int advertDuration = -1;
	
	private View skipSizzle = null;            // View in wait state
	private ButtonView skipButton = null; // Button to skip on click.
	
	public SkipSizzleView(GVRContext gvrContext, JsonObject jsonSerialization)
	    {
	        super(gvrContext, jsonSerialization);
	        
		    skipSizzle = findChildByName("skipSizzle");
		    // No click listener is registered here, so skip taps do nothing until
		    // setOnSkipClickListener is given a non-null listener.
		    skipButton = (ImageButtonView)findChildByName("skipButton");
	    }

	public void setExperience(Experience experience)
    {
		// The experience itself is not used; this only restarts duration tracking for the next
		// clip.
		advertDuration = -1;
    }
    
	/*
	 * View Lifecycle
	 */

	@Override
	public void onAppear()
	{
		// hide the wait timer and button at first
		skipSizzle.setEnabled(false);
		skipSizzle.setEnable(false);
		skipButton.setEnabled(false);
		skipButton.setEnable(false);
	}
	
	@Override
	public void onDisappear()
	{
		super.onDisappear();
	}
	
	/*
	 * Class specific
	 */
	
	private void showSkipButton()
	{
		skipSizzle.setEnabled(true);
		skipSizzle.setEnable(true);
		skipButton.setEnabled(true);
		skipButton.setEnable(true);
	}
	
	 /*
     * Button Handlers
     */

    @Override
    public void onClick(ButtonView buttonView)
    {
    }
    
	/**
	 * Same arithmetic as SkipAdvertView. With a first value of 20, the button appears when the
	 * value reaches 15. Values below 15 also show it.
	 */
	public void updateContdown( int adCountDown )
	{
		if( advertDuration < 0)
		{
			advertDuration = adCountDown;
		}
		
		countdownTime = adCountDown;
		
		if( adCountDown >= advertDuration - SKIP_WAIT_TIME)
		{
			// Used only to detect when the wait reaches zero; no countdown text is shown in this
			// view.
			countdownTime = SKIP_WAIT_TIME - (advertDuration - adCountDown);

			if( countdownTime == 0)
			{
				showSkipButton();
			}
		}
		else
		{
			showSkipButton();
		}
	}
	
	public void setOnSkipClickListener( ButtonView.OnClickListener skipListener )
	{
		if( skipListener != null)
		{
			skipButton.setOnClickListener(skipListener);
		}
	}
	
	public boolean isSkippable()
	{
		// Reflects the flag set by showSkipButton and cleared by onAppear.
		return skipButton.isEnabled();
	}
}
