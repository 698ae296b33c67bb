package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Stand-in for play-services-iid's InstanceID. Each install gets an id, and a token for each
 * sender and scope, kept in the app's preferences: the same token comes back until
 * deleteInstanceID drops them.
 */
public class InstanceID {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static InstanceID sInstance;

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.iid.InstanceID", Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) sInstance = new InstanceID(context.getApplicationContext());
        return sInstance;
    }

    /** Blocking, as the real one: it may not be called on the main thread. */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("MAIN_THREAD");
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            String id = prefs.getString("id", null);
            if (id == null) id = random(8);
            token = id + ":APA91b" + random(105);
            prefs.edit().putString("id", id).putString(key, token).commit();
        }
        return token;
    }

    public synchronized void deleteInstanceID() throws IOException {
        prefs.edit().clear().commit();
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
