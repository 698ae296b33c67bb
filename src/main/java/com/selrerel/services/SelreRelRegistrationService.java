package com.selrerel.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.selrerel.androidclient.R;

/**
 * This will receive a GCM Token from the GoogleCloudMessaging Service.
 * It then broadcasts this token locally so that listeners can register
 * or unregister it with the SelreRel backend.
 */
public class SelreRelRegistrationService extends IntentService {

    private static final String TAG = "SelreRelRegistration";

    /**
     * Preference key for the token last sent. An empty value means none has been sent.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer_v2";

    public SelreRelRegistrationService()
    {
        super(TAG);
    }

    /**
     * IntentService handles each intent on a worker thread, one at a time, so the blocking
     * getToken call stays off the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token received");
            // Check to see if we told server to register or unregister
            Boolean registerPush = intent.getBooleanExtra("isRegister", true);
            if(registerPush)
                handleRegisterPush(token);
            else
                handleUnRegisterPush(token);
        } catch (Exception e)
        {
            // Every failure, including the token fetch, is only logged, and nothing retries here.
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

    // We registered with android that we want push notifications.
    private void handleRegisterPush(String token)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Only tell our server about the token if we haven't told it already, or it has changed
        String gcmTokenSent = sharedPreferences.getString(SENT_TOKEN_TO_SERVER, "");

        // An identical token is not broadcast again. An empty stored value always differs from a
        // real token.
        if(!gcmTokenSent.contentEquals(token))
            sendRegistrationToServer(token, true);
    }

    // We just told android we no longer want push notifications so let our server know too
    private void handleUnRegisterPush(String token)
    {
        // The broadcast comes first and the key is cleared after, so the next register call always
        // sends its token.
        sendRegistrationToServer(token, false);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Clear the stored token so a later registration is sent again
        sharedPreferences.edit().putString(SENT_TOKEN_TO_SERVER, "").apply();
    }

    /**
     * Send a local broadcast that we have an updated GCM Token
     */
    private void sendRegistrationToServer(String gcmToken, boolean isRegister)
    {
        // This only sends an in-app broadcast on the "gcm-message" action. The receivers handle
        // the backend.
        Intent gcmRegistered = new Intent("gcm-message");
        // Add information about the GCM Token to the broadcast we are sending
        gcmRegistered.putExtra("token", gcmToken);
        gcmRegistered.putExtra("isRegister", isRegister);
        LocalBroadcastManager.getInstance(this).sendBroadcast(gcmRegistered);
    }
}
