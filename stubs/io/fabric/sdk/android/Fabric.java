package io.fabric.sdk.android;

import android.content.Context;

/** Stand-in for Fabric (crash reporting, not rebuilt): one instance per process, keeping its kits. */
public class Fabric {
    private static Fabric sInstance;

    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) sInstance = new Fabric(context.getApplicationContext(), kits);
        return sInstance;
    }

    public static synchronized boolean isInitialized() {
        return sInstance != null;
    }

    /**
     * Before with is called this gives null, while Fabric's getKit throws an
     * IllegalStateException.
     */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        if (sInstance != null) {
            for (Kit kit : sInstance.kits) {
                if (type.isInstance(kit)) return type.cast(kit);
            }
        }
        return null;
    }
}
