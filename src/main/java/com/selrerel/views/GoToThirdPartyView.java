/*
 * Presents one page with three side-bar buttons and two text buttons; init fills them with
 * localized strings and registers this view as their click listener, and as enter and leave
 * listener for the side bars. getInstance and deleteInstance keep a single lazily loaded copy
 * built from an asset layout. Tapping the go-to button or any side bar logs an analytics tap and
 * leaves VR for a URL from resources. Tapping the account button pops this page and pushes
 * ThirdPartyLoginView, passing on the listener given to setAuthUpdateListener.
 */
package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.Platform;
import com.selrerel.androidclient.AuthHandler;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageButtonView;
import com.selrerel.uicontrols.TextButtonView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import java.util.TreeMap;

import org.gearvrf.GVRContext;
import org.gearvrf.animation.GVRPositionAnimation;

public class GoToThirdPartyView extends View
        implements ButtonView.OnClickListener, View.OnEnterListener, View.OnLeaveListener {
    public static final String PAGEID = "go_to_third_party_view";

    /**
     * Single shared copy; stays null until the first getInstance and again after deleteInstance.
     */
    private static GoToThirdPartyView mInstance;

    AuthHandler.LoginListener mAuthUpdateListener;

    TextView bodyText = null;
    TextView helperText = null;
    TextButtonView mGotoNBAButton = null;
    TextButtonView mAlreadyHaveAnAccount = null;

    /**
     * Resting z of each side bar, keyed by its name, so hover raise and leave return work from a
     * fixed base; the names must differ or a later put replaces an earlier one.
     */
    TreeMap<String, Float> mButtonOriginalZs = new TreeMap<>();

    /**
     * Loads the layout on the first call only; later calls return the same view until
     * deleteInstance.
     */
    public static GoToThirdPartyView getInstance(GVRContext context) {
        if (mInstance == null) {
            mInstance = (GoToThirdPartyView) ViewFactory.loadFromAssetFile(context, "views/GoToThirdPartyNBAView.aquino");
        }
        return mInstance;
    }

    /**
     * Destroys the view and drops the reference so the next getInstance loads a fresh copy.
     */
    public static void deleteInstance() {
        if (mInstance != null) {
            mInstance.onDestroy();
        }
        mInstance = null;
    }

    /**
     * Child lookups in init depend on the names in the loaded layout.
     */
    public GoToThirdPartyView(GVRContext context, JsonObject descriptor) {
        super(context, descriptor);
        init();

    }

    // Account Buttons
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

    /**
     * Looks up each child by name, sets its localized text and wires listeners; only the three
     * side bars get enter/leave listeners and have their z recorded, which is what lets onEnter
     * and onLeave find every key they look up.
     */
    private void init() {
        // Body text
        bodyText = (TextView) findChildByName("bodyText");
        String localizedBodyText = getGVRContext().getContext().getString(R.string.nba_leaguepass_bodytext);
        bodyText.setText(localizedBodyText);

        // Helper text
        helperText = (TextView) findChildByName("helperText");
        String localizedHelperText = getGVRContext().getContext().getString(R.string.nba_subscriptions_purchased_from_nba);
        helperText.setText(localizedHelperText);

        // Go to NBA Button
        mGotoNBAButton = (TextButtonView) findChildByName("gotoNBAButton");
        String localizedLearnMore = getGVRContext().getContext().getString(R.string.nba_learn_more_button_text);
        mGotoNBAButton.setText(localizedLearnMore);
        mGotoNBAButton.setOnClickListener(this);

        // Already have an account Button
        mAlreadyHaveAnAccount = (TextButtonView) findChildByName("alreadyHaveAccount");
        String haveAnAccountText = getGVRContext().getContext().getString(R.string.nba_already_have_account_button_text);
        mAlreadyHaveAnAccount.setText(haveAnAccountText);
        mAlreadyHaveAnAccount.setOnClickListener(this);

        // Account|Subscription information
        sideBarTop = (ImageButtonView) findChildByName("topSideBar");
        // Each side bar's resting z is stored before any hover can move it.
        mButtonOriginalZs.put(sideBarTop.getName(), sideBarTop.getTransform().getPositionZ());
        sideBarTop.setOnClickListener(this);
        sideBarTop.setOnEnterListener(this);
        sideBarTop.setOnLeaveListener(this);
        sbt_mostPopular = (TextView) sideBarTop.findChildByName("mostPopular");
        String mostPop = getGVRContext().getContext().getString(R.string.nba_most_popular_uppercase);
        sbt_mostPopular.setText(mostPop);
        sbt_line1 = (TextView) sideBarTop.findChildByName("line1");
        String sbtLine1Text = getGVRContext().getContext().getString(R.string.nba_game_pass_uppercase);
        sbt_line1.setText(sbtLine1Text);
        sbt_line2 = (TextView) sideBarTop.findChildByName("line2");
        String sbtLine2Text = getGVRContext().getContext().getString(R.string.nba_single_game_uppercase);
        sbt_line2.setText(sbtLine2Text);
        sbt_price = (TextView) sideBarTop.findChildByName("price");
        String sbtPriceText = getGVRContext().getContext().getString(R.string.nba_6_99);
        sbt_price.setText(sbtPriceText);

        sideBarMiddle = (ImageButtonView) findChildByName("middleSideBar");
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

        sideBarBottom = (ImageButtonView) findChildByName("bottomSideBar");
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

    @Override
    public void onClick(ButtonView v) {
        // Picks the analytics label by button: a side bar overrides the default go-to label, for
        // example sideBarMiddle logs "sidebar_middle".
        String analyticsLabel;

        if (v == mGotoNBAButton || v == sideBarTop || v == sideBarMiddle || v == sideBarBottom) {
            analyticsLabel = "goto_nba_button";
            if (v == sideBarTop) {
                analyticsLabel = "sidebar_top";
            } else if (v == sideBarMiddle) {
                analyticsLabel = "sidebar_middle";
            } else if (v == sideBarBottom) {
                analyticsLabel = "sidebar_bottom";
            }
            AnalyticsServerProxy.getInstance().sendUIButtonTap(analyticsLabel, PAGEID);
            // All four exit buttons are disabled before leaving VR; handleGotoNBA re-enables them
            // after Platform.handleExitVR returns.
            mGotoNBAButton.setEnabled(false);
            sideBarTop.setEnabled(false);
            sideBarMiddle.setEnabled(false);
            sideBarBottom.setEnabled(false);
            handleGotoNBA();
        } else if (v == mAlreadyHaveAnAccount) {
            // Only the tapped button is disabled; it is re-enabled inside the pop callback once
            // the login view has been pushed.
            v.setEnabled(false);
            handleAlreadyHaveAccount();
        }
    }

    @Override
    public void onEnter(View button) {
        SoundManager.getInstance().playSound("Hover");
        // Raises the hovered side bar 0.1 above its stored resting z over 0.2 s, keeping x and y.
        float zpos = mButtonOriginalZs.get(button.getName()) + .1f;

        new GVRPositionAnimation(button, .2f, button.getTransform().getPositionX(), button
                .getTransform().getPositionY(), zpos).start(getGVRContext()
                .getAnimationEngine());
    }

    @Override
    public void onLeave(View button) {
        // Always returns to the stored resting z, whatever depth the hover animation had reached.
        float targetZ = mButtonOriginalZs.get(button.getName());
        new GVRPositionAnimation(button, 0.2f, button.getTransform().getPositionX(), button
                .getTransform().getPositionY(), targetZ).start(getGVRContext()
                .getAnimationEngine());
    }

    /**
     * Drops the login listener and re-enables the two text buttons; the side bars are not touched
     * here.
     */
    public void reset() {
        mAuthUpdateListener = null;
        mAlreadyHaveAnAccount.setEnabled(true);
        mGotoNBAButton.setEnabled(true);
    }

    public void setAuthUpdateListener(AuthHandler.LoginListener listener) {
        mAuthUpdateListener = listener;
    }

    @Override
    public boolean onBackPressed() {
        // Tells the pending login flow it was cancelled before the default back handling runs.
        if (mAuthUpdateListener != null) {
            mAuthUpdateListener.onLoginCancelled();
        }

        return super.onBackPressed();
    }

    /**
     * Reads the target URL from resources and hands it to the platform exit, then re-enables the
     * buttons onClick disabled.
     */
    private void handleGotoNBA() {
        String url = getGVRContext().getContext().getString(R.string.nba_url);
        Platform.handleExitVR(getGVRContext(), url);
        mGotoNBAButton.setEnabled(true);
        sideBarTop.setEnabled(true);
        sideBarMiddle.setEnabled(true);
        sideBarBottom.setEnabled(true);
    }

    private void handleAlreadyHaveAccount() {
        // The back-push animation is turned off before popping and turned on again only after the
        // login view is pushed, so the swap runs without it.
        SceneManager.getCurrentScene().disableMoveBackPushViewAnimation();
        popView(new Runnable() {

            @Override
            public void run() {
                // The login view is reset and handed this page's listener, so the login result
                // reaches whoever set it here.
                ThirdPartyLoginView loginView = ThirdPartyLoginView
                        .getInstance(getGVRContext());
                loginView.reset();
                loginView.setAuthUpdateListener(mAuthUpdateListener);
                pushView(loginView);
                SceneManager.getCurrentScene().enableMoveBackPushViewAnimation();

                mAlreadyHaveAnAccount.setEnabled(true);
            }
        });
    }
}
