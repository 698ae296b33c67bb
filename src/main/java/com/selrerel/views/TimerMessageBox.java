/*
 * Message box that dismisses itself after a set delay by running its first button's handler. Show
 * starts the timer; each start records a new trigger time and schedules a WaitTimer that captures
 * it, so only the timer from the latest Show acts.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.uicontrols.serialization.ViewFactory;

import org.gearvrf.GVRContext;

public class TimerMessageBox extends MessageBox
{
	/**
	 * Delay in milliseconds; it must be set with setTimer before Show, otherwise the dismissal is
	 * scheduled with a zero delay.
	 */
	private long timerSettingMS = 0;
	private long triggerTime = -1;

	public TimerMessageBox(GVRContext gvfContext, JsonObject jsonObject)
	{
		super(gvfContext, jsonObject);
	}

	static public TimerMessageBox createInstance(GVRContext context)
	{
		return (TimerMessageBox) ViewFactory.loadFromAssetFile(context, "views/TimerMessageBox.aquino");
	}

	static public TimerMessageBox createInstance(GVRContext context, boolean isTall)
	{
		TimerMessageBox instance = null;

        if (isTall)
        {
            instance = (TimerMessageBox) ViewFactory.loadFromAssetFile(context, "views/TimerTallMessageBox.aquino");
        }
        else
        {
            instance = (TimerMessageBox) ViewFactory.loadFromAssetFile(context, "views/TimerMessageBox.aquino");
        }
		
		return instance;
	}

    public void Show(MessageBoxStyle style, String title, String message, final MessageBoxClient client)
    {
    	super.Show(style, title, message, "", "", client);
        startTimer();
    }

    private void triggerDismiss()
    {
    	//this will cause whatever timeout result we want to happen to happen
    	super.handleButton1();
    }

    public void setTimer(long timeMS)
    {
    	timerSettingMS = timeMS;
    }

    private void startTimer()
    {
        triggerTime = System.currentTimeMillis() + timerSettingMS;
        WaitTimer timer = new WaitTimer();
        getGVRContext().runOnTheFrameworkThreadDelayed(timer, timerSettingMS);
    }


    public class WaitTimer implements Runnable
    {
        /**
         * Reads triggerTime when startTimer creates the runnable. If Show runs at 1000 ms with a
         * 3000 ms delay (trigger 4000) and again at 2000 ms (trigger 5000), the first timer
         * compares 4000 with 5000 and returns.
         */
        private final long scheduledTime = triggerTime;

        @Override
        public void run()
        {
            if (scheduledTime != triggerTime)
            {
                return;
            }
            // Cleared to -1 so that no pending timer can match it again.
            triggerTime = -1;
            triggerDismiss();
        }
    }
}
