package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.AuthHandler;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.UserManager;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.TextButtonView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gearvrf.GVRContext;

public class SelreRelLoginView extends View
{
    /**
     * Passed as the page identifier in every analytics call from this view.
     */
    public static final String PAGEID = "log_in";

    private static SelreRelLoginView mInstance = null;

    /**
     * Views
     */
    TextButtonView              mUserNameText           = null;
    TextButtonView              mLoginButton            = null;
    TextButtonView              mResetPasswordButton    = null;
    KeyboardView                mKeyboardView           = null;
    TextView                    mUnderText              = null;
    // Dummy password field; it is removed from the view hierarchy in init().
    TextButtonView              mPasswordTextView;

    /**
     * Strings
     */
    String                      userNameText            = "";
    String                      mPasswordText           = "";
    /**
     * Holds only the display form, which may be truncated. Validation, login and the
     * reset-password message all read the full userNameText.
     */
    String                      userNameTextForDisplay  = "";
    /**
     * The display limit used by updateUserNameTextView.
     */
    private final static int        MAX_NUM_EMAIL_CHARACTERS    = 24;

    AuthHandler.LoginListener mAuthUpdateListener;

    public static SelreRelLoginView getInstance(GVRContext gvrContext)
    {
        if (null == mInstance)
        {
            // The loaded view is cached and returned on every later call until deleteInstance
            // runs.
            mInstance = (SelreRelLoginView )ViewFactory.loadFromAssetFile(gvrContext, "views/SelreRelLoginView.aquino");
        }
        return mInstance;
    }

    public static void deleteInstance()
    {
        if (mInstance != null) {
            // onDestroy runs before the reference is cleared, so the next getInstance loads a
            // fresh view from the asset file.
            mInstance.onDestroy();
        }
        mInstance = null;
    }

    public void reset() {
        userNameText = "";
        userNameTextForDisplay = "";
        mUserNameText.setText("");
        // After the fields are cleared, this shows the default empty-input state with login
        // disabled.
        enterUserNameOkState();
        // The old listener is dropped, so later back presses or logins do not notify a previous
        // caller.
        mAuthUpdateListener = null;
        mResetPasswordButton.setEnabled(true);
    }

    public SelreRelLoginView(GVRContext gvrContext, JsonObject jsonObject) {
        super(gvrContext, jsonObject);

        init();
    }

    private void init() {
        // Find static views from aquino file
        mUnderText              = (TextView) findChildByName("underText");

        // Set up login button
        mLoginButton = (TextButtonView) findChildByName("loginButton");
        mLoginButton.setOnClickListener(new ButtonView.OnClickListener() {
            @Override
            public void onClick(ButtonView sender) {
                SoundManager.getInstance().playSound("SelectChannel");
                handleLogin();
                AnalyticsServerProxy.getInstance().sendUIButtonTap("log_in", PAGEID);
            }
        });
        mLoginButton.setOnEnterListener(new OnEnterListener() {
            @Override
            public void onEnter(View sender) {
                SoundManager.getInstance().playSound("Hover");
            }
        });

        // Set up registration button
        mResetPasswordButton = (TextButtonView) findChildByName("resetPassword");
        mResetPasswordButton.setText("No Examplecorp account yet? Create one...");
        mResetPasswordButton.setOnClickListener(new ButtonView.OnClickListener() {
            @Override
            public void onClick(ButtonView sender) {
                SoundManager.getInstance().playSound("SelectChannel");
                handleNoAccountYet();
                AnalyticsServerProxy.getInstance().sendUIButtonTap("no_account", PAGEID);
                AnalyticsServerProxy.getInstance().sendUINavigation(PAGEID, "create_account", null);
            }
        });
        mResetPasswordButton.setOnEnterListener(new OnEnterListener() {
            @Override
            public void onEnter(View sender) {
                SoundManager.getInstance().playSound("Hover");
            }
        });

        // Set up user name text entry button
        mUserNameText = (TextButtonView) findChildByName("userNameText");
        mUserNameText.setOnClickListener(mTextClickListener);
        // This must run after mUnderText and mLoginButton are looked up, because the state methods
        // write to both. With the initial empty userNameText, it shows the default color and the
        // empty-email prompt, and it disables the login button.
        validateUserEmailAndUpdateColor();

        // Remove dummy password input fields
        mPasswordTextView = (TextButtonView) findChildByName("passwordText");
        mPasswordTextView.setOnClickListener(mTextClickListener);
        // The click listener is attached before the field is detached, so the password branches in
        // mTextClickListener still compare against this object.
        mPasswordTextView.getParent().removeChildObject(mPasswordTextView);

        View pUnderText = findChildByName("passwordUnderText");
        pUnderText.getParent().removeChildObject(pUnderText);
    }

    ButtonView.OnClickListener mTextClickListener = new ButtonView.OnClickListener() {
        @Override
        public void onClick(final ButtonView sender) {
            // The sender stays disabled while the keyboard is up, so repeated clicks cannot push
            // it twice. Both onTextConfirmed and onCanceled re-enable it.
            sender.setEnabled(false);

            // Use the same GVRF view for all text input
            if (mKeyboardView == null)
                mKeyboardView = KeyboardView.getInstance(getGVRContext());

            SoundManager.getInstance().playSound("PaginationEvent");

            // Set keyboard input values based on the associated text field
            if (sender == mUserNameText) {
                mKeyboardView.setInitialText(userNameText);
                mKeyboardView.setHintText(getGVRContext().getContext().getString(R.string.enter_your_email_address));
            } else if (sender == mPasswordTextView) {
                mKeyboardView.setHintText("");
                mKeyboardView.setInitialText(mPasswordText);
            }

            // The keyboard is shared, so each click replaces its listener. Callbacks then go to
            // the field that opened it most recently.
            mKeyboardView.setKeyboardEventsListener(new KeyboardView.OnKeyboardEventsListener() {
                @Override
                public void onTextConfirmed(String inputText) {
                    sender.setEnabled(true);
                    // Set view text based on the associated sender
                    if (sender == mUserNameText) {
                        userNameText = inputText;
                        updateUserNameTextView(userNameText);
                        validateUserEmailAndUpdateColor();
                    } else if (sender == mPasswordTextView) {
                        mPasswordText = inputText;
                        mPasswordTextView.setText(mPasswordText);
                    }
                }

                @Override
                public void onCanceled() {
                    sender.setEnabled(true);

                    // Cancelling leaves userNameText unchanged, but it reapplies the matching
                    // color, guidance text and login-button state.
                    validateUserEmailAndUpdateColor();
                }
            });

            pushView(mKeyboardView, null);

            AnalyticsServerProxy.getInstance().sendUIButtonTap("enter_email", PAGEID);
        }
    };

    public void setAuthUpdateListener(AuthHandler.LoginListener updateListener) {
        mAuthUpdateListener = updateListener;
    }

    @Override
    public boolean onBackPressed() {
        // Cancellation is reported before the default back handling runs, and only when a listener
        // is set.
        if (mAuthUpdateListener != null)
            mAuthUpdateListener.onLoginCancelled();

        return super.onBackPressed();
    }

    /**********************************************************************************
     * updateUserNameTextView
     * Update the user name text view with the passed string.
     * Truncates the string with elipses if it is too long
     * Saves the truncated String in the userNameTextForDisplay file-level variable
     **********************************************************************************/
    private void updateUserNameTextView(String context) {
        // save the given string in our file-level variable
        userNameTextForDisplay = context;
        // truncate it if it is more than MAX_NUM_EMAIL_CHARACTERS characters long
        if (userNameTextForDisplay.length() > MAX_NUM_EMAIL_CHARACTERS) {
            // Input longer than MAX_NUM_EMAIL_CHARACTERS keeps only its first 23 characters and
            // gets "..." appended. A 30-character address therefore shows as 26 characters. An
            // address of exactly 24 characters is shown unchanged.
            userNameTextForDisplay = userNameTextForDisplay.substring(0, MAX_NUM_EMAIL_CHARACTERS - 1) + "...";
        }
        // display the result
        mUserNameText.setText(userNameTextForDisplay);
    }

    /**********************************************************************************
     * Validate the user email address and change the field color
     * accordingly.  Also change the bottom text guidance with
     * appropriate error message.
     **********************************************************************************/
    private void validateUserEmailAndUpdateColor() {
        // Both branches disable login for empty text. Only non-empty text that fails the pattern
        // gets the error color and the invalid-email message.
        if (isValidEmailAddress(userNameText)) {
            enterUserNameOkState();
        } else {
                enterUserNameErrorState();
        }
    }

    @Override
    public void onWillAppear() {
        super.onWillAppear();
    }

    @Override
    public void onAppear() {
        super.onAppear();
    }

    /**********************************************************************************
     * enterUserNameOkState
     * Set the colors to an OK state ... or
     * EMPTY STRING NOT ERROR STRING if no text has been put in user name textview
     * Change the guidance text message
     * Switch the sign in button on, or off if no text has been entered
     **********************************************************************************/
    private void enterUserNameOkState() {
        try {
            // Empty text counts as waiting for input rather than as an error. The login button
            // stays off until something has been typed.
            if (userNameText.length() > 0) {
                // set to the "OK" color
                mUserNameText.setDefaultImage("color://email_ok_color");
                mUnderText.setText("");
                mLoginButton.setEnabled(true);
            } else {
                // default states for waiting for input
                mUserNameText.setDefaultImage("color://email_default_color");
                mUnderText.setTextColor(getGVRContext().getContext().getColor(R.color.white));
                mUnderText.setText(getGVRContext().getContext().getString(R.string.error_empty_email));
                // sign in button should be off because invalid entry
                mLoginButton.setEnabled(false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**********************************************************************************
     * enterUserNameErrorState
     * Set the colors to an error state ... or
     * EMPTY STRING NOT ERROR STRING if no text has been put in user name textview
     * Change the guidance text message
     * Switch off the sign in button
     **********************************************************************************/
    private void enterUserNameErrorState() {
        try {
            if (userNameText.length() > 0) {
                // set to Error colors
                mUserNameText.setDefaultImage("color://email_error_color");
                mUnderText.setTextColor(getGVRContext().getContext().getColor(R.color.email_error_text_color));
                mUnderText.setText(getGVRContext().getContext().getString(R.string.error_invalid_email));
                // sign in button should be off because invalid entry
                mLoginButton.setEnabled(false);
            } else {
                // default states for waiting for input
                mUserNameText.setDefaultImage("color://email_default_color");
                mUnderText.setTextColor(getGVRContext().getContext().getColor(R.color.white));
                mUnderText.setText(getGVRContext().getContext().getString(R.string.error_empty_email));
                // sign in button should be off because invalid entry
                mLoginButton.setEnabled(false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**********************************************************************************
     * handleLogin
     **********************************************************************************/
    private void handleLogin() {
        // Login stays disabled while the request is outstanding, which prevents duplicate
        // submissions. Both result callbacks turn it back on.
        mLoginButton.setEnabled(false);

        UserManager.getInstance().registerUser(userNameText, "", "<PASSWORD>", true, new UserManager.OnLoginRegistrationResult() {
            @Override
            public void onSuccess(String displayName, String credentialToken, UserManager.JSONUserAuthorizationInfo authInfo) {
                mLoginButton.setEnabled(true);

                // totally successful
                UserManager.getInstance().storeCurrentUser(displayName, authInfo);
                // Pop the login view and movie the user along to the next one
                popView();
                // The listener is told about the update only after the user is stored and this
                // view has been popped.
                if (mAuthUpdateListener != null)
                    mAuthUpdateListener.onLoginUpdate();
            }

            @Override
            public void onError(final String errorTitle, final String errorMessage) {
                mLoginButton.setEnabled(true);

                // The button is re-enabled before the error box is shown, so the user can retry
                // once it is closed. The box itself is built inside runOnTheFrameworkThread.
                getGVRContext().runOnTheFrameworkThread(new Runnable() {
                    @Override
                    public void run() {
                        // popup a dialog to explain
                        MessageBox.MessageBoxClient client = null;
                        MessageBox.createInstance(getGVRContext()).Show(MessageBox.MessageBoxStyle.ERROR, errorTitle, errorMessage, "CLOSE", "BACK", client);
                    }
                });
            }
        });
    }

    /**********************************************************************************
     * isValidEmailAddress
     * Determine whether the given string is a valid email address.
     **********************************************************************************/
    private boolean isValidEmailAddress(String email) {
        final Pattern VALID_UNIVERSAL_EMAIL_ADDRESS_REGEX =
                Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$");

        Matcher matcher = VALID_UNIVERSAL_EMAIL_ADDRESS_REGEX.matcher(email);
        // matches() must consume the whole string, and an empty string never matches.
        return matcher.matches();
    }

    /**********************************************************************************
     * handle when user clicks button to reset their password
     **********************************************************************************/
    private void handleResetPassword() {
        mResetPasswordButton.setEnabled(false);
        showPasswordResetConfirmationMessage();
    }

    /**********************************************************************************
     * handle the button that takes the user to the registration screen
     **********************************************************************************/
    private void handleNoAccountYet()
    {
        // This prevents a second navigation while the pop is in progress. The completion runnable
        // re-enables the button.
        mResetPasswordButton.setEnabled(false);
        // The pop runs without the move-back animation. The animation is turned back on only after
        // the registration view has been pushed, inside the pop completion.
        SceneManager.getCurrentScene().disableMoveBackPushViewAnimation();
        popView(new Runnable() {
            @Override
            public void run() {
                SelreRelRegistrationView registrationView = SelreRelRegistrationView.getInstance(getGVRContext());
                // The registration view is shared through getInstance, so it is reset before each
                // push to clear earlier input.
                registrationView.reset();
                pushView(registrationView);
                SceneManager.getCurrentScene().enableMoveBackPushViewAnimation();
                mResetPasswordButton.setEnabled(true);
            }
        });
    }

    /**********************************************************************************
     * handle the confirmation dialog prompt when user clicks Reset Password button
     **********************************************************************************/
    private void showPasswordResetConfirmationMessage() {
        String title = getGVRContext().getContext().getString(R.string.forgot_password_title);
        // The format string receives the full, untruncated userNameText.
        String message = String.format(getGVRContext().getContext().getString(R.string.forgot_password_message),userNameText);
        String button1Text = getGVRContext().getContext().getString(R.string.button_cancel);
        String button2Text = getGVRContext().getContext().getString(R.string.button_reset_password);
        MessageBox.createInstance(getGVRContext()).Show(MessageBox.MessageBoxStyle.QUERY, title, message, button1Text, button2Text, new MessageBox.MessageBoxClient() {
            @Override
            public void onButton1Clicked(MessageBox messageBox) {
            }

            @Override
            public void onButton2Clicked(MessageBox messageBox) {
                // Only the second button, reset, sends the request.
                handleConfirmPasswordReset();
            }
        });
    }

    /**********************************************************************************
     * handle initiation of resetting of user password
     **********************************************************************************/
    private void handleConfirmPasswordReset() {
        UserManager.getInstance().resetPassword(userNameText, new UserManager.OnServerCallResult() {
            @Override
            public void onSuccess(String message) {
                // show final informational message
                showLinkSentMessage();
            }

            @Override
            public void onError(String errorTitle, String errorMessage) {
            }
        });
    }

    /**********************************************************************************
     * show final informational message after initiation of resetting of user password
     **********************************************************************************/
    private void showLinkSentMessage() {
        String title = getGVRContext().getContext().getString(R.string.password_reset_sent_title);
        String message = getGVRContext().getContext().getString(R.string.password_reset_sent_message);
        String button2Text = getGVRContext().getContext().getString(R.string.exit);
        MessageBox.createInstance(getGVRContext()).Show(MessageBox.MessageBoxStyle.SUCCESS, title, message, "", button2Text, new MessageBox.MessageBoxClient() {
            @Override
            public void onButton1Clicked(MessageBox messageBox) {
            }

            @Override
            public void onButton2Clicked(MessageBox messageBox) {
            }
        });
}

}
