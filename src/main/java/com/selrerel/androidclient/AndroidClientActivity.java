/*
 * Hosts the GVR main scene and ties app-wide services to the activity lifecycle. onCreate sets up
 * the sound and scene managers, installs MainActivity as the GVR main, and builds the movie
 * downloader with its manifest manager; onDestroy tears them down. Between resume and pause,
 * battery and Wi-Fi broadcasts are forwarded to MainActivity as level and connection data, and
 * each lifecycle event is passed to the current scene. New intents are reported as deep links and
 * handed to the scene manager, and a double tap can recenter the view.
 */
package com.selrerel.androidclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.kochava.base.Tracker;
import com.selrerel.common.CursorManager;
import com.selrerel.serverapi.ExperienceManager;
import com.selrerel.uicontrols.Scene;
import com.selrerel.uicontrols.serialization.ViewFactory;

import org.gearvrf.GVRActivity;

public class AndroidClientActivity extends GVRActivity {

    /**
     * Created in onCreate and set to null in onDestroy; the receivers and showDownloadingIndicator
     * call it, so they depend on running between those two points.
     */
    MainActivity mMain;

    WifiManager mWifiManager = null;

    MovieDownloader mMovieDownloader = null;
    /**
     * Also attached to the downloader in onCreate; this field keeps a reference for
     * getManifestManager.
     */
    DLManifestManager mManifestManager = null;

    /**
     * Each receiver is created on its first register call and reused afterwards; the fields stay
     * set after unregistering.
     */
    BroadcastReceiver mBatteryReceiver = null;
    BroadcastReceiver mWirelessReceiver = null;

    GestureDetector mMainGestureDetector = null;

    /**
     * Created during construction, so it is bound to the looper of the thread that builds the
     * activity.
     */
    Handler mUIHandler = new Handler();

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sound and scene managers are set up before the main is installed with the gvrconfig.xml
        // settings.
        SoundManager.init( getApplicationContext() );
        SceneManager.init();

        mMain = new MainActivity();
        setMain( mMain, "gvrconfig.xml" );

        mMainGestureDetector = new GestureDetector( getApplicationContext(), new DoubleClickRecenterListener() );

        mMovieDownloader = new MovieDownloader( getApplicationContext() );

        mManifestManager = new DLManifestManager( getApplicationContext() );

        mMovieDownloader.setManifestManager( mManifestManager );
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        // Scene objects and the cursor are cleared on the GVR framework thread, queued before the
        // activity's own teardown; the other managers are destroyed directly afterwards on this
        // thread.
        getGVRContext().runOnTheFrameworkThread( new Runnable() {
            public void run() {
                SceneManager.clearAllObjects();
                CursorManager.onShutdown();
            }
        });
        super.onDestroy();
        CursorManager.onDestroy();
        SceneManager.onDestroy();
        SoundManager.onDestroy();
        ViewFactory.destroy();

        // The null check and reset make a repeated destroy skip the downloader.
        if (mMovieDownloader != null) {
            mMovieDownloader.onDestroy();
            mMovieDownloader = null;
        }

        mMain.onDestroy();
        mMain = null;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        
        // No scene may be active, so each lifecycle hook checks for null before forwarding.
        Scene currentScene = SceneManager.getCurrentScene();
        if (currentScene != null)
            currentScene.onResume();

        // Receivers are registered here and unregistered in onPause, so status updates arrive only
        // while the activity is resumed.
        registerForBatteryStatus();
        registerForWirelessStatus();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        
        Scene currentScene =  SceneManager.getCurrentScene();
        if (currentScene != null) {
            currentScene.onPause();
        }

        unregisterForBatteryStatus();
        unregisterForWirelessStatus();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        
        Scene currentScene = SceneManager.getCurrentScene();
        if (currentScene != null)
            currentScene.onStop();
        
        // Cache experience data when the activity stops while a network is available.
        if ( ( (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE )).getActiveNetworkInfo() != null) {
            if ( Configuration.ALLOW_OFFLINE_MODE ) {
                    ExperienceManager.getInstance().cacheData( getGVRContext().getContext().getExternalCacheDir().getPath() );
            }
        }
        super.onStop();
    }

    //----------------------------------------------------------------------------------------------
    private void registerForBatteryStatus() {
        if (mBatteryReceiver == null) {
            mBatteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Missing extras read as -1. Both charging and full count as charging, so a
                    // full battery on the charger reports true.
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                    int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    mMain.updateBatteryStatus( level, isCharging );
                }
            };
        }
        // ACTION_BATTERY_CHANGED is sticky, so registering also delivers the latest battery state
        // at once.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        getGVRContext().getContext().registerReceiver( mBatteryReceiver, filter );
    }

    //----------------------------------------------------------------------------------------------
    private void unregisterForBatteryStatus() {
        // Only unregisters; the receiver stays cached so the next resume registers the same
        // instance again.
        if (mBatteryReceiver != null)
            getGVRContext().getContext().unregisterReceiver( mBatteryReceiver );
    }

    //----------------------------------------------------------------------------------------------
    private void registerForWirelessStatus() {
        if (mWirelessReceiver == null) {
            // The Wi-Fi service is taken from the application context, and the receiver below
            // reads it on each broadcast.
            mWifiManager = (WifiManager) getGVRContext().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mWirelessReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    WifiInfo wifiInfo     = mWifiManager.getConnectionInfo();
                    // Connection info with a valid network id is treated as connected.
                    boolean  isConnected  = (wifiInfo != null && wifiInfo.getNetworkId() != -1);
                    // RSSI is bucketed into levels 0 to 4; with no connection the level is 0.
                    int      signalLevel  = (isConnected) ? WifiManager.calculateSignalLevel( wifiInfo.getRssi(), 5) : 0;

                    mMain.updateWirelessStatus( signalLevel, isConnected );
                }
            };
        }
        // Updates come on scan results or signal strength changes; unlike the battery broadcast,
        // nothing arrives until one of these fires.
        IntentFilter mFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        getGVRContext().getContext().registerReceiver( mWirelessReceiver, mFilter );
    }

    //----------------------------------------------------------------------------------------------
    private void unregisterForWirelessStatus() {
        if (mWirelessReceiver != null)
            getGVRContext().getContext().unregisterReceiver( mWirelessReceiver );
    }

    //----------------------------------------------------------------------------------------------
    public MovieDownloader getMovieDownloader() {
        return mMovieDownloader;
    }

    //----------------------------------------------------------------------------------------------
    public DLManifestManager getManifestManager() {
        return mManifestManager;
    }

    //----------------------------------------------------------------------------------------------
    public Handler getUIHandler () {
        return mUIHandler;
    }

    //----------------------------------------------------------------------------------------------
    public void showDownloadingIndicator(final boolean show) {
        mMain.showDownloadingIndicator(show);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return this new one.
        this.setIntent(intent);

        // The data URI string is treated as the deep link; missing or empty data is not sent to
        // the tracker.
        String deepLinkMsg = intent.getDataString();
        if (deepLinkMsg != null && !deepLinkMsg.isEmpty()) {
            Tracker.sendEventDeepLink(deepLinkMsg);
        }

        // The scene manager receives every new intent, whether or not it carried a deep link.
        SceneManager.getInstance().onNewIntent( intent );
    }

    //----------------------------------------------------------------------------------------------
    class DoubleClickRecenterListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Recentering happens only when the scene manager allows it, but the tap is reported
            // as handled either way.
            if ( SceneManager.getInstance().isDoubleClickRecenterEnabled())
                recenter();
            return true;
        }
    }
}
