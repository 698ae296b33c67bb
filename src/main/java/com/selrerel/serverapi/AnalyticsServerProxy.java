/*
 * Collects app analytics events as string maps, batches them in memory and posts each batch as a
 * JSON array to the server's "/analytics" endpoint through a Volley request queue. A single
 * instance is created by init; send* methods build an EventInformation, stamp it with session,
 * device, user, time and version fields, and hand it to postEvent, which queues it and schedules a
 * flush on a Handler a minute later. A flush waits for Platform to report an analytics ID unless
 * it is forced, tags each event with that ID and sends the batch. A failed batch, plus a
 * CLIENT_ERROR event describing the failure, is merged into a JSON backup file in the app's files
 * directory. That file is read and deleted, then resent, at init, at threading shutdown and after
 * every successful post. mQueueLock guards the in-memory queue and pending flush, and
 * mEventBackupLock guards the backup file.
 */
package com.selrerel.serverapi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.selrerel.Platform;
import com.selrerel.androidclient.R;
import com.selrerel.androidclient.WorkerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton; it implements UserManager.UserChangeListener so the logged-in user used in event
 * fields and Basic auth headers follows user changes.
 */
public class AnalyticsServerProxy implements UserManager.UserChangeListener {
    private static final String LOG_TAG_STRING = AnalyticsServerProxy.class.getSimpleName();
    /**
     * Guards eventQueue and mQueueFlushRunnable together, so the check-and-schedule in postEvent
     * and the cancel-and-drain in flushEvents cannot interleave and lose or double-schedule a
     * flush.
     */
    private final Object mQueueLock = new Object();
    /**
     * Serializes every read-modify-write of the backup file; getCurrentBackup takes no lock
     * itself, so it is only called while this lock is held.
     */
    private final Object mEventBackupLock = new Object();
    /**
     * Base server address; requests go to this value plus "/analytics". initServerURL sets it
     * once.
     */
    String mSelreRelUrl;
    /**
     * One minute in milliseconds, used both as the delay before a queued batch is flushed and as
     * the timeout of each analytics POST.
     */
    private final static int ANALYTICS_POST_INTERVAL = 1000 * 60;
    private final static int MAX_SEND_ATTEMPT_COUNT = 5;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * built the instance, and flush runnables run on that thread.
     */
    private Handler mHandler;
    /**
     * The one pending flush, or null when none is scheduled; postEvent uses null to decide whether
     * to start the timer.
     */
    private Runnable mQueueFlushRunnable;
    private RequestQueue mQueue;
    private Context mContext;
    /**
     * Set by onUserChange and read both when events are stamped and when auth headers are built at
     * send time.
     */
    private String mLoggedInUser;
    private String mViewerName;
    /**
     * Events not yet sent. ArrayDeque is not thread-safe, so every access goes through mQueueLock.
     */
    private Queue<EventInformation> eventQueue;
    private static final String DEVICE_ID_TAG = "device_id";
    private static final String DEVICE_PLATFORM_TAG = "device_platform";
    private static final String DEVICE_OS_RELEASE_TAG = "device_os_release";
    private static final String DEVICE_OS_INCREMENTAL_TAG = "device_os_incremental";
    private static final String DEVICE_MANUFACTURER_TAG = "device_manufacturer";
    private static final String DEVICE_MODEL_TAG = "device_model";
    private static final String DEVICE_PRODUCT_TAG = "device_product";
    private static final String DEVICE_BATTERY_LEVEL_TAG = "device_battery_level";
    private static final String LOCATION_TAG = "location";
    private static final String USER_TAG = "user";
    private static final String USER_AGENT_TAG = "user_agent";
    private static final String APP_VERSION_TAG = "app_version";
    private static final String EVENTTIME_TAG = "event_time";
    private static final String EVENT_DATA = "event_data";
    private static final String EVENT_TYPE_TAG = "event_type";
    private static final String APP_SESSION_ID = "app_session_id";

    private static final String ANALYTICS_BACKUP_FILE = "analytics_backup";
    /**
     * Random UUID per instance, put on every event as app_session_id; a new instance created after
     * onDestroy and init gets a new one.
     */
    private String mSessionId;
    /**
     * Null until init and again after onDestroy; getInstance refuses to hand out a null instance.
     */
    private static AnalyticsServerProxy mInstance;

    /**
     * Preference key whose stored value, when present, replaces the server URL from resources.
     */
    public static final String SERVER_URL_OVERRIDE_PREF = "analytics_url";
    /**
     * Pool taken from the WorkerManager and handed to Platform.onResume on each resume.
     */
    private ExecutorService mAdvertisingIdExecutor;
    private AppInformation mAppInfo;
    
    /**
     * Event categories. EventInformation.setEventType maps each to the string stored under
     * event_type, which does not always match the constant's name.
     */
    public enum EVENT_TYPE {
        APP_START,
        APP_STOP,
        DOWNLOADING_START,
        DOWNLOADING_STOP,
        WATCHING_START,
        WATCHING,
        WATCHING_STOP,
        EXPERIENCE,
        VIEWSWITCH_CHANGE,
        SHOW_STATSVIEW,
        STREAM_UP,
        STREAM_PAUSE,
        STREAM_DOWN,
        PAGE_NAVIGATION,
        UI_EVENT,
        CHANNEL_SELECT,
        CLIENT_ERROR,
        EXPERIENCE_SELECT,
        DOWNLOAD,
        SEARCH,
        CONTINUOUS_PLAY
    }

    /**
     * How a channel or experience was chosen; channelActionToString turns it into event_data, with
     * INVALID giving null.
     */
    public enum ChannelAction {
        INVALID,
        CLICK,
        SWIPE,
        PAGE,
        DEEP_LINK
    }
    
    /**
     * JSON keys for event-specific fields; the shared device, user and time keys are the private
     * *_TAG constants of the outer class.
     */
    public static final class DBFields {
        static final String CONTENT_ID = "content_id";
        static final String SESSION_ID = "session_id";
        static final String THUMBNAIL_TYPE = "thumbnail_type";
        static final String VIDEO_ID = "video_id";
        static final String CHANNEL_ID = "channel_id";
        static final String CHANNEL_INDEX = "channel_index";
        static final String EXPERIENCE_INDEX = "experience_index";
        static final String LAUNCH_ACTION = "launch_action";
        static final String CANCEL_REASON = "cancel_reason";
        static final String NEXT_CONTENT_ID = "next_content_id";
        static final String NEXT_SESSION_ID = "next_session_id";
        static final String VIDEO_TIME = "video_time";
        static final String SEEK_FROM = "video_seek_from";
        static final String SEEK_TO = "video_seek_to";
        static final String VIDEO_SPEED = "video_speed";
        static final String VIDEO_TIME_LEFT = "video_time_left";
        static final String DURATION = "watch_duration";
        static final String COMPLETED = "video_completed";
        static final String NAVIGATE_FROM = "navigate_from";
        static final String NAVIGATE_TO = "navigate_to";
        static final String BUTTON_NAME = "button_name";
        static final String BUTTON_SCREEN = "button_screen";
        static final String CONTENT_TYPE = "content_type";
        static final String VIDEO_ORIGIN = "video_origin";
        static final String ERROR_CODE = "error_code";
        static final String ERROR_MESSAGE = "message";
        static final String ERROR_PATH = "error_path";
        static final String DOWNLOAD_PATH = "download_path";
        static final String DOWNLOAD_SPEED = "download_speed";
        static final String CLIENT_ID = "client_id";
        static final String ORIGIN = "origin";
        static final String ORIGIN_ID = "origin_id";
        static final String PUSH_NOTIFICATION_ID = "push_notification_id";
    }

    /**
     * Order matters: the context and Volley queue must exist before initServerURL reads
     * preferences, and the executor must be set before onResume passes it to Platform.
     */
    private AnalyticsServerProxy(Context context, WorkerManager workerManager, AppInformation appInformation) {
        eventQueue = new ArrayDeque<>();
        mHandler = new Handler();
        mContext = context;
        mAppInfo = appInformation;
        mQueue = Volley.newRequestQueue(mContext);
        initServerURL();
        mSessionId = UUID.randomUUID().toString();
        mAdvertisingIdExecutor = workerManager.getNetworkPool();
        onResume(context);
    }

    private void initServerURL() {
        // Assigns only while the field is still null. The inline assignment reads the private
        // preference file, and only when no override is stored does the URL come from resources.
        if (mSelreRelUrl == null && (mSelreRelUrl = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE).getString(SERVER_URL_OVERRIDE_PREF, null)) == null) {
            // use the release endpoint
            mSelreRelUrl = mContext.getString(R.string.nextvrserver);
        }
    }

    public void onResume(Context context) {
        // This needs to be called in the onResumption of any activity that requires the analytics ID to function as expected
        Platform.onResume(context, mAdvertisingIdExecutor);
    }
    
    /**
     * A second call while an instance exists does nothing, even with different arguments. After
     * construction, any batch left in the backup file by an earlier run is taken over, which
     * deletes it from disk, and posted at once.
     */
    public static void init(Context context, WorkerManager workerManager, AppInformation appInformation){
        if(mInstance == null){
            mInstance = new AnalyticsServerProxy(context, workerManager, appInformation);
            // Send any backup events
            JSONArray backup = mInstance.getCurrentBackupWithOwnership();
            if (backup != null) {
                mInstance.processEvents(backup, 0);
            }
        }
    }

    /**
     * Sends the backup and then forces out the in-memory queue without waiting for an analytics
     * ID; the Volley queue is stopped only after both batches have been added to it.
     */
    public static void onThreadingShutdown(){
        if(mInstance != null) {
            // Send any backup events
            JSONArray backup = mInstance.getCurrentBackupWithOwnership();
            if (backup != null) {
                mInstance.processEvents(backup, 0);
            }
            // Send any queued events
            mInstance.flushEvents(true);
            mInstance.mQueue.stop();
        }
    }

    //call in onDestroy so need to setup the instance so it can be re-created properly
    public static void onDestroy(){
        // After this, getInstance throws until init runs again and builds a new instance with a
        // new session ID; this method leaves the old instance's Handler callbacks and Volley queue
        // as they are.
        if(mInstance != null) {
            mInstance.mAdvertisingIdExecutor = null;
        }
        //set to null
        mInstance = null;
    }

    /**
     * Throws ExceptionInInitializerError when called before init or after onDestroy, so init must
     * have run first.
     */
    static public AnalyticsServerProxy getInstance(){
        if (mInstance==null) {
            ExceptionInInitializerError ex = new ExceptionInInitializerError("Using uninitialized instance of AnalyticsServerProxy");
            throw ex;
        }
        return mInstance;
    }

    /**
     * Events built afterwards carry this user, and because headers are built when a request
     * executes, batches already queued also authenticate as this user.
     */
    @Override
    public void onUserChange(UserManager userManager, String loggedInUser) {
        mLoggedInUser = loggedInUser;
    }
    
    public void startViewerSession(String viewerName){
        mViewerName = viewerName;
    }

    public void endViewerSession(){
        mViewerName = null;
    }

    public String getAnalyticsID(){
        return Platform.getPlatformAnalyticsID();
    }

    /**
     * A non-empty origin marks the start as a deep link (event_data "deep_link" plus origin); a
     * null or empty origin gives an APP_START with no event_data. origin_id is added only when
     * non-empty, whatever the origin.
     */
    public void sendAppStart(String origin, String originID) {
        EventInformation eventInfo;
        // send origin parameters if they exist
        if (origin != null && !origin.isEmpty()) {
            eventInfo = new EventInformation(EVENT_TYPE.APP_START, "deep_link");
            eventInfo.put(DBFields.ORIGIN, origin);
        } else {
            eventInfo = new EventInformation(EVENT_TYPE.APP_START);
        }

        addCommonParamaters(eventInfo);
        if (originID != null && !originID.isEmpty()) {
            eventInfo.put(DBFields.ORIGIN_ID, originID);
        }

        postEvent(eventInfo);
    }

    /**
     * Carries only the event type and the common fields.
     */
    public void sendAppStop(){
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.APP_STOP);
        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    /**
     * Thread-safe entry point for every send* method; the event joins the current batch and is
     * sent by the next flush, not immediately.
     */
    public void postEvent(EventInformation eventInformation) {
        // The log is written before client_id is added, so that id never shows up in it.
        Log.d("AnalyticsTest","Post Analytics: "+ eventInformation.toSimpleString());
        // Add the event to the current queue
        synchronized (mQueueLock) {
            // Tag the event with a unique client id
            eventInformation.put(DBFields.CLIENT_ID, UUID.randomUUID().toString());
            eventQueue.add(eventInformation);
            // Only the first event since the last flush starts the timer; events posted at 0 s, 10
            // s and 50 s all leave together when the runnable fires at about 60 s.
            if(mQueueFlushRunnable == null) {
                mQueueFlushRunnable = new Runnable() {
                    @Override
                    public void run() {
                        flushEvents();
                    }
                };
                mHandler.postDelayed(mQueueFlushRunnable, ANALYTICS_POST_INTERVAL);
            }
        }
    }

    /**
     * Target of the scheduled runnables, so a timed flush is never forced.
     */
    private void flushEvents() {
        flushEvents(false);
    }

    /**
     * With rightNow false, the flush is postponed for another interval while Platform reports no
     * analytics ID; with rightNow true, the batch is sent at once, possibly without analytics_id.
     */
    private void flushEvents(boolean rightNow) {
        // Make sure we have an analytics ID
        if (!Platform.isAnalyticsIDReady() && !rightNow) {
            Log.d(LOG_TAG_STRING, "Delaying Analytics posting until advertising id is ready...");
            synchronized (mQueueLock) {
                if(mQueueFlushRunnable != null) {
                    // The old runnable is cancelled before the new one is scheduled, so only one
                    // flush is ever pending; the queued events stay in eventQueue and go out with
                    // a later flush.
                    mHandler.removeCallbacks(mQueueFlushRunnable);
                    mQueueFlushRunnable = null;
                }

                // Try again later
                mQueueFlushRunnable = new Runnable() {
                    @Override
                    public void run() {
                        flushEvents();
                    }
                };
                mHandler.postDelayed(mQueueFlushRunnable, ANALYTICS_POST_INTERVAL);
            }
        } else {
            JSONArray eventJSONArray;
            synchronized (mQueueLock) {
                // Cancelling the pending runnable means a forced flush also stops the timer; the
                // next postEvent starts a fresh one.
                if(mQueueFlushRunnable != null) {
                    mHandler.removeCallbacks(mQueueFlushRunnable);
                    mQueueFlushRunnable = null;
                }
                // If there are no events to flush, then return
                if(eventQueue.isEmpty()) {
                    return;
                }

                // The snapshot and clear happen inside the lock, so events posted meanwhile join
                // the next batch instead of being lost or sent twice; the network work runs
                // outside the lock.
                eventJSONArray = new JSONArray(eventQueue);
                eventQueue.clear();
            }
            // Process events
            processEvents(eventJSONArray, 0);
        }
    }

    /**
     * Puts analytics_id on each element that is a JSONObject and leaves other elements as they
     * are. With no ID yet, nothing is added. Runs on every send attempt, including resends from
     * backup, and putOpt overwrites any earlier value.
     */
    private void addAnalyticsId(JSONArray eventInformation) {
        String analyticsId = Platform.getPlatformAnalyticsID();
        if(analyticsId == null) {
            return;
        }
        if(eventInformation != null) {
            int length = eventInformation.length();
            for(int i=0; i<length; i++) {
                try {
                    Object o = eventInformation.get(i);
                    if (o instanceof JSONObject) {
                        ((JSONObject)o).putOpt("analytics_id", analyticsId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * With an HTTP response, e.g. status 503, this gives "status code: 503. Error Message: "
     * followed by the error's localized message; without one it is the bare message, which may be
     * null.
     */
    private String getVolleyErrorForAnalytics(VolleyError volleyError) {
        if(volleyError.networkResponse != null) {
            String formattedError = String.format("status code: %d. Error Message: %s",
                    volleyError.networkResponse.statusCode, volleyError.getLocalizedMessage());
            return formattedError;
        }
        else {
            return volleyError.getMessage();
        }
    }

    /**
     * Sends one batch as a single POST. On success it drains the backup file; on failure it
     * appends an error event to the batch and writes the batch to the backup. The array is changed
     * in place: first by tagging, then by the error event.
     */
    private void processEvents(final JSONArray eventInformation, int maxNumRetries) {
        // Built from the URL fixed at construction; the preference is not read again here.
        String url = mSelreRelUrl + "/analytics";
        addAnalyticsId(eventInformation);
        // Without a Volley queue, the batch goes straight to the backup file untagged by any
        // attempt.
        if (mQueue !=  null) {
            JsonObjectRequestStringPost eventPost = new JsonObjectRequestStringPost(
                    Request.Method.POST, url, eventInformation.toString(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // After a success, the backup file is taken over and posted; that post's own
                    // success repeats this, so the backup drains one stored batch per successful
                    // request.
                    JSONArray queuedEventsJSONArray = getCurrentBackupWithOwnership();
                    if(queuedEventsJSONArray != null) {
                        Log.d(LOG_TAG_STRING, "Processing backup events");
                        processEvents(queuedEventsJSONArray, 0);
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            String errorMsg;
                            String errorType;

                            // Volley's NoConnectionError is a subclass of NetworkError, so it must
                            // be tested before the NetworkError branch or it would be reported
                            // under the broader type.
                            if(volleyError instanceof AuthFailureError){
                                errorType = "AuthFailureError";
                                errorMsg = errorType + ": " + getVolleyErrorForAnalytics(volleyError) + ". User: " + mLoggedInUser;
                            } else if (volleyError instanceof TimeoutError) {
                                // This branch reports the target URL instead of status details.
                                errorMsg = "TimeoutError: " + url ;
                            } else if (volleyError instanceof NoConnectionError) {
                                errorType = "NoConnectionError";
                                errorMsg = errorType + ": "+  getVolleyErrorForAnalytics(volleyError);
                            } else if (volleyError instanceof ServerError) {
                                errorType = "ServerError";
                                errorMsg = errorType + ": "+  getVolleyErrorForAnalytics(volleyError);
                            } else if (volleyError instanceof NetworkError) {
                                errorType = "NetworkError";
                                errorMsg = errorType + ": "+  getVolleyErrorForAnalytics(volleyError);
                            } else if (volleyError instanceof ParseError) {
                                errorType = "ParseError";
                                errorMsg = errorType + ": "+  getVolleyErrorForAnalytics(volleyError);
                            } else {
                                errorType = "VolleyError(Undefined)";
                                errorMsg = errorType + " - Type: " + volleyError.getClass().getSimpleName() + " -> "+ getVolleyErrorForAnalytics(volleyError);
                            }
                            // The failure becomes a CLIENT_ERROR event inside the same batch, so
                            // the stored array records why it was not delivered. Each failed
                            // attempt on a batch adds one more such event. It gets a client_id and
                            // a message, but none of the common device, user or time fields.
                            EventInformation errorEvent = new AnalyticsServerProxy.EventInformation(EVENT_TYPE.CLIENT_ERROR,
                                    "analytics");
                            errorEvent.put(DBFields.CLIENT_ID, UUID.randomUUID().toString());
                            errorEvent.put(DBFields.ERROR_MESSAGE, errorMsg);
                            try {
                                // The map is copied into a JSONObject so it matches the other
                                // elements and addAnalyticsId will tag it on resend.
                                JSONObject json = new JSONObject(errorEvent);
                                eventInformation.put(json);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.d(LOG_TAG_STRING, "Appending events to backup...");
                            // The whole batch, error event included, is merged into the file and
                            // resent after a later success, at init or at threading shutdown.
                            appendEventsBackup(eventInformation);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headerMap = new HashMap<String, String>();
                    addCustomHeadersToRequestHeaders(headerMap);
                    return headerMap;
                }
            };

            // Setup Request Policy
            eventPost.setRetryPolicy(new DefaultRetryPolicy(ANALYTICS_POST_INTERVAL, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Analytics responses are one-off, so caching is turned off.
            eventPost.setShouldCache(false);

            // Send the request
            mQueue.add(eventPost);
        } else {
            appendEventsBackup(eventInformation);
        }
    }

    /**
     * Every send* method calls this before postEvent. event_time is the moment the event is built,
     * not when it is sent.
     */
    private void addCommonParamaters(EventInformation eventInformation){
        eventInformation.put(APP_SESSION_ID, mSessionId);
        addDeviceInfoParameters(eventInformation);
        addUserInformation(eventInformation);
        addTimeInformation(eventInformation);
        addApplicationInformation(eventInformation);
    }

    /**
     * Builds the request headers: user agent from the http.agent system property, device and app
     * headers from AppInformation (the device id fills both x-device-id and x-device-serial), and
     * Basic auth from the logged-in user and the password UserManager returns for that user.
     */
    private void addCustomHeadersToRequestHeaders(Map<String, String> headerMap){
        headerMap.put("User-agent", System.getProperty("http.agent"));

        headerMap.put("x-device-id", mAppInfo.getDeviceId());
        headerMap.put("x-device-serial", mAppInfo.getDeviceId());
        headerMap.put("x-app-version", mAppInfo.getAppVersion());
        headerMap.put("x-device-platform", mAppInfo.getDevicePlatform());
        // setup auth header
        getUserToken();
        Log.i(LOG_TAG_STRING,"using basic Auth");
        String authStr = (mLoggedInUser + ":" +
                UserManager.getInstance().getUserPassword(mLoggedInUser));
        // NO_WRAP keeps the encoded "user:password" on one line; a line break inside an HTTP
        // header value would corrupt the header.
        String base64EncodedAuthStr = Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);
        headerMap.put("Authorization", "Basic " + base64EncodedAuthStr);
    }

    /**
     * Returns null when UserManager has no instance, otherwise whatever it holds for the current
     * user.
     */
    private UserManager.JSONUserAuthorizationInfo getUserToken() {
        UserManager um = UserManager.getInstance();
        if (um!=null) {
            return um.getUserToken(mLoggedInUser);
        }
        return null;
    }

    /**
     * Stamps build details from android.os.Build and a battery snapshot; it is run for every
     * event, so every event records the battery state at build time.
     */
    private void addDeviceInfoParameters(EventInformation eventInfo){
        eventInfo.put(DEVICE_ID_TAG, mAppInfo.getDeviceId());
        eventInfo.put(DEVICE_PLATFORM_TAG, mAppInfo.getDevicePlatform());
        eventInfo.put(DEVICE_OS_RELEASE_TAG, Build.VERSION.RELEASE);
        eventInfo.put(DEVICE_OS_INCREMENTAL_TAG, Build.VERSION.INCREMENTAL);
        eventInfo.put(DEVICE_MANUFACTURER_TAG, Build.MANUFACTURER);
        eventInfo.put(DEVICE_MODEL_TAG, Build.MODEL);
        eventInfo.put(DEVICE_PRODUCT_TAG, Build.PRODUCT);

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the current sticky battery broadcast without registering
        // anything, so nothing needs to be unregistered later.
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);

        // A missing extra reads as 0. The four raw values are joined as they come, e.g. level 85,
        // scale 100, temperature 312, voltage 4200 give "85,100,312,4200"; a percentage would be
        // level divided by scale.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

        eventInfo.put(DEVICE_BATTERY_LEVEL_TAG,String.format("%d,%d,%d,%d",level,scale,temperature,voltage));
    }

    /**
     * The user may be null before any onUserChange; the user_agent value is a fixed string, unlike
     * the User-agent header, which comes from a system property.
     */
    private void addUserInformation(EventInformation eventInfo){
        eventInfo.put(USER_TAG, mLoggedInUser);
        eventInfo.put(USER_AGENT_TAG, "com.selrerel.lunar.gp.daydream");
    }

    private void addApplicationInformation(EventInformation eventInfo){
        eventInfo.put(APP_VERSION_TAG, mAppInfo.getAppVersion());
    }

    private void addTimeInformation(EventInformation eventInfo){
        // Epoch milliseconds as a decimal string.
        eventInfo.put(EVENTTIME_TAG, Long.toString(System.currentTimeMillis()));
    }
    

    /**
     * Watching events are sent as EXPERIENCE with an event_data sub-type ("start" here), not with
     * the WATCHING_* constants.
     */
    public void sendWatchingStart(String contentId, String sessionId, String videoOrigin,
                                  String contentType, String videoId){
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.EXPERIENCE ,"start");
        eventInformation.put(DBFields.CONTENT_ID, contentId);
        eventInformation.put(DBFields.SESSION_ID, sessionId);
        eventInformation.put(DBFields.VIDEO_ORIGIN, videoOrigin);
        eventInformation.put(DBFields.VIDEO_ID, videoId);
        eventInformation.put(DBFields.CONTENT_TYPE, contentType);
        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }
    
    /**
     * duration goes in as given; only curPosition is converted from milliseconds to whole seconds,
     * and a negative position leaves video_time out.
     */
    public void sendWatching(String contentId, String sessionId, String videoId,
                             String contentType, long duration, long curPosition) {

        EventInformation eventInformation = new EventInformation(EVENT_TYPE.EXPERIENCE, "watching");
        eventInformation.put(DBFields.CONTENT_ID, contentId);
        eventInformation.put(DBFields.SESSION_ID, sessionId);
        eventInformation.put(DBFields.VIDEO_ID, videoId);
        eventInformation.put(DBFields.CONTENT_TYPE, contentType);
        eventInformation.put(DBFields.DURATION, Long.toString(duration));
        if (curPosition >=0) {
            // Convert from milliseconds to seconds
            float seconds = (float)curPosition/1000;
            long roundedSeconds = Math.round(seconds);
            eventInformation.put(DBFields.VIDEO_TIME, Long.toString(roundedSeconds));
        }
        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    /**
     * Every number is stored as passed, with no unit conversion, and completed becomes "true" or
     * "false".
     */
    public void sendWatchingStop(String contentId, String sessionId, String contentType,
                                 long duration, long videoTime, long timeLeft, boolean completed, String videoId ){

        EventInformation eventInformation = new EventInformation(EVENT_TYPE.EXPERIENCE, "stop");
        eventInformation.put(DBFields.CONTENT_ID, contentId);
        eventInformation.put(DBFields.SESSION_ID, sessionId);
        eventInformation.put(DBFields.CONTENT_TYPE, contentType);
        eventInformation.put(DBFields.DURATION, Long.toString(duration));
        eventInformation.put(DBFields.VIDEO_TIME, Long.toString(videoTime));
        eventInformation.put(DBFields.VIDEO_TIME_LEFT, Long.toString(timeLeft));
        eventInformation.put(DBFields.COMPLETED, Boolean.toString(completed));
        eventInformation.put(DBFields.VIDEO_ID,videoId);


        addCommonParamaters(eventInformation);
        postEvent(eventInformation);

    }


    /**
     * EXPERIENCE event with event_data "pause" and the position as given.
     */
    public void sendWatchingPause(String contentId, String sessionId, String contentType, long videoTime){
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.EXPERIENCE, "pause");
        eventInformation.put(DBFields.CONTENT_ID, contentId);
        eventInformation.put(DBFields.SESSION_ID, sessionId);
        eventInformation.put(DBFields.CONTENT_TYPE, contentType);
        eventInformation.put(DBFields.VIDEO_TIME, Long.toString(videoTime));

        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    /**
     * Same fields as sendWatchingPause, with event_data "resume".
     */
    public void sendWatchingResume(String contentId, String sessionId, String contentType, long videoTime) {
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.EXPERIENCE, "resume");
        eventInformation.put(DBFields.CONTENT_ID, contentId);
        eventInformation.put(DBFields.SESSION_ID, sessionId);
        eventInformation.put(DBFields.CONTENT_TYPE, contentType);
        eventInformation.put(DBFields.VIDEO_TIME, Long.toString(videoTime));

        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    /**
     * Records both ends of the seek as given, under video_seek_from and video_seek_to.
     */
    public void sendWatchingSeek(String contentId, String sessionId, String contentType, long videoTimeFrom, long videoTimeTo) {
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.EXPERIENCE, "seek");
        eventInformation.put(DBFields.CONTENT_ID, contentId);
        eventInformation.put(DBFields.SESSION_ID, sessionId);
        eventInformation.put(DBFields.CONTENT_TYPE, contentType);
        eventInformation.put(DBFields.SEEK_FROM, Long.toString(videoTimeFrom));
        eventInformation.put(DBFields.SEEK_TO, Long.toString(videoTimeTo));

        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    /**
     * The speed integer becomes a decimal string under video_speed.
     */
    public void sendWatchingFastForward(String contentId, String sessionId, String contentType, long videoTime, int speed) {
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.EXPERIENCE, "fast_forward");
        eventInformation.put(DBFields.CONTENT_ID, contentId);
        eventInformation.put(DBFields.SESSION_ID, sessionId);
        eventInformation.put(DBFields.CONTENT_TYPE, contentType);
        eventInformation.put(DBFields.VIDEO_TIME, Long.toString(videoTime));
        eventInformation.put(DBFields.VIDEO_SPEED, Integer.toString(speed));

        addCommonParamaters(eventInformation);
        postEvent(eventInformation);

    }

    /**
     * Same shape as sendWatchingFastForward, with event_data "rewind".
     */
    public void sendWatchingRewind(String contentId, String sessionId, String contentType, long videoTime, int speed ) {
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.EXPERIENCE, "rewind");
        eventInformation.put(DBFields.CONTENT_ID, contentId);
        eventInformation.put(DBFields.SESSION_ID, sessionId);
        eventInformation.put(DBFields.CONTENT_TYPE, contentType);
        eventInformation.put(DBFields.VIDEO_TIME, Long.toString(videoTime));
        eventInformation.put(DBFields.VIDEO_SPEED, Integer.toString(speed));

        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    /**
     * Sent as EXPERIENCE with event_data "viewswitch_change"; the VIEWSWITCH_CHANGE constant is
     * not used here.
     */
    public void sendViewswitchChange(String contentId, String sessionId, String contentType, String videoId) {
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.EXPERIENCE, "viewswitch_change");
        eventInformation.put(DBFields.CONTENT_ID, contentId);
        eventInformation.put(DBFields.SESSION_ID, sessionId);
        eventInformation.put(DBFields.CONTENT_TYPE, contentType);
        eventInformation.put(DBFields.VIDEO_ID, videoId);

        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    /**
     * contentType is used twice, as event_data and under content_type. session_id is added only
     * when non-null, while the other fields are put even when null.
     */
    public void sendExperienceType(String contentId, String sessionId, String videoOrigin, String contentType){

        EventInformation eventInformation = new EventInformation(EVENT_TYPE.EXPERIENCE, contentType);

        if(sessionId != null) {
            eventInformation.put(DBFields.SESSION_ID, sessionId);
        }
        eventInformation.put(DBFields.CONTENT_ID, contentId);
        eventInformation.put(DBFields.VIDEO_ORIGIN, videoOrigin);
        eventInformation.put(DBFields.CONTENT_TYPE, contentType);

        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    /**
     * The four download lifecycle methods differ only in event_data: "start", "stop", "complete"
     * and "delete".
     */
    public void sendDownloadStart(String contentId) {
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.DOWNLOAD, "start");
        eventInformation.put(DBFields.CONTENT_ID, contentId);
        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    public void sendDownloadStop(String contentId) {
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.DOWNLOAD, "stop");
        eventInformation.put(DBFields.CONTENT_ID, contentId);
        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    public void sendDownloadComplete(String contentId) {
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.DOWNLOAD, "complete");
        eventInformation.put(DBFields.CONTENT_ID, contentId);
        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    public void sendDownloadDelete(String contentId) {
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.DOWNLOAD, "delete");
        eventInformation.put(DBFields.CONTENT_ID, contentId);
        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    /**
     * Records which button was tapped and on which screen, under event_data "button_tap".
     */
    public void sendUIButtonTap(String buttonName, String screenName) {
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.UI_EVENT, "button_tap");
        eventInformation.put(DBFields.BUTTON_NAME, buttonName);
        eventInformation.put(DBFields.BUTTON_SCREEN, screenName);

        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    /**
     * content_id is added only when non-null, while from and to are always put.
     */
    public void sendUINavigation(String from, String to, String contentID) {
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.UI_EVENT, "navigate");
        eventInformation.put(DBFields.NAVIGATE_FROM, from);
        eventInformation.put(DBFields.NAVIGATE_TO, to);
        if (contentID!=null) {
            eventInformation.put(DBFields.CONTENT_ID, contentID);
        }
        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    /**
     * Each constant has a case; INVALID, and the fallthrough after the switch, give null, which
     * then becomes a null event_data value.
     */
    private String channelActionToString(ChannelAction action){
        switch (action){
            case CLICK:
                return "click";
            case SWIPE:
                return "swipe";
            case PAGE:
                return "page";
            case DEEP_LINK:
                return "deep_link";
            case INVALID:
                return null;
        }
        return null;
    }

    /**
     * The channel ID is stored under content_id, not channel_id, with the position as a decimal
     * string under channel_index.
     */
    public void sendChannelEvent(String channelID, int position, ChannelAction channelAction){
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.CHANNEL_SELECT, channelActionToString(channelAction));
        eventInformation.put(DBFields.CONTENT_ID, channelID);
        eventInformation.put(DBFields.CHANNEL_INDEX, Integer.toString(position));

        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    /**
     * channel_id is added only when non-null; the position goes under experience_index and the
     * index type under thumbnail_type.
     */
    public void sendExperienceSelectEvent(String experienceInstanceID, String channelID, int position, ChannelAction channelAction, String experienceIndexType){
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.EXPERIENCE_SELECT, channelActionToString(channelAction));
        eventInformation.put(DBFields.CONTENT_ID, experienceInstanceID);
        eventInformation.put(DBFields.THUMBNAIL_TYPE, experienceIndexType);
        if (channelID!=null) {
            eventInformation.put(DBFields.CHANNEL_ID, channelID);
        }
        eventInformation.put(DBFields.EXPERIENCE_INDEX, Integer.toString(position));

        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }
    
    /**
     * A DOWNLOAD event with event_data "nvm", recording the URL and the speed integer as a decimal
     * string.
     */
    public void sendNVMDownloadMetric(String url, int speed) {
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.DOWNLOAD, "nvm");
        eventInformation.put(DBFields.DOWNLOAD_PATH, url);
        eventInformation.put(DBFields.DOWNLOAD_SPEED, Integer.toString(speed));
        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    /**
     * The search term itself becomes event_data, with no other specific field.
     */
    public void sendSearchEvent(String searchTerm){
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.SEARCH, searchTerm);
        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }
    
    /**
     * The message combines the names of both codes, e.g. MEDIA_ERROR_SERVER_DIED with
     * MEDIA_ERROR_TIMED_OUT gives "SERVER_DIED: TIMED_OUT". errorCode is not put into the event.
     */
    public void sendMediaStreamErrorInfo(String uri, String errorPath, int errorCode, int what, int extra) {
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.CLIENT_ERROR, "stream");
        eventInformation.put(DBFields.CONTENT_ID, uri);
        // Build error message
        String errorMessage = String.format("%s: %s", getErrorWhat(what), getErrorExtra(extra));
        eventInformation.put(DBFields.ERROR_MESSAGE, errorMessage);
        eventInformation.put(DBFields.ERROR_PATH, errorPath);
        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }
    
    /**
     * Uses the same event_data "stream" as sendMediaStreamErrorInfo, so the two are told apart
     * only by message content.
     */
    public void sendGeneralClientError(String uri, String message, String errorPath) {
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.CLIENT_ERROR, "stream");
        eventInformation.put(DBFields.CONTENT_ID, uri);
        eventInformation.put(DBFields.ERROR_MESSAGE, message);
        eventInformation.put(DBFields.ERROR_PATH, errorPath);
        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    /**
     * timeRemaining is stored as given under video_time_left.
     */
    public void sendContinuousPlayTrigger(String videoId, String sessionId, String nextVideoId,
                                          int timeRemaining) {
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.CONTINUOUS_PLAY, "trigger");
        eventInformation.put(DBFields.CONTENT_ID, videoId);
        eventInformation.put(DBFields.SESSION_ID, sessionId);
        eventInformation.put(DBFields.NEXT_CONTENT_ID, nextVideoId);
        eventInformation.put(DBFields.VIDEO_TIME_LEFT, Integer.toString(timeRemaining));
        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    /**
     * Links the current video and session to the next ones, together with the action that launched
     * the next video.
     */
    public void sendContinuousPlayNextVideo(String videoId, String sessionId, String nextVideoId, String nextSessionId, String launchAction) {
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.CONTINUOUS_PLAY, "next_video");
        eventInformation.put(DBFields.CONTENT_ID, videoId);
        eventInformation.put(DBFields.SESSION_ID, sessionId);
        eventInformation.put(DBFields.NEXT_CONTENT_ID, nextVideoId);
        eventInformation.put(DBFields.NEXT_SESSION_ID, nextSessionId);
        eventInformation.put(DBFields.LAUNCH_ACTION, launchAction);
        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    /**
     * Records the reason the automatic next video was abandoned.
     */
    public void sendContinuousPlayCancel(String videoId, String sessionId, String nextVideoId, String cancelReason) {
        
        EventInformation eventInformation = new EventInformation(EVENT_TYPE.CONTINUOUS_PLAY, "cancel");
        eventInformation.put(DBFields.CONTENT_ID, videoId);
        eventInformation.put(DBFields.SESSION_ID, sessionId);
        eventInformation.put(DBFields.NEXT_CONTENT_ID, nextVideoId);
        eventInformation.put(DBFields.CANCEL_REASON, cancelReason);
        addCommonParamaters(eventInformation);
        postEvent(eventInformation);
    }

    /**
     * Only the two MediaPlayer "what" codes listed get a name; any other value, including vendor
     * codes, gives "UNDEFINED".
     */
    private String getErrorWhat(int what) {
        String error = "UNDEFINED";
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                error = "SERVER_DIED";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                error = "UNKNOWN";
                break;
        }
        return error;
    }

    /**
     * Maps the five MediaPlayer "extra" codes to names and anything else to "UNDEFINED".
     */
    private String getErrorExtra(int extra) {
        String error = "UNDEFINED";
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                error = "ERROR_IO";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                error = "ERROR_MALFORMED";
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                error = "NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                error = "TIMED_OUT";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                error = "UNSUPPORTED";
                break;
        }
        return error;
    }

    /**
     * A string-to-string map whose entries become the fields of one JSON object in the posted
     * array. It is an inner class, so it is built through the instance, and every value put in
     * must already be a string.
     */
    public class EventInformation extends HashMap<String, String> {
        public EventInformation(EVENT_TYPE eventType){
            setEventType(eventType);
        }

        /**
         * Adds event_data even when the value is null, so the key is present with a null value.
         */
        public EventInformation(EVENT_TYPE eventType, String event_data){
            setEventType(eventType);
            put(EVENT_DATA, event_data);
        }

        /**
         * Overwrites any earlier event_type. Each enum constant has a case, and several wire
         * strings differ from the constant names: PAGE_NAVIGATION gives "page", EXPERIENCE gives
         * "experience_event" and SEARCH gives "search_event".
         */
        public void setEventType(EVENT_TYPE eventType){

            switch (eventType) {

                case APP_START:
                    put(EVENT_TYPE_TAG, "app_start");
                    break;
                case APP_STOP:
                    put(EVENT_TYPE_TAG, "app_stop");
                    break;
                case DOWNLOADING_START:
                    put(EVENT_TYPE_TAG, "downloading_start");
                    break;
                case DOWNLOADING_STOP:
                    put(EVENT_TYPE_TAG, "downloading_stop");
                    break;
                case WATCHING_START:
                    put(EVENT_TYPE_TAG, "watching_start");
                    break;
                case WATCHING:
                    put(EVENT_TYPE_TAG, "watching");
                    break;
                case WATCHING_STOP:
                    put(EVENT_TYPE_TAG, "watching_stop");
                    break;
                case VIEWSWITCH_CHANGE:
                    put(EVENT_TYPE_TAG, "viewswitch_change");
                    break;
                case SHOW_STATSVIEW:
                    put(EVENT_TYPE_TAG, "show_statsview");
                    break;
                case STREAM_UP:
                    put(EVENT_TYPE_TAG, "stream_up");
                    break;
                case STREAM_PAUSE:
                    put(EVENT_TYPE_TAG, "stream_pause");
                    break;
                case STREAM_DOWN:
                    put(EVENT_TYPE_TAG, "stream_down");
                    break;
                case PAGE_NAVIGATION:
                    put(EVENT_TYPE_TAG, "page");
                    break;
                case UI_EVENT:
                    put(EVENT_TYPE_TAG, "ui_event");
                    break;
                case CHANNEL_SELECT:
                    put(EVENT_TYPE_TAG, "channel_select");
                    break;
                case CLIENT_ERROR:
                    put(EVENT_TYPE_TAG, "client_error");
                    break;
                case EXPERIENCE:
                    put(EVENT_TYPE_TAG, "experience_event");
                    break;
                case DOWNLOAD:
                    put(EVENT_TYPE_TAG, "download");
                    break;
                case EXPERIENCE_SELECT:
                    put(EVENT_TYPE_TAG, "experience_select");
                    break;
                case SEARCH:
                    put(EVENT_TYPE_TAG, "search_event");
                    break;
                case CONTINUOUS_PLAY:
                    put(EVENT_TYPE_TAG, "continuous_play");
                    break;

                default:
                    break;
            }
        }

        /**
         * Builds a log-friendly copy that drops the shared session, device, location, user,
         * version and time fields, keeping only event type, event_data, client_id and
         * event-specific fields; the event itself is not changed.
         */
        public String toSimpleString(){
            HashMap simpleMap = new HashMap();

            Set<Entry<String, String>> entrySet = entrySet();
            for (Entry me : entrySet) {

                switch ((String) me.getKey()){
                    case APP_SESSION_ID:
                    case DEVICE_ID_TAG:
                    case DEVICE_PLATFORM_TAG:
                    case DEVICE_OS_RELEASE_TAG:
                    case DEVICE_OS_INCREMENTAL_TAG:
                    case DEVICE_MANUFACTURER_TAG:
                    case DEVICE_MODEL_TAG:
                    case DEVICE_PRODUCT_TAG:
                    case DEVICE_BATTERY_LEVEL_TAG:
                    case LOCATION_TAG:
                    case USER_TAG:
                    case USER_AGENT_TAG:
                    case APP_VERSION_TAG:
                    case EVENTTIME_TAG:
                        break;
                    default:
                        simpleMap.put(me.getKey(), me.getValue());
                        break;
                }
            }
            return simpleMap.toString();
        }
    }

    // Posts a string payload and parses the response as a JSON object.
    private class JsonObjectRequestStringPost extends JsonRequest<JSONObject>{
        /**
         * The body is passed as an already-serialized string, so the JSONArray batch can be sent
         * where JsonObjectRequest would need a JSONObject.
         */
        public JsonObjectRequestStringPost(int method, String url, String jsonRequest,
                                           Response.Listener<JSONObject> listener,
                                           Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        /**
         * Decodes the body with the charset from the response headers, defaulting to UTF-8, and
         * requires a JSON object. An empty or non-object body becomes a ParseError, which goes to
         * the error listener and backs the batch up.
         */
        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                return Response.success(new JSONObject(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }

    }

    /**
     * Merges the new events after any stored ones and rewrites the file with the result. If the
     * stored file cannot be read or parsed, getCurrentBackup gives null and the file is rewritten
     * with only the new events.
     */
    private void appendEventsBackup(final JSONArray newArray) {
       synchronized (mEventBackupLock) {
           JSONArray events = newArray;
           JSONArray backup = getCurrentBackup();
           if (backup != null) {
               try {
                   // When appending fails partway, events is still the original new array, so only
                   // the new events are written.
                   int length = newArray.length();
                   for (int i = 0; i < length; i++) {
                       backup.put(newArray.get(i));
                   }
                   events = backup;
               } catch (JSONException e) {
                   Log.e(LOG_TAG_STRING, "Error: Failed to parse current analytics backup");
                   e.printStackTrace();
               }
           }

           File file = new File(mContext.getFilesDir(), ANALYTICS_BACKUP_FILE);
           FileOutputStream outputStream = null;
           try {
               // FileOutputStream without append truncates, so the file always holds exactly one
               // JSON array.
               outputStream = new FileOutputStream(file);
               outputStream.write(events.toString().getBytes());
           } catch (IOException e) {
               Log.e(LOG_TAG_STRING, "Error: Writing analytics backup failed");
               e.printStackTrace();
           } finally {
               if (outputStream != null) {
                   try {
                       outputStream.close();
                   } catch (IOException e) {
                       e.printStackTrace();
                   }
               }
           }
       }
    }

    /**
     * Returns null when the file is absent, unreadable or not a JSON array. It takes no lock, so
     * callers hold mEventBackupLock.
     */
    private JSONArray getCurrentBackup() {
        File backupFile = new File(mContext.getFilesDir(), ANALYTICS_BACKUP_FILE);
        if(backupFile.exists()) {
            BufferedReader fileReader = null;
            try {
                fileReader = new BufferedReader(new FileReader(backupFile));
                String line;
                StringBuilder text = new StringBuilder();

                while ((line = fileReader.readLine()) != null) {
                    text.append(line);
                    // Lines are rejoined with newlines; JSON ignores the added whitespace, so the
                    // parse matches the written text.
                    text.append('\n');
                }

                return new JSONArray(text.toString());
            } catch(IOException e) {
                Log.e(LOG_TAG_STRING, "Error: Failed to read current analytics backup");
                e.printStackTrace();
            } catch(JSONException e) {
                Log.e(LOG_TAG_STRING, "Error: Failed to parse current analytics backup");
                e.printStackTrace();
            } finally {
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reading and deleting under one lock means a batch can be claimed by only one caller, so it
     * is not sent twice. When the delete fails, null is returned and the events stay on disk for a
     * later attempt instead of being sent while still stored.
     */
    private JSONArray getCurrentBackupWithOwnership() {
        synchronized (mEventBackupLock) {
            JSONArray current = getCurrentBackup();
            if (current != null) {
                //Clear the current backup so we can own it
                File backupFile = new File(mContext.getFilesDir(), ANALYTICS_BACKUP_FILE);
                if (!backupFile.delete()) {
                    Log.e(LOG_TAG_STRING, "Error: Failed to delete the analytics file");
                    current = null;
                }
            }
            return current;
        }
    }
}
