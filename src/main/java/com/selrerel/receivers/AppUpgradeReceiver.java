/*
 * On any broadcast delivered to it, blanks the stored "sentTokenToServer_v2" preference and has
 * AssetManager delete the NVM files cached on the device.
 */
package com.selrerel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selrerel.androidclient.AssetManager;

public class AppUpgradeReceiver extends BroadcastReceiver {
    private static final String TAG = "AppUpgradeReceiver";
    @Override
    public void onReceive(final Context context, Intent intent) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes the preference asynchronously, so onReceive does not wait for the disk
        // write.
        sp.edit().putString("sentTokenToServer_v2","").apply();

        //Remove NVM files saved on the device
        Log.e(TAG, "Received App update broadcast");
        AssetManager.cleanUpNVMCache(context);
    }
}
