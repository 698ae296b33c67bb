/*
 * Modal dialog with a title, a message, a style-dependent icon and two buttons, built from a
 * layout asset through createInstance. Show fills the widgets for the chosen style, stores the
 * MessageBoxClient, binds the box to the current scene and pushes it. A button click plays a
 * sound; while dismiss-on-click is on, the box is disabled and popped and the client is notified
 * from the pop callback, otherwise the client is notified at once. Callers can attach an integer
 * action code to tell dialogs apart in shared client callbacks.
 */
package com.selrerel.views;

import android.content.Context;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.TextButtonView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import org.gearvrf.GVRContext;

public class MessageBox extends View
{
    /////////////////////////////////////////////////////////////////////////////
    // MessageBox Styles
    /////////////////////////////////////////////////////////////////////////////

    public enum MessageBoxStyle
    {
        SUCCESS,
        WARNING,
        INFORMATION,
        QUERY,
        ERROR
    }

    /////////////////////////////////////////////////////////////////////////////
    // Listener Interface
    /////////////////////////////////////////////////////////////////////////////

    public interface MessageBoxClient
    {
        /**
         * Each callback receives the box itself; with dismiss-on-click on, it runs inside the
         * runnable handed to popView.
         */
        public void onButton1Clicked(MessageBox messageBox);
        public void onButton2Clicked(MessageBox messageBox);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Protected fields
    /////////////////////////////////////////////////////////////////////////////

    protected TextView mTitle = null;
    protected TextView mText = null;
    protected TextButtonView mButton1 = null;
    protected TextButtonView mButton2 = null;
    protected ImageView mIcon = null;
    protected MessageBoxClient mClient = null;
    /**
     * Defaults to true, so a button click pops the box before the client is called.
     */
    protected boolean popViewOnClick = true;
    /**
     * Free integer for callers, 0 by default; the box itself never reads it.
     */
    private int actionCode = 0;

    /////////////////////////////////////////////////////////////////////////////
    // Public methods
    /////////////////////////////////////////////////////////////////////////////

    public MessageBox(GVRContext context, JsonObject jsonObject)
    {
        super(context, jsonObject);
        init();
    }

    public static MessageBox createInstance(GVRContext context)
    {
        // Loads the default layout asset and casts its root view to MessageBox.
        return  (MessageBox) ViewFactory.loadFromAssetFile(context, "views/MessageBox.aquino");
    }

    public static MessageBox createInstance(GVRContext context,String aquinoFile)
    {

        // A path missing either "views/" or ".aquino" falls back to the default layout, so
        // "dialogs/Confirm.aquino" loads views/MessageBox.aquino; a null path throws from
        // contains.
        if(!aquinoFile.contains("views/") || !aquinoFile.contains(".aquino"))
        {
            aquinoFile = "views/MessageBox.aquino";
        }
        return  (MessageBox) ViewFactory.loadFromAssetFile(context, aquinoFile);
    }

    /**
     * Binds the layout's named children; the two buttons play different click sounds but the same
     * hover sound.
     */
    protected void init()
    {
        mTitle = (TextView) findChildByName("messageBoxTitle");
        mText = (TextView) findChildByName("messageBoxText");
        mIcon = (ImageView) findChildByName("iconImage");
        mButton1 = (TextButtonView) findChildByName("button1");
        mButton1.setOnClickListener(new ButtonView.OnClickListener()
        {
            @Override
            public void onClick(ButtonView buttonView)
            {
                SoundManager.getInstance().playSound("PaginationBounced");
                handleButton1();
            }
        });
        mButton1.setOnEnterListener(new OnEnterListener()
        {
            @Override
            public void onEnter(View view)
            {
                SoundManager.getInstance().playSound("Hover");
            }
        });

        mButton2 = (TextButtonView) findChildByName("button2");
        mButton2.setOnClickListener(new ButtonView.OnClickListener()
        {
            @Override
            public void onClick(ButtonView buttonView)
            {
                SoundManager.getInstance().playSound("PaginationEvent");
                handleButton2();
            }
        });

        mButton2.setOnEnterListener(new OnEnterListener()
        {
            @Override
            public void onEnter(View view)
            {
                SoundManager.getInstance().playSound("Hover");
            }
        });

    }


    /**
     * Set before a click to decide whether handleButton1 and handleButton2 pop the box first.
     */
    public void setDismissOnClick(boolean dismissOnClick)
    {
        popViewOnClick = dismissOnClick;
    }

    protected void handleButton1()
    {

        if(popViewOnClick)
        {
            // The box is disabled before popping, and the client is only called from the runnable
            // given to popView.
            setEnabled(false);
            popView(new Runnable()
            {
                @Override
                public void run()
                {
                    if(mClient != null)
                    {
                        mClient.onButton1Clicked(MessageBox.this);

                    }
                }
            });
        }else{
            // Without dismissal the client is called immediately and the box stays pushed.
            if(mClient != null) {
                mClient.onButton1Clicked(this);
            }
        }
    }

    protected void handleButton2()
    {

        if(popViewOnClick)
        {
            setEnabled(false);
            popView(new Runnable()
            {
                @Override
                public void run()
                {
                    if(mClient != null)
                    {
                        mClient.onButton2Clicked(MessageBox.this);

                    }
                }
            });
        }else{
            if(mClient != null) {
                mClient.onButton2Clicked(this);
            }
        }
    }


    /**
     * Show a message box
     *
     * @param style       Icon type
     * @param title       Title text
     * @param message     Message text
     * @param button1Text Text for Left Button
     * @param button2Text Text for Right Button
     */
    public void Show(MessageBoxStyle style, String title, String message, String button1Text, String button2Text, MessageBoxClient l)
    {
        Show(style,title,message,button1Text,button2Text,l,null);
    }

    /**
     * Only ERROR changes the sound, to Alert1; each style picks its own icon and title colour.
     */
    public void Show(MessageBoxStyle style, String title, String message, String button1Text, String button2Text, MessageBoxClient l, Runnable onComplete)
    {

        Context androidContext = getGVRContext().getContext();
        int iconResourceId = 0;
        int textColor = 0;
        String clickSound = "Negative1";

        switch (style)
        {
            case SUCCESS:
                clickSound = "Negative1";
                iconResourceId = R.drawable.dlog_ic_success;
                textColor = androidContext.getColor(R.color.success_color);
                break;
            case WARNING:
                clickSound = "Negative1";
                iconResourceId = R.drawable.dlog_ic_warning;
                textColor = androidContext.getColor(R.color.warning_color);
                break;
            case INFORMATION:
                clickSound = "Negative1";
                iconResourceId = R.drawable.dlog_ic_notice;
                textColor = androidContext.getColor(R.color.information_color);
                break;
            case QUERY:
                clickSound = "Negative1";
                iconResourceId = R.drawable.dlog_ic_query;
                textColor = androidContext.getColor(R.color.query_color);
                break;
            case ERROR:
                clickSound = "Alert1";
                iconResourceId = R.drawable.dlog_ic_error;
                textColor = androidContext.getColor(R.color.error_color);
                break;
        }

        SoundManager.getInstance().playSound(clickSound);
        mIcon.setImage(iconResourceId);
        mButton1.setText(button1Text);
        // An empty label disables its button; the success dialogs pass "" as button1Text to show a
        // single button. A null label throws here.
        if(button1Text.isEmpty())
        {
            mButton1.setEnabled(false);
        }
        mButton2.setText(button2Text);
        if(button2Text.isEmpty())
        {
            mButton2.setEnabled(false);
        }
        mTitle.setText(title);
        mTitle.setTextColor(textColor);
        mText.setText(message);
        mClient = l;

        // attach to the current scene
        SceneManager.getInstance();
        // The box attaches to whichever scene SceneManager reports as current, so it is pushed
        // onto the screen that called Show.
        this.setScene(SceneManager.getCurrentScene());

        // onComplete goes to pushView; the shorter overload passes null.
        pushView(this, onComplete);



    }

    public int getActionCode()
    {
        return actionCode;
    }

    /**
     * Returns this so the code can be set in a chain before Show.
     */
    public MessageBox setActionCode(int actionCode)
    {
        this.actionCode = actionCode;

        return this;
    }

    /////////////////////////////////////////////////////////////////////////////////////////


    @Override
    public void onWillDisappear()
    {
        super.onWillDisappear();
    }


    /**
     * Returns true for every back press and neither pops the box nor calls the client; the button
     * handlers are what pop it.
     */
    @Override
    public boolean onBackPressed()
    {
        return true;
    }


}
