package com.selrerel.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * This is a service that is called when the GCM Token is changed and
 * we need to re-register with the server using the new GCM token
 */
public class SelreRelInstanceIDListenerService extends InstanceIDListenerService
{
    private static final String TAG = "SelreRelInstanceIDLS";

    @Override
    public void onTokenRefresh()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Re-register token with SelreRel backend
        sharedPreferences.edit().putString(SelreRelRegistrationService.SENT_TOKEN_TO_SERVER, "").apply();
        // The cleared key makes the new token differ from the stored one. With no "isRegister"
        // extra, the service registers.
        Intent intent = new Intent(this, SelreRelRegistrationService.class);
        startService(intent);
    }
}
