/*
 * Supplies the static hooks declared in PlatformBase by hiding them with versions of the same
 * name. The analytics queries and resume calls go to one shared analytics ID manager, and leaving
 * VR goes through the Daydream API.
 */
package com.selrerel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.vr.ndk.base.DaydreamApi;
import com.selrerel.androidclient.VROnlyActivity;
import com.selrerel.services.GoogleAnalyticsIDManager;

import java.util.concurrent.ExecutorService;

import org.gearvrf.GVRContext;

public final class Platform extends PlatformBase {
    /**
     * Static, so every caller shares this one manager and its state.
     */
    private static GoogleAnalyticsIDManager sAnalyticsIDManager = new GoogleAnalyticsIDManager();

    public static boolean isAnalyticsIDReady() {
        return sAnalyticsIDManager.isAnalyticsIDReady();
    }

    public static String getPlatformAnalyticsID() {
        return sAnalyticsIDManager.getPlatformAnalyticsID();
    }

    public static void onResume(Context context, ExecutorService service) {
        sAnalyticsIDManager.onResume(context, service);
    }

    /**
     * Returns at once; the exit runs later on the activity's UI thread, with the url as the "url"
     * extra and VROnlyActivity.START_BROWSER_URL as the request code.
     */
    public static void handleExitVR(GVRContext pContext, String url) {
        Activity activity = pContext.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent myIntent = new Intent();
                myIntent.putExtra("url", url);
                DaydreamApi vrApi = DaydreamApi.create(activity);
                vrApi.exitFromVr(activity, VROnlyActivity.START_BROWSER_URL, myIntent);
            }
        });
    }
}
