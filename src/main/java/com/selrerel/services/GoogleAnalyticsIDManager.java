/*
 * Fetches the device's advertising ID from Google Play services on a background executor and
 * exposes it through two getters. Each onResume call re-checks whether Play services are
 * available. The lookup is submitted only when availability changes from false to true. The worker
 * thread stores the ID and then sets the ready flag. Both fields are volatile, so a reader that
 * sees the ready flag as true also sees any ID that was stored.
 */
package com.selrerel.services;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

public class GoogleAnalyticsIDManager
{
    /**
     * Written only by the executor task. It stays null if getAdvertisingIdInfo threw or returned
     * null.
     */
    private volatile String mAdvertisingId;
    /**
     * Set to true after the lookup finishes, whether or not it produced an ID, so ready means
     * attempted. Because it is written after mAdvertisingId, a true value guarantees that the ID
     * write is visible.
     */
    private volatile boolean mAdvertisingIdReady = false;
    /**
     * Last availability result, compared on the next resume. It is not volatile, so it assumes
     * onResume is always called from the same thread.
     */
    private boolean mGoogleAPIAvailable = false;

    public boolean isAnalyticsIDReady() { return mAdvertisingIdReady; }
    public String getPlatformAnalyticsID() { return mAdvertisingId; }

    /* Obtain the advertising id if Google Play services is available */
    public void onResume(Context context, final ExecutorService executor)
    {
        // First resume with services present: the previous value is false and the new one is true,
        // so setup runs. Later resumes see true and true and skip it. If services disappear and
        // then return, the lookup runs again.
        boolean previouslyAvailable = mGoogleAPIAvailable;
        mGoogleAPIAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        if (!previouslyAvailable && mGoogleAPIAvailable)
        {
            // Since we previously didn't have it and now we do, set it up.
            setupAdvertisingId(context, executor);
        }
    }

    private void setupAdvertisingId(final Context context, final ExecutorService executor)
    {
        // Cannot call getAdvertisingIdInfo(..) on the main thread
        if (!executor.isTerminated())
        {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    AdvertisingIdClient.Info idInfo = null;
                    try
                    {
                        idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    }
                    catch (IOException e) { e.printStackTrace(); }
                    catch (GooglePlayServicesNotAvailableException e) { e.printStackTrace(); }
                    catch (GooglePlayServicesRepairableException e) { e.printStackTrace(); }
                    // All three caught exceptions leave idInfo null, so no ID is stored, but ready
                    // is still set below.
                    if (idInfo != null)
                    {
                        mAdvertisingId = idInfo.getId();
                    }
                    mAdvertisingIdReady = true;
                }
            });
        }
    }
}
