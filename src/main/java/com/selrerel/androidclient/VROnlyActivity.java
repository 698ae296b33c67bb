/*
 * Boots the VR client: onCreate initializes the shared singletons (materials, users, analytics,
 * downloads, server proxy, assets, experiences) in dependency order, and onDestroy tears them down
 * along with the cached views. While resumed, touch and key input goes to InputHandler. Touch
 * positions come back normalized and are rescaled to screen pixels before the gesture detector and
 * SceneManager see them. While paused, input falls through to the framework. A local broadcast
 * receiver forwards push tokens to SelreRelServerProxy, and onStart and onStop report app start
 * and stop to analytics, tagging the start with any push notification ID.
 */
package com.selrerel.androidclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.crashlytics.android.Crashlytics;
import com.kochava.base.Tracker;
import com.selrerel.InputHandler;
import com.selrerel.serverapi.AnalyticsServerProxy;
import com.selrerel.serverapi.AppInformation;
import com.selrerel.serverapi.ExperienceManager;
import com.selrerel.serverapi.SelreRelServerProxy;
import com.selrerel.serverapi.UUIDManager;
import com.selrerel.serverapi.UserManager;
import com.selrerel.services.SelreRelRegistrationService;
import com.selrerel.uicontrols.TextView;
import com.selrerel.uicontrols.assets.MaterialFactory;
import com.selrerel.uicontrols.layouts.LayoutRecycleCache;
import com.selrerel.views.ExitVRView;
import com.selrerel.views.GoToThirdPartyView;
import com.selrerel.views.KeyboardView;
import com.selrerel.views.SelreRelLoginUpdateView;
import com.selrerel.views.SelreRelLoginView;
import com.selrerel.views.SelreRelRegistrationView;
import com.selrerel.views.OnboardView;
import com.selrerel.views.ThirdPartyAccessOptionsView;
import com.selrerel.views.ThirdPartyLoginView;
import com.selrerel.views.ThirdPartyTVLoginView;

import io.fabric.sdk.android.Fabric;

public class VROnlyActivity extends AndroidClientActivity
{
    /**
     * Request code checked in onActivityResult; a RESULT_OK result with this code opens the
     * returned "url" extra in a browser.
     */
    public static final int START_BROWSER_URL = 100;
    /**
     * True as written, since both literals are equal, so dispatchTouchEvent accepts only touchpad
     * and button sources.
     */
    private static final boolean mIsDaydream = "vrdaydream".contentEquals("vrdaydream");
    /**
     * Starts true, so input is passed to the framework until onResume runs; onPause sets it back.
     */
    private boolean mIsPaused = true;
    private InputHandler mInputHandler;
    /**
     * Reused output that InputHandler.handleEvent fills for each event; dispatchTouchEvent maps
     * its components onto pixel coordinates.
     */
    private Vec2f mPositionVec = new Vec2f();
    /**
     * Display size in pixels, filled once in onCreate and used both to build InputHandler and to
     * scale mPositionVec.
     */
    private Point mScreenSize = new Point();
    /**
     * Shared by AnalyticsServerProxy and AssetManager; shut down in onThreadingShutdown and
     * dropped in onDestroy.
     */
    private WorkerManager mWorkerManager;
    private AppInformation mAppInfo;

    /**
     * Mutable x/y pair used as an out-parameter, so no object is allocated per event.
     */
    public static class Vec2f
    {
        public float x, y;
    }

    @Override
    protected void onRestart()
    {
        Log.i("GVRActivity", "onRestart called");
        super.onRestart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MaterialFactory.init(this.getGVRContext());

        // Created first because AnalyticsServerProxy and AssetManager below both take it.
        mWorkerManager = new WorkerManager();

        UUIDManager.init(this);

        mAppInfo = new AppInformation(this);

        // UserManager must exist before the analytics proxy is registered as its user-change
        // listener two lines down.
        UserManager.init(getApplicationContext(), mAppInfo);
        AnalyticsServerProxy.init(getApplicationContext(), mWorkerManager, mAppInfo);
        UserManager.getInstance().addUserChangeListener(AnalyticsServerProxy.getInstance());
        UserManager.getInstance().refreshCachedUsers(getApplicationContext());

        DownloadCache.init(this.getApplicationContext());

        SelreRelServerProxy.init(getApplicationContext(), mAppInfo);

        AssetManager.init(mWorkerManager, this.getGVRContext());

        ExperienceManager.init();

        // Paired with the unregisterReceiver call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mGcmMessageReceiver,
                new IntentFilter("gcm-message"));

        Intent intent = new Intent(this, SelreRelRegistrationService.class);
        startService(intent);

        // Screen size has to be read before InputHandler is built, since its constructor takes the
        // width and height.
        getWindow().getWindowManager().getDefaultDisplay().getSize(mScreenSize);
        mInputHandler = new InputHandler(mScreenSize.x, mScreenSize.y);

        //start Kochava
        String uuid = UUIDManager.getUUID();
        // The device UUID is attached as an identity link, the same ID that is given to
        // Crashlytics below.
        Tracker.configure(new Tracker.Configuration(getApplicationContext())
                .setAppGuid("YOUR_KOCHAVA_APP_GUID")
                .setLogLevel(3)
                .setIdentityLink(new Tracker.IdentityLink().add("uuid", uuid)));

        // Guard keeps a recreated activity from setting up Fabric twice; the user identifier is
        // only set on first setup.
        if(!Fabric.isInitialized())
        {
            Fabric.with(this, new Crashlytics());
            Crashlytics.setUserIdentifier(uuid);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes and canceled results only reach the superclass.
        if (requestCode == START_BROWSER_URL && resultCode == Activity.RESULT_OK)
        {
            String url = data.getStringExtra("url");
            startBrowser(url);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void startBrowser(String url)
    {
        // FLAG_ACTIVITY_NEW_TASK opens the browser in its own task rather than on top of this
        // activity.
        Intent startBrowserIntent = new Intent(Intent.ACTION_VIEW);
        startBrowserIntent.setData(Uri.parse(url));
        startBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(startBrowserIntent);
    }

    @Override
    protected void onThreadingShutdown()
    {
        super.onThreadingShutdown();
        UserManager.onThreadingShutdown();
        SelreRelServerProxy.onThreadingShutdown();
        // Worker threads stop here; onDestroy later only drops the reference.
        mWorkerManager.shutdown();
        AnalyticsServerProxy.onThreadingShutdown();
    }

    @Override
    public void onDestroy()
    {
        // When this flag is set the process ends immediately and the cleanup below does not run.
        if (Configuration.KILL_PROCESS_ON_EXIT)
        {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onDestroy();
        SelreRelServerProxy.onDestroy();
        AssetManager.onDestroy();

        // Views kept as singletons are discarded so a new activity instance builds fresh ones.
        GoToThirdPartyView.deleteInstance();
        KeyboardView.deleteInstance();
        SelreRelLoginView.deleteInstance();
        SelreRelLoginUpdateView.deleteInstance();
        SelreRelRegistrationView.deleteInstance();
        ThirdPartyLoginView.deleteInstance();
        ThirdPartyAccessOptionsView.deleteInstance();
        ThirdPartyTVLoginView.deleteInstance();
        ExitVRView.deleteInstance();
        OnboardView.deleteInstance();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGcmMessageReceiver);

        mWorkerManager = null;

        MaterialFactory.destroy();

        DownloadCache.onDestroy();
        UUIDManager.destroy();

        ExperienceManager.onDestroy();

        LayoutRecycleCache.clearCache();
        TextView.clearTypefaceCache();

        AnalyticsServerProxy.onDestroy();
        UserManager.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        boolean handledTouchEvent = false;

        // Handle the event ourselves when not paused; on Daydream only for
        // touchpad or button sources. Everything else goes to the framework.
        boolean isTouchEventValid = !mIsPaused && (!mIsDaydream || event.getSource() == InputDevice.SOURCE_TOUCHPAD || event.getSource() == InputDevice.SOURCE_CLASS_BUTTON);
        if (isTouchEventValid)
        {
            // The copy comes from MotionEvent's pool, so the original stays unchanged for
            // onEventEnd, and the copy must be recycled once consumed.
            MotionEvent transformedEvent = MotionEvent.obtain(event);
            mInputHandler.handleEvent(event, transformedEvent, mPositionVec);
            // Maps each normalized component from -1..1 to 0..size: with a 1920-pixel-wide screen,
            // x = 0.5 gives (1.5 / 2) * 1920 = 1440.
            transformedEvent.setLocation((mPositionVec.x + 1.0f) / 2.0f * mScreenSize.x,
                    (mPositionVec.y + 1.0f) / 2.0f * mScreenSize.y);

            //this is used by android to track fling events
            mMainGestureDetector.onTouchEvent(transformedEvent);

            //let the scene handle the transformed event
            handledTouchEvent = SceneManager.getInstance().onMotionEvent(transformedEvent);

            // Release the transformed copy
            transformedEvent.recycle();
            // onEventEnd runs on the untouched original after the scene has had the copy; a true
            // from it also marks the event handled.
            handledTouchEvent |= mInputHandler.onEventEnd(event);
        }
        else
        {
            // Paused, or a non-touchpad, non-button source on Daydream: default Android dispatch.
            handledTouchEvent = super.dispatchTouchEvent(event);
        }
        return handledTouchEvent;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean processedEvent = false;
        // Dispatch key events when we are not paused
        if (!mIsPaused)
        {
            processedEvent = mInputHandler.dispatchKeyEvent(event, this);
        }
        // Pass along the event to the rest of the Framework
        // if it was not handled
        return (processedEvent) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onPause()
    {
        mIsPaused = true;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        mIsPaused = false;
        super.onResume();
    }

    //push notification receive
    private BroadcastReceiver mGcmMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("token");
            // Defaults to true, so a broadcast without the flag is treated as a registration.
            Boolean isRegister = intent.getBooleanExtra("isRegister", true);

            // Broadcasts without a token are ignored.
            if (token != null)
            {
                if (isRegister)
                {
                    SelreRelServerProxy.getInstance().refreshGcmToken(token);
                }
                else
                {
                    SelreRelServerProxy.getInstance().unregisterPush(token);
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = getIntent();
        String type = null;
        String pushId = null;
        if (intent != null) {
            pushId = intent.getStringExtra("ID");
            // Removing the extra means a later onStart on the same intent, for example after
            // onRestart, reports a plain start instead of repeating the push ID.
            intent.removeExtra("ID");
            if (pushId != null) {
                type = "push_notification";
            }
        }
        // type and pushId are both null for a normal launch.
        AnalyticsServerProxy.getInstance().sendAppStart(type, pushId);

    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsServerProxy.getInstance().sendAppStop();

    }

    /**
     * Built in onCreate; null before that.
     */
    public AppInformation getAppInfo() {
        return mAppInfo;
    }
}
