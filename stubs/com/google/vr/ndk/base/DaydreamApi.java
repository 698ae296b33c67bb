package com.google.vr.ndk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

/**
 * Stand-in for the GVR SDK's DaydreamApi on a Daydream device. Leaving VR ends, as the system's
 * exit flow does, in the activity's onActivityResult(requestCode, RESULT_OK, data) on its main
 * thread.
 */
public class DaydreamApi {
    private DaydreamApi() {}

    public static DaydreamApi create(Context context) {
        return new DaydreamApi();
    }

    public void exitFromVr(final Activity activity, final int requestCode, final Intent data) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, Activity.RESULT_OK, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
