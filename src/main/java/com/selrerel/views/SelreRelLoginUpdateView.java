/*
 * Runs a login, registration and account-update form inside a GearVRf scene. The email and
 * password buttons open a shared keyboard view, and the text the user confirms is validated. An
 * email lookup through UserManager then sets screenMode, which decides what the top and bottom
 * action buttons do and which labels the form shows. Server replies arrive through inner listener
 * classes that open message boxes. Presses on those boxes come back through onButton1Clicked and
 * onButton2Clicked, which tell the boxes apart by reference. Page changes are reported to the
 * analytics proxy, and activeScreen holds the page last reported so it can serve as the next
 * "from" page.
 */
package com.selrerel.views;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.AssetManager;
import com.selrerel.androidclient.AuthHandler;
import com.selrerel.androidclient.NVMModel;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.UserManager;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.CheckBoxView;
import com.selrerel.uicontrols.TextButtonView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gearvrf.GVRContext;
import org.gearvrf.GVRRenderData;
import org.gearvrf.GVRSceneObject;

/**
 * The view registers itself as the listener for its own button clicks and hover, keyboard results,
 * email lookups, message box buttons and NVM asset loading, so all of these callbacks land on this
 * one object and share its fields.
 */
public class SelreRelLoginUpdateView extends View implements ButtonView.OnClickListener, View.OnEnterListener,
        KeyboardView.OnKeyboardEventsListener, UserManager.EmailLookupListener, MessageBox.MessageBoxClient,
        AssetManager.AssetManagerClient {

    /**
     * Called by completeLogin when the form is finished. If none is set, completeLogin only pops
     * the view when it was opened from the hamburger menu, and logs an error either way.
     */
    public interface LoginCompleteListener {
        void onLoginComplete();
    }

    private static final String TAG = "SelreRelLoginUpdateView";
    /**
     * Passed to setTimer on each TimerMessageBox this class creates: the password-reset notice,
     * the verification-sent notice and both welcome boxes.
     */
    private static final long DEFAULT_TIMER_DURATION = 4000;
    /**
     * Public page id for this view; it is the same string as PAGE_LOGIN.
     */
    public static final String PAGEID = "log_in";
    /**
     * Page ids used as the "to" and "from" names in analytics navigation and button-tap reports.
     * activeScreen holds one of these, or "main", after each report.
     */
    private static final String PAGE_CREATE_ACCOUNT = "create_account";
    private static final String PAGE_LOGIN = "log_in";
    private static final String PAGE_INVALID_LOGIN = "invalid_login";
    private static final String PAGE_PASSWORD_SENT = "password_email_sent";
    private static final String PAGE_LOGIN_SUCCESS = "login_successful";
    private static final String PAGE_LOGIN_VERIFICATION = "login_verification_sent";
    private static final String PAGE_VERIFICATION_NOT_FOUND = "verification_not_found";
    private static final String PAGE_FORGOT_PASSWORD = "forgot_password";
    private static final String PAGE_SERVER_ERROR = "server_error";
    private static final String PAGE_UPDATE_ACCOUNT = "update_account";

    /**
     * Set after every navigation report so the next report can name it as the source page. It
     * starts null and is first set in onAppear when no user is logged in.
     */
    private String activeScreen = null;
    /**
     * Source page for the first navigation report in onAppear. When it was never set, onAppear
     * fills in "app_start".
     */
    private String launchScreen = null;

    /**
     * Lazily created by getInstance and dropped by deleteInstance, so every caller of getInstance
     * shares one form and its field values until it is deleted.
     */
    private static SelreRelLoginUpdateView mInstance = null;
    /**
     * When true, back is allowed, the NVM background is not loaded, finished flows pop the view
     * instead of calling completeLogin, and error boxes label button 1 cancel rather than exit.
     */
    private boolean showFromHamburgerMenu=false;
    /**
     * Recomputed from UserManager each time onAppear runs; it is never kept from an earlier
     * appearance.
     */
    private boolean userLoggedIn = false;

    private TextButtonView emailTextButton=null;
    private TextView emailStatusText=null;
    private TextButtonView passwordTextButton=null;
    private TextView passwordStatusText=null;
    /**
     * Verified flag from the most recent successful email lookup. LoginResultListener checks it
     * after a good login to choose between finishing and the verification-not-found box.
     */
    private boolean emailVerified=false;
    /**
     * Full text values typed into the keyboard. The email button may show a shortened copy, but
     * the server calls always send these fields.
     */
    private String passwordTextValue="";
    private String emailTextValue="";
    private CheckBoxView notificationCheckBox=null;
    private TextButtonView forgotPasswordButton=null;
    private TextButtonView actionButtonTop=null;
    private TextButtonView actionButtonBottom=null;
    private TextView helperText=null;
    private KeyboardView mKeyboardView=null;
    /**
     * The button pressed most recently. onClick disables it, and onTextConfirmed, onCanceled and
     * onMovedToForeground re-enable it. The keyboard callbacks also use it to learn which field
     * was being edited.
     */
    private ButtonView activeButton=null;

    /**
     * Each field keeps the latest box of its kind. The button callbacks compare the sender against
     * these fields by reference, so when a field is replaced by a new box, presses on the older
     * box no longer match anything.
     */
    private MessageBox mbLoginNotFound=null;
    private MessageBox mbForgotPassword=null;
    private MessageBox mbLoginServerError=null;
    private TimerMessageBox tbResetPasswordEmailSent=null;
    private MessageBox mbCreateAccountError=null;
    private MessageBox mbUpdateAccountError=null;
    private TimerMessageBox tbWelcome=null;
    private TimerMessageBox tbLinkSent=null;
    private MessageBox mbVerificationNotFound=null;
    private MessageBox mbPasswordResendError=null;
    private MessageBox mbVerificationResendError=null;

    /**
     * onEmailLookupResponse compares passType only against RESPONSE_PASS_SET. Any other value,
     * RESPONSE_PASS_NOTSET included, is handled as "password not set".
     */
    private static final String RESPONSE_PASS_SET="set";
    private static final String RESPONSE_PASS_NOTSET="not_set";
    private static final String HELP_EMAIL = "help@vendor.example";
    /**
     * A password passes on length alone: "abc123" with 6 characters is valid, while "abc12" with 5
     * is rejected and the error text cites this value.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final int MAX_NUM_EMAIL_CHARACTERS = 24;

    /**
     * The top action button acts only in MODE_EMAIL_NOTFOUND_CREATE, MODE_EMAIL_FOUND_UPDATE,
     * MODE_EMAIL_FOUND_LOGIN and MODE_EMAIL_FOUND_PASS_SET. In any other mode a press plays a
     * sound and leaves the button disabled.
     */
    private static final int MODE_INIT_CREATE = 0;
    private static final int MODE_INIT_LOGIN = 1;
    private static final int MODE_EMAIL_NOTFOUND_CREATE = 2;
    private static final int MODE_EMAIL_FOUND_UPDATE = 4;
    private static final int MODE_EMAIL_FOUND_LOGIN = 5;
    /**
     * Set by onAppear when the stored credentials are not the guest ones. No case in onClick
     * handles this mode for either action button.
     */
    private static final int MODE_USER_LOGGED_IN = -2;
    /**
     * Entered when the lookup reports a verified email with a password set. The bottom-button
     * switch has no case for it, so a bottom press here only disables the button.
     */
    private static final int MODE_EMAIL_FOUND_PASS_SET = -1;
    private int screenMode; //! 0: Login-registration fresh start
                            //! 1: Go straight to login
                            //! 2: Registration easy start

    private LoginResultListener loginListener;
    /**
     * Created once in init and passed to UserManager on every matching request, including retries
     * from error boxes. onDestroy sets them to null.
     */
    private CreateAccountResultListener createAccountListener;
    private UpdateAccountResponseListener updateAccountListener;
    private ServerCallResultListener serverCallListener;
    private ResetPasswordResultListener resetPasswordListener;
    private VerificationResultListener verificationEmailListener;
    private LoginCompleteListener loginCompleteListener = null;
    /**
     * Told about cancellation when back is pressed. reset() clears it, so the update-mode bottom
     * button saves it before calling reset and puts it back afterwards.
     */
    private AuthHandler.LoginListener mAuthUpdateListener;
    /**
     * Created empty in init. onAssetReady animates the loaded model into it and attaches it to
     * this view's parent, and clearNVM detaches it again.
     */
    private GVRSceneObject nvmNode=null;
    private NVMModel nvmModel=null;

    /**
     * Fetched once when the object is built and used for every button-tap and navigation report;
     * onDestroy sets it to null.
     */
    private AnalyticsServerProxy analyticsInstance = AnalyticsServerProxy.getInstance();

       public SelreRelLoginUpdateView(GVRContext gvrContext, JsonObject schema)
    {
        // init runs only after the superclass constructor has been given the schema, because it
        // looks up child views by name and casts each one to its control type.
        super(gvrContext, schema);

        init();
    }

    /**
     * The form is loaded from its asset file only on the first call. Later calls ignore the
     * context argument and return the same object until deleteInstance clears it.
     */
    public static SelreRelLoginUpdateView getInstance(GVRContext gvrContext){
        if(mInstance == null){
            mInstance = (SelreRelLoginUpdateView) ViewFactory.loadFromAssetFile(gvrContext,
                    "views/SelreRelLoginUpdateView.aquino");
        }
        return mInstance;
    }

    /**
     * Must be set before the view appears, since onAppear reads it to decide whether to load the
     * NVM background. Back handling and the box callbacks also read it later.
     */
    public void setShowFromHamburgerMenu(boolean fromHamburger){
        showFromHamburgerMenu = fromHamburger;
    }

    /**
     * Read once, in onAppear, as the source page of the first navigation report for a user who is
     * not logged in.
     */
    public void setLaunchScreen(String launchScreen){
        this.launchScreen = launchScreen;
    }

    /**
     * Runs onDestroy on the current instance before dropping it, so the next getInstance call
     * loads a new form from the asset file.
     */
    public static void deleteInstance(){
        if(mInstance!=null)
            mInstance.onDestroy();
        mInstance = null;
    }

    @Override
    public void onDestroy(){
        mbLoginNotFound = null;
        mbForgotPassword =  null;
        tbResetPasswordEmailSent =  null;
        mbCreateAccountError =  null;
        mbUpdateAccountError =  null;
        tbWelcome =  null;
        tbLinkSent =  null;
        mbVerificationNotFound =  null;
        mbPasswordResendError =  null;
        mbVerificationResendError =  null;
        loginListener =  null;
        createAccountListener =  null;
        updateAccountListener =  null;
        resetPasswordListener =  null;
        verificationEmailListener =  null;
        serverCallListener =  null;
        mAuthUpdateListener =  null;
        analyticsInstance =  null;
        nvmModel = null;
        nvmNode = null;
    }

    /**
     * The form starts in MODE_INIT_CREATE. Every control is found by name in the loaded children,
     * and this object is registered as its click listener. Forgot-password starts off. As
     * elsewhere in this class, both setEnabled and setEnable are called whenever its state
     * changes.
     */
    private void init(){
        screenMode=MODE_INIT_CREATE;
        // The lookups are cast directly. A schema that lacks one of these names, or gives a
        // different control type, fails right here, inside the constructor.
        emailTextButton=(TextButtonView)findChildByName("emailTextButton");
        emailTextButton.setOnClickListener(this);
        emailStatusText=(TextView)findChildByName("emailStatusText");
        passwordTextButton=(TextButtonView)findChildByName("passwordTextButton");
        passwordTextButton.setOnClickListener(this);
        passwordStatusText=(TextView)findChildByName("passwordStatusText");
        notificationCheckBox=(CheckBoxView)findChildByName("notifyLiveEvents");
        notificationCheckBox.setOnClickListener(this);
        forgotPasswordButton=(TextButtonView)findChildByName("forgotPasswordTextButton");
        forgotPasswordButton.setOnClickListener(this);
        forgotPasswordButton.setEnabled(false);
        forgotPasswordButton.setEnable(false);
        actionButtonTop=(TextButtonView)findChildByName("createAccount");
        actionButtonTop.setOnClickListener(this);
        actionButtonTop.setOnEnterListener(this);
        actionButtonBottom=(TextButtonView)findChildByName("alreadyMember");
        actionButtonBottom.setOnClickListener(this);
        actionButtonBottom.setOnEnterListener(this);
        helperText=(TextView)findChildByName("helperText");
        // This is the helper text for the first-run create screen; onEmailLookupResponse and
        // onEmailLookupError replace it later.
        helperText.setText(getGVRContext().getContext().getString(R.string.login_helptext_experience_beyond));

        loginListener = new LoginResultListener();
        createAccountListener = new CreateAccountResultListener();
        updateAccountListener = new UpdateAccountResponseListener();
        serverCallListener = new ServerCallResultListener();
        resetPasswordListener = new ResetPasswordResultListener();
        verificationEmailListener = new VerificationResultListener();
        // The empty node exists before any asset arrives, so onAssetReady only has to fill it and
        // attach it.
        nvmNode = new GVRSceneObject(getGVRContext());
    }

    /**
     * Only the email button, the checkbox and the bottom action button are toggled. The password
     * and top buttons keep whatever state the validation methods gave them.
     */
    public void allowInput(Boolean allowed){
        emailTextButton.setEnabled(allowed);
        emailTextButton.setEnable(allowed);
        notificationCheckBox.setEnabled(allowed);
        notificationCheckBox.setEnable(allowed);
        actionButtonBottom.setEnabled(allowed);
        actionButtonBottom.setEnable(allowed);
    }

    public void setLoginCompleteListener(LoginCompleteListener loginCompleteListener){
        this.loginCompleteListener = loginCompleteListener;
    }

    /**
     * Hands the finished form to the registered listener. Without one, a hamburger-menu form pops
     * itself, and any other form stays where it is.
     */
    private void completeLogin(){
        if(loginCompleteListener != null)
        {
            loginCompleteListener.onLoginComplete();
        }else{
            if(showFromHamburgerMenu)
                popView();
            Log.e(TAG, "trying to call login complete when loginCompleteListener is null.");
        }
    }

    /**
     * The keyboard is fetched and wired only the first time the view will appear. onAppear sets
     * the listener again on each appearance, so keyboard events reach this view even if other code
     * changed the listener in between.
     */
    public void onWillAppear(){
        super.onWillAppear();

        if(mKeyboardView == null){
            mKeyboardView = KeyboardView.getInstance(getGVRContext());
            mKeyboardView.setKeyboardEventsListener(this);
        }
    }

    public void onAppear(){
        super.onAppear();

        // Load NVM node
        if(!showFromHamburgerMenu)
            AssetManager.getInstance().getNVMModelForUrl(getGVRContext(),null,"assets://default.nvm",this);

        String loggedInUser;
        String loggedInPassword;
        UserManager userManager = UserManager.getInstance();
        // The stored password is looked up under the logged-in user's name. Both values are
        // replaced when UserManager reports a fake user.
        loggedInUser = userManager.getLoggedInUser();
        loggedInPassword = userManager.getUserPassword(loggedInUser);

        // fake a user's email/password
        if(userManager.isLoggedInAsFakeUser()) {
            loggedInUser = "guest2";
            loggedInPassword = "<GUEST_PASSWORD>";
        }

        userLoggedIn = false;
        // All three parts must hold. A real address with a stored password "abc123" counts as
        // logged in. "guest2", the guest password literal, or an empty stored password each make
        // it false.
        if((loggedInUser.compareTo("guest2")!=0) && (loggedInPassword.compareTo("<GUEST_PASSWORD>")!=0)&& (loggedInPassword.length()>0)) {
            userLoggedIn = true;
        } // end if user is not guest2

        // With a stored login the form is filled and locked, and completeLogin is called right
        // away without any server call.
        if(userLoggedIn) {
            screenMode = MODE_USER_LOGGED_IN;
            emailTextButton.setText(loggedInUser);
            emailTextButton.setEnabled(false);
            emailTextValue=loggedInUser;
            passwordTextButton.setText(loggedInPassword);
            passwordTextButton.setEnabled(false);
            actionButtonTop.setEnabled(true);
            actionButtonBottom.setEnabled(false);
            completeLogin();
        } // end if if user was already logged in
        else {
                // This branch covers a user who is not logged in. The first navigation report goes
                // from launchScreen to the create-account page.
                activeScreen = PAGE_CREATE_ACCOUNT;
                if(launchScreen == null)
                    launchScreen = "app_start";
                analyticsInstance.sendUINavigation(launchScreen, activeScreen, null);

            // For a non-guest stored user, the email lookup sets screenMode and the labels through
            // the lookup callbacks. The guest keeps the create form with forgot-password off.
            if(loggedInUser.compareTo("guest2")!=0){
                UserManager.getInstance().emailLookup(loggedInUser,this);
            } else {
                forgotPasswordButton.setEnabled(false);
                forgotPasswordButton.setEnable(false);
            }
        } // end else if user needs to log in
        // Runs on every appearance, whichever branch was taken, so the keyboard is reset and
        // pointed back at this view.
        if(mKeyboardView!=null) {
            mKeyboardView.showDefaultKeyboard();
            mKeyboardView.setKeyboardEventsListener(this);
        }
     }// end onAppear

    /**
     * Re-enables the controls that were disabled before another view was pushed. The bottom button
     * comes back only in the two initial modes, and the button that opened the keyboard or a box
     * comes back when activeButton is still set.
     */
    public void onMovedToForeground(){
        super.onMovedToForeground();
        if(screenMode==MODE_INIT_CREATE || screenMode==MODE_INIT_LOGIN)
        actionButtonBottom.setEnabled(true);
        if(activeButton != null)
            activeButton.setEnabled(true);
    }

    @Override
    public boolean onBackPressed(){
        if(!showFromHamburgerMenu)
        {
            return true;
        }
        if(mAuthUpdateListener != null)
            mAuthUpdateListener.onLoginCancelled();
        analyticsInstance.sendUIButtonTap("back_button", PAGE_LOGIN);
        return super.onBackPressed();
      }

    @Override
    public void onClick(ButtonView sender) {
        Log.i("**--**", "SelreRelLogUpdateView.onCLick()");
        activeButton=sender;
        activeButton.setEnabled(false);

        if(sender==emailTextButton){
            SoundManager.getInstance().playSound("PaginationEvent");
            // The keyboard is seeded with the full stored address, not the possibly shortened
            // button text.
            mKeyboardView.setInitialText(emailTextValue);
            mKeyboardView.setHintText(getGVRContext().getContext().getString(R.string.enter_your_email_address));
            pushView(mKeyboardView, null);
            analyticsInstance.sendUIButtonTap("enter_email", activeScreen);
        } else if(sender==passwordTextButton){
            SoundManager.getInstance().playSound("PaginationEvent");
            mKeyboardView.setInitialText(passwordTextValue);
            mKeyboardView.setHintText(getGVRContext().getContext().getString(R.string.entery_your_password_caps));
            pushView(mKeyboardView, null);
            analyticsInstance.sendUIButtonTap("enter_password", activeScreen);
        } else if(sender==notificationCheckBox){
            // The checkbox opens nothing, so it is re-enabled immediately; its checked state is
            // only read when an account is created or updated.
            activeButton.setEnabled(true);
            analyticsInstance.sendUIButtonTap("notify_live_events", activeScreen);
        } else if(sender==forgotPasswordButton){
            showForgotPassword();
        } else if(sender==actionButtonTop){
            SoundManager.getInstance().playSound("SelectChannel");
            // The action depends on the mode set by the last lookup: log in in both
            // found-with-password modes, register when no account was found, and set a password
            // for a legacy account in update mode.
            switch(screenMode){
                case MODE_EMAIL_FOUND_LOGIN:
                case MODE_EMAIL_FOUND_PASS_SET:
                    loginToExistingAccount();
                    analyticsInstance.sendUIButtonTap("log_in", PAGE_LOGIN);
                    break;
                case MODE_EMAIL_NOTFOUND_CREATE:
                    analyticsInstance.sendUIButtonTap("no_account", PAGE_CREATE_ACCOUNT);
                    createNewAccount();
                    break;
                case MODE_EMAIL_FOUND_UPDATE:
                    updateExistingAccount();
                    Log.i("**--**", "Update Button triggered." );
                    analyticsInstance.sendUIButtonTap("update_account", PAGE_UPDATE_ACCOUNT);
                    break;
            }
        } else if(sender==actionButtonBottom){
            SoundManager.getInstance().playSound("SelectChannel");
            // Modes 0 and 1 toggle between the create and sign-in layouts and clear the email each
            // time. Mode 5 resends verification with result boxes. Mode 4 resets the form, and
            // mode 2 does nothing.
            switch(screenMode){
                case MODE_INIT_CREATE:
                    screenMode=MODE_INIT_LOGIN;
                    emailTextButton.setText("");
                    emailTextValue="";
                    // resetFromBlankEmail disables the password, top and bottom buttons. The
                    // bottom button is enabled again just after, so the user can toggle straight
                    // back.
                    resetFromBlankEmail();
                    actionButtonTop.setText(getGVRContext().getContext().getString(R.string.action_sign_in));
                    actionButtonBottom.setText(getGVRContext().getContext().getString(R.string.no_account_create_one_ellipsis));
                    actionButtonBottom.setEnabled(true);
                    analyticsInstance.sendUIButtonTap("account_exists_login", PAGE_CREATE_ACCOUNT);
                    analyticsInstance.sendUINavigation(activeScreen, PAGE_LOGIN, null);
                    activeScreen = PAGE_LOGIN;
                    break;
                case MODE_INIT_LOGIN:
                    screenMode=MODE_INIT_CREATE;
                    emailTextButton.setText("");
                    emailTextValue="";
                    resetFromBlankEmail();
                    actionButtonTop.setText(getGVRContext().getContext().getString(R.string.create_a_free_account_caps));
                    actionButtonBottom.setText(getGVRContext().getContext().getString(R.string.already_a_member_log_in_ellipsis));
                    actionButtonBottom.setEnabled(true);
                    analyticsInstance.sendUIButtonTap("no_account_back_to_login", PAGE_LOGIN);
                    analyticsInstance.sendUINavigation(activeScreen, PAGE_CREATE_ACCOUNT, null);
                    activeScreen = PAGE_CREATE_ACCOUNT;
                    break;
                case MODE_EMAIL_FOUND_LOGIN:
                    analyticsInstance.sendUIButtonTap("resend_verification_email", PAGE_LOGIN);
                    resendVerificationEmail(true);
                    break;
                case MODE_EMAIL_FOUND_UPDATE:
                    analyticsInstance.sendUIButtonTap("no_account_back_to_login", PAGE_UPDATE_ACCOUNT);
                    // reset() always clears mAuthUpdateListener, so it is kept in a local across
                    // the call and restored afterwards.
                    AuthHandler.LoginListener authListener = mAuthUpdateListener;
                    reset();
                    mAuthUpdateListener = authListener;
                    break;
                case MODE_EMAIL_NOTFOUND_CREATE:
                    break;
            }
        }
    }

    @Override
    public void onEnter(View sender) {
        SoundManager.getInstance().playSound("Hover");
    }

    @Override
    public void onTextConfirmed(String text) {
        if(activeButton==null)
            return;
        activeButton.setEnabled(true);
        if(activeButton == emailTextButton){
            analyticsInstance.sendUIButtonTap("email_entered", PAGE_LOGIN);
            emailTextValue=text;
            emailTextButton.setText(emailTextValue);
            activeButton=null;
            boolean validFormat=validateEmailFormatAndUpdateColor();
            // The bottom button is enabled before the lookup returns; onEmailLookupError or the
            // verified-with-password branch may turn it off again.
            actionButtonBottom.setEnabled(true);
            if(validFormat)
                UserManager.getInstance().emailLookup(emailTextValue,this);
            else{
                forgotPasswordButton.setEnabled(false);
                forgotPasswordButton.setEnable(false);
            }
        } else if(activeButton==passwordTextButton){
            // Only the length is checked here. validatePasswordFormatAndUpdate then enables or
            // disables the action buttons for the current mode.
            passwordTextValue=text;
            passwordTextButton.setText(passwordTextValue);
            activeButton=null;
            validatePasswordFormatAndUpdate();
        }
     }

    @Override
    public void onCanceled() {
        activeButton.setEnabled(true);
        if(activeButton == emailTextButton)
            validateEmailFormatAndUpdateColor();
        else if(activeButton==passwordTextButton)
            validatePasswordFormatAndUpdate();
    }

    @Override
    public void onEmailLookupResponse(boolean verified, String passType) {
        Log.i("**--**", "onEmailLookupResponse() " + "verified:"+verified+"  passType:"+passType) ;
        emailVerified=verified;
        Context context=getGVRContext().getContext();
        String emailStatus;
        String passwordStatus;
        String actionTopText;
        String actionBottomText;
        String helperTextMessage;
        actionButtonTop.setEnabled(false);
        if(verified){
            if(passType.compareTo(RESPONSE_PASS_SET)==0){
                //! Login
                screenMode = MODE_EMAIL_FOUND_PASS_SET;
                emailStatus=context.getString(R.string.email);
                passwordStatus=context.getString(R.string.prompt_password_firstCap);
                actionTopText=context.getString(R.string.action_sign_in);
                actionBottomText=context.getString(R.string.resend_verification_email);
                helperTextMessage=context.getString(R.string.login_helptext_exclusive_access);
                // No verification resend is offered to a verified account.
                // validatePasswordFormatAndUpdate keeps the button off for this mode while
                // emailVerified is true.
                actionButtonBottom.setEnabled(false);
                forgotPasswordButton.setEnable(true);
                forgotPasswordButton.setEnabled(true);
                analyticsInstance.sendUINavigation(activeScreen, PAGE_LOGIN, null);
                activeScreen = PAGE_LOGIN;
            } else{
                //! Password not set (update account)
                screenMode = MODE_EMAIL_FOUND_UPDATE;
                emailStatus=context.getString(R.string.create_password_to_activate_account);
                passwordStatus=context.getString(R.string.login_add_password_to_update);
                actionTopText=context.getString(R.string.login_update_account_caps);
                actionBottomText=context.getString(R.string.no_selrerel_account_create_one);
                helperTextMessage=context.getString(R.string.login_helptext_add_user_accounts);
                forgotPasswordButton.setEnable(false);
                forgotPasswordButton.setEnabled(false);
                analyticsInstance.sendUINavigation(activeScreen, PAGE_UPDATE_ACCOUNT, null);
                activeScreen = PAGE_UPDATE_ACCOUNT;
            }
        } else{
            if(passType.compareTo(RESPONSE_PASS_SET)==0){
                //! Login: email not verified, offer to resend.
                screenMode = MODE_EMAIL_FOUND_LOGIN;
                emailStatus=context.getString(R.string.watch_for_verification_email);
                passwordStatus=context.getString(R.string.prompt_password_firstCap);
                actionTopText=context.getString(R.string.action_sign_in);
                actionBottomText=context.getString(R.string.resend_verification_email);
                helperTextMessage=context.getString(R.string.login_helptext_exclusive_access);
                forgotPasswordButton.setEnable(true);
                forgotPasswordButton.setEnabled(true);
                analyticsInstance.sendUINavigation(activeScreen, PAGE_LOGIN, null);
                activeScreen = PAGE_LOGIN;
            } else{
                //! Password not set (update account) & email not verified.
                screenMode = MODE_EMAIL_FOUND_UPDATE;
                emailStatus=context.getString(R.string.create_password_to_activate_account);
                passwordStatus=context.getString(R.string.login_add_password_to_update);
                actionTopText=context.getString(R.string.login_update_account_caps);
                actionBottomText=context.getString(R.string.no_selrerel_account_create_one);
                helperTextMessage=context.getString(R.string.login_helptext_add_user_accounts);
                // Only this branch enables the bottom button; the verified update branch leaves it
                // in whatever state it already had.
                actionButtonBottom.setEnabled(true);
                forgotPasswordButton.setEnable(false);
                forgotPasswordButton.setEnabled(false);
                analyticsInstance.sendUINavigation(activeScreen, PAGE_UPDATE_ACCOUNT, null);
                activeScreen = PAGE_UPDATE_ACCOUNT;
            }
        }
        // All four branches share this tail: the password field opens and every label chosen above
        // is applied at once.
        passwordTextButton.setEnabled(true);
        emailStatusText.setText(emailStatus);
        passwordStatusText.setText(passwordStatus);
        actionButtonTop.setText(actionTopText);
        actionButtonBottom.setText(actionBottomText);
        helperText.setText(helperTextMessage);
     }

    @Override
    public void onEmailLookupError(boolean notfound) {
        Log.i("**--**", "onEmailLookupResponse() " + "notFound:"+notfound) ;
        screenMode=MODE_EMAIL_NOTFOUND_CREATE;
        String emailStatus;
        String passwordStatus;
        String actionTopText;
        String actionBottomText;
        String helperTextMessage;
        emailStatus= getGVRContext().getContext().getString(R.string.watch_for_verification_email);
        passwordStatus=getGVRContext().getContext().getString(R.string.prompt_password_firstCap);
        actionTopText=getGVRContext().getContext().getString(R.string.create_a_free_account_caps);
        actionBottomText=getGVRContext().getContext().getString(R.string.already_a_member_log_in_ellipsis);
        helperTextMessage=getGVRContext().getContext().getString(R.string.login_helptext_exclusive_access);
        passwordTextButton.setEnabled(true);
        actionButtonTop.setEnabled(false);
        actionButtonBottom.setEnabled(false);
        emailStatusText.setText(emailStatus);
        passwordStatusText.setText(passwordStatus);
        actionButtonTop.setText(actionTopText);
        actionButtonBottom.setText(actionBottomText);
        helperText.setText(helperTextMessage);
        analyticsInstance.sendUINavigation(activeScreen, PAGE_CREATE_ACCOUNT, null);
        activeScreen = PAGE_CREATE_ACCOUNT;
    }

    /**
     * reset() ends by clearing this listener, so it must be set after any reset call for it to
     * take effect.
     */
    public void setAuthUpdateListener(AuthHandler.LoginListener listener){
        mAuthUpdateListener=listener;
    }

    /**
     * A guest or fake user gets a blank create form with notifications checked. A real user keeps
     * their address, shown shortened, with the password and top buttons disabled. In every case
     * the auth listener is cleared.
     */
    public void reset(){
        UserManager userManager = UserManager.getInstance();
        if(userManager.isLoggedInAsGuestUser() || userManager.isLoggedInAsFakeUser()){
            screenMode=MODE_INIT_CREATE;
            emailTextButton.setText("");
            emailTextValue="";
            emailTextButton.setEnabled(true);
            emailStatusText.setText(getGVRContext().getContext().getString(R.string.email));
            // With the email just emptied, this falls through to resetFromBlankEmail, which turns
            // off the password, top and bottom buttons. The lines below re-enable only the bottom
            // one.
            enterEmailOkState();

            passwordTextValue="";
            passwordTextButton.setText("");
            passwordTextButton.setEnabled(false);
            passwordStatusText.setText(getGVRContext().getContext().getString(R.string.prompt_password_firstCap));
            passwordStatusText.setTextColor(getGVRContext().getContext().getColor(R.color.email_default_text_color));
            try {
                passwordTextButton.setDefaultImage("color://email_default_color");
            } catch (IOException e) {
                e.printStackTrace();
            }

            // New accounts default to live-event notifications; createNewAccount and
            // updateExistingAccount read this box.
            notificationCheckBox.setChecked(true);
            actionButtonTop.setText(getGVRContext().getContext().getString(R.string.create_a_free_account_caps));
            actionButtonTop.setEnabled(false);
            actionButtonBottom.setText(getGVRContext().getContext().getString(R.string.already_a_member_log_in_ellipsis));
            actionButtonBottom.setEnabled(true);
        } else{
            emailTextValue=userManager.getLoggedInUser();

            updateUserEmailTextView(emailTextValue);
            emailTextButton.setEnabled(true);
            passwordTextButton.setEnabled(false);
            actionButtonTop.setEnabled(false);
        }
        mAuthUpdateListener=null;
    }

    /**
     * reset is the only caller; it passes the logged-in user's address.
     */
    private void updateUserEmailTextView(String emailText){
        emailTextValue=emailText;
        // Long addresses are shortened for display. With the limit of 24, a 30-character address
        // keeps its first 23 characters plus "...", so 26 characters are shown. Only the button
        // text is shortened; emailTextValue keeps the full address.
        String displayText=emailTextValue;
        if(displayText.length()>MAX_NUM_EMAIL_CHARACTERS){
            displayText=displayText.substring(0, MAX_NUM_EMAIL_CHARACTERS-1)+"...";
        }
        emailTextButton.setText(displayText);
    }

    //! Network operations
    private void createNewAccount(){
        boolean enableNotifications=true;
        if(notificationCheckBox != null) enableNotifications = notificationCheckBox.isChecked();
        actionButtonTop.setEnabled(false);
        UserManager.getInstance().registerUser(emailTextValue,null,
                passwordTextValue,enableNotifications,
                createAccountListener);

    }

    /**
     * Works like createNewAccount but calls updateLegacyAccount, so a legacy account gains a
     * password. UpdateAccountResponseListener re-enables the top button.
     */
    private void updateExistingAccount(){
        boolean enableNotifications=true;
        if(notificationCheckBox != null) enableNotifications = notificationCheckBox.isChecked();
        actionButtonTop.setEnabled(false);
        UserManager.getInstance().updateLegacyAccount(emailTextValue, passwordTextValue,
                enableNotifications,
                updateAccountListener);
    }

    /**
     * The top button was already disabled by onClick. A retry from the login server error box
     * calls this without touching the button.
     */
    private void loginToExistingAccount(){
        UserManager.getInstance().loginUser(emailTextValue,
                passwordTextValue,
                loginListener);
    }

    /**
     * With showResultBoxes false, null is passed in place of the listener, so the result never
     * reaches VerificationResultListener and no sent or error box is opened here.
     */
    private void resendVerificationEmail(boolean showResultBoxes){
        VerificationResultListener listener=null;
        if(showResultBoxes)
            listener = verificationEmailListener;
        UserManager.getInstance().resendVerificationEmail(emailTextValue,listener);
    }

    /**
     * Button 1 leads to the forgot-password box through onButton1Clicked. Button 2 only sends the
     * user back to the login page and keeps the typed values.
     */
    private void showLoginNotFound(){
        if(mbLoginNotFound != null) mbLoginNotFound = null;
        mbLoginNotFound = MessageBox.createInstance(getGVRContext(), "views/MessageBox_B1Wide.aquino");

        String title = getGVRContext().getContext().getString(R.string.login_not_found_title);
        String message = getGVRContext().getContext().getString(R.string.cant_find_email_password);
        String button1Text = getGVRContext().getContext().getString(R.string.forogt_my_password);
        String button2Text = getGVRContext().getContext().getString(R.string.button_uppercase_try_again);
        analyticsInstance.sendUINavigation(activeScreen, PAGE_INVALID_LOGIN, null);
        activeScreen = PAGE_INVALID_LOGIN;
        mbLoginNotFound.Show(MessageBox.MessageBoxStyle.INFORMATION,title,message,button1Text,button2Text,this);
    }

    /**
     * The message is formatted with the full stored address. Cancel restores the top and forgot
     * buttons, and reset password calls resetPassword.
     */
    private void showForgotPassword(){
        if(mbForgotPassword != null) mbForgotPassword = null;
        mbForgotPassword = MessageBox.createInstance(getGVRContext(), "views/MessageBox_B2Wide.aquino");

        String title = getGVRContext().getContext().getString(R.string.forgot_password_title);
        String message = getGVRContext().getContext().getString(R.string.forgot_password_message,
                emailTextValue);
        String button1Text = getGVRContext().getContext().getString(R.string.button_uppercase_cancel);
        String button2Text = getGVRContext().getContext().getString(R.string.button_reset_password);
        analyticsInstance.sendUINavigation(activeScreen, PAGE_FORGOT_PASSWORD, null);
        activeScreen = PAGE_FORGOT_PASSWORD;
        mbForgotPassword.Show(MessageBox.MessageBoxStyle.QUERY,title,message,button1Text,button2Text,this);
    }

    /**
     * The timed success box closes through button 1. Outside the hamburger menu that finishes the
     * login; inside it, the form goes back to the login page.
     */
    private void showPasswordReset(){
        if(tbResetPasswordEmailSent != null) tbResetPasswordEmailSent = null;
        tbResetPasswordEmailSent = TimerMessageBox.createInstance(getGVRContext());

        String title = getGVRContext().getContext().getString(R.string.password_reset_email_sent);
        String message = getGVRContext().getContext().getString(R.string.please_check_inbox_instructions);
        tbResetPasswordEmailSent.setTimer(DEFAULT_TIMER_DURATION);
        analyticsInstance.sendUINavigation(activeScreen, PAGE_PASSWORD_SENT, null);
        activeScreen = PAGE_PASSWORD_SENT;
        tbResetPasswordEmailSent.Show(MessageBox.MessageBoxStyle.SUCCESS,title,message,this);
    }

    /**
     * Button 1 text is empty. Continue leaves the form, by completeLogin or by popping, and then
     * resends the verification email without result boxes.
     */
    private void showVerificationNotFound(){
        if(mbVerificationNotFound != null) mbVerificationNotFound = null;
        mbVerificationNotFound = MessageBox.createInstance(getGVRContext());

        String title = getGVRContext().getContext().getString(R.string.verification_not_found);
        String message = getGVRContext().getContext().getString(R.string.havent_responded_to_verification_email);
        String button1Text = "";
        String button2Text = getGVRContext().getContext().getString(R.string.button_uppercase_continue);
        analyticsInstance.sendUINavigation(activeScreen, PAGE_VERIFICATION_NOT_FOUND, null);
        activeScreen = PAGE_VERIFICATION_NOT_FOUND;
        mbVerificationNotFound.Show(MessageBox.MessageBoxStyle.INFORMATION,title,message,button1Text,button2Text,this);
    }

    /**
     * The caller supplies the title and message from the login error. Button 1 exits, or cancels
     * from the hamburger menu, and button 2 retries the same login.
     */
    private void showLoginServerError(String title, String message){
        if(mbLoginServerError != null) mbLoginServerError = null;
        mbLoginServerError = MessageBox.createInstance(getGVRContext());
        String button1Text = getGVRContext().getContext().getString(R.string.exit);
        if(showFromHamburgerMenu)
            button1Text = getGVRContext().getContext().getString(R.string.button_uppercase_cancel);
        String button2Text = getGVRContext().getContext().getString(R.string.button_uppercase_try_again);
        analyticsInstance.sendUINavigation(activeScreen, PAGE_SERVER_ERROR, null);
        activeScreen = PAGE_SERVER_ERROR;
        mbLoginServerError.Show(MessageBox.MessageBoxStyle.ERROR,title,message,button1Text,button2Text,this);
    }

    /**
     * Shown after a resend that was asked for from the bottom button. Closing it re-enables that
     * button and returns to the login page.
     */
    private void showVerificationSent(){
        if(tbLinkSent != null) tbLinkSent = null;
        tbLinkSent = TimerMessageBox.createInstance(getGVRContext());

        String title = getGVRContext().getContext().getString(R.string.verification_email_sent);
        String message = getGVRContext().getContext().getString(R.string.please_check_inbox_instructions);
        tbLinkSent.setTimer(DEFAULT_TIMER_DURATION);
        analyticsInstance.sendUINavigation(activeScreen, PAGE_LOGIN_VERIFICATION, null);
        activeScreen = PAGE_LOGIN_VERIFICATION;
        tbLinkSent.Show(MessageBox.MessageBoxStyle.SUCCESS,title,message,this);
    }

    //! Email & password validation
    private boolean isValidEmailAddress(String email) {
        boolean result = true;
        String regex = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(email);
        result = m.matches();
        return result;
    }

    /**
     * Colours the email field from the format check and returns the result, so onTextConfirmed can
     * decide whether to send a lookup.
     */
    private boolean validateEmailFormatAndUpdateColor(){
        boolean valid = isValidEmailAddress(emailTextValue);
        if(valid)
            enterEmailOkState();
        else
            enterEmailErrorState();
        return valid;
    }

    /**
     * A non-empty address gets the ok colour and the verification notice. An empty one goes back
     * to the blank state, which also disables the buttons. No button is enabled here.
     */
    private void enterEmailOkState(){
        try {
            if(emailTextValue.length()>0){
                emailTextButton.setDefaultImage("color://email_ok_color");
                emailStatusText.setTextColor(getGVRContext().getContext().getColor(R.color.email_ok_text_color));
                emailStatusText.setText(getGVRContext().getContext().getString(R.string.watch_for_verification_email));
            } else{
                resetFromBlankEmail();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty bad address turns red and disables the top button. An empty one is handled as
     * blank rather than as an error.
     */
    private void enterEmailErrorState(){
        try {
            if(emailTextValue.length()>0){
                emailTextButton.setDefaultImage("color://email_error_color");
                emailStatusText.setTextColor(getGVRContext().getContext().getColor(R.color.email_error_text_color));
                emailStatusText.setText(getGVRContext().getContext().getString(R.string.error_invalid_email));
                actionButtonTop.setEnabled(false);
            } else{
                resetFromBlankEmail();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables the password, top and bottom buttons along with restoring the default colours.
     * Callers that want the bottom button usable must re-enable it afterwards.
     */
    private void resetFromBlankEmail(){
        try {
            emailTextButton.setDefaultImage("color://email_default_color");
            emailStatusText.setText(getGVRContext().getContext().getString(R.string.email));
            emailStatusText.setTextColor(getGVRContext().getContext().getColor(R.color.email_default_text_color));

            passwordTextButton.setEnabled(false);
            actionButtonTop.setEnabled(false);
            actionButtonBottom.setEnabled(false);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the minimum length is checked; content, character classes and maximum length are not.
     */
    private boolean isValidPasswordFormat(String password){
        boolean valid = false;
        if(password.length()>=MIN_PASSWORD_LENGTH) valid=true;
        return valid;
    }

    /**
     * A valid password enables both action buttons, and the bottom one is then turned off again
     * for the create mode and for verified accounts with a password set. An invalid one disables
     * only the top button and cites the minimum length in the message.
     */
    private boolean validatePasswordFormatAndUpdate(){
        boolean valid = isValidPasswordFormat(passwordTextValue);
        if(valid){
            try{
                passwordTextButton.setDefaultImage("color://email_ok_color");
                passwordStatusText.setTextColor(getGVRContext().getContext().getColor(R.color.email_ok_text_color));
                passwordStatusText.setText(getGVRContext().getContext().getString(R.string.prompt_password_firstCap));
            }catch (IOException e) {
                e.printStackTrace();
            }
            actionButtonTop.setEnabled(true);
            actionButtonBottom.setEnabled(true);
            // In create mode the bottom button would toggle back to sign-in, so it stays off once
            // a usable password is entered.
            if(screenMode==MODE_EMAIL_NOTFOUND_CREATE)
                actionButtonBottom.setEnabled(false);
        } else{
            try{
                passwordTextButton.setDefaultImage("color://email_error_color");
                passwordStatusText.setTextColor(getGVRContext().getContext().getColor(R.color.email_error_text_color));
                passwordStatusText.setText(getGVRContext().getContext().getString(R.string.enter_password_of_min_characters,
               MIN_PASSWORD_LENGTH));
                actionButtonTop.setEnabled(false);
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This runs whether or not the password was valid, so a verified account with a password
        // set is never offered a resend.
        if(screenMode==MODE_EMAIL_FOUND_PASS_SET && emailVerified)
            actionButtonBottom.setEnabled(false);
        return valid;
    }

    /**
     * Uses the stored full address. Success opens the timed reset notice, and failure opens a box
     * whose retry calls this method again.
     */
    private void resetPassword(){
        UserManager.getInstance().resetPassword(emailTextValue,resetPasswordListener);
    }

    /**
     * Pops this view with the move-back animation turned off, then in the pop's completion
     * runnable resets the other login view, passes the auth listener on and pushes it. The
     * animation comes back on only after the push, so both steps run without it.
     */
    private void handleAlreadyMember(){
        SceneManager.getCurrentScene().disableMoveBackPushViewAnimation();
        popView(new Runnable() {
            @Override
            public void run() {
                //! switch to next view

                SelreRelLoginView loginView = SelreRelLoginView.getInstance(getGVRContext());
                loginView.reset();
                loginView.setAuthUpdateListener(mAuthUpdateListener);
               pushView(loginView);

                SceneManager.getCurrentScene().enableMoveBackPushViewAnimation();
                actionButtonBottom.setEnabled(true);
            }
        });
    }

    /**
     * Pops this view with no completion step.
     */
    private void handleCancel(){
        popView();
    }

    /**
     * Sends only the email to updateProfile, with null for the other two fields.
     * ServerCallResultListener re-enables the top button on either outcome.
     */
    private void handleSaveChanges(){
        actionButtonTop.setEnabled(false);
        UserManager.getInstance().updateProfile(emailTextValue, null, null, serverCallListener);
    }

    /**
     * On success the stored nickname is set to the email, this view is popped, and a success box
     * with no client is shown, so its button presses are not routed back to this class.
     */
    public class ServerCallResultListener implements UserManager.OnServerCallResult{

        @Override
        public void onSuccess(String response) {
            Log.e(TAG, "Successfully updated profile");

            actionButtonTop.setEnabled(true);

            UserManager.getInstance().saveNickNameToAppPreferences(emailTextValue);

            SceneManager.getCurrentScene().disableMoveBackPushViewAnimation();
            popView(new Runnable() {
                @Override
                public void run() {
                    String title = getGVRContext().getContext().getString(R.string.account_modify_success_title);
                    String message = getGVRContext().getContext().getString(R.string.account_modify_success_message);
                    String buttonText = getGVRContext().getContext().getString(R.string.button_uppercase_continue);

                    MessageBox.createInstance(getGVRContext()).Show(MessageBox.MessageBoxStyle.SUCCESS, title, message, "", buttonText, null);

                    SceneManager.getCurrentScene().enableMoveBackPushViewAnimation();
                }
            });
        }

        @Override
        public void onError(String title, String message) {
            Log.e(TAG, "Failed to update profile " + message);

            actionButtonTop.setEnabled(true);
        }
    }

    /**
     * Success finishes the login only when the last lookup said the email was verified; otherwise
     * the verification-not-found box opens. Either way the top button is left disabled.
     */
    public class LoginResultListener implements UserManager.LoginResultListener{
        @Override
        public void onSuccess(String userName, UserManager.JSONUserAuthorizationInfo info) {
            Log.i("**--**","SelreRelLoginUpdate.login result onSuccess()");
            if(!emailVerified){
                //! Show verification not found dialog
                showVerificationNotFound();
            } else {
                analyticsInstance.sendUINavigation(activeScreen, "main", null);
                activeScreen = "main";
                completeLogin();
            }
            actionButtonTop.setEnabled(false);
        }

        @Override
        public void onError(String title, String message, int errorCode) {
            Log.i("**--**","SelreRelLoginUpdate.login result onError()");
            // Error code 0 means the credentials were not found and 1 means a server problem. Any
            // other code shows nothing and leaves the top button as onClick left it.
            switch(errorCode)
            {
                case 0:
                    //! Show login invalid dialog
                    showLoginNotFound();
                    break;
                case 1:
                    //! Show server problems dialog
                    showLoginServerError(title,message);
                    break;
            }
        }

    } // end class LoginResultListener

    /**
     * Success stores the user, saves the email as the nickname and opens a timed welcome box,
     * whose button 1 either pops the view or completes the login. Failure opens an error box whose
     * retry calls updateExistingAccount.
     */
    public class UpdateAccountResponseListener implements UserManager.OnLoginRegistrationResult {

        @Override
        public void onSuccess(String nickName, String userID, UserManager.JSONUserAuthorizationInfo authInfo) {
            actionButtonTop.setEnabled(true);
            UserManager.getInstance().storeCurrentUser(nickName, userID, authInfo);
            UserManager.getInstance().saveNickNameToAppPreferences(emailTextValue);
            if(tbWelcome != null) tbWelcome = null;
            tbWelcome = TimerMessageBox.createInstance(getGVRContext());

            String messageTitle = getGVRContext().getContext().getString(R.string.account_create_success_title);
            String messageText = getGVRContext().getContext().getString(R.string.your_account_updated_successfully);
            tbWelcome.setTimer(DEFAULT_TIMER_DURATION);
            analyticsInstance.sendUINavigation(activeScreen, PAGE_LOGIN_SUCCESS, null);
            activeScreen = PAGE_LOGIN_SUCCESS;
            tbWelcome.Show(MessageBox.MessageBoxStyle.SUCCESS,messageTitle,messageText,SelreRelLoginUpdateView.this);
        }

        @Override
        public void onError(String message, String details) {
            actionButtonTop.setEnabled(true);
            // The error box is built inside a runnable posted with runOnTheFrameworkThread, while
            // onSuccess opens its box directly on the calling thread.
            getGVRContext().runOnTheFrameworkThread(new Runnable() {
                @Override
                public void run() {
                    String title = getGVRContext().getContext().getString(R.string.login_server_problem_title);
                    String message = getGVRContext().getContext().getString(R.string.login_server_problem_message);
                    String buttonText1 = getGVRContext().getContext().getString(R.string.exit);
                    if(showFromHamburgerMenu)
                        buttonText1 = getGVRContext().getContext().getString(R.string.button_uppercase_cancel);
                    String buttonText2 = getGVRContext().getContext().getString(R.string.button_uppercase_try_again);
                    if(mbUpdateAccountError != null) mbUpdateAccountError = null;
                    mbUpdateAccountError = MessageBox.createInstance(getGVRContext());

                    analyticsInstance.sendUINavigation(activeScreen, PAGE_SERVER_ERROR, null);
                    activeScreen = PAGE_SERVER_ERROR;
                    mbUpdateAccountError.Show(MessageBox.MessageBoxStyle.ERROR, title, message, buttonText1, buttonText2, SelreRelLoginUpdateView.this);
                }
            });
        }
    }

    /**
     * Mirrors UpdateAccountResponseListener for new accounts. Its welcome box is created with an
     * extra true argument and tells the user to verify their email. Its error box retries through
     * createNewAccount.
     */
    public class CreateAccountResultListener implements UserManager.OnLoginRegistrationResult {

        @Override
        public void onSuccess(String nickName, String userID, UserManager.JSONUserAuthorizationInfo authInfo) {
            actionButtonTop.setEnabled(true);
            UserManager.getInstance().storeCurrentUser(nickName, userID, authInfo);
            UserManager.getInstance().saveNickNameToAppPreferences(emailTextValue);
            if(tbWelcome != null) tbWelcome = null;
            tbWelcome = TimerMessageBox.createInstance(getGVRContext(), true);

            String messageTitle = getGVRContext().getContext().getString(R.string.good_to_go);
            String messageText = getGVRContext().getContext().getString(R.string.verify_your_email_48hr);
            tbWelcome.setTimer(DEFAULT_TIMER_DURATION);
            analyticsInstance.sendUINavigation(activeScreen, PAGE_LOGIN_SUCCESS, null);
            activeScreen = PAGE_LOGIN_SUCCESS;
            tbWelcome.Show(MessageBox.MessageBoxStyle.SUCCESS,messageTitle,messageText,SelreRelLoginUpdateView.this);
        }

        @Override
        public void onError(String message, String details) {
            actionButtonTop.setEnabled(true);
            getGVRContext().runOnTheFrameworkThread(new Runnable() {
                @Override
                public void run() {
                    String title = getGVRContext().getContext().getString(R.string.login_server_problem_title);
                    String message = getGVRContext().getContext().getString(R.string.login_server_problem_message);
                    String buttonText1 = getGVRContext().getContext().getString(R.string.exit);
                    if(showFromHamburgerMenu)
                        buttonText1 = getGVRContext().getContext().getString(R.string.button_uppercase_cancel);
                    String buttonText2 = getGVRContext().getContext().getString(R.string.button_uppercase_try_again);
                    if(mbCreateAccountError != null) mbCreateAccountError = null;
                    mbCreateAccountError = MessageBox.createInstance(getGVRContext());
                    analyticsInstance.sendUINavigation(activeScreen, PAGE_SERVER_ERROR, null);
                    activeScreen = PAGE_SERVER_ERROR;
                    mbCreateAccountError.Show(MessageBox.MessageBoxStyle.ERROR, title, message, buttonText1, buttonText2, SelreRelLoginUpdateView.this);
                }
            });
        }
    }

    /**
     * Success opens the timed reset-sent box. Failure opens an error box titled with the server
     * message, and its retry calls resetPassword again.
     */
    public class ResetPasswordResultListener implements UserManager.OnServerCallResult{

        @Override
        public void onSuccess(String response) {
            showPasswordReset();
        }

        @Override
        public void onError(String message, String details) {
            if(mbPasswordResendError != null) mbPasswordResendError = null;
            mbPasswordResendError = MessageBox.createInstance(getGVRContext());

            String button1Text = getGVRContext().getContext().getString(R.string.button_uppercase_cancel);
            String button2Text = getGVRContext().getContext().getString(R.string.button_uppercase_try_again);
            analyticsInstance.sendUINavigation(activeScreen, PAGE_SERVER_ERROR, null);
            activeScreen = PAGE_SERVER_ERROR;
            mbPasswordResendError.Show(MessageBox.MessageBoxStyle.ERROR,message,details,button1Text,button2Text,SelreRelLoginUpdateView.this);
        }
    }

    /**
     * Success opens the verification-sent box. Failure opens an error box but, unlike the other
     * error paths, sends no navigation report, so activeScreen keeps its page.
     */
    public class VerificationResultListener implements UserManager.OnServerCallResult{

        @Override
        public void onSuccess(String response) {
            showVerificationSent();
        }

        @Override
        public void onError(String message, String details) {
            if(mbVerificationResendError != null) mbVerificationResendError = null;
            mbVerificationResendError = MessageBox.createInstance(getGVRContext());

            String button1Text = getGVRContext().getContext().getString(R.string.button_uppercase_cancel);
            String button2Text = getGVRContext().getContext().getString(R.string.button_uppercase_try_again);

            mbVerificationResendError.Show(MessageBox.MessageBoxStyle.ERROR,message,details,button1Text,button2Text,SelreRelLoginUpdateView.this);
        }
    }

    /**
     * Each branch matches the sender against a field by reference. The timed boxes close through
     * this method too, so their follow-up steps live here. A box not held in any field falls
     * through with no action.
     */
    public void onButton1Clicked(MessageBox messageBox){
        if(messageBox == tbWelcome){
            // Closing the welcome box ends the flow: a hamburger-menu form pops, and any other
            // form completes the login.
            if(showFromHamburgerMenu)
                popView();
            else
                completeLogin();
        } else if(messageBox == mbCreateAccountError){
            if(!showFromHamburgerMenu)
                completeLogin();
            analyticsInstance.sendUIButtonTap("exit", PAGE_SERVER_ERROR);
        } else if(messageBox == mbUpdateAccountError){
            if(!showFromHamburgerMenu)
                completeLogin();
            analyticsInstance.sendUIButtonTap("exit", PAGE_SERVER_ERROR);
        } else if(messageBox == tbLinkSent){
            // onClick disabled the bottom button when the resend was requested; closing the notice
            // enables it again and returns to the login page.
            actionButtonBottom.setEnabled(true);

            if(showFromHamburgerMenu){

            }
            analyticsInstance.sendUINavigation(activeScreen, PAGE_LOGIN, null);
            activeScreen = PAGE_LOGIN;
        } else if(messageBox == mbVerificationNotFound){
        } else if(messageBox == mbLoginNotFound){
            analyticsInstance.sendUIButtonTap("reset", PAGE_INVALID_LOGIN);
            showForgotPassword();
        } else if(messageBox == mbForgotPassword) {
            // The top button comes back only for a password that still passes the length check.
            // The forgot button comes back because onClick disabled it when the box opened.
            if(isValidPasswordFormat(passwordTextValue))
                actionButtonTop.setEnabled(true);
            if(!forgotPasswordButton.isEnabled()) forgotPasswordButton.setEnabled(true);
            analyticsInstance.sendUIButtonTap("cancel", PAGE_FORGOT_PASSWORD);
            analyticsInstance.sendUINavigation(activeScreen, PAGE_LOGIN, null);
            activeScreen = PAGE_LOGIN;
        } else if(messageBox == tbResetPasswordEmailSent) {
            // Outside the hamburger menu, closing the reset notice finishes the login and reports
            // the move to "main"; inside it, the form returns to the login page. The top and
            // forgot buttons are re-enabled in both cases.
            if(!showFromHamburgerMenu)
            {
                completeLogin();
                analyticsInstance.sendUINavigation(activeScreen, "main", null);
                activeScreen = "main";
            } else{
                analyticsInstance.sendUINavigation(activeScreen, PAGE_LOGIN, null);
                activeScreen = PAGE_LOGIN;
            }
            actionButtonTop.setEnabled(true);
            if(!forgotPasswordButton.isEnabled()) forgotPasswordButton.setEnabled(true);
        } else if(messageBox== mbLoginServerError) {
            // Exit finishes the login even after the failed attempt unless the form came from the
            // hamburger menu. The top button is re-enabled so the user can try again.
            if(!showFromHamburgerMenu)
                completeLogin();
            actionButtonTop.setEnabled(true);
            analyticsInstance.sendUIButtonTap("exit", PAGE_SERVER_ERROR);
        }else if(messageBox== mbPasswordResendError) {
            if(!forgotPasswordButton.isEnabled()) forgotPasswordButton.setEnabled(true);
            analyticsInstance.sendUIButtonTap("exit", PAGE_SERVER_ERROR);
        }else if(messageBox== mbVerificationResendError) {
            analyticsInstance.sendUIButtonTap("cancel", PAGE_SERVER_ERROR);
        }
    }

    public void onButton2Clicked(MessageBox messageBox){
        // The retry branches repeat the failed server call with the current field values; each
        // matching listener handles the new result as before.
        if(messageBox == mbCreateAccountError){
            analyticsInstance.sendUIButtonTap("try_again", PAGE_SERVER_ERROR);
            createNewAccount();
        } else if(messageBox == mbUpdateAccountError){
            analyticsInstance.sendUIButtonTap("try_again", PAGE_SERVER_ERROR);
            updateExistingAccount();
        } else if(messageBox == tbLinkSent){
        } else if(messageBox == mbVerificationNotFound) {
            // The form is left first, by completeLogin or by popping, and only then is
            // verification resent without result boxes, so no box opens on a view that has gone.
            if(!showFromHamburgerMenu){
                completeLogin();
            } else
                popView();
            analyticsInstance.sendUIButtonTap("continue", PAGE_VERIFICATION_NOT_FOUND);
            resendVerificationEmail(false);
        } else if(messageBox == mbLoginNotFound){
            // Try again only updates the page name. The typed email and password stay, and the top
            // button is not re-enabled here.
            analyticsInstance.sendUIButtonTap("try_again", PAGE_INVALID_LOGIN);
            analyticsInstance.sendUINavigation(activeScreen, PAGE_LOGIN, null);
            activeScreen = PAGE_LOGIN;
        } else if(messageBox == mbForgotPassword) {
            analyticsInstance.sendUIButtonTap("reset", PAGE_FORGOT_PASSWORD);
            resetPassword();
        } else if(messageBox == tbResetPasswordEmailSent){
        } else if(messageBox== mbLoginServerError){
            analyticsInstance.sendUIButtonTap("try_again", PAGE_SERVER_ERROR);
            loginToExistingAccount();
        }else if(messageBox== mbPasswordResendError) {
            analyticsInstance.sendUIButtonTap("try_again", PAGE_SERVER_ERROR);
            resetPassword();
        }else if(messageBox== mbVerificationResendError) {
            analyticsInstance.sendUIButtonTap("try_again", PAGE_SERVER_ERROR);
            resendVerificationEmail(true);
        }
    }

    /**
     * The model is loaded on the callback's thread. The render-order change, the animated insert
     * into nvmNode and the attach to this view's parent are posted to the GL thread, and getParent
     * is read when that runnable runs.
     */
    public void onAssetReady(Object asset_url, Object asset)
    {
        nvmModel=(NVMModel)asset;
        nvmModel.load();
        getGVRContext().runOnGlThread(new Runnable() {
            @Override
            public void run() {
                nvmModel.getRenderData().setRenderingOrder(GVRRenderData.GVRRenderingOrder.BACKGROUND);
                nvmModel.addToViewAnimated(nvmNode,null);
                getParent().addChildObject(nvmNode);
            }
        });
    }

    /**
     * Detaches the background node only if a model has arrived, so calling this before
     * onAssetReady does nothing.
     */
    public void clearNVM(){
        if(nvmModel!=null)
        getParent().removeChildObject(nvmNode);
    }

    /**
     * Progress is ignored. If the request fails, nvmModel stays null, no background is added, and
     * clearNVM does nothing.
     */
    public void onAssetProgress(int current, int total)
    {}

    public void onAssetRequestFailure(Object request)
    {}
}// end class SelreRelLoginUpdateView
