package com.selrerel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.VROnlyActivity;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;

import standin.Host;

/** Job 26: push registration (start, token refresh, a guest turning notifications off) and push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @After
    public void close() {
        if (host != null) host.close();
    }

    private String sentToken() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(SelreRelRegistrationService.SENT_TOKEN_TO_SERVER, "");
    }

    /** Runs the services the app asked for, as Android does (Robolectric only records the requests). */
    private void runStartedServices() throws Exception {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) runService(i);
    }

    /** Starts the service that the intent names, as Android does. */
    @SuppressWarnings("unchecked")
    private static ServiceController<?> runService(Intent i) throws Exception {
        Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
        return Robolectric.buildService(c, i).create().startCommand(0, 1);
    }

    private View need(String name) {
        View v = host.await(name, 15000);
        assertNotNull(name + " in " + host.screen(), v);
        return v;
    }

    private void startToHome(Intent intent) throws Exception {
        host = Host.launch(intent);
        View clear = host.await("clearButton", 20000);
        host.pump(1000);
        host.click(clear);
    }

    private long requests(String path) {
        return host.server.getRequests().stream().filter(r -> r.contains(path)).count();
    }

    /** Waits for the condition while the main looper runs (no host: the app is not running yet). */
    private static void until(java.util.function.BooleanSupplier c) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !c.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startSendsTheInstallsTokenToTheServerAndStoresItAsSent() throws Exception {
        host = Host.launch(null);
        runStartedServices();
        assertTrue(host.waitFor(() -> !sentToken().isEmpty(), 10000));
        assertEquals(Set.of(sentToken()), host.server.getGcmTokens());
        // the install's token for the app's sender (fetched off the main thread, as the real one must be)
        FutureTask<String> token = new FutureTask<>(() -> InstanceID.getInstance(app)
                .getToken(app.getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null));
        new Thread(token).start();
        assertEquals(token.get(), sentToken());
    }

    @Test
    public void aSentTokenIsNotSentAgainARefreshedOneIsAndUnregisteringClearsIt() throws Exception {
        host = Host.launch(null);
        runStartedServices();
        assertTrue(host.waitFor(() -> !sentToken().isEmpty(), 10000));
        String first = sentToken();

        // a later start asks again: the same token is not sent twice
        Service again = runService(new Intent(app, SelreRelRegistrationService.class)).get();
        assertTrue(host.waitFor(() -> shadowOf(again).isStoppedBySelf(), 10000));
        assertEquals(1, requests("/push/register"));

        // the system refreshes the install's tokens: the new one replaces the old
        Service refresh = runService(new Intent("com.google.android.gms.iid.InstanceID")
                .setClass(app, SelreRelInstanceIDListenerService.class).putExtra("CMD", "RST")).get();
        assertTrue(host.waitFor(() -> shadowOf(refresh).isStoppedBySelf(), 10000));
        runStartedServices();
        assertTrue(host.waitFor(() -> !sentToken().isEmpty() && !sentToken().equals(first), 10000));
        String second = sentToken();
        assertTrue(host.waitFor(() -> host.server.getGcmTokens().contains(second), 10000));

        // what the profile menu (off in this build) sends when a guest turns notifications off
        runService(new Intent(app, SelreRelRegistrationService.class).putExtra("isRegister", false));
        assertTrue(host.waitFor(() -> !host.server.getGcmTokens().contains(second) && sentToken().isEmpty(), 10000));
        assertEquals(1, requests("/push/unregister"));
    }

    @Test
    public void pushMessageNotifiesAndItsTapOpensTheDeepLinkAndReportsThePushStartOnce() throws Exception {
        // the push arrives while the app is not running, through the receiver Play services delivers it to
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "000000000000").putExtra("title", "Live now").putExtra("message", "Ocean Dive is on")
                .putExtra("data", "selrerel://selrerel.example/x/experience/ocean-dive").putExtra("ID", "push-77"));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        until(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Live now", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ocean Dive is on", n.extras.getString(Notification.EXTRA_TEXT));

        // the tap: Android opens the app, which claims the link
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        ResolveInfo opens = app.getPackageManager().resolveActivity(tap, 0);
        assertEquals(VROnlyActivity.class.getName(), opens.activityInfo.name);
        startToHome(tap);
        TextView title = (TextView) need("ExperienceTitle");
        assertTrue(host.waitFor(() -> "Ocean Dive".equalsIgnoreCase(title.getText()), 10000));

        // back from another app: a plain start, not the push's again
        host.controller.pause().stop();
        host.controller.restart().resume();
        // what the app reports (its shutdown post races its own queue's stop, so it is read from its log)
        List<String> starts = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("AnalyticsTest")) {
            if (l.msg.contains("event_type=app_start")) starts.add(l.msg);
        }
        assertEquals(starts.toString(), 2, starts.size());
        assertTrue(starts.get(0), starts.get(0).contains("origin=push_notification") && starts.get(0).contains("origin_id=push-77"));
        assertFalse(starts.get(1), starts.get(1).contains("origin"));
    }
}
