package com.selrerel.views;

import com.google.gson.JsonObject;
import com.selrerel.androidclient.VROnlyActivity;
import com.selrerel.uicontrols.View;
import com.selrerel.uicontrols.serialization.ViewFactory;

import org.gearvrf.GVRContext;
import org.gearvrf.utility.DockEventReceiver;

/**
 * This view is displayed from the VROnlyActivity to exit out of
 * VR mode before displaying URLs that open in the browser
 *
 */


public class  ExitVRView extends View {
    /**
     * Single shared instance created by getInstance and cleared by deleteInstance.
     */
    private static ExitVRView mInstance = null;
    private static DockEventReceiver mDockEventReceiver;

    String mURL;

    /**
     * Construct View with JSONObject
     * @param context GVR Context
     * @param vjson View's data
     */
    public ExitVRView(GVRContext context, JsonObject vjson) {
        super(context, vjson);

        init();
    }

    public static ExitVRView getInstance(GVRContext context) {
        if (mInstance == null) {
            mInstance = (ExitVRView) ViewFactory.loadFromAssetFile(context, "views/ExitVRView.aquino");
        }
        return mInstance;
    }

    public static void deleteInstance() {
        if (mInstance != null) {
            // Destroyed, then cleared, so the next getInstance reloads the view from the asset.
            mInstance.onDestroy();
        }
        mInstance = null;
    }

    public void setLaunchURL(String URL) {
        // Read when the second dock callback fires, so it must be set before then.
        mURL = URL;
    }

    private void init(){
        // The first callback does nothing. The second opens the URL only when one is set and the
        // activity is a VROnlyActivity.
        this.mDockEventReceiver = new DockEventReceiver(getGVRContext().getContext(),
            new Runnable() {
                public void run() {
                }
            },
            new Runnable() {
                public void run() {
                    // open the pending URL in the browser
                    if (mURL != null &&
                        getGVRContext().getActivity() instanceof VROnlyActivity) {
                        ((VROnlyActivity)getGVRContext().getActivity()).startBrowser(mURL);
                    }
                }
            });
    }

    /**
     * Called when the view becomes the active display object.
     */
    @Override
    public void onAppear() {
        super.onAppear();
        // Started here and stopped in onDisappear, so dock events act only while this view is
        // shown.
        mDockEventReceiver.start();
    }


    /**
     * Called when the view looses the active display state.
     */
    @Override
    public void onDisappear() {
        super.onDisappear();
        mDockEventReceiver.stop();
    }
}
