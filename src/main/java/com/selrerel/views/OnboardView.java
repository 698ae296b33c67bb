/*
 * Shows an onboarding screen with a controls image chosen for the device, loaded once from a view
 * asset and kept as a shared instance. A private preference flag records whether the tutorial has
 * been seen. showOnboard reads that flag, and when the view disappears inside a RootScene the root
 * view is shown and the flag is set. The clear button and the back key both pop the view, and
 * clear-button clicks are ignored for one second after each appearance or accepted click.
 */
package com.selrerel.views;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.selrerel.Platform;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.RootScene;
import com.selrerel.androidclient.SceneManager;
import com.selrerel.androidclient.SoundManager;
import com.selrerel.common.CursorManager;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageView;
import com.selrerel.uicontrols.Scene;
import com.selrerel.uicontrols.TextButtonView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import org.gearvrf.GVRContext;
import org.gearvrf.io.GVRControllerType;

public class OnboardView extends View implements ButtonView.OnClickListener {

    /**
     * Key of the boolean in the app's private preference file that records whether the tutorial
     * has been seen.
     */
    public static final String TUTORIAL_SHOWN_TO_USER = "tutorialShownToUser";

    /**
     * Compares two fixed literals, so its value is settled when the class loads and selects the
     * Vive Focus branches below.
     */
    private static final boolean mIsViveFocus = "vrdaydream".contentEquals("vrvivewave");

    /**
     * Created lazily by getInstance; deleteInstance only drops the reference, so the next
     * getInstance reloads the view from its asset.
     */
    private static OnboardView mInstance;

    private ImageView backgroundImage;

    private TextButtonView clearButton;

    private static final long inputPauseTime = 1000; // Ms
    /**
     * Earliest wall-clock time in milliseconds at which the clear button accepts a click.
     */
    private long inputReleaseTime;
    /**
     * viewIsShowing follows appear and disappear, while viewWasShown stays true from the first
     * appearance until reset clears it.
     */
    private boolean viewIsShowing, viewWasShown;

    public static OnboardView getInstance(GVRContext gvrf) {
        if (mInstance == null) {
            mInstance = (OnboardView) ViewFactory.loadFromAssetFile(gvrf, "views/OnboardView.aquino");
        }
        return mInstance;
    }

    public static void deleteInstance() {
        mInstance = null;
    }

    public static boolean showOnboard(GVRContext gvrf) {
        // Each literal comparison is fixed: the first is true and mIsViveFocus is false, so the
        // result depends on whether the tutorial flag is still unset, and the Gear clause stops
        // before querying the controller type.
        return ("vrdaydream".contentEquals("vrdaydream") || mIsViveFocus) && !shownForThisUser(gvrf) ||
            "vrdaydream".contentEquals("vrgear") &&
                CursorManager.getInstance().getControllerType() == GVRControllerType.CONTROLLER;
    }

    public static boolean shownForThisUser(GVRContext gvrf) {
        Context context = gvrf.getContext();
        SharedPreferences preferenceStore = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Reads false when the key was never written, so a fresh install counts as not shown.
        return preferenceStore.getBoolean(TUTORIAL_SHOWN_TO_USER, false);
    }

    public static void updateShownToUser(GVRContext gvrf, boolean shownToUser) {
        Context context = gvrf.getContext();
        SharedPreferences preferenceStore = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferenceStore.edit();
        editor.putBoolean(TUTORIAL_SHOWN_TO_USER, shownToUser);
        // commit writes synchronously, so the flag is stored before this method returns.
        editor.commit();
    }

    public OnboardView(GVRContext gvrf, JsonObject jsonObject) {
        super(gvrf, jsonObject);
        backgroundImage = (ImageView) findChildByName("onBoardBackgroundImage");
        // Oculus Go is tested first, so it takes precedence over the platform literal checks.
        int bgImageId = Platform.isOculusGo() ?
                            R.drawable.onboard_controls_oculus_go :
                            "vrdaydream".contentEquals("vrdaydream") ?
                                R.drawable.onboard_controls_dd :
                                mIsViveFocus ?
                                    R.drawable.onboard_controls_vivefocus_finch :
                                    R.drawable.onboard_controls_gear;
        backgroundImage.setImage(bgImageId);

        clearButton = (TextButtonView) findChildByName("clearButton");
        clearButton.setOnClickListener(this);

        viewIsShowing = false;
        viewWasShown = false;
    }

    @Override
    public void onWillAppear() {
        super.onWillAppear();
        inputReleaseTime = System.currentTimeMillis() + inputPauseTime;
        viewIsShowing = true;
        viewWasShown = true;
    }

    @Override
    public void onWillDisappear() {
        super.onWillDisappear();

        Scene scene = getScene();
        if (scene instanceof RootScene) {
            RootScene rootScene = (RootScene) scene;
            // Evaluated before the flag is written, so the onboarding that was just dismissed
            // still qualifies and brings up the root view, and later checks see the flag as set.
            if (showOnboard(getGVRContext())) {
                rootScene.showRootView();
                updateShownToUser(getGVRContext(), true);
            }
        }

        viewIsShowing = false;
    }

    public boolean hasShown() {
        return viewWasShown;
    }

    /**
     * Clears only the shown marker, and does nothing if no instance has been created yet.
     */
    public static void reset() {
        if (mInstance != null) {
            mInstance.viewWasShown = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // Pop view and make a sound
        SoundManager.getInstance().playSound("Negative1");
        // Consumes the back press here instead of passing it to the base class.
        popView();
        return true;
    }

    @Override
    public void onClick(ButtonView sender) {
        // Example: appearing at 5000 ms sets the release time to 6000; a click at 5500 is ignored,
        // and a click at 6200 pops the view and moves the release time to 7200.
        if (sender == clearButton && System.currentTimeMillis() >= inputReleaseTime) {
            inputReleaseTime = System.currentTimeMillis() + inputPauseTime;
            SceneManager.getCurrentScene().popView();
        }
    }

}
