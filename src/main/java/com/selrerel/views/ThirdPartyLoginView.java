/*
 * Presents a login screen with email and password fields, a login button, a link to an
 * account-creation screen, and three promotional side bars that leave VR for an external URL.
 * Tapping a field pushes the shared keyboard view, whose confirm callback writes the text back
 * into both the stored string and the field, and onMovedToForeground re-enables whichever control
 * was disabled on tap. Login first registers a generated guest account when the current user is a
 * guest, then attempts the third-party login with the typed credentials, pops this view and
 * notifies the listener set by setAuthUpdateListener. The view is a lazily loaded singleton, and
 * onWillAppear must run before a field is tapped because it creates the keyboard.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.Platform;
import com.selrerel.androidclient.AuthHandler;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.UUIDManager;
import com.selrerel.serverapi.UserManager;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageButtonView;
import com.selrerel.uicontrols.TextButtonView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import java.util.TreeMap;

import org.gearvrf.GVRContext;
import org.gearvrf.animation.GVRPositionAnimation;

/**
 * Acts as its own click, hover-enter and hover-leave listener for the buttons and side bars, and
 * as the client of the error message boxes it opens.
 */
public class ThirdPartyLoginView extends View implements ButtonView.OnClickListener, View.OnEnterListener, View.OnLeaveListener, MessageBox.MessageBoxClient {

	public static final String PAGEID = "third_party_log_in";
	
	/**
	 * Single shared instance, created by getInstance and cleared by deleteInstance.
	 */
	private static ThirdPartyLoginView mInstance;

	TextButtonView mUserNameTextView, mPasswordTextView;
	AuthHandler.LoginListener mAuthUpdateListener;
	
	TextButtonView mLoginButton = null;
	TextButtonView mNoAccountYetButton = null;
	
	String mUserNameText = "";
	String mPasswordText = "";
	
	KeyboardView mKeyboardView = null;
	/**
	 * Control disabled by the most recent tap; onMovedToForeground re-enables it and clears this
	 * field when the view comes back to the front.
	 */
	ButtonView activeButton = null;
	
	/**
	 * Resting z position of each side bar, keyed by view name and captured in init before any
	 * hover animation, so onEnter and onLeave work from the layout position rather than a
	 * mid-animation one.
	 */
	TreeMap<String, Float> mButtonOriginalZs = new  TreeMap<String, Float>();

	ImageButtonView sideBarTop = null;
	TextView sbt_mostPopular = null;
	TextView sbt_line1 = null;
	TextView sbt_line2 = null;
	TextView sbt_price = null;

	ImageButtonView sideBarMiddle = null;
    TextView sbm_line1 = null;
    TextView sbm_line2 = null;
    TextView sbm_line3 = null;
    TextView sbm_price = null;
    TextView sbm_perMonth = null;

	ImageButtonView sideBarBottom = null;
    TextView sbb_line1 = null;
    TextView sbb_line2 = null;
    TextView sbb_price = null;

	public ThirdPartyLoginView(GVRContext gvfContext, JsonObject jsonObject) {
		super(gvfContext, jsonObject);
		init();
	}
	
	/**
	 * Loads the view from its asset layout on the first call and returns the same object
	 * afterwards; the constructor's init runs during that load, so the layout must contain every
	 * child that init looks up.
	 */
	public static ThirdPartyLoginView getInstance(GVRContext context)
	{
		if(mInstance == null)
		{
			mInstance = (ThirdPartyLoginView) ViewFactory.loadFromAssetFile(context, "views/ThirdPartyLoginView.aquino");
		}
		return mInstance;
	}

	/**
	 * Destroys the shared view; the next getInstance call loads a fresh one.
	 */
	public static void deleteInstance()
	{
		if (mInstance != null)
		{
			mInstance.onDestroy();
		}

		mInstance = null;
	}

	/**
	 * Looks up each named child, wires listeners, records the side bars' resting z values and
	 * fills their labels from string resources. The two text fields use mTextClickListener, while
	 * the buttons and side bars route to this object's onClick.
	 */
	private void init()
	{
		mUserNameTextView = (TextButtonView) this.findChildByName("userNameText");
		mUserNameTextView.setOnClickListener(mTextClickListener);
		
		mPasswordTextView = (TextButtonView) this.findChildByName("passwordText");
		mPasswordTextView.setOnClickListener(mTextClickListener);
		
		mLoginButton = (TextButtonView) this.findChildByName("loginButton");
		mLoginButton.setOnClickListener(this);

		mNoAccountYetButton = (TextButtonView) this.findChildByName("noAccountYet");
		mNoAccountYetButton.setOnClickListener(this);

		sideBarTop = (ImageButtonView) this.findChildByName("topSideBar");
		mButtonOriginalZs.put(sideBarTop.getName(), sideBarTop.getTransform().getPositionZ());
		sideBarTop.setOnClickListener(this);
		sideBarTop.setOnEnterListener(this);
		sideBarTop.setOnLeaveListener(this);

		// Side-bar labels are children of the side bar itself, so these lookups go through
		// sideBarTop rather than this view.
		sbt_mostPopular = (TextView) sideBarTop.findChildByName("mostPopular");
        String mostPopularText = getGVRContext().getContext().getString(R.string.nba_most_popular_uppercase);
		sbt_mostPopular.setText(mostPopularText);

		sbt_line1 = (TextView) sideBarTop.findChildByName("line1");
        String line1Text = getGVRContext().getContext().getString(R.string.nba_game_pass_uppercase);
		sbt_line1.setText(line1Text);

		sbt_line2 = (TextView) sideBarTop.findChildByName("line2");
        String line2Text = getGVRContext().getContext().getString(R.string.nba_single_game_uppercase);
		sbt_line2.setText(line2Text);

		sbt_price = (TextView) sideBarTop.findChildByName("price");
        String priceText = getGVRContext().getContext().getString(R.string.nba_6_99);
		sbt_price.setText(priceText);

		sideBarMiddle = (ImageButtonView) this.findChildByName("middleSideBar");
		mButtonOriginalZs.put(sideBarMiddle.getName(), sideBarMiddle.getTransform().getPositionZ());
		sideBarMiddle.setOnClickListener(this);
		sideBarMiddle.setOnEnterListener(this);
		sideBarMiddle.setOnLeaveListener(this);

		sbm_line1 = (TextView) sideBarMiddle.findChildByName("line1");
        String sbmLine1Text = getGVRContext().getContext().getString(R.string.nba_league_pass_premium_uppercase);
		sbm_line1.setText(sbmLine1Text);

		sbm_line2 = (TextView) sideBarMiddle.findChildByName("line2");
        String sbmLine2Text = getGVRContext().getContext().getString(R.string.nba_all_teams_more_uppercase);
		sbm_line2.setText(sbmLine2Text);

		sbm_line3 = (TextView) sideBarMiddle.findChildByName("line3");
        String sbmLine3Text = getGVRContext().getContext().getString(R.string.nba_starting_at_uppercase);
		sbm_line3.setText(sbmLine3Text);

		sbm_price = (TextView) sideBarMiddle.findChildByName("price");
        String sbmPriceText = getGVRContext().getContext().getString(R.string.nba_39_99);
		sbm_price.setText(sbmPriceText);

		sbm_perMonth = (TextView) sideBarMiddle.findChildByName("perMonth");
        String sbmPerMonthText = getGVRContext().getContext().getString(R.string.nba_slash_month);
		sbm_perMonth.setText(sbmPerMonthText);

		sideBarBottom = (ImageButtonView) this.findChildByName("bottomSideBar");
		mButtonOriginalZs.put(sideBarBottom.getName(), sideBarBottom.getTransform().getPositionZ());
		sideBarBottom.setOnClickListener(this);
		sideBarBottom.setOnEnterListener(this);
		sideBarBottom.setOnLeaveListener(this);

        sbb_line1 = (TextView) sideBarBottom.findChildByName("line1");
        String sbbLine1Text = getGVRContext().getContext().getString(R.string.nba_league_pass_vr_uppercase);
		sbb_line1.setText(sbbLine1Text);

        sbb_line2 = (TextView) sideBarBottom.findChildByName("line2");
        String sbbLine2Text = getGVRContext().getContext().getString(R.string.nba_all_vr_games_uppercase);
		sbb_line2.setText(sbbLine2Text);

        sbb_price = (TextView) sideBarBottom.findChildByName("price");
        String sbbPriceText = getGVRContext().getContext().getString(R.string.nba_49_99);
		sbb_price.setText(sbbPriceText);
	}
	
	/*
	 * @see com.selrerel.uicontrols.View#onWillAppear()
	 */
	@Override
	public void onWillAppear()
	{
		super.onWillAppear();

		// The keyboard is fetched on first appearance only; the field tap handler depends on it
		// being non-null.
		if(mKeyboardView == null)
		{
			mKeyboardView = KeyboardView.getInstance(this.getGVRContext());
		}
		mKeyboardView.showDefaultKeyboard();
	}


	/*
	 * @see com.selrerel.uicontrols.View#onMovedToForeground()
	 */
	@Override
	public void onMovedToForeground()
	{
		// Runs when a view pushed over this one, such as the keyboard, is removed; re-enabling
		// here keeps a tapped control disabled for as long as the view it opened stays on top.
		if (activeButton != null)
		{
			activeButton.setEnabled(true);
			activeButton = null;
		}
	}
	
	@Override
	public void onClick(ButtonView sender)
	{
		// Remembered so onMovedToForeground can re-enable it. Each branch disables the tapped
		// control to block repeat taps while its action runs.
		activeButton = sender;
		if(sender == mNoAccountYetButton)
		{
			mNoAccountYetButton.setEnabled(false);
			handleNoAccountYet();
		}
		else if(sender == mLoginButton)
		{
			mLoginButton.setEnabled(false);
			handleLogin();
		}
		else if(sender == sideBarTop || sender == sideBarMiddle || sender == sideBarBottom)
		{
			// Analytics name per side bar: top sends sidebar_a0, middle sidebar_a1, bottom
			// sidebar_a2.
			String sideBarActionName = "sidebar_a0";
			if (sender == sideBarMiddle)
			{
				sideBarActionName = "sidebar_a1";
			}
			else if (sender == sideBarBottom)
			{
				sideBarActionName = "sidebar_a2";
			}
			AnalyticsServerProxy.getInstance().sendUIButtonTap(sideBarActionName, PAGEID);
			// All three bars are disabled, not just the tapped one; handleGotoNBA re-enables them
			// after handing off the URL.
			sideBarTop.setEnabled(false);
			sideBarMiddle.setEnabled(false);
			sideBarBottom.setEnabled(false);

			handleGotoNBA();
		}
	}
	
    @Override
	public void onEnter(View view)
    {
		SoundManager.getInstance().playSound("Hover");
		// Hover raises the bar 0.1 along z from its stored resting value over 0.2 seconds, keeping
		// x and y; for a resting z of -3.0 the target is -2.9. Only the three side bars have map
		// entries, and only they register this listener.
		float offset = 0.1f;
		float zPos = mButtonOriginalZs.get(view.getName()) + offset;
		new GVRPositionAnimation(view, 0.2f, view.getTransform().getPositionX(), view.getTransform().getPositionY(), zPos).start(this.getGVRContext()
				.getAnimationEngine());
	}

    @Override
	public void onLeave(View view)
    {
    	// Returns to the stored resting z rather than subtracting the offset, so an enter
    	// animation cut off mid-way cannot leave the bar displaced.
    	float zPos = mButtonOriginalZs.get(view.getName());
		new GVRPositionAnimation(view, 0.2f, view.getTransform().getPositionX(), view.getTransform().getPositionY(), zPos).start(this.getGVRContext()
				.getAnimationEngine());
	}

	/**
	 * Clears typed credentials and the auth listener and re-enables the login and no-account
	 * buttons; because the listener is nulled here, it must be set again afterwards for results to
	 * be reported.
	 */
	public void reset()
	{
		mUserNameText = "";
		mPasswordText = "";
		mUserNameTextView.setText("");
		mPasswordTextView.setText("");
		mAuthUpdateListener = null;
		mNoAccountYetButton.setEnabled(true);
		mLoginButton.setEnabled(true);
	}

	/**
	 * Shared tap handler for both text fields: it disables the tapped field, prepares the keyboard
	 * with that field's current text, installs a per-tap confirm and cancel listener, and pushes
	 * the keyboard on top of this view.
	 */
	ButtonView.OnClickListener mTextClickListener = new ButtonView.OnClickListener() {
		
		@Override
		public void onClick(ButtonView sender)
		{
			activeButton = sender;
			sender.setEnabled(false);
			// Reset comes before the initial and hint text are set so settings from the previous
			// field do not carry over; the password branch clears the hint explicitly for the same
			// reason.
			mKeyboardView.reset();
			SoundManager.getInstance().playSound("PaginationEvent");
			if(sender == mUserNameTextView)
			{
				mKeyboardView.setInitialText(mUserNameText);
				mKeyboardView.setHintText(getGVRContext().getContext().getString(R.string.enter_your_email_address));
			}
			else if(sender == mPasswordTextView)
			{
				mKeyboardView.setHintText("");
				mKeyboardView.setInitialText(mPasswordText);
			}
			// The anonymous listener captures this tap's sender, so a confirm writes to whichever
			// field opened the keyboard, and both confirm and cancel re-enable that field.
			mKeyboardView.setKeyboardEventsListener(new KeyboardView.OnKeyboardEventsListener() {
				
				@Override
				public void onTextConfirmed(String text)
				{
					sender.setEnabled(true);
					if(sender == mUserNameTextView)
					{
						mUserNameText = text;
						mUserNameTextView.setText(mUserNameText);
					}
					else if(sender == mPasswordTextView)
					{
						mPasswordText = text;
						mPasswordTextView.setText(mPasswordText);
					}
				}
				
				@Override
				public void onCanceled()
				{
					sender.setEnabled(true);
				}
			});
			pushView(mKeyboardView, null);
			// The same analytics name is sent for either field.
			String senderName = "enter_email";
			AnalyticsServerProxy.getInstance().sendUIButtonTap(senderName, PAGEID);
		}
	};
	
	/**
	 * Receiver of login success and cancellation callbacks; it is also handed on to the
	 * account-creation screen.
	 */
	public void setAuthUpdateListener(AuthHandler.LoginListener listener)
	{
		mAuthUpdateListener = listener;
	}
	
	@Override
	public boolean onBackPressed()
	{
		// notify parent that it is canceled
		if(mAuthUpdateListener != null)
		{
			mAuthUpdateListener.onLoginCancelled();
		}
		return super.onBackPressed();
	}

	private void handleLogin()
	{
		// if signed in as guest, go ahead and setup user account info...
		// and create fake account....
		mLoginButton.setEnabled(false);
		// A guest session registers a generated account first and continues to the third-party
		// login only if that registration succeeds.
		if (UserManager.getInstance().isLoggedInAsGuestUser())
		{
			createfakeUserAccount();
		}
		else
		{
			// not sigend in as guest, go ahead and log in...
			handleNBALogin();
		}
	}

	private void createfakeUserAccount()
	{
		// The generated name embeds the id from UUIDManager inside a fixed guest prefix and
		// domain.
		String fakeUserName = "guest_" + UUIDManager.getUUID()+"@guest-accounts.example";
		UserManager.getInstance().registerUser(fakeUserName, "", "GUEST_ACCOUNT_PASSWORD", true, new UserManager.OnLoginRegistrationResult()
		{

			@Override
			public void onSuccess(String user, String pass, UserManager.JSONUserAuthorizationInfo authInfo)
			{
				// The new guest is stored as the current user before the third-party login, whose
				// success handler saves the token against getLoggedInUser.
				UserManager.getInstance().storeCurrentUser(user, authInfo);
				handleNBALogin();
			}

			@Override
			public void onError(String errorTitle, String errorMessage)
			{
				// The error box has an empty first label and the close text as its second;
				// onButton2Clicked re-enables login, which stays disabled until then.
				String closeText = getGVRContext().getContext().getString(R.string.button_uppercase_close);
				MessageBox msgBox = MessageBox.createInstance(getGVRContext());
				msgBox.Show(MessageBox.MessageBoxStyle.ERROR, errorTitle, errorMessage, "", closeText, ThirdPartyLoginView.this);
			}
		});
	}

	private void handleNBALogin()
	{
		// Sends the typed email and password together with a fixed provider tag.
		UserManager.getInstance().thirdPartyAttemptUserLogin(mUserNameText, mPasswordText, "nba", new UserManager.OnLoginRegistrationResult()
		{
			@Override
			public void onSuccess(String userName, String password, UserManager.JSONUserAuthorizationInfo authInfo)
			{
				// On success the token is saved, this view is popped, the listener is notified,
				// and the login button is enabled again.
				UserManager.getInstance().saveUserToken(UserManager.getInstance().getLoggedInUser(), authInfo);
				popView();
				if(mAuthUpdateListener != null)
				{
					mAuthUpdateListener.onLoginUpdate();	
				}
				mLoginButton.setEnabled(true);
			}

			@Override
			public void onError(String errorTitle, String errorMessage)
			{
				String closeText = getGVRContext().getContext().getString(R.string.button_uppercase_close);
				MessageBox msgBox = MessageBox.createInstance(getGVRContext());
				msgBox.Show(MessageBox.MessageBoxStyle.ERROR, errorTitle, errorMessage, "", closeText, ThirdPartyLoginView.this);
			}
		});
	}

	private void handleNoAccountYet()
	{
		// The push-back animation is switched off so the pop and the following push of the
		// account-creation screen do not use it, then switched back on in the pop's completion
		// runnable. The auth listener is passed along so that screen reports to the same receiver.
		SceneManager.getCurrentScene().disableMoveBackPushViewAnimation();
		popView(new Runnable() {
			@Override
			public void run()
			{
				GoToThirdPartyView gotoThirdPartyView = GoToThirdPartyView.getInstance(getGVRContext());
				gotoThirdPartyView.reset();
				gotoThirdPartyView.setAuthUpdateListener(mAuthUpdateListener);
				pushView(gotoThirdPartyView);
				SceneManager.getCurrentScene().enableMoveBackPushViewAnimation();
				mNoAccountYetButton.setEnabled(true);
			}
		});
	}

	private void handleGotoNBA()
	{
		// Hands the URL from string resources to Platform.handleExitVR, then re-enables the side
		// bars right away without waiting for any result.
		String nbaURL = getGVRContext().getContext().getString(R.string.nba_url);
		Platform.handleExitVR(getGVRContext(), nbaURL);

		sideBarTop.setEnabled(true);
		sideBarMiddle.setEnabled(true);
		sideBarBottom.setEnabled(true);
	}

	/**
	 * The error boxes' first label is empty, so nothing is done here.
	 */
	@Override
	public void onButton1Clicked(MessageBox messageBox)
	{
	}

	@Override
	public void onButton2Clicked(MessageBox messageBox)
	{
		mLoginButton.setEnabled(true);
	}
}
