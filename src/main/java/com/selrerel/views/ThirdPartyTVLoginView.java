/*
 * Shows a TV activation code and polls the server every five seconds on a background thread until
 * the code is accepted, a non-retryable error arrives, or the user backs out. Each appearance
 * starts a new PollerThread; a thread keeps looping only while keepAsking is true and it is still
 * the one stored in pollerThread, so replacing or clearing that field retires older threads. When
 * polling ends because the code was accepted, the thread posts closeScreen to the framework
 * thread, which notifies the TVESuccessListener and pops the view; a back press or error sets
 * backPressNoClose so the thread exits without closing.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.UserManager;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import org.gearvrf.GVRContext;

public class ThirdPartyTVLoginView extends View implements MessageBox.MessageBoxClient
{
	public static final String PAGEID = "tv_activation_code_view";
	private static ThirdPartyTVLoginView instance;
    /**
     * Field initializers run after the superclass constructor has returned, by which point the
     * layout's children exist for this lookup.
     */
    private TextView activationTextView = (TextView)findChildByName("activationCode");
    private TVESuccessListener tveListener;
    private String regCode;
    /**
     * Written by UI callbacks and read by the poller thread, hence volatile.
     */
    private volatile boolean keepAsking = false;
    private volatile PollerThread pollerThread;
    private UserManager um;
    /**
     * Set by a back press or a check error so the poller stops without popping the screen.
     */
    private volatile boolean backPressNoClose;

	public interface TVESuccessListener  {
        void onTVESuccess();
    }

    public ThirdPartyTVLoginView(GVRContext gvfContext, JsonObject jsonObject)
    {
        super(gvfContext, jsonObject);
    }

    public static ThirdPartyTVLoginView getInstance(GVRContext context)
    {
        if(instance == null)
        {
            instance = (ThirdPartyTVLoginView) ViewFactory.loadFromAssetFile(context, "views/ThirdPartyTVLoginView.aquino");
        }
        return instance;
    }

    /**
     * Nulling pollerThread makes a running poller fail its identity check and exit without closing
     * the screen.
     */
    public static void deleteInstance()
    {
        if (instance != null)
        {
            instance.um = null;
            instance.pollerThread = null;
            instance.onDestroy();
            instance = null;
        }
    }


    @Override
    public void onWillAppear()
    {
        // Flags are reset before the thread starts so an earlier back press or error does not stop
        // the new poller.
        backPressNoClose = false;
        keepAsking = true;
        pollerThread = new PollerThread();
        pollerThread.setName("TVERegCodePollingThread");
        pollerThread.start();
    }

    public void setCode(String regCode)
    {
        this.regCode = regCode;
        activationTextView.setText(regCode);
    }

	public void setTVESuccessListener(TVESuccessListener listener)
	{
		tveListener = listener;
	}


    public class PollerThread extends Thread
    {
        public void run()
        {
            while(keepAsking && pollerThread == this)
            {
                checkRegCodeStatus();

                try
                {
                    // keepAsking is next tested after this five-second sleep, so a stop takes
                    // effect up to five seconds late; an interrupt only logs and the loop
                    // continues.
                    sleep(5000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            if (!backPressNoClose && pollerThread == this)
            {
                // Any stop other than a back press or a check error closes the screen, posted to
                // the framework thread where the view stack is changed.
                getGVRContext().runOnTheFrameworkThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        closeScreen();
                    }
                });
            }
        }
    }

    @Override
    public boolean onBackPressed()
    {
        backPressNoClose = true;
        keepAsking = false;
        AnalyticsServerProxy.getInstance().sendUIButtonTap("back", PAGEID);
        return super.onBackPressed();
    }

	private void closeScreen()
	{
        // tveListener has no null check, so setTVESuccessListener must be called before a code can
        // be accepted.
        tveListener.onTVESuccess();
        AnalyticsServerProxy.getInstance().sendUIButtonTap("back", PAGEID);
        SceneManager.getCurrentScene().popView();
    }
	
	public void checkRegCodeStatus()
	{
        if (um == null)
        {
            um = UserManager.getInstance();
        }

        if (um != null)
        {
            um.checkCurrentRegCodeStatus(regCode, new UserManager.OnThirdPartyTVRegCodeCheck()
            {
                @Override
                public void onTVRegCodeCheckResponse()
                {
                    // An accepted code only stops the loop; the thread then closes the screen
                    // because backPressNoClose stays false.
                    keepAsking = false;
                }

                @Override
                public void onTVRegCodeCheckError(String errorTitle, String errorMessage, int enumErrCode)
                {
                    // error code 424 keeps polling
                    if (enumErrCode != 424)
                    {
                        backPressNoClose = true;
                        keepAsking = false;
                        String closeText = getGVRContext().getContext().getString(R.string.button_uppercase_close);
                        MessageBox msgBox = MessageBox.createInstance(getGVRContext());
                        msgBox.Show(MessageBox.MessageBoxStyle.ERROR, errorTitle, errorMessage, "", closeText, ThirdPartyTVLoginView.this);
                    }
                }

            });
        }
	}

	@Override
	public void onButton2Clicked(MessageBox dialog)
	{
	}

	@Override
	public void onButton1Clicked(MessageBox dialog)
	{
	}
}
