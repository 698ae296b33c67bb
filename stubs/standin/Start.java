package standin;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the app under Robolectric (the Android host) against the server stand-in for a given time or until
 * the activity finishes, then prints what the renderer would show. Arguments:
 * [--seconds N] [--data URI] [--extra name=value]... [--int name=value]... [--click viewName]... (each click waits
 * for that view, gazes at it and taps, in order, then lets the app run for a second, as a user watches what a tap did).
 */
public final class Start {
    public static void main(String[] args) {
        // a system property, since Robolectric loads the run below in its own class loader
        System.setProperty("start.args", String.join("\n", args));
        org.junit.runner.Result r = new JUnitCore().run(Run.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = ShadowDownloadManagerStandIn.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            long seconds = 20;
            Intent intent = Host.launcher();
            java.util.List<String> clicks = new java.util.ArrayList<>();
            String[] sArgs = System.getProperty("start.args", "").split("\n");
            for (int i = 0; i + 1 < sArgs.length; i += 2) {
                String value = sArgs[i + 1];
                switch (sArgs[i]) {
                    case "--seconds": seconds = Long.parseLong(value); break;
                    case "--data": intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(value)); break;
                    case "--extra": intent.putExtra(value.split("=", 2)[0], value.split("=", 2)[1]); break;
                    case "--click": clicks.add(value); break;
                    case "--int": intent.putExtra(value.split("=", 2)[0], Integer.parseInt(value.split("=", 2)[1])); break;
                    default: throw new IllegalArgumentException(sArgs[i]);
                }
            }
            Host host = Host.launch(intent);
            System.out.println("server: " + host.server.getBaseUrl());
            long end = System.currentTimeMillis() + seconds * 1000;
            for (String name : clicks) {
                com.selrerel.uicontrols.View view = host.await(name, Math.max(0, end - System.currentTimeMillis()));
                System.out.println("click " + name + (view == null ? ": not shown" : ""));
                if (view != null) {
                    host.click(view);
                    host.pump(1000);
                }
            }
            while (System.currentTimeMillis() < end && !host.activity.isFinishing()) {
                host.pump(100);
            }
            if (host.activity.isFinishing()) {
                System.out.println("finished, result " + shadow(host).getResultCode() + " " + shadow(host).getResultIntent());
            } else {
                host.screen().forEach(System.out::println);
            }
            host.close();
        }

        private static org.robolectric.shadows.ShadowActivity shadow(Host host) {
            return org.robolectric.Shadows.shadowOf(host.activity);
        }
    }
}
