/*
 * Account menu screen that opens the app's account login or logout flow, a third-party league pass
 * access flow and a downloads manager. Each time the screen comes to the foreground it resets the
 * user name and helper text, then asks UserManager asynchronously which third-party vendors the
 * user is logged into. The response sets nbaLogin, and updateButtonStates turns that flag and the
 * guest status into active or default icons. Clicks are handled one at a time through
 * activeButton: the first click locks the menu until onMovedToForeground clears it, and MessageBox
 * dialogs carry the logout confirmations.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.Configuration;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.RootScene;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.ExperienceManager;
import com.selrerel.serverapi.UserManager;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.TextButtonView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import org.gearvrf.GVRContext;

/**
 * Acts as its own click listener for every menu button and as the callback for the third-party
 * vendor query.
 */
public class LoginRegistrationMenuView extends View implements ButtonView.OnClickListener, UserManager.OnThridPartyVendorCheck
{
    /**
     * Page identifier sent with every analytics tap from this menu and given to the login view as
     * its launch screen.
     */
    public static final String PAGEID = "account_dialog";
    TextButtonView    mSelreRelAccountButton = null;
    TextButtonView    mNBALeaguePassButton = null;
    TextButtonView    mCableProviderButton = null;
    TextButtonView    mManageDownloadButton = null;
    /**
     * Button whose click is being handled; while it is non-null, onClick ignores further clicks.
     * It is cleared in onMovedToForeground and when the downloads view fails to load.
     */
    ButtonView       activeButton = null;
    TextView mCurrentUserLabel = null;
    /**
     * Loaded on first use and reused for later visits.
     */
    DownloadManagerView mDownloadManagerView = null;

    TextView mHelperText = null;
    /**
     * Helper text as authored in the layout, restored when the pointer leaves a button and when
     * the screen comes to the foreground.
     */
    String   mDefaultHelperText = null;
    ImageView mSelreRelAccountIcon;
    ImageView mNBALeaguePassIcon;
    ImageView mCableProviderIcon;

    /**
     * True when the latest vendor query listed one of the league pass vendor ids; drives the
     * league pass icon.
     */
    boolean nbaLogin = false;

    public LoginRegistrationMenuView(GVRContext context, JsonObject jsonObject)
    {
        super(context, jsonObject);
        init();
    }

    /**
     * Binds the layout's named children and assumes the loaded layout contains each name with the
     * cast type. Every button shares the same enter and leave listeners, so hovering any of them
     * shows its own helper text.
     */
    private void init()
    {
        mSelreRelAccountButton = (TextButtonView) findChildByName("selrerelAccountButton");
        mSelreRelAccountButton.setOnClickListener(this);
        mSelreRelAccountButton.setOnEnterListener(mOnEnterListener);
        mSelreRelAccountButton.setOnLeaveListener(mOnLeaveListener);
        // Each account button's icon child is kept so updateButtonStates can swap it between the
        // default and active images.
        mSelreRelAccountIcon = (ImageView)  mSelreRelAccountButton.findChildByName("buttonImage");

        mNBALeaguePassButton = (TextButtonView) findChildByName("nbaLeaguePassButton");
        mNBALeaguePassButton.setOnClickListener(this);
        mNBALeaguePassButton.setOnEnterListener(mOnEnterListener);
        mNBALeaguePassButton.setOnLeaveListener(mOnLeaveListener);
        mNBALeaguePassIcon = (ImageView)  mNBALeaguePassButton.findChildByName("buttonImage");

        mCableProviderButton = (TextButtonView) findChildByName("cableProviderButton");
        mCableProviderButton.setOnClickListener(this);
        mCableProviderButton.setOnEnterListener(mOnEnterListener);
        mCableProviderButton.setOnLeaveListener(mOnLeaveListener);
        mCableProviderIcon = (ImageView)  mCableProviderButton.findChildByName("buttonImage");

        mManageDownloadButton = (TextButtonView) findChildByName("manageDownloadsButton");
        mManageDownloadButton.setOnClickListener(this);
        mManageDownloadButton.setOnEnterListener(mOnEnterListener);
        mManageDownloadButton.setOnLeaveListener(mOnLeaveListener);
        // The cable provider button is taken out of the scene graph, so the elements below are
        // shifted to close the gap it leaves.
        mCableProviderButton.getParent().removeChildObject(mCableProviderButton);

        View shadowView = findChildByName("backgroundShadow");
        float shadowPositionY =shadowView.getTransform().getPositionY();
        // The shadow and the downloads button both move up by 0.145 so they stay aligned after the
        // removal.
        shadowView.getTransform().setPositionY(shadowPositionY + 0.145f);
        mManageDownloadButton.getTransform().translate(0.0F, 0.145f, 0.0F);

        // Without offline mode the downloads button is removed too and the shadow rises another
        // 0.145, for 0.29 in total relative to the layout.
        if (!Configuration.ALLOW_OFFLINE_MODE)
        {
            mManageDownloadButton.setEnabled(false);
            removeChildObject(mManageDownloadButton);
            ImageView shadowImageView = (ImageView) findChildByName("backgroundShadow");
            shadowImageView.getTransform().translate(0.0F, 0.145f, 0.0F);
        }



        mCurrentUserLabel = (TextView) findChildByName("userNameLabel");

        mHelperText = (TextView) findChildByName("helperText");
        // Captured before any hover can change the label.
        mDefaultHelperText = mHelperText.getText();

    }

    /**
     * Chooses icons from current state: a guest or fake user gets the default account icon and a
     * real login the active one, while the league pass icon follows nbaLogin as last set by
     * onThirdPartyVendorResponse or onThirdPartyVendorCheckError.
     */
    private void updateButtonStates(boolean queryServer)
    {
        UserManager userManager = UserManager.getInstance();

        int defaultTextColor = getGVRContext().getContext().getColor(R.color.login_registration_menu_normal_text);
        int disabledTextColor = getGVRContext().getContext().getColor(R.color.login_registration_menu_disabled_text);
        boolean guest = userManager.isLoggedInAsGuestUser() || userManager.isLoggedInAsFakeUser();

        if (guest)
        {

            mSelreRelAccountIcon.setImage(R.drawable.ic_account_default);

        }else{
            mSelreRelAccountIcon.setImage(R.drawable.ic_account_active);
        }


        if(nbaLogin)
        {
            mNBALeaguePassIcon.setImage(R.drawable.ic_account_active);

        }else{
            mNBALeaguePassIcon.setImage(R.drawable.ic_account_default);

        }

    }

    /**
     * Every time the menu is about to appear, the root scene's top-left back button is shown;
     * getScene() must return a RootScene for the cast to succeed.
     */
    @Override
    public void onWillAppear()
    {
        ((RootScene)getScene()).showTopLeftBackButton();
        super.onWillAppear();
    }

    @Override
    public void onWillMoveToForeground()
    {
        super.onWillMoveToForeground();
        UserManager userManager = UserManager.getInstance();
        // Guest and fake users get an empty name label; otherwise the logged-in user name is
        // shown.
        if (userManager.isLoggedInAsGuestUser() || userManager.isLoggedInAsFakeUser())
        {
            mCurrentUserLabel.setText("");

        }else
        {
            mCurrentUserLabel.setText(userManager.getLoggedInUser());
        }

        mHelperText.setText(mDefaultHelperText);

        // Starts the asynchronous vendor query; the icons are refreshed when its response arrives.
        checkLoginStatus();
    }

    @Override
    public void onMovedToForeground()
    {
        super.onMovedToForeground();
        // Icons are redrawn from cached state, and clearing activeButton lets the menu accept
        // clicks again once it is back in the foreground.
        updateButtonStates(true);
        if (activeButton != null)
        {
            activeButton = null;
        }

    }

    //
    // Private methods
    //

    private void handleCreateAccount()
    {
        // The shared login view is reconfigured on every call: opened from the menu, PAGEID as its
        // launch screen, no completion listener, and reset before being pushed.
        SelreRelLoginUpdateView loginView = SelreRelLoginUpdateView.getInstance(getGVRContext());
        loginView.setShowFromHamburgerMenu(true);
        loginView.setLaunchScreen(PAGEID);
        loginView.setLoginCompleteListener(null);
        loginView.reset();
        pushView(loginView);
    }

    private void handleNBALogin()
    {
        // The shared access options view is reset and told it was not opened from a play button
        // before it is pushed.
        ThirdPartyAccessOptionsView accessOptionsView = ThirdPartyAccessOptionsView.getInstance(getGVRContext());
        accessOptionsView.reset();
        accessOptionsView.showFromPlayButton(false);
        pushView(accessOptionsView);
    }

    /**
     * Asks for confirmation; only the second (logout) button goes on to handleConfirmNBALogout,
     * and cancel does nothing.
     */
    private void handleNBALogout()
    {
        String caption = getGVRContext().getContext().getString(R.string.logout_nba_title);
        String message = getGVRContext().getContext().getString(R.string.logout_nba_message);
        String button1Text = getGVRContext().getContext().getString(R.string.button_uppercase_cancel);
        String button2Text = getGVRContext().getContext().getString(R.string.button_uppercase_logout);

        MessageBox messageBox = MessageBox.createInstance(getGVRContext());

        messageBox.Show(MessageBox.MessageBoxStyle.QUERY,caption, message, button1Text,button2Text,
                new MessageBox.MessageBoxClient()
                {

                    @Override
                    public void onButton1Clicked(MessageBox messageBox)
                    {
                    }

                    @Override
                    public void onButton2Clicked(MessageBox messageBox)
                    {
                        handleConfirmNBALogout();
                    }
                });
    }

    private void handleConfirmNBALogout()
    {

        final UserManager userManager = UserManager.getInstance();
        // The provider entry is looked up under the key "nba"; local and server cleanup only
        // happen when a non-empty value exists.
        String userToken = userManager.getUserNameforProvider("nba");
        if (userToken != null && !userToken.isEmpty())
        {


            // The local token is removed before the server call, so the local logout holds
            // whatever the server replies; both outcomes of the detach are ignored.
            userManager.removeUserTokenforProvider(userManager.getLoggedInUser(),"nba");


            userManager.detachUserFromProvider("nba", userToken, new UserManager.OnServerCallResult()
            {
                @Override
                public void onSuccess(String s)
                {
                }

                @Override
                public void onError(String code, String message)
                {

                }
            });
        }
        // Access status is reset even when no token was found.
        ExperienceManager.getInstance().resetAccessStatus();

        String caption = getGVRContext().getContext().getString(R.string.logout_nba_confirmation_title);
        String message = getGVRContext().getContext().getString(R.string.logout_nba_confirmation_message);
        String button2Text = getGVRContext().getContext().getString(R.string.button_uppercase_continue);

        MessageBox messageBox = MessageBox.createInstance(getGVRContext());


        // An empty first label disables that button in MessageBox.Show, leaving only the continue
        // button, which redraws the icons.
        messageBox.Show(MessageBox.MessageBoxStyle.SUCCESS,caption, message, "",button2Text,
                new MessageBox.MessageBoxClient()
                {

                    @Override
                    public void onButton1Clicked(MessageBox messageBox)
                    {
                    }

                    @Override
                    public void onButton2Clicked(MessageBox messageBox)
                    {
                        updateButtonStates(false);
                    }
                });

    }

    private void handleManageDownloads()
    {
        try
        {
            // The downloads view is parsed from its asset file once and then cached.
            if (mDownloadManagerView == null)
            {
                mDownloadManagerView = (DownloadManagerView) ViewFactory.loadFromAssetFile(getGVRContext(), "views/DownloadManagerView.aquino");
            }
            pushView(mDownloadManagerView);
        }catch(Exception e )
        {
            e.printStackTrace();
            activeButton = null;
        }
    }

    private void handleLogout()
    {


        String button1Text = getGVRContext().getContext().getString(R.string.button_uppercase_cancel);
        String button2Text = getGVRContext().getContext().getString(R.string.button_uppercase_logout);

        MessageBox messageBox = MessageBox.createInstance(getGVRContext());


        // The cancel button only closes the dialog; the second button records the log_out tap
        // before starting the logout request.
        messageBox.Show(MessageBox.MessageBoxStyle.QUERY,"Log out of SelreRel?", "You are currently logged in. Do you want to log out? " +
                        "You may log in again at any time. If you are having trouble, please contact us at support@help-desk.example.", button1Text,
                button2Text, new MessageBox.MessageBoxClient()
                {

                    // cancel
                    @Override
                    public void onButton1Clicked(MessageBox messageBox)
                    {
                    }

                    // log out
                    @Override
                    public void onButton2Clicked(MessageBox messageBox)
                    {
                        // send log out tap analytics
                        AnalyticsServerProxy.getInstance().sendUIButtonTap("log_out", PAGEID);

                        // log out
                        handleConfirmLogout();
                    }
                });
    }
    /**
     * Logs the current user out through UserManager. On success the user becomes a guest, the name
     * label is cleared and a single-button success box redraws the icons when continued. An
     * authentication failure also reverts to the guest user and redraws at once, while other
     * errors change nothing.
     */
    private void handleConfirmLogout()
    {

        final UserManager userManager = UserManager.getInstance();

        userManager.logoutUser(userManager.getLoggedInUser(), new UserManager.OnLogoutResult()
        {
            @Override
            public void onSuccess(String s)
            {
                userManager.revertToGuestUser();

                mCurrentUserLabel.setText("");

                String caption = getGVRContext().getContext().getString(R.string.success_logout_title);
                String message = getGVRContext().getContext().getString(R.string.success_logout_message);
                String button2Text = getGVRContext().getContext().getString(R.string.button_uppercase_continue);

                MessageBox messageBox = MessageBox.createInstance(getGVRContext());


                messageBox.Show(MessageBox.MessageBoxStyle.SUCCESS,caption, message, "",button2Text,
                        new MessageBox.MessageBoxClient()
                        {

                            @Override
                            public void onButton1Clicked(MessageBox messageBox)
                            {
                            }

                            @Override
                            public void onButton2Clicked(MessageBox messageBox)
                            {
                               updateButtonStates(true);
                            }
                        });

            }

            @Override
            public void onAuthFail()
            {
                userManager.revertToGuestUser();
                updateButtonStates(true);
            }

            @Override
            public void onError(String code, String message)
            {

            }
        });
    }
    //
    // ButtonView.OnClickListener callbacks
    //

    @Override
    public void onClick(ButtonView buttonView)
    {

        // A click that arrives while another is still being handled is dropped; the lock is
        // released in onMovedToForeground or after a downloads load failure.
        if(activeButton != null)
        {
            return;
        }
        activeButton = buttonView;
        SoundManager.getInstance().playSound("PaginationEvent");
        UserManager userManager = UserManager.getInstance();
        // The account button depends on login state: guests go to account creation, logged-in
        // users to the logout prompt.
        boolean guest = (userManager.isLoggedInAsGuestUser() || userManager.isLoggedInAsFakeUser());
        if (buttonView == mSelreRelAccountButton)
        {
            AnalyticsServerProxy.getInstance().sendUIButtonTap("selrerel_account", PAGEID);
            if(guest)
            {
                handleCreateAccount();
            }else{
                handleLogout();
            }

        }
        else if(buttonView == mNBALeaguePassButton)
        {
            AnalyticsServerProxy.getInstance().sendUIButtonTap("nba_account", PAGEID);
            handleNBALogin();

        }else if(buttonView == mCableProviderButton){
            handleCableProviderLogin();
            AnalyticsServerProxy.getInstance().sendUIButtonTap("cable_provider_account", PAGEID);
        }
        else if(buttonView == mManageDownloadButton)
        {
            // Taps on the downloads button send no analytics.
            handleManageDownloads();
        }

    }

    private void handleCableProviderLogin()
    {

    }

    /**
     * The hover sound plays on every entry; the helper label only changes when the hovered view
     * carries its own helper text, otherwise it keeps its current text.
     */
    View.OnEnterListener mOnEnterListener = new View.OnEnterListener()
    {
        @Override
        public void onEnter(View v)
        {
            SoundManager.getInstance().playSound("Hover");
            if(v != null && v.getHelperText() != null)
            {
                mHelperText.setText(v.getHelperText());
            }
        }
    };

    /**
     * Leaving any button restores the layout's original helper text.
     */
    View.OnLeaveListener mOnLeaveListener = new View.OnLeaveListener()
    {
        @Override
        public void onLeave(View v)
        {
            mHelperText.setText(mDefaultHelperText);
        }
    };

    /**
     * Sends the current user name with this view as the callback, which is answered by
     * onThirdPartyVendorResponse or onThirdPartyVendorCheckError.
     */
    private void checkLoginStatus()
    {
        UserManager userManager = UserManager.getInstance();
        String username = userManager.getLoggedInUser();
        userManager.thirdPartyRequestLoggedVendors(username,this);

    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //  User third party vendor callbacks
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onThirdPartyVendorResponse(String[] response)
    {
        // The flag is recomputed from scratch on each response and turns true if any entry is
        // nba_web, nba_neulion or nba_tve; for example {"other", "nba_tve"} gives true and an
        // empty array gives false.
        nbaLogin = false;
        if( response.length > 0)
        {
            for (String vendor : response)
            {
                if(vendor.equals("nba_web"))
                {
                    nbaLogin = true;
                }else if(vendor.equals("nba_neulion"))
                {
                    nbaLogin = true;
                }else if(vendor.equals("nba_tve")) {
                    nbaLogin = true;
                }

            }

        }
        // Icons are redrawn after every successful response.
        updateButtonStates(false);
    }

    @Override
    public void onThirdPartyVendorCheckError(String code, String message, int statusCode)
    {
        // A failed query counts as not logged in; the icons are not redrawn here, so they change
        // on the next updateButtonStates call.
        nbaLogin = false;
    }

}
