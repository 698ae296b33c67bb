/*
 * Lets a guest or placeholder user create an account, or a logged-in user edit their nickname, on
 * one screen whose two buttons change meaning with the mode. reset must run before the view is
 * shown: it picks the mode from UserManager, fills the fields and clears the login listener, which
 * callers then set. Tapping a text field opens the shared keyboard view, and confirmed text is
 * stored back into the matching field, with the email validated and colored. The primary button
 * registers or saves the profile through UserManager and, on success, pops this view and shows a
 * message box; the secondary button opens the login view or cancels.
 */
package com.selrerel.views;

import android.content.Context;
import android.util.Log;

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

import org.gearvrf.GVRContext;

public class SelreRelRegistrationView extends View {
    private static final String TAG = "SelreRelRegistrationView";
    /**
     * Page identifier sent with the analytics events from this screen.
     */
    public static final String PAGEID = "create_account";

    /**
     * Created lazily from the view asset; deleteInstance calls onDestroy on it before dropping the
     * reference.
     */
    private static SelreRelRegistrationView mInstance;

    public SelreRelRegistrationView(GVRContext gvrf, JsonObject jsonObject) {
        super(gvrf, jsonObject);
        init();
    }

    public static SelreRelRegistrationView getInstance(GVRContext gvrf) {
        if (mInstance == null) {
            mInstance = (SelreRelRegistrationView) ViewFactory.loadFromAssetFile(gvrf, "views/SelreRelRegistrationView.aquino");

        }
        return mInstance;
    }

    public static void deleteInstance() {
        if (mInstance != null) {
            mInstance.onDestroy();
        }
        mInstance = null;
    }

    /**
     * Found by name in init; the password field is detached from the view tree there, but it is
     * still referenced and updated in reset and in the keyboard callbacks.
     */
    TextButtonView mUserNameTextView = null;
    TextButtonView mNameTextView;
    TextButtonView mPasswordTextView;
    TextButtonView mCreateAccountButton = null;
    TextButtonView mAlreadyMemberButton = null;
    /**
     * Fetched on the first field tap and reused for later taps.
     */
    KeyboardView mKeyboardView = null;

    TextView mUnderText = null;

    /**
     * userNameText holds the full email used for registration and validation, and
     * userNameTextForDisplay holds the possibly shortened copy shown in the field.
     */
    String userNameText = "";
    String userNameTextForDisplay = "";
    String mNameText = "";
    String mPasswordText = "";
    /**
     * Longest email shown in full; longer ones are cut in updateUserNameTextView.
     */
    private static final int MAX_NUM_EMAIL_CHARACTERS = 24;
    private static final int CREATE_MODE = 0;
    private static final int MODIFY_MODE = 1;

    /**
     * Set by reset; both button handlers branch on it, registering in CREATE_MODE and saving the
     * nickname in MODIFY_MODE.
     */
    int mScreenMode = CREATE_MODE;

    private void init() {

        mUnderText = (TextView)findChildByName("underText");

        mUserNameTextView = (TextButtonView)findChildByName("userNameText");
        mUserNameTextView.setOnClickListener(mTextClickListener);

        mNameTextView = (TextButtonView)findChildByName("nameText");
        mNameTextView.setOnClickListener(mTextClickListener);

        mPasswordTextView = (TextButtonView)findChildByName("passwordText");
        mPasswordTextView.setOnClickListener(mTextClickListener);

        //remove password functionality
        mPasswordTextView.getParent().removeChildObject(mPasswordTextView);
        // The label under the password field is detached along with the field.
        View passwordUnderText = findChildByName("passwordUnderText");
        passwordUnderText.getParent().removeChildObject(passwordUnderText);

        mCreateAccountButton = (TextButtonView)findChildByName("createAccount");
        mCreateAccountButton.setOnClickListener(new ButtonView.OnClickListener() {
            @Override
            public void onClick(ButtonView sender) {
                SoundManager.getInstance().playSound("SelectChannel");

                if(mScreenMode == CREATE_MODE)
                {
                    handleCreateAccount();
                    AnalyticsServerProxy.getInstance().sendUIButtonTap("create_account", PAGEID);
                }
                else if(mScreenMode == MODIFY_MODE){
                    handleSaveChanges();
                    AnalyticsServerProxy.getInstance().sendUIButtonTap("save_changes", PAGEID);
                }
            }
        });
        mCreateAccountButton.setOnEnterListener(new OnEnterListener() {
            @Override
            public void onEnter(View view) {
                SoundManager.getInstance().playSound("Hover");
            }
        });

        mAlreadyMemberButton = (TextButtonView)findChildByName("alreadyMember");
        mAlreadyMemberButton.setOnClickListener(new ButtonView.OnClickListener() {
            @Override
            public void onClick(ButtonView view) {
                // Disabled at once so a second tap cannot start another transition; it is enabled
                // again after the login view is pushed, or by onAppear the next time this view
                // appears.
                view.setEnabled(false);
                SoundManager.getInstance().playSound("SelectChannel");
                if(mScreenMode == CREATE_MODE)
                {
                    handleAlreadyMember();
                    AnalyticsServerProxy.getInstance().sendUIButtonTap("already_member", PAGEID);
                    AnalyticsServerProxy.getInstance().sendUINavigation(SelreRelRegistrationView.PAGEID, "log_in", null);
                }
                else if(mScreenMode == MODIFY_MODE)
                {
                    handleCancel();
                    AnalyticsServerProxy.getInstance().sendUIButtonTap("cancel", PAGEID);
                }
            }
        });
        mAlreadyMemberButton.setOnEnterListener(new OnEnterListener() {
            @Override
            public void onEnter(View view) {
                SoundManager.getInstance().playSound("Hover");
            }
        });
    }

    /**
     * Told about a cancelled login on back press and about a login update when the user continues
     * after registering; reset clears it.
     */
    AuthHandler.LoginListener       mAuthUpdateListener;

    public void setAuthUpdateListener(AuthHandler.LoginListener listener)
    {
        mAuthUpdateListener = listener;
    }

    @Override
    public boolean onBackPressed() {
        // Notifies the listener before handing the back press to the base class.
        if (mAuthUpdateListener != null) {
            mAuthUpdateListener.onLoginCancelled();
        }
        return super.onBackPressed();
    }

    @Override
    public void onWillAppear() {
        super.onWillAppear();
        // Kept disabled between onWillAppear and onAppear, so it cannot be tapped during the
        // appear transition.
        mAlreadyMemberButton.setEnabled(false);
    }

    @Override
    public void onAppear() {
        super.onAppear();
        mAlreadyMemberButton.setEnabled(true);
    }

    public void reset() {
        UserManager userManager = UserManager.getInstance();
        // Guest and fake logins get the empty registration form; any other login edits its stored
        // profile.
        if (userManager.isLoggedInAsGuestUser() || userManager.isLoggedInAsFakeUser()) {
            mScreenMode = CREATE_MODE;
            userNameText = "";
            userNameTextForDisplay = "";
            mUserNameTextView.setText(userNameText);
            mUserNameTextView.setEnabled(true);

            // With an empty email this sets the default color, clears the hint and disables the
            // create button until a valid email is entered.
            enterUserNameOkState();

            mNameText = "";
            mNameTextView.setText(mNameText);

            mPasswordText = "";
            mPasswordTextView.setText(mPasswordText);

            mAlreadyMemberButton.setText(getGVRContext().getContext().getString(R.string.already_a_member_log_in));
            mCreateAccountButton.setText(getGVRContext().getContext().getString(R.string.action_register));

        }
        else {
            mScreenMode = MODIFY_MODE;
            // The email comes from the logged-in user and is locked, because this mode saves only
            // the nickname.
            userNameText = userManager.getLoggedInUser();

            updateUserNameTextView(userNameText);

            mUserNameTextView.setEnabled(false);

            mNameText = userManager.getNickNameFromAppPreferences();

            mNameTextView.setText(mNameText);

            mPasswordTextView.setEnabled(false);

            mAlreadyMemberButton.setText(getGVRContext().getContext().getString(R.string.button_cancel));
            mCreateAccountButton.setText(getGVRContext().getContext().getString(R.string.action_save_changes));
        }

        // Cleared on every reset so an earlier caller's listener is not reused; callers must set
        // it after calling reset.
        mAuthUpdateListener = null;
    }

    private void updateUserNameTextView(String text)
    {
        userNameTextForDisplay = text;
        // Example: a 30-character address becomes its first 23 characters plus "...", 26
        // characters in all, while an address of exactly 24 characters is shown unchanged.
        if(userNameTextForDisplay.length() > MAX_NUM_EMAIL_CHARACTERS) {
            userNameTextForDisplay = userNameTextForDisplay.substring(0,MAX_NUM_EMAIL_CHARACTERS - 1) + "...";
        }
        mUserNameTextView.setText(userNameTextForDisplay);
    }

    private void handleCreateAccount() {

        // Disabled while the request runs and enabled again in both callbacks, so repeated taps
        // cannot send a second registration.
        mCreateAccountButton.setEnabled(false);

        String password = mPasswordText;
        //if there is no password, use the default
        if(password == null || password.isEmpty()) {
            password = "<default-password>";
        }

        UserManager.getInstance().registerUser(userNameText, mNameText, password,
                true, new UserManager.OnLoginRegistrationResult() {

            @Override
            public void onSuccess(String userName, String userToken, UserManager.JSONUserAuthorizationInfo authInfo) {
                mCreateAccountButton.setEnabled(true);
                // Stores the new login and nickname before the view pops, so they are in place
                // when the listener is later notified.
                UserManager.getInstance().storeCurrentUser(userName, authInfo);
                UserManager.getInstance().saveNickNameToAppPreferences(mNameText);

                // The back-push animation is turned off for this pop and on again inside the pop's
                // completion runnable, after the message box is shown.
                SceneManager.getCurrentScene().disableMoveBackPushViewAnimation();
                popView(new Runnable() {
                    @Override
                    public void run() {
                        String title = getGVRContext().getContext().getString(R.string.account_create_success_title);
                        String message = getGVRContext().getContext().getString(R.string.account_create_success_message);
                        String button = getGVRContext().getContext().getString(R.string.button_uppercase_continue);
                        // Only the second button notifies the listener of the login update; the
                        // first button does nothing.
                        MessageBox.createInstance(getGVRContext()).Show(MessageBox.MessageBoxStyle.SUCCESS, title, message,"",button, new MessageBox.MessageBoxClient() {
                            @Override
                            public void onButton2Clicked(MessageBox messageBox) {
                                if(mAuthUpdateListener != null) {
                                    mAuthUpdateListener.onLoginUpdate();
                                }
                            }

                            @Override
                            public void onButton1Clicked(MessageBox messageBox) {

                            }
                        });
                        SceneManager.getCurrentScene().enableMoveBackPushViewAnimation();
                    }
                });
            }
            @Override
            public void onError(final String errorTitle, final String errorMessage) {
                mCreateAccountButton.setEnabled(true);
                // The error box is posted to the framework thread, while the success path shows
                // its box from the pop's completion runnable.
                getGVRContext().runOnTheFrameworkThread(new Runnable() {
                    public void run() {
                        MessageBox.createInstance(getGVRContext()).Show(MessageBox.MessageBoxStyle.ERROR, errorTitle, errorMessage,"CLOSE", "BACK", null);
                    }
                });
            }
        });
    }


    /**
     * Runs on the full email text, not on the shortened display copy.
     */
    private void validateUserEmailAndUpdateColor()
    {
        if(isValidEmailAddress(userNameText)) {
            enterUserNameOkState();
        }
        else {
            enterUserNameErrorState();
        }
    }

    /**
     * A non-empty email gets the ok color and verification hint and enables create; an empty one
     * returns to the default look and disables create.
     */
    private void enterUserNameOkState()
    {

        try {
            if (userNameText.length() > 0) {
                mUserNameTextView.setDefaultImage("color://email_ok_color");

                Context context = getGVRContext().getContext();
                mUnderText.setTextColor(context.getColor(R.color.email_ok_text_color));
                mUnderText.setText(getGVRContext().getContext().getString(R.string.watch_for_verification_email));
                mCreateAccountButton.setEnabled(true);
            }
            else {
                mUserNameTextView.setDefaultImage("color://email_default_color");

                mUnderText.setText("");
                mCreateAccountButton.setEnabled(false);
            }
        } catch (IOException e) {
            // An IOException is only printed, and the remaining updates in the try block are
            // skipped.
            e.printStackTrace();
        }
    }

    /**
     * Same as the ok state, except that a non-empty email shows the error color and message and
     * keeps create disabled.
     */
    private void enterUserNameErrorState() {
        try {
            if (userNameText.length() > 0) {
                mUserNameTextView.setDefaultImage("color://email_error_color");

                Context context = getGVRContext().getContext();
                mUnderText.setTextColor(context.getColor(R.color.email_error_text_color));
                mUnderText.setText(getGVRContext().getContext().getString(R.string.error_invalid_email));
                mCreateAccountButton.setEnabled(false);
            }
            else {
                mUserNameTextView.setDefaultImage("color://email_default_color");
                mUnderText.setText("");
                mCreateAccountButton.setEnabled(false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private boolean isValidEmailAddress(String email) {
        String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern);
        java.util.regex.Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Pops this view first, then in the pop's completion pushes a freshly reset login view that is
     * handed this view's listener after its reset.
     */
    private void handleAlreadyMember() {
        SceneManager.getCurrentScene().disableMoveBackPushViewAnimation();
        popView(new Runnable() {
            @Override
            public void run() {
                SelreRelLoginView selreRelLoginView = SelreRelLoginView.getInstance(getGVRContext());
                selreRelLoginView.reset();
                selreRelLoginView.setAuthUpdateListener(mAuthUpdateListener);
                pushView(selreRelLoginView);
                SceneManager.getCurrentScene().enableMoveBackPushViewAnimation();
                mAlreadyMemberButton.setEnabled(true);
           }
        });
    }

    private void handleCancel(){
        // Plain pop with no listener call; the nickname already confirmed stays in the fields
        // until the next reset.
        popView();
    }

    private void handleSaveChanges(){

        mCreateAccountButton.setEnabled(false);

        final UserManager um = UserManager.getInstance();

        // calls user manager for profile update.
        um.updateProfile(mNameText, null, null, new UserManager.OnServerCallResult() {
            @Override
            public void onSuccess(String response) {
                Log.e(TAG, "Successfully updated profile");

                mCreateAccountButton.setEnabled(true);
                // The nickname is saved locally only after the server accepts it.
                um.saveNickNameToAppPreferences(mNameText);

                SceneManager.getCurrentScene().disableMoveBackPushViewAnimation();
                popView(new Runnable() {
                    @Override
                    public void run() {
                        String title = getGVRContext().getContext().getString(R.string.account_modify_success_title);
                        String message = getGVRContext().getContext().getString(R.string.account_modify_success_message);
                        String button = getGVRContext().getContext().getString(R.string.button_uppercase_continue);
                        MessageBox.createInstance(getGVRContext()).Show(MessageBox.MessageBoxStyle.SUCCESS, title, message, "", button, null);
                        SceneManager.getCurrentScene().enableMoveBackPushViewAnimation();
                    }
                });
            }

            @Override
            public void onError(String errorTitle, String errorMsg) {
                Log.e(TAG, "Failed to update profile " + errorMsg);
                // On failure the error is only logged and the button re-enabled, and the view
                // stays open for another try.
                mCreateAccountButton.setEnabled(true);
            }
        });

    }

    /**
     * Shared by the email, name and password fields: the tapped field is disabled while the
     * keyboard is open and re-enabled on confirm or cancel, and the keyboard starts with that
     * field's current text.
     */
    ButtonView.OnClickListener mTextClickListener = new ButtonView.OnClickListener() {
        @Override
        public void onClick(final ButtonView sender) {
            sender.setEnabled(false);

            if (mKeyboardView == null) {
                mKeyboardView = KeyboardView.getInstance(getGVRContext());
            }

            SoundManager.getInstance().playSound("PaginationEvent");

            if(sender == mUserNameTextView) {
                mKeyboardView.setInitialText(userNameText);
            }
            else if(sender == mNameTextView) {
                mKeyboardView.setInitialText(mNameText);
            }
            else if(sender == mPasswordTextView) {
                mKeyboardView.setInitialText(mPasswordText);
            }

            // A new listener is installed on each tap, and the captured sender decides which field
            // receives the confirmed text.
            mKeyboardView.setKeyboardEventsListener(new KeyboardView.OnKeyboardEventsListener() {
                @Override
                public void onTextConfirmed(String text) {
                    sender.setEnabled(true);
                    if(sender == mUserNameTextView) {
                        userNameText = text;
                        updateUserNameTextView(userNameText);

                        // Recolors the field and sets the create button's state for the new
                        // address.
                        validateUserEmailAndUpdateColor();
                    }
                    else if(sender == mNameTextView) {
                        mNameText = text;
                        mNameTextView.setText(mNameText);
                    }
                    else if(sender == mPasswordTextView) {
                        mPasswordText = text;
                        mPasswordTextView.setText(mPasswordText);
                    }
                }
                @Override
                public void onCanceled() {
                    sender.setEnabled(true);
                    // Cancel also re-runs email validation, so the hint and the create button
                    // reflect the current email whichever field was opened.
                    validateUserEmailAndUpdateColor();
                }
            });
            pushView(mKeyboardView, null);

            AnalyticsServerProxy.getInstance().sendUIButtonTap("enter_email", PAGEID);
        }
    };


}
