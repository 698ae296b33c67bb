/*
 * Shows two account-linking buttons, nbaButton and tvButton, each with a status icon, and drives
 * linking and unlinking through UserManager callbacks. Each time the screen returns to the
 * foreground, both buttons are disabled while the linked vendors are fetched;
 * onThirdPartyVendorResponse then sets the hasNBALP, hasTVE and isInternational flags, re-enables
 * the buttons and refreshes the icons. A click on a linked button leads to a confirm dialog, a
 * vendor logout and a success dialog. A click on an unlinked button pushes a login view, or
 * requests a TV registration code, first registering a throwaway account when the user is a guest.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.AuthHandler;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.RootScene;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.ExperienceManager;
import com.selrerel.serverapi.UUIDManager;
import com.selrerel.serverapi.UserManager;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageButtonView;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import java.util.TreeMap;

import org.gearvrf.GVRContext;
import org.gearvrf.animation.GVRPositionAnimation;

/**
 * Serves as its own click, hover, vendor-callback and message-box client, so every error box that
 * passes this view closes through onButton2Clicked below.
 */
public class ThirdPartyAccessOptionsView extends View implements ButtonView.OnClickListener, View.OnEnterListener, View.OnLeaveListener, UserManager.OnThirdPartyTVLoginResult, UserManager.OnThridPartyVendorCheck, MessageBox.MessageBoxClient, AuthHandler.AuthSuccessListener, ThirdPartyTVLoginView.TVESuccessListener {

  /**
   * Shared screen built lazily by getInstance and dropped by deleteInstance.
   */
  private static ThirdPartyAccessOptionsView instance = null;
  /**
   * These three strings are matched against the vendor list and passed as the logout method.
   */
  public static final String NBA_WEB = "nba_web";
  public static final String NBA_INT = "nba_neulion";
  public static final String NBA_TVE = "nba_tve";
  /**
   * All three flags come from the most recent vendor response; isInternational only chooses
   * between NBA_INT and NBA_WEB when logging out from nbaButton.
   */
  private boolean hasNBALP, hasTVE, isInternational;
  private ImageButtonView nbaButton;
  private ImageButtonView tvButton;
  private ImageView nbaLoginStatus, tvLoginStatus;
  /**
   * Both this flag and authUpdateListener must be set before login results are forwarded, in
   * handleNBALogin and onTVESuccess.
   */
  private boolean startFromPlayButton;
  private AuthHandler.LoginListener authUpdateListener;
  /**
   * Keyed by button name. The hover handlers look views up by name, so a view missing from this
   * map would unbox null and throw.
   */
  private TreeMap<String, Float> mButtonOriginalZs = new TreeMap<String, Float>();

  public final static String PAGEID = "third_party_tv_login";

  public ThirdPartyAccessOptionsView(GVRContext gvrContext, JsonObject json) {
    super(gvrContext, json);
    init();
  }

  /**
   * Only the first call loads the asset file, and with it the gvrContext argument; later calls
   * return the same object.
   */
  public static ThirdPartyAccessOptionsView getInstance(GVRContext gvrContext) {
    if (instance == null) {
      instance = (ThirdPartyAccessOptionsView) ViewFactory.loadFromAssetFile(gvrContext, "views/ThirdPartyAccessOptionsView.aquino");
    }

    return instance;
  }

  /**
   * onDestroy runs before the reference is cleared, so the next getInstance builds a fresh view
   * from the asset.
   */
  public static void deleteInstance() {
    if (instance != null) {
      instance.onDestroy();
      instance.authUpdateListener = null;
      instance = null;
    }
  }

  /**
   * Runs from the constructor and needs children with these exact names. Both buttons start
   * disabled until a login status is known.
   */
  private void init() {
    nbaButton = (ImageButtonView) findChildByName("nbaButton");
    mButtonOriginalZs.put(nbaButton.getName(), nbaButton.getTransform().getPositionZ());
    nbaButton.setOnClickListener(this);
    nbaButton.setOnEnterListener(this);
    nbaButton.setOnLeaveListener(this);
    nbaButton.resetSingleAction();
    nbaButton.setEnabled(false);

    tvButton = (ImageButtonView) findChildByName("tvButton");
    mButtonOriginalZs.put(tvButton.getName(), tvButton.getTransform().getPositionZ());
    tvButton.setOnClickListener(this);
    tvButton.setOnEnterListener(this);
    tvButton.setOnLeaveListener(this);
    tvButton.resetSingleAction();
    tvButton.setEnabled(false);


    nbaLoginStatus = (ImageView) findChildByName("nbaLoginIcon");
    tvLoginStatus = (ImageView) findChildByName("tvLoginIcon");

    startFromPlayButton = false;

    authUpdateListener = null;
  }

  @Override
  public void onWillAppear() {
    ((RootScene) getScene()).showTopLeftBackButton();
    // The back button is shown before the superclass appear logic runs.
    super.onWillAppear();

  }

  @Override
  public void onMovedToForeground() {
    super.onMovedToForeground();
    // Disabling both buttons here keeps clicks from acting on stale flags until checkLoginStatus
    // or its callbacks enable them again.
    nbaButton.setEnabled(false);
    nbaButton.resetSingleAction();
    tvButton.setEnabled(false);
    tvButton.resetSingleAction();
    checkLoginStatus();
  }

  public void showFromPlayButton(boolean b) {
    startFromPlayButton = b;
  }

  @Override
  public boolean onBackPressed() {
    AnalyticsServerProxy.getInstance().sendUIButtonTap("back", PAGEID);
    return super.onBackPressed();
  }

  @Override
  public void onClick(ButtonView buttonView) {

    // A linked button leads to the logout confirmation; an unlinked one starts linking.
    if (buttonView == nbaButton) {
      AnalyticsServerProxy.getInstance().sendUIButtonTap("third_party_button", PAGEID);
      if (hasNBALP) {
        handleNBALogout(isInternational? NBA_INT : NBA_WEB);
      } else {
        handleNBALogin();
        AnalyticsServerProxy.getInstance().sendUINavigation(PAGEID, "third_party_log_in", null);
      }
    } else if (buttonView == tvButton) {
      AnalyticsServerProxy.getInstance().sendUIButtonTap("tv_button", PAGEID);
      if (hasTVE){
        handleNBALogout(NBA_TVE);
      } else {
        // The button stays disabled while the request runs. Closing an error box, through
        // onButton2Clicked, or the next foreground check enables it again.
        tvButton.setEnabled(false);
        if (UserManager.getInstance().isLoggedInAsGuestUser()){
          createfakeUserAccount();
        } else {
          handleNBATVRegCode();
        }
      }
    }
  }

  /**
   * Builds a unique address from the device UUID. On success the new user is stored before the
   * code request, so that request runs as the stored user. On failure an error box with this view
   * as client appears.
   */
  private void createfakeUserAccount(){
    String email = new StringBuilder("appguest_" + UUIDManager.getUUID() + "@vrclient.example").toString();

    UserManager.getInstance().registerUser(email, "", "GUEST_ACCOUNT_PASSWORD", true, new UserManager.OnLoginRegistrationResult() {
      @Override
      public void onSuccess(String userId, String authToken, UserManager.JSONUserAuthorizationInfo jsonUserAuth) {
        UserManager.getInstance().storeCurrentUser(userId, jsonUserAuth);
        handleNBATVRegCode();
      }

      @Override
      public void onError(String errorTitle, String errorMessage) {
        String button2Label = getGVRContext().getContext().getString(R.string.button_uppercase_close);
        MessageBox.createInstance(getGVRContext()).Show(MessageBox.MessageBoxStyle.ERROR, errorTitle, errorMessage, "", button2Label, ThirdPartyAccessOptionsView.this);
      }
    });
  }

  /**
   * The outcome arrives at onThirdPartyTVResponse or onThirdPartyTVError.
   */
  private void handleNBATVRegCode(){
    UserManager.getInstance().thirdPartyRequestTVRegCode("nbatv", this);
  }

  private void handleNBALogin() {
    ThirdPartyLoginView loginView = ThirdPartyLoginView.getInstance(getGVRContext());
    loginView.reset();
    // The listener is handed on only when the screen was opened from the play button; otherwise
    // any earlier listener on the shared login view is cleared.
    if (authUpdateListener != null && startFromPlayButton){
      loginView.setAuthUpdateListener(authUpdateListener);
    } else {
      loginView.setAuthUpdateListener(null);
    }
    pushView(loginView);
  }

  @Override
  public void onAuthSuccess() {
    // Called once authentication succeeds, and pops the top view through popView.
    popView();
  }

  /**
   * The method string is captured by the dialog callback and used only if the user confirms;
   * Cancel does nothing.
   */
  private void handleNBALogout(String method) {
    String title = getGVRContext().getContext().getString(R.string.logout_nba_title);
    String message = getGVRContext().getContext().getString(R.string.logout_nba_message);
    String button1Label = getGVRContext().getContext().getString(R.string.button_uppercase_cancel);
    String button2Label = getGVRContext().getContext().getString(R.string.button_uppercase_logout);
    MessageBox.createInstance(getGVRContext()).Show(MessageBox.MessageBoxStyle.QUERY, title, message, button1Label, button2Label, new MessageBox.MessageBoxClient(){
      @Override
      public void onButton1Clicked(MessageBox messageBox) {
        // no-op
      }

      @Override
      public void onButton2Clicked(MessageBox messageBox) {
        handleConfirmNBALogout(method);
      }
    });
  }

  private void handleConfirmNBALogout(String method) {

    // Access status is reset and the confirmation is shown only after the logout succeeds.
    UserManager.getInstance().logoutFromVendor("nba", method, new UserManager.OnLogoutResult() {
      @Override
      public void onSuccess(String message) {
        showConfirmNBALogout(method);
      }
      @Override
      public void onAuthFail() {

      }
      @Override
      public void onError(String title, String message) {
        String button2Label = getGVRContext().getContext().getString(R.string.button_uppercase_close);
        MessageBox.createInstance(getGVRContext()).Show(MessageBox.MessageBoxStyle.ERROR, title, message, "", button2Label, ThirdPartyAccessOptionsView.this);
      }
    });
  }

  private void showConfirmNBALogout(String method) {
    // Access status is reset at once, but the local flags and icons change only after Continue is
    // pressed.
    ExperienceManager.getInstance().resetAccessStatus();

    String title = getGVRContext().getContext().getString(R.string.logout_nba_confirmation_title);
    String message = getGVRContext().getContext().getString(R.string.logout_nba_confirmation_message);
    String button1Label = "";
    String button2Label = getGVRContext().getContext().getString(R.string.button_uppercase_continue);
    MessageBox.createInstance(getGVRContext()).Show(MessageBox.MessageBoxStyle.SUCCESS, title, message, button1Label, button2Label, new MessageBox.MessageBoxClient(){
      @Override
      public void onButton1Clicked(MessageBox messageBox) {
      }

      @Override
      public void onButton2Clicked(MessageBox messageBox) {
        // For example, NBA_INT or NBA_WEB takes the else branch and clears hasNBALP, while hasTVE
        // is kept.
        if (method.equals(NBA_TVE)) {
          hasTVE = false;
        } else {
          hasNBALP = false;
        }
        updateButtonStates();
      }
    });
  }

  /**
   * Icons follow the flags. When neither vendor is linked and the user is a fake user, the account
   * reverts to guest.
   */
  public void updateButtonStates() {
    UserManager userManager = UserManager.getInstance();
    int rId;
    rId = hasNBALP ? R.drawable.ic_account_active_lrg: R.drawable.ic_account_default_lrg;
    nbaLoginStatus.setImage(rId);
    rId = hasTVE ?  R.drawable.ic_account_active_lrg : R.drawable.ic_account_default_lrg;
    tvLoginStatus.setImage(rId);

    if (!hasNBALP && !hasTVE && userManager.isLoggedInAsFakeUser()) {
      userManager.revertToGuestUser();
    }
  }

  @Override
  public void onEnter(View view) {
    SoundManager.getInstance().playSound("Hover");
    // For example, a stored z of -2.0 gives a hover target of -1.9, animated over 0.2 seconds with
    // x and y unchanged.
    float newZ = mButtonOriginalZs.get(view.getName()) + 0.1f;
    GVRPositionAnimation posAnim = new GVRPositionAnimation(view, 0.2f, view.getTransform().getPositionX(),
            view.getTransform().getPositionY(), newZ);
    posAnim.start(getGVRContext().getAnimationEngine());
  }

  @Override
  public void onLeave(View view) {
    // Returns to the z recorded in init, not to the current z, so repeated hovers never drift.
    float newZ = mButtonOriginalZs.get(view.getName());
    GVRPositionAnimation posAnim = new GVRPositionAnimation(view, 0.2f, view.getTransform().getPositionX(), view.getTransform().getPositionY(), newZ);
    posAnim.start(getGVRContext().getAnimationEngine());
  }

  public void setAuthUpdateListener(AuthHandler.LoginListener authUpdateListener) {
    this.authUpdateListener = authUpdateListener;
  }

  /**
   * Hands the received code to the shared TV login view and registers this view for its success
   * callback before pushing it.
   */
  public void onThirdPartyTVResponse(String code, String url){
    ThirdPartyTVLoginView tvEView = ThirdPartyTVLoginView.getInstance(getGVRContext());
    tvEView.setCode(code);
    tvEView.setTVESuccessListener(this);
    pushView(tvEView);
  }
  @Override
  public void onTVESuccess() {
    // Same gate as handleNBALogin: forwarding happens only for a play-button start with a listener
    // set.
    if (authUpdateListener != null && startFromPlayButton){
      authUpdateListener.onLoginUpdate();
    }
  }

  public void onThirdPartyTVError(String title, String message){
    String button2Label = getGVRContext().getContext().getString(R.string.button_uppercase_close);
    MessageBox.createInstance(getGVRContext()).Show(MessageBox.MessageBoxStyle.ERROR, title, message, "", button2Label, ThirdPartyAccessOptionsView.this);
  }

  /**
   * Every error box created with this view as client ends here, which is why tvButton is
   * re-enabled whatever error was shown.
   */
  public void onButton2Clicked(MessageBox messageBox) {
    // an error box was dismissed, so the TV button becomes usable again
    tvButton.setEnabled(true);
  }

  @Override
  public void onButton1Clicked(MessageBox messageBox) {
  }

  private void checkLoginStatus(){
    String loggedInUser = UserManager.getInstance().getLoggedInUser();
    // When the user id equals the literal "guest2", no request is sent. Both buttons are enabled
    // at once, and the flags keep their earlier values.
    if (!loggedInUser.equals("guest2")){
      UserManager.getInstance().thirdPartyRequestLoggedVendors(loggedInUser, this);
    } else {
      // no need to run request
      nbaButton.setEnabled(true);
      tvButton.setEnabled(true);
    }
  }

  public void onThirdPartyVendorResponse(String[] vendors){
    hasNBALP = false; hasTVE=false; isInternational =false;
    // The flags are cleared first so vendors dropped since the last check don't stay marked.
    // isInternational ends up following the last matching web entry in the array.
    if (vendors.length > 0){
      // can be both neulion and tve
      for (String vendor : vendors){
        // For example, ["nba_neulion", "nba_tve"] sets hasNBALP, isInternational and hasTVE to
        // true.
        if (vendor.equals(NBA_WEB)){
          hasNBALP = true;
          isInternational = false;
        } else if (vendor.equals(NBA_INT)) {
          hasNBALP = true;
          isInternational = true;
        } else if (vendor.equals(NBA_TVE)){
          hasTVE = true;
        }
      }
    }

    // Buttons are enabled only after the flags are rebuilt, so a click always sees the new state.
    nbaButton.setEnabled(true);
    tvButton.setEnabled(true);

    updateButtonStates();
  }

  public void onThirdPartyVendorCheckError(String title, String message, int code){
    // A code of 400 shows no message and restores both buttons, leaving the flags as they were.
    // Any other code shows an error box; closing it enables only tvButton, so nbaButton stays
    // disabled.
    if (code != 400){
      String button2Label = getGVRContext().getContext().getString(R.string.button_uppercase_close);
      MessageBox.createInstance(getGVRContext()).Show(MessageBox.MessageBoxStyle.ERROR, title, message, "", button2Label, ThirdPartyAccessOptionsView.this);
    } else {
      nbaButton.setEnabled(true);
      nbaButton.resetSingleAction();
      tvButton.setEnabled(true);
      tvButton.resetSingleAction();
    }
  }

  public void reset() {

  }
}
