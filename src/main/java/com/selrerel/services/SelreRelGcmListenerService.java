/*
 * Turns each incoming GCM push message into a system notification. It reads the message, title, an
 * optional data URI and an optional ID from the bundle. Tapping the notification views the URI if
 * one is present; otherwise it opens VROnlyActivity. In both cases the ID travels as an extra
 * under SELREREL_PUSH_ID. Every notification uses the same tag and id, so a new push replaces the
 * one already shown instead of stacking.
 */
package com.selrerel.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.VROnlyActivity;

/**
 * This is a service called when SelreRel receives a GCM Push notification.
 * This will display a notification that users can click on to launch the content
 * represented by the URL specified in the GCM Message as the "data" field.
 */
public class SelreRelGcmListenerService extends GcmListenerService
{
    /**
     * Used both as the payload key and as the extra name on the launch intent, so whatever
     * receives the intent reads the ID under the same key.
     */
    public static final String SELREREL_PUSH_ID = "ID";
    private static final String TAG = "SelreRelGcm";

    @Override
    public void onMessageReceived(final String from, final Bundle data)
    {
        final String message = data.getString("message");
        final String title = data.getString("title");
        final String uri = data.getString("data");
        // Any of these values is null when the sender omitted that key.
        final String selrerelID = data.getString(SELREREL_PUSH_ID);

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        if (selrerelID != null)
        {
            Log.d(TAG, SELREREL_PUSH_ID + ": " + selrerelID);
        }
        // If "data" holds a URI string, an implicit ACTION_VIEW intent goes to whatever handles
        // that URI. Without it, an explicit intent opens VROnlyActivity.
        Intent intent = uri != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(uri)) : new Intent(this, VROnlyActivity.class);
        // The extra is added even when the ID is null, so the key is present with a null value.
        intent.putExtra(SELREREL_PUSH_ID, selrerelID);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */,
                intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.nvr_logo_red))
                .setContentTitle(title)
                .setContentText(message)
                .setSound(defaultSoundUri)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed tag and id 0 make each push overwrite the previous notification.
        notificationManager.notify(TAG /* notification tag */, 0 /* ID of notification */, notificationBuilder.build());
    }
}
