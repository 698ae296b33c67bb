/*
 * Drives an experience's access check: handleAuth reads the vendor access status and then does one
 * of four things. It reports completion to the AuthClient, opens a login view, refreshes the
 * experience from the server, or shows an access-denied box. Refreshes re-enter handleAuth from
 * the server callback, so one call can pass through several statuses, bounded by the shared
 * retries counter. Login views report back through mLoginListener, which refreshes after a login
 * and completes after a cancel. mExperience holds the experience most recently handled, and the
 * listener and dialogs act on it.
 */
package com.selrerel.androidclient;

import android.util.Log;

import com.selrerel.Platform;
import com.selrerel.serverapi.Experience;
import com.selrerel.serverapi.SelreRelServerProxy;
import com.selrerel.serverapi.UUIDManager;
import com.selrerel.serverapi.UserManager;
import com.selrerel.serverapi.serialization.ResultMetadata;
import com.selrerel.views.MessageBox;
import com.selrerel.views.SelreRelLoginUpdateView;
import com.selrerel.views.ThirdPartyAccessOptionsView;

import org.gearvrf.GVRContext;

public class AuthHandler {
    private static final String TAG = "AuthHandler";
    /**
     * Refresh cap used for a pending status; a denied status and a user who already holds a token
     * get a cap of 1 instead.
     */
    private static final int MAX_RETRIES = 5;
    /**
     * Action code stored on the denied box; only a press of button 2 while this code is set leaves
     * VR for the nba_url string resource.
     */
    private static final int GO_TO_NBA = 1;

    GVRContext mGVRContext;
    AuthClient mAuthClient;
    Experience mExperience;
    /**
     * Counts every refresh this handler starts, whatever the status; handleRetry compares it
     * against a per-status cap, so refreshes spent on one status use up the budget of the next.
     * Example: a pending status refreshes at counts 0 to 4, and if a denied status follows, 5 is
     * not below its cap of 1, so the denied box shows at once.
     */
    int retries = 0;
    /**
     * Set by handleThirdPartyLogin to the third-party view; only the granted path calls it, and it
     * is called before the client.
     */
    AuthSuccessListener authSuccessListener;
    /**
     * Passed to the login view as its launch screen by handleNVRLogin, so set it before that call
     * or null is passed.
     */
    private String prevScreenName = null;

    public interface AuthClient {
        void onAuthComplete(Experience experience);
    }

    public AuthHandler(GVRContext gvrContext, AuthClient authClient) {
        mAuthClient = authClient;
        mGVRContext = gvrContext;
    }

    /**
     * Stores the experience first so the login listener and dialogs act on the latest one. The
     * redirect status and unrecognised statuses fall through without calling the client, so
     * nothing reports completion for them.
     */
    public void handleAuth(Experience experience) {
        mExperience = experience;
        String accessStatus = experience.getVendorContent().getAccessStatus();
        Log.e(TAG, experience.getName() + " Access status " + accessStatus);
        switch (accessStatus) {
            case "granted":
                handleGrantedState(experience);
                break;
            case "denied":
                if (!handleRetry(experience, 1))
                    handleAccessDenied(experience);
                break;
            case "not_authenticated":
                handleLogin(experience);
                break;
            case "pending":
                // A pending status gets up to MAX_RETRIES refreshes, while a denied status gets
                // one; once the budget is spent, the denied box is shown.
                if (!handleRetry(experience, MAX_RETRIES))
                    handleAccessDenied(experience);
                break;
            case "preview":
                handlePreview(experience);
                break;
            case "redirect":
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when a refresh was started and leaves the outcome to the server callback, which
     * re-runs handleAuth. Returns false when the cap is reached, and the caller then handles the
     * denial.
     */
    private boolean handleRetry(Experience experience, int max_retries) {
        if (retries < max_retries) {
            Log.e(TAG, "retry count = " + retries);
            refreshExperience(experience);
            return true;
        }
        return false;
    }

    private void handlePreview(Experience experience) {
        if (mAuthClient != null) {
            mAuthClient.onAuthComplete(experience);
        }
    }

    /**
     * Granted is the only status that notifies authSuccessListener; both callbacks are
     * null-checked because either may be unset.
     */
    private void handleGrantedState(Experience experience) {

        if (authSuccessListener != null) {
            authSuccessListener.onAuthSuccess();
        }
        if (mAuthClient != null) {
            mAuthClient.onAuthComplete(experience);
        }
    }

    /**
     * Guest or fake users without bypass go to the SelreRel login. With bypass, a guest gets an
     * auto-registered account. Any other user is sent to third-party login when they hold no token
     * for this vendor.
     */
    private void handleLogin(Experience experience) {
        UserManager userManager = UserManager.getInstance();
        boolean bypassSelreRelLogin = experience.getBypassSelreRelLogin();
        Log.i(TAG, experience.getName() + " User: " + userManager.getLoggedInUser() + " bypass login = " + bypassSelreRelLogin);
        String vendor_id = experience.getVendorContent().getVendorId();
        // Without bypass, guest and fake users go to the app's own login. With bypass, only a
        // guest is auto-registered, so a fake user reaches the token check instead.
        if (!bypassSelreRelLogin) {
            if (userManager.isLoggedInAsGuestUser() || userManager.isLoggedInAsFakeUser()) {
                handleNVRLogin();
            } else {
                if (!userManager.userHasValidTokenForProvider(userManager.getLoggedInUser(), vendor_id)) {
                    handleThirdPartyLogin();
                } else {
                    // The user holds a token yet is still not authenticated, so one refresh is
                    // tried before denying access.
                    if (!handleRetry(experience, 1))
                        handleAccessDenied(experience);
                }
            }
        } else if (userManager.isLoggedInAsGuestUser()) {
            Log.i(TAG, "create Fake user registration");
            handleFakeUserRegistration();
        } else {
            if (!userManager.userHasValidTokenForProvider(userManager.getLoggedInUser(), vendor_id)) {
                handleThirdPartyLogin();
            } else {
                if (!handleRetry(experience, 1))
                    handleAccessDenied(experience);
            }
        }
    }

    /**
     * Registers the view for login updates and also as the success listener, so a later granted
     * status calls back into it.
     */
    public void handleThirdPartyLogin() {
        ThirdPartyAccessOptionsView loginOptionsView = ThirdPartyAccessOptionsView.getInstance(mGVRContext);

        loginOptionsView.reset();
        loginOptionsView.showFromPlayButton(true);
        loginOptionsView.setAuthUpdateListener(mLoginListener);
        setAuthSuccessListener(loginOptionsView);
        SceneManager.getCurrentScene().pushView(loginOptionsView);
    }

    public void setPrevScreen(String prevScreen) {
        prevScreenName = prevScreen;
    }


    /**
     * Login results reach mLoginListener, which refreshes the experience after a successful login.
     */
    public void handleNVRLogin() {

        SelreRelLoginUpdateView loginUpdateView = SelreRelLoginUpdateView.getInstance(mGVRContext);
        loginUpdateView.setShowFromHamburgerMenu(true);
        loginUpdateView.setLaunchScreen(prevScreenName);
        loginUpdateView.reset();
        loginUpdateView.setAuthUpdateListener(mLoginListener);
        SceneManager.getCurrentScene().pushView(loginUpdateView);
    }


    /**
     * Registers an account whose address embeds the UUID from UUIDManager, then stores it as the
     * current user. It then refreshes through mLoginListener, so handleAuth sees the new user's
     * access status.
     */
    public void handleFakeUserRegistration() {
        String guestUserEmail = "guest_" + UUIDManager.getUUID() + "@streaming.example";

        final String userPass = "GUEST_PASSWORD_PLACEHOLDER";

        UserManager.getInstance().registerUser(guestUserEmail, "", userPass, false, new UserManager.OnLoginRegistrationResult() {
            @Override
            public void onSuccess(String username, String password, UserManager.JSONUserAuthorizationInfo info) {

                UserManager.getInstance().storeCurrentUser(username, info);
                mLoginListener.onLoginUpdate();
            }

            @Override
            public void onError(final String messageTitle, final String errorMessage) {

                if (mAuthClient != null) {
                    mAuthClient.onAuthComplete(mExperience);
                }

                mGVRContext.runOnTheFrameworkThread(new Runnable() {
                    @Override
                    public void run() {
                        String button2Text = mGVRContext.getContext().getString(R.string.button_uppercase_close);

                        MessageBox.createInstance(mGVRContext).Show(MessageBox.MessageBoxStyle.ERROR, messageTitle, errorMessage, "", button2Text, null);
                    }
                });
            }
        });
    }

    /**
     * The client is completed before the box appears. Only the two listed vendor titles, on an
     * experience needing third-party authentication, switch to Close plus a go-to-site button with
     * code GO_TO_NBA. Every other case shows Close as button 2 with code 0, which does nothing
     * when pressed.
     */
    private void handleAccessDenied(final Experience experience) {
        String button1text = "";
        String button2text = mGVRContext.getContext().getString(R.string.button_uppercase_close);
        String messageTitle = "", messageText = "";
        int actionCode = 0;
        if (mAuthClient != null) {
            mAuthClient.onAuthComplete(mExperience);
        }
        if (experience.getNeedsThirdPartyAuthentication()) {
            messageTitle = experience.getVendorContent().getTitle();
            messageText = experience.getVendorContent().getMessage();

            if (messageTitle.equals("Account and pass required") ||
                    messageTitle.equals("Access denied")) {
                button1text = mGVRContext.getContext().getString(R.string.button_uppercase_close);
                button2text = String.format(mGVRContext.getContext().getString(R.string.go_to_third_party_button_text), "league.example");
                actionCode = GO_TO_NBA;
            }
        }

        MessageBox.createInstance(mGVRContext).setActionCode(actionCode).Show(MessageBox.MessageBoxStyle.ERROR, messageTitle, messageText, button1text, button2text, new MessageBox.MessageBoxClient() {
            @Override
            public void onButton1Clicked(MessageBox messageBox) {
            }

            @Override
            public void onButton2Clicked(MessageBox messageBox) {
                int code = messageBox.getActionCode();
                if (code == GO_TO_NBA) {
                    String nbaURL = mGVRContext.getContext().getString(R.string.nba_url);
                    Platform.handleExitVR(mGVRContext, nbaURL);
                }
            }
        });
    }

    /**
     * Used by both login views and by guest registration. A successful login refreshes
     * mExperience, so handleAuth re-evaluates it with the new user; a cancel completes the client
     * with the current experience.
     */
    LoginListener mLoginListener = new LoginListener() {
        @Override
        public void onLoginUpdate() {
            refreshExperience(mExperience);
        }

        @Override
        public void onLoginCancelled() {
            if (mAuthClient != null) {
                mAuthClient.onAuthComplete(mExperience);
            }
        }
    };

    public interface LoginListener {
        void onLoginUpdate();
        void onLoginCancelled();
    }

    /**
     * Increments retries before the request, so the count includes a refresh still in flight. The
     * result is copied into the same Experience object the caller holds, and handleAuth then runs
     * again on it.
     */
    private void refreshExperience(final Experience experience) {
        retries++;
        SelreRelServerProxy.getInstance().getExperience(experience.getId(), new SelreRelServerProxy.OnExperienceResult() {
            @Override
            public void onResult(Experience exp, ResultMetadata metadata) {
                experience.copyExperience(exp);
                handleAuth(experience);
            }

            // Cancel completes the client. Retry re-runs handleAuth on the unchanged experience,
            // which refreshes again only if that status's cap allows; a spent denied status goes
            // straight to the denied box.
            @Override
            public void onError() {
                Log.e(TAG, "Error in refreshing experience " + experience.getName());
                String msgTitle = mGVRContext.getContext().getString(R.string.cannot_find_server_title);
                String message = mGVRContext.getContext().getString(R.string.cannot_find_server);
                String button1Text = mGVRContext.getContext().getString(R.string.button_uppercase_cancel);
                String button2Text = mGVRContext.getContext().getString(R.string.retry);
                MessageBox.createInstance(mGVRContext).Show(MessageBox.MessageBoxStyle.INFORMATION,
                        msgTitle, message, button1Text, button2Text, new MessageBox.MessageBoxClient() {
                            @Override
                            public void onButton1Clicked(MessageBox messageBox) {
                                if (mAuthClient != null) {
                                    mAuthClient.onAuthComplete(mExperience);
                                }
                            }

                            @Override
                            public void onButton2Clicked(MessageBox messageBox) {
                                handleAuth(experience);
                            }
                        });
            }
        });
    }

    /**
     * Replaces any previous listener; handleThirdPartyLogin sets it to its own view.
     */
    public void setAuthSuccessListener(AuthSuccessListener listener) {
        authSuccessListener = listener;
    }

    public interface AuthSuccessListener {
        void onAuthSuccess();
    }
}
