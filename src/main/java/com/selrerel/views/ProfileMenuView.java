/*
 * Builds the profile settings menu from a serialized layout and keeps its two checkboxes in step
 * with the account's notification and email settings. init looks up the named child controls,
 * makes this view their click listener and gives them shared enter/leave listeners that swap the
 * helper text. Checkbox states come from UserManager's cached values, and getProfile then
 * overwrites them with the server profile, both at construction and on every user change. Clicks
 * go through onClick to one handler per control, and the handler also reports the tap to
 * analytics. Account holders' changes go to the server through updateSettings and are mirrored
 * into shared preferences on success, while guest or fake users are sent to registration or the
 * registration service.
 */
package com.selrerel.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.Configuration;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.RootScene;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.UserManager;
import com.selrerel.serverapi.UserProfile;
import com.selrerel.services.SelreRelRegistrationService;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.CheckBoxView;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.TextButtonView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.serialization.ViewFactory;

import org.gearvrf.GVRContext;

/**
 * Acts as the single click listener for all five named controls, and tells them apart by reference
 * in onClick.
 */
public class ProfileMenuView extends com.selrerel.uicontrols.View implements ButtonView.OnClickListener 
{
	private static final String TAG = ProfileMenuView.class.getSimpleName();

	/**
	 * Used as the page identifier in every analytics call made from this view.
	 */
	public static final String PAGEID= "profile_menu";

	/*
	 * UI controls
	 */

	TextButtonView mResetTutorialsButton = null;
	TextButtonView mManageAccountsButton = null;
	TextButtonView mManageDownloadButton = null;
	CheckBoxView mReceiveNotificationsCheckbox = null;
	CheckBoxView mReceiveEmailCheckbox = null;
	TextView mHelperText = null;

	/**
	 * Sub-views are created on first use and kept, so later taps push the same instance again; if
	 * loading fails the field stays null and the next tap retries.
	 */
	LoginRegistrationMenuView mLoginMenuView = null;
	DownloadManagerView mDownloadManagerView = null;
	/**
	 * Captured from the layout in init and restored by the leave listener and on each move to the
	 * foreground.
	 */
	String mDefaultHelperText = null;

	/*
	 * Constructor
	 */

	public ProfileMenuView(GVRContext gvrContext, JsonObject jsonSerialization) 
	{
		super(gvrContext, jsonSerialization);
		init();
	}

	/*
	 * Init
	 */

	OnEnterListener mOnEnterListener = new OnEnterListener()
	{
		@Override
		public void onEnter(com.selrerel.uicontrols.View target)
		{	
			// Update the helper text with the description of the UI control
			if (target!=null && target.getHelperText()!=null)
			{
				// Controls with no helper text leave whatever text is currently shown in place.
				mHelperText.setText(target.getHelperText());
			}
		}
	};

	OnLeaveListener mOnLeaveListener = new OnLeaveListener()
	{
		@Override
		public void onLeave(com.selrerel.uicontrols.View target)
		{
			// Reset the helper text to default when no UI controls are highlighted
			mHelperText.setText(mDefaultHelperText);
		}
	};

	/**
	 * mHelperText is only read when an enter or leave event fires, so attaching the listeners
	 * before it is assigned is fine; getProfile must run after both checkboxes are found because
	 * its callback sets them.
	 */
	private void init() 
	{	
		mResetTutorialsButton = (TextButtonView)findChildByName("resetTutorialsButton");
		mResetTutorialsButton.setOnClickListener(this);
		mResetTutorialsButton.setOnEnterListener(mOnEnterListener);
		mResetTutorialsButton.setOnLeaveListener(mOnLeaveListener);

		mManageAccountsButton = (TextButtonView)findChildByName("manageAccountsButton");
		mManageAccountsButton.setOnClickListener(this);
		mManageAccountsButton.setOnEnterListener(mOnEnterListener);
		mManageAccountsButton.setOnLeaveListener(mOnLeaveListener);

		mManageDownloadButton = (TextButtonView)findChildByName("manageDownloadsButton");
		mManageDownloadButton.setOnClickListener(this);
		mManageDownloadButton.setOnEnterListener(mOnEnterListener);
		mManageDownloadButton.setOnLeaveListener(mOnLeaveListener);

		// With offline mode disallowed, the download button is disabled and detached, and the
		// background shadow is shifted up by 0.145 on y.
		if(!Configuration.ALLOW_OFFLINE_MODE )
		{
			// Hide any menu items that only apply to offline mode
			mManageDownloadButton.setEnabled(false);
			removeChildObject(mManageDownloadButton);
			ImageView backgroundShadow = (ImageView)findChildByName("backgroundShadow");
			backgroundShadow.getTransform().translate(0.0f,0.145f,0.0f);
		}


		mReceiveNotificationsCheckbox = (CheckBoxView)findChildByName("receiveNotificationsCheckbox");
        // Starts from UserManager's cached flag; the server profile requested at the end of init
        // may replace it later.
        mReceiveNotificationsCheckbox.setChecked(UserManager.getInstance().isReceiveNotifications());
		mReceiveNotificationsCheckbox.setOnClickListener(this);
		mReceiveNotificationsCheckbox.setOnEnterListener(mOnEnterListener);
		mReceiveNotificationsCheckbox.setOnLeaveListener(mOnLeaveListener);

		mReceiveEmailCheckbox = (CheckBoxView)findChildByName("receiveEmailsCheckbox");
        mReceiveEmailCheckbox.setChecked(UserManager.getInstance().isReceiveEmails());
		mReceiveEmailCheckbox.setOnClickListener(this);
		mReceiveEmailCheckbox.setOnEnterListener(mOnEnterListener);
		mReceiveEmailCheckbox.setOnLeaveListener(mOnLeaveListener);

		mHelperText = (TextView)findChildByName("helperText");
		mDefaultHelperText = mHelperText.getText();

		getProfile();

		// Registered once per constructed menu; each user change triggers a fresh profile fetch,
		// which returns early for guest or fake users.
		UserManager.getInstance().addUserChangeListener(new UserManager.UserChangeListener() {
			@Override
			public void onUserChange(UserManager userManager, String msg) {
				getProfile();
			}
		});
	}

	@Override
	public void onWillAppear() 
	{
		// Our parent scene will take care of the back button
		RootScene rootScene = (RootScene)getScene();
		rootScene.showTopLeftBackButton();

		super.onWillAppear();
	}

	/*
	 * Lifecycle functions
	 */

	@Override
	public void onWillMoveToForeground() 
	{
		super.onWillMoveToForeground();

		// Reset the helper text
		mHelperText.setText(mDefaultHelperText);

        // Re-reads the cached flags so changes made while another view was on top are shown when
        // this menu returns.
        mReceiveNotificationsCheckbox.setChecked(UserManager.getInstance().isReceiveNotifications());
        mReceiveEmailCheckbox.setChecked(UserManager.getInstance().isReceiveEmails());
	}

	/*
	 * Button actions
	 */

	private void handleResetTutorials() 
	{
		// Passes false to mark onboarding as not shown, then confirms with an alert.
		OnboardView.updateShownToUser(getGVRContext(), false);
		showSuccessAlert(R.string.reset_tutorial_title, R.string.reset_tutorial_message);
	}

	private void handleManageAccounts() 
	{
		try
		{
			// Create the sub-view the first time it's requested
			if (mLoginMenuView==null)
			{
				// Any exception from loading the asset or pushing the view is printed and
				// swallowed, so a failed tap leaves this menu on screen unchanged.
				mLoginMenuView = (LoginRegistrationMenuView)ViewFactory.loadFromAssetFile(getGVRContext(), "views/LoginRegistrationMenuView.aquino");
			}

			// Push the 'Login/Registration Menu' view onto the stack
			pushView(mLoginMenuView);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
	}

	private void handleManageDownloads() 
	{
		Log.i(TAG, "Launching Download Manager");

		try
		{
			// Create the sub-view the first time it's requested
			if (mDownloadManagerView==null)
			{
				mDownloadManagerView = (DownloadManagerView)ViewFactory.loadFromAssetFile(getGVRContext(), "views/DownloadManagerView.aquino");
			}

			// Push the 'Download Manager' view onto the stack
			pushView(mDownloadManagerView);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
	}

	private void handleReceiveEmails() 
	{
		// Read before the account check because the click has already toggled the checkbox, so
		// this is the state the user asked for.
		boolean reportAccountNotifications = mReceiveEmailCheckbox.isChecked();

		if( UserManager.getInstance().isLoggedInAsGuestUser() || UserManager.getInstance().isLoggedInAsFakeUser() )
		{
			// Guest and fake users cannot store email preferences, so the tick is undone and
			// registration is offered instead.
			mReceiveEmailCheckbox.setChecked( false );
			handleCreateAccount(); // user doesn't have an account, show them the registration message and lead them to registration

			// Report the navigation to analytics
			AnalyticsServerProxy.getInstance().sendUINavigation(ProfileMenuView.PAGEID, "create_account", null);
		}
		else
		{
	        if( reportAccountNotifications )
	        {
	            // null leaves the notification setting untouched; the alert appears at once
	            // without waiting for the server result.
	            updateSettings(null, true);
	 
	            showSuccessAlert(R.string.email_enabled_title, R.string.email_enabled_message);
	        }
	        else // emails were turned off
	        {
	            updateSettings(null, false);
	            showSuccessAlert(R.string.email_disabled_title, R.string.email_disabled_message);
	        }
		}
	}
	
	private void handleCreateAccount()
    {
        SelreRelRegistrationView registrationMenuView = SelreRelRegistrationView.getInstance(getGVRContext());
        // The registration view is a shared instance, so reset clears anything left from earlier
        // use.
        registrationMenuView.reset(); // reset ensures the fields are not pre-filled if the user chooses to enter their information
        pushView(registrationMenuView);
    }
	
	/**
	 * Returns early for guest or fake users; otherwise fetches asynchronously, moves the checkbox
	 * updates onto the GL thread, and writes preferences directly in the callback; errors are
	 * ignored, so the checkboxes keep their current values.
	 */
	public void getProfile()
	{
		UserManager userManager = UserManager.getInstance();
		if( userManager.isLoggedInAsFakeUser() || userManager.isLoggedInAsGuestUser() )
		{
			return;
		}

		userManager.getProfile(new UserManager.OnGetProfileResult() {
			
			@Override
			public void onSuccess( UserProfile profile) {
				
				ProfileMenuView.this.getGVRContext().runOnGlThread(new Runnable() {
					
					@Override
					public void run() {
						mReceiveEmailCheckbox.setChecked(profile.marketingEmails);
						mReceiveNotificationsCheckbox.setChecked(profile.notifyOnEvents);
					}
				});

				// store updated settings in preferences
				Context applicationContext = ProfileMenuView.this.getGVRContext().getContext();
				// Uses the same preference file and keys that updateSettings writes, so both paths
				// keep one stored copy.
				SharedPreferences sharedPref = applicationContext.getSharedPreferences(applicationContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
				SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
				// A null nickname leaves any previously stored nickname in place rather than
				// removing it.
				if( profile.nickname != null )
				{
					sharedPrefEditor.putString("nickname", profile.nickname);
				}
				sharedPrefEditor.putBoolean("ReceiveNotifications", profile.notifyOnEvents);
				sharedPrefEditor.putBoolean("ReceiveEmails", profile.marketingEmails);
				// commit writes synchronously before returning.
				sharedPrefEditor.commit();
			}
			
			@Override
			public void onError(String error, String errorDescription) {
				
			}
		});
	}
	
	/**
	 * Each Boolean is nullable and null means leave that setting alone, so updateSettings(true,
	 * null) changes only notifications and, on success, writes only the ReceiveNotifications key;
	 * on error only a log line is written and preferences are not touched.
	 */
	private void updateSettings(final Boolean enable_notifications, final Boolean enable_emails)
	{
	    UserManager.getInstance().updateProfile(null, enable_notifications, enable_emails, new UserManager.OnServerCallResult()
        {
            @Override
            public void onSuccess(String response)
            {
                Log.e(TAG, "Successfully saved settings");

                // Store Preferences
                Context applicationContext = ProfileMenuView.this.getGVRContext().getContext();
                SharedPreferences sharedPref = applicationContext.getSharedPreferences(
                        applicationContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                if (enable_notifications != null)
                {
                    sharedPrefEditor.putBoolean("ReceiveNotifications", enable_notifications);
                }
                if (enable_emails != null)
                {
                    sharedPrefEditor.putBoolean("ReceiveEmails", enable_emails);
                }
                sharedPrefEditor.commit();
            }
            
            @Override
            public void onError(String error, String errorDescription)
            {
                Log.e(TAG, "Failed to save setting " + errorDescription);
            }
        });
	}

	private void handleReceiveNotifications() 
	{
		boolean reportAccountNotifications = mReceiveNotificationsCheckbox.isChecked();

		// Without an account, notifications are turned on or off by starting
		// SelreRelRegistrationService with an isRegister flag. No profile update is sent.
		if( UserManager.getInstance().isLoggedInAsGuestUser() || UserManager.getInstance().isLoggedInAsFakeUser() )
		{
            // Users without an account register or unregister through the registration service
			if( reportAccountNotifications )
			{
		        // The isRegister extra tells the service whether to register (true) or unregister
		        // (false); the alert is shown right after the start request, without waiting for
		        // the service.
		        Intent gcmRegistrationIntent = new Intent(getGVRContext().getContext(), SelreRelRegistrationService.class);
		        gcmRegistrationIntent.putExtra("isRegister", true);
		        getGVRContext().getContext().startService(gcmRegistrationIntent);
		        showSuccessAlert(R.string.notifications_enabled_title, R.string.notifications_enabled_message);
			}
			else
			{
                Intent gcmRegistrationIntent = new Intent(getGVRContext().getContext(), SelreRelRegistrationService.class);
                gcmRegistrationIntent.putExtra("isRegister", false);
                getGVRContext().getContext().startService(gcmRegistrationIntent);
                showSuccessAlert(R.string.notifications_disabled_title, R.string.notifications_disabled_message);
			}
		}
		else // authorized users can only toggle their notifications through the server
		{
            // Same pattern as emails: only the notification flag is sent, and the alert does not
            // wait for the server result.
            if( reportAccountNotifications )
            {
                updateSettings(true, null);
     
                showSuccessAlert(R.string.notifications_enabled_title, R.string.notifications_enabled_message);
            }
            else // notifications were turned off
            {
                updateSettings(false, null);
                showSuccessAlert(R.string.notifications_disabled_title, R.string.notifications_disabled_message);
            }
		}
	}

	/**
	 * Titles and messages are string resource IDs; both button callbacks do nothing, so pressing
	 * continue just closes the box.
	 */
	private void showSuccessAlert(int titleRes, int messageRes) 
	{
		String title = getGVRContext().getContext().getString(titleRes);
		String message = getGVRContext().getContext().getString(messageRes);
		String button1 = getGVRContext().getContext().getString(R.string.button_uppercase_continue);

		MessageBox.MessageBoxClient messageClient = new MessageBox.MessageBoxClient()
		{
			@Override
			public void onButton1Clicked(MessageBox instance)
			{
			}

			@Override
			public void onButton2Clicked(MessageBox instance)
			{
			}
		};

		MessageBox messageBox = MessageBox.createInstance(getGVRContext());
		messageBox.Show(MessageBox.MessageBoxStyle.SUCCESS, title, message, "", button1, messageClient);
	}

	/*
	 * Dispatch OnClick events for UI controls
	 */

	@Override
	public void onClick(ButtonView button) 
	{
		// The sound plays for every click, before dispatch and even if no branch below matches.
		SoundManager.getInstance().playSound("PaginationEvent");

		// Note: use the child references we saved above, so we don't have to look up the object name
		if (button==mResetTutorialsButton)
		{
			handleResetTutorials();

			// Report the tap to analytics
			AnalyticsServerProxy.getInstance().sendUIButtonTap("reset_tutorials", ProfileMenuView.PAGEID);
		}
		else if (button==mManageAccountsButton)
		{
			handleManageAccounts();

			// Report the tap and the navigation to analytics
			AnalyticsServerProxy.getInstance().sendUIButtonTap("manage_accounts", ProfileMenuView.PAGEID);
			AnalyticsServerProxy.getInstance().sendUINavigation(ProfileMenuView.PAGEID, "account_dialog", null);
		}
		else if (button==mManageDownloadButton)
		{
			// Unlike the other controls, the download manager tap is not reported to analytics.
			handleManageDownloads();
		}
		else if (button==mReceiveNotificationsCheckbox)
		{
			handleReceiveNotifications();

			// Report the tap to analytics
			AnalyticsServerProxy.getInstance().sendUIButtonTap("receive_notifications", ProfileMenuView.PAGEID);
		}
		else if (button==mReceiveEmailCheckbox)
		{
			handleReceiveEmails();

			// Report the tap to analytics
			AnalyticsServerProxy.getInstance().sendUIButtonTap("receive_emails", ProfileMenuView.PAGEID);
		}
	}

}
