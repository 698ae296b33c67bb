package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * Stand-in for play-services-gcm's GcmReceiver (declared in the manifest): hands a push broadcast
 * to the app's service that receives com.google.android.c2dm.intent.RECEIVE.
 */
public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent).setAction(GcmListenerService.ACTION_RECEIVE).setPackage(context.getPackageName());
        ResolveInfo resolved = context.getPackageManager().resolveService(service, 0);
        if (resolved == null) return;
        context.startService(service.setClassName(resolved.serviceInfo.packageName, resolved.serviceInfo.name));
    }
}
