/*
 * Default platform layer: static hooks that do nothing or report no data, plus device
 * identification from Build fields. Since static methods are hidden rather than overridden,
 * callers get whichever class they name.
 */
package com.selrerel;

import android.content.Context;
import android.os.Build;

import java.util.concurrent.ExecutorService;

import org.gearvrf.GVRContext;

public class PlatformBase {
    public static interface DeepLinkReadyListener {
        void onDeepLinkReady(String deepLink);
    }

    /**
     * True only when both fields are non-null and exactly equal the two expected strings;
     * contentEquals is case-sensitive.
     */
    public static boolean isOculusGo() {
        return Build.MODEL != null
                && Build.MANUFACTURER != null
                && "Oculus".contentEquals(Build.MANUFACTURER)
                && "Pacific".contentEquals(Build.MODEL);
    }

    public static String getDeviceDisplayName() {
        if (isOculusGo())
            return "Oculus Go";
        else
            return (Build.MANUFACTURER + " " + Build.MODEL);
    }

    public static void init(GVRContext pContext, String gvrApiClassName) {
    }

    public static boolean isAnalyticsIDReady() {
        return false;
    }

    public static String getPlatformAnalyticsID() {
        return null;
    }

    public static void onResume(Context context, ExecutorService service) {
    }

    /**
     * A non-null listener is called at once, on the caller's thread, with a null link; a null
     * listener is ignored.
     */
    public static void getDeepLinkMessage(DeepLinkReadyListener listener) {
        if (listener != null) {
            listener.onDeepLinkReady(null);
        }
    }

    public static void handleExitVR(GVRContext pContext, String url) {
    }
}
