// Stand-in for the GearVR framework: hears the headset being docked and undocked.
package org.gearvrf.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class DockEventReceiver {
    private static final String ACTION_HMT_CONNECTED = "com.samsung.intent.action.HMT_CONNECTED";
    private static final String ACTION_HMT_DISCONNECTED = "com.samsung.intent.action.HMT_DISCONNECTED";
    private final Context mContext;
    private final Runnable mOnDock;
    private final Runnable mOnUndock;
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_HMT_CONNECTED.equals(intent.getAction())) {
                mOnDock.run();
            } else if (ACTION_HMT_DISCONNECTED.equals(intent.getAction())) {
                mOnUndock.run();
            }
        }
    };

    public DockEventReceiver(Context context, Runnable onDock, Runnable onUndock) {
        mContext = context.getApplicationContext();
        mOnDock = onDock;
        mOnUndock = onUndock;
    }

    public synchronized void start() {
        if (!mRegistered) {
            IntentFilter filter = new IntentFilter(ACTION_HMT_CONNECTED);
            filter.addAction(ACTION_HMT_DISCONNECTED);
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
            mRegistered = true;
        }
    }

    public synchronized void stop() {
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }
}
