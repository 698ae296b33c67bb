/*
 * Shared popup that shows a message and an optional background image with one clear button that
 * dismisses it. getInstance loads the view from an asset file on first use and caches it in a
 * static field until deleteInstance drops it. Showing the popup starts a one-second window in
 * which clear-button taps are ignored. Dismissal by the button or back key pops the view, and on
 * disappearing it asks a RootScene to show its root view again.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.RootScene;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.Scene;
import com.selrerel.uicontrols.TextButtonView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import org.gearvrf.GVRContext;

public class PopupView extends View implements ButtonView.OnClickListener {

    private boolean viewIsShowing=false;
    private ImageView backgroundImage;
    private TextView textView;
    private int mResourceID = 0;
    private String mTextString ;
    private static PopupView mInstance;
    private TextButtonView clearButton;
    /**
     * Set on appear and after each accepted tap; clicks earlier than this are ignored.
     */
    private long inputReleaseTime;  // time after which to allow input
    private final static long inputPauseTime = 1000;

    public PopupView(GVRContext context, JsonObject properties) {
        super(context, properties);
        backgroundImage = ((ImageView)findChildByName("onBoardBackgroundImage"));
        if (mResourceID != 0) {
            backgroundImage.setImage(mResourceID);
        }
        
        clearButton = (TextButtonView)findChildByName("clearButton");
        clearButton.setOnClickListener(this);

        textView = ((TextView)findChildByName("onBoardTapMessage"));
        
        viewIsShowing=false;
    }
    public static PopupView getInstance(GVRContext context)
    {
        if (mInstance == null){
            // The instance is built by the view loader, which runs the constructor below; later
            // calls return the same object.
            mInstance = (PopupView)ViewFactory.loadFromAssetFile(context, "views/PopupView.aquino");
        }
        return mInstance;
    }

    public static void deleteInstance() {
        // The next getInstance call loads a fresh view from the asset file.
        mInstance = null;
    }

    public void setResourceID(int resourceID) {
        this.mResourceID = resourceID;
        // 0 means no image, so the current background is left as is.
        if (this.mResourceID != 0) {
            backgroundImage.setImage(this.mResourceID);
        }
    }

    public void setMessage(String textString)
    {
        mTextString = textString;
        textView.setText(mTextString);
    }
    
    @Override
    public void onWillAppear() {
        super.onWillAppear();
        // Opens the one-second window in which the clear button does nothing.
        inputReleaseTime = System.currentTimeMillis() + inputPauseTime;
        viewIsShowing=true;
    }

    @Override
    public void onWillDisappear() {
        super.onWillDisappear();
        Scene scene = getScene();
        // Other scene types get no root-view restore.
        if (scene instanceof RootScene) {
            ((RootScene) scene).showRootView();
        }
        viewIsShowing=false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // Plays a sound and closes the popup; it returns true.
        SoundManager.getInstance().playSound("Negative1");
        popView();
        return true;
    }

    @Override
    public void onClick(ButtonView buttonView) {
        if (buttonView == clearButton) {
            // Taps less than a second after showing or after an accepted tap are dropped, so one
            // quick double tap pops only one view; the window is re-armed before popping.
            if ( System.currentTimeMillis() >= inputReleaseTime) {
                inputReleaseTime = System.currentTimeMillis() + inputPauseTime;
                SceneManager.getCurrentScene().popView();
            }
        }
    }
    

}
