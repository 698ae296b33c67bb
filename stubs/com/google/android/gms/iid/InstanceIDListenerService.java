package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;

/**
 * Stand-in for play-services-iid's InstanceIDListenerService. The system asks for new tokens with
 * an intent with action com.google.android.gms.iid.InstanceID and extra CMD "RST": the install's
 * tokens are dropped and onTokenRefresh is called on a background thread.
 */
public class InstanceIDListenerService extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !"com.google.android.gms.iid.InstanceID".equals(intent.getAction())
                || !"RST".equals(intent.getStringExtra("CMD"))) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(() -> {
            try {
                InstanceID.getInstance(this).deleteInstanceID();
            } catch (IOException ignored) {
            }
            onTokenRefresh();
            stopSelf(startId);
        }, "InstanceIDListenerService").start();
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }
}
