/*
 * Builds an in-scene debug panel that shows device and build details and lets the user pick which
 * backend environment the app targets. The constructor reads the saved environment key from the
 * app's private preferences, fills the info text, then creates one selection button per known
 * environment and stacks them inside the server list view. Choosing a button writes the
 * environment key and its URL into the same preferences, moves the highlight to that button and
 * sets a static restart flag. That flag also applies to later instances of the menu. The restart
 * button finishes the activity, and the clear-data button wipes the app's user data.
 */
package com.selrerel.views;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.VROnlyActivity;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.AppInformation;
import com.selrerel.uicontrols.ButtonView;
import com.selrerel.uicontrols.ImageButtonView;
import com.selrerel.uicontrols.TextButtonView;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.gearvrf.GVRActivity;
import org.gearvrf.GVRContext;
import org.gearvrf.GVRSceneObject;

public class DebugMenu extends ImageButtonView {

    /**
     * Maps each environment key shown on a button to the URL stored when it is chosen. As a
     * HashMap its iteration order is not insertion order, so the buttons are stacked in whatever
     * order the map yields.
     */
    private static final HashMap<String, String> sServerEnvironments = new HashMap<>();

    static {
        sServerEnvironments.put("prod", "https://api.company.example");
        sServerEnvironments.put("api2", "https://api2.company.example");
        sServerEnvironments.put("preprod", "https://preprod-api.company.example");
        sServerEnvironments.put("stage", "https://stage-api.company.example");
        sServerEnvironments.put("qa", "https://qa-api.company.example");
        sServerEnvironments.put("cdev", "https://cdev-api.company.example");
        sServerEnvironments.put("dev", "https://dev-api.company.example");
    }

    private static final String CURRENT_ENVIRONMENT_SHARED_PREF = "current_environment";
    /**
     * The selection button that carries the highlight image; a click reads it to reset the old
     * highlight before pointing it at the pressed button.
     */
    private ImageButtonView mCurrentEnvironmentButton;
    /**
     * Static so it outlives this menu: once an environment is changed, every later DebugMenu built
     * in the same process marks the restart button again.
     */
    private static boolean sRequiresRestart;

    public DebugMenu(GVRContext gvrContext, JsonObject jo) {
        super(gvrContext, jo);
        GVRActivity activity = gvrContext.getActivity();
        String sharedPrefAsset = gvrContext.getActivity().getString(R.string.preference_file_key);
        SharedPreferences preferences = activity.getSharedPreferences(sharedPrefAsset, Context.MODE_PRIVATE);
        // Falls back to "prod" when nothing has been saved yet, so a fresh install shows and
        // highlights that entry.
        String currentEnvironment = preferences.getString(CURRENT_ENVIRONMENT_SHARED_PREF, "prod");
        TextView textView = (TextView) findChildByName("debugText");

        VROnlyActivity vrActivity = (VROnlyActivity) gvrContext.getActivity();
        AppInformation appInfo = vrActivity.getAppInfo();

        StringBuffer buffer = new StringBuffer();
        buffer.append("Device ID: ")
                .append(appInfo.getDeviceId())
                .append("\n");

        buffer.append("Analytics ID: ")
                .append(AnalyticsServerProxy.getInstance().getAnalyticsID())
                .append("\n");

        buffer.append("App Version: ")
                .append(appInfo.getAppVersion())
                .append("\n");

        // The interval is fixed text here, not read from any setting.
        buffer.append("Analytics Interval: ")
                .append("60 Sec ")
                .append("\n");

        buffer.append("Target Environment: ")
                .append(currentEnvironment)
                .append("\n");
        textView.setText(buffer.toString());

        // Clicking the menu itself closes it by detaching it from its parent; a menu without a
        // parent is left as is.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(ButtonView button) {
                GVRSceneObject parent = getParent();

                if (parent != null) {
                    parent.removeChildObject(DebugMenu.this);
                }
            }
        });

        View serverListView = findChildByName("DebugMenuServerList");
        // Buttons are placed from the top edge of the list downward, with positions measured from
        // the list's centre.
        float halfHeight = serverListView.getHeight() / 2;
        int indx = 0;
        // indx counts the buttons placed so far and picks each one's slot in the stack.
        for (Map.Entry<String, String> entry : sServerEnvironments.entrySet()) {
            String environmentKey = entry.getKey();
            String environmentValue = entry.getValue();
            // A fresh button tree is loaded from the asset for every environment; the loaded view
            // is cast to both ImageButtonView and TextButtonView below.
            View serverSelection = ViewFactory.loadFromAssetFile(gvrContext,
                    "views/DebugMenuServerSelection.aquino");

            // Only the button whose key exactly matches the saved environment gets the highlight
            // image and becomes the current button.
            if (currentEnvironment.contentEquals(environmentKey)) {
                try {
                    mCurrentEnvironmentButton = (ImageButtonView) serverSelection;
                    mCurrentEnvironmentButton.setDefaultImage("color://#DDAAAAAA");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The click listener reads the key and URL back from the pressed button's user data
            // instead of capturing the loop variables.
            serverSelection.addUserdata("environment", environmentKey);
            serverSelection.addUserdata("url", environmentValue);
            TextView tv = (TextView) serverSelection.findChildByName("ButtonText");
            tv.setText(environmentKey);
            TextButtonView selection = (TextButtonView) serverSelection;
            selection.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(ButtonView button) {
                    Context activity = getGVRContext().getActivity();
                    String sharedPrefAsset = activity.getString(R.string.preference_file_key);
                    SharedPreferences sp = activity.getSharedPreferences(sharedPrefAsset, Context.MODE_PRIVATE);

                    String environmentKey = (String) button.getUserData("environment");
                    String environmentValue = (String) button.getUserData("url");
                    // The chosen URL is stored under all three service URL keys along with the
                    // environment key; apply() updates the in-memory preferences at once and
                    // writes to disk in the background.
                    sp.edit()
                            .putString(CURRENT_ENVIRONMENT_SHARED_PREF, environmentKey)
                            .putString("server_proxy_url", environmentValue)
                            .putString("analytics_url", environmentValue)
                            .putString("usermanager_url", environmentValue)
                            .apply();
                    // Reset the previously highlighted button and highlight the pressed one before
                    // it replaces the current reference.
                    try {
                        mCurrentEnvironmentButton.setDefaultImage("color://#CC777777");
                        ImageButtonView newOne = (ImageButtonView) button;
                        newOne.setDefaultImage("color://#DDAAAAAA");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mCurrentEnvironmentButton = (ImageButtonView) button;
                    // Raise the flag and recolour the restart button now, since the constructor's
                    // own check only runs when a menu is built.
                    sRequiresRestart = true;
                    showRequiresRestart();
                }
            });
            // Example: list height 1.0 and button height 0.1 give halfHeight 0.5, so button 0 sits
            // at 0.5 - 0.05 = 0.45 and button 1 at 0.45 - 0.105 = 0.345, leaving a 0.005 gap; the
            // post-increment moves to the next slot.
            serverSelection.getTransform()
                    .setPositionY(halfHeight - serverSelection.getHeight()/2 - ((serverSelection.getHeight()+.005f)*indx++));
            // Offsets every button slightly along z from the list.
            serverSelection.getTransform().setPositionZ(0.02f);
            serverListView.addChildObject(serverSelection);
        }

        TextButtonView restart = (TextButtonView) findChildByName("restartButton");
        restart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(ButtonView button) {
                // Only finishes the hosting activity; nothing here starts it again.
                getGVRContext().getActivity().finish();
            }
        });
        // Re-applies the restart colour when an earlier menu instance already changed the
        // environment.
        if (sRequiresRestart) {
            showRequiresRestart();
        }

        TextButtonView clearData = (TextButtonView) findChildByName("clearDataButton");
        clearData.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(ButtonView button) {
                // clearApplicationUserData erases the app's data, including the preferences
                // written above, and Android stops the app as part of it.
                GVRContext context = getGVRContext();
                Context c = context.getContext();

                 ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE))
                         .clearApplicationUserData();
            }
        });
    }

    /**
     * Marks the pending restart by switching the restart button's normal colour to the nvrRed
     * resource; called on a selection click and from the constructor.
     */
    private void showRequiresRestart() {
        TextButtonView restart = (TextButtonView) findChildByName("restartButton");
        restart.setNormalColorResource(R.color.nvrRed);
    }
}
