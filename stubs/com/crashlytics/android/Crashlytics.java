package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/** Stand-in for Crashlytics (crash reporting, not rebuilt): it keeps the user identifier it is given. */
public class Crashlytics extends Kit<Void> {
    private volatile String userIdentifier;

    public static void setUserIdentifier(String identifier) {
        Crashlytics crashlytics = Fabric.getKit(Crashlytics.class);
        if (crashlytics == null) {
            throw new IllegalStateException("Crashlytics must be initialized by calling Fabric.with(Context) first");
        }
        crashlytics.userIdentifier = identifier;
    }
}
