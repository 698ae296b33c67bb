/*
 * A singleton Volley client for the SelreRel server's REST API, turning each public call into one
 * queued HTTP request whose JSON reply reaches a caller's callback. A caller runs init once, then
 * uses getInstance to reach the shared instance, which returns null before init and after
 * onDestroy. Each fetch builds its URL from a lazily resolved base URL plus sorted query
 * parameters, parses the reply with ExperienceFactory's Gson into Experience objects, and passes
 * it to an On...Result interface. Headers carrying device data and Basic credentials from
 * UserManager are added as the request is sent. addRequestToQueue and the two static shutdown
 * methods share mDestroyLock, so no request joins a queue that has been stopped.
 */
package com.selrerel.serverapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.selrerel.androidclient.R;
import com.selrerel.serverapi.serialization.ExperienceFactory;
import com.selrerel.serverapi.serialization.ResultMetadata;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/// API client for the SelreRel server.
public class SelreRelServerProxy {

    /**
     * Key in the preference file named by R.string.preference_file_key; when it holds a value,
     * initServerURL uses it instead of the R.string.nextvrserver default.
     */
    public static final String SERVER_URL_OVERRIDE_PREF = "server_proxy_url";

    /**
     * Callback structure for method calls that invoke a call to the SelreRel server API.
     */
    public interface OnExperienceArrayResult {
        /**
         * Success. Received Experiences and paging info from the server.
         */
        void onResult(Experience[] experiences, ResultMetadata metadata);

        /**
         * Generic error. This could be a server error or connectivity error. Treat similar to a
         * null parameter success result
         */
        void onError();
    }

    /**
     * Callback for experience search
     */
    public interface OnExperienceSearchArrayResult {
        /**
         * Success. Received Experiences from the server.
         */
        void onResult(Experience[] experiences);

        /**
         * Generic error. This could be a server error or connectivity error. Treat similar to a
         * null parameter success result
         */
        void onError();
    }



    /**
     * Callback structure for retrieving an individual experience object.
     */
    public interface OnExperienceResult {
        /**
         * Success. metadata will be null.
         */
        void onResult(Experience experience, ResultMetadata metadata);

        /**
         * Generic error. This could be a server error or connectivity error. Treat similar to a
         * null parameter success result
         */
        void onError();
    }

    /**
     * Filled by ExperienceFactory's Gson straight from the /version response body in
     * getServerApiVersionInformation; the class is non-static, so each instance is tied to an
     * outer proxy.
     */
    public class VersionCheckData {
        public String apiVersion;
        public String clientApiVersion;
        public boolean update;
        public boolean required;
        public String message;
    }

    /**
     * Callback structure for retrieving the server version check information.
     */
    public interface OnVersionCheckResult {
        /**
         * Success.
         */
        void onResult(VersionCheckData versionCheckData);

        /**
         * Generic error. This could be a server error or connectivity error. Treat similar to a
         * null parameter success result
         */
        void onError();
    }

    private static final String TAG = "SelreRelServerProxy";

    /**
     * Stays null until the first getSelreRelUrl call, then holds that base URL for the rest of
     * this instance's life, so later edits to the override preference take effect only on a new
     * instance.
     */
    private String mServerUrl = null;
    /**
     * The application context, taken in the constructor, so the singleton does not keep an
     * Activity alive; onDestroy sets it to null.
     */
    private Context mContext = null;
    /**
     * Supplies the device id, app version and platform for every request's headers in
     * addCustomHeadersToRequestHeaders.
     */
    private AppInformation mAppInfo = null;

    /**
     * Created in the constructor, stopped by onThreadingShutdown and released by onDestroy; it is
     * only touched under mDestroyLock when requests are added.
     */
    private RequestQueue mQueue;
    /**
     * Guards mDestroyed and every queue add or shutdown, so a request can't slip into the queue
     * while it is being cancelled and stopped.
     */
    private final Object mDestroyLock = new Object();
    /**
     * Once set by either shutdown method it is never cleared on this instance, and from then on
     * addRequestToQueue drops every request without calling any callback.
     */
    private boolean mDestroyed = false;

    private String mSupportedApiVersion;

    /**
     * The shared instance: null until init runs and again after onDestroy, so callers of
     * getInstance must handle null.
     */
    private static SelreRelServerProxy mInstance = null;


    /**
     * Private so that init is the only way in; the Volley queue starts here, so network threads
     * exist from the first init call onward.
     */
    private SelreRelServerProxy(Context context, AppInformation appInfo) {
        mContext = context.getApplicationContext();
        mAppInfo = appInfo;
        mQueue = Volley.newRequestQueue(mContext);

        final Resources res = context.getResources();
        mSupportedApiVersion = res.getString(R.string.clientApiVersion);
    }

    /**
     * Only the first call builds the instance; later calls are ignored, even with a different
     * context or AppInformation, until onDestroy clears the singleton.
     */
    public static void init(Context context, AppInformation appInf) {
        if (mInstance == null) {
            mInstance = new SelreRelServerProxy(context, appInf);
        }
    }

    /**
     * Cancels the pending requests and stops the queue but keeps the singleton, so getInstance
     * still returns it and every later request is dropped quietly in addRequestToQueue.
     */
    public static void onThreadingShutdown() {
        if(mInstance != null){
            synchronized (mInstance.mDestroyLock) {
                mInstance.mDestroyed = true;

                // stop all requests that are from this object
                mInstance.mQueue.cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        // An identity comparison against the singleton, matching the setTag(this)
                        // call in addRequestToQueue.
                        return request.getTag() == mInstance;
                    }
                });

                // Stopping after cancelling halts the dispatcher threads, so no more callbacks are
                // delivered for this queue.
                mInstance.mQueue.stop();
            }
        }
    }

    /**
     * Marks the instance destroyed and drops its context and queue, then clears the singleton so a
     * later init builds a new instance from scratch.
     */
    public static void onDestroy() {
        if(mInstance != null){
            synchronized (mInstance.mDestroyLock) {
                mInstance.mDestroyed = true;
                mInstance.mContext = null;
                mInstance.mQueue = null;
            }
        }
        // Cleared after the lock is released; from here on getInstance returns null until init is
        // called again.
        mInstance = null;
    }

    /**
     * Returns null before init and after onDestroy.
     */
    public static SelreRelServerProxy getInstance() {
        return mInstance;
    }

    private final String LOG_TAG_STRING = "SelreRelServerProxy";

    /**
     * Resolves the base URL on first use, preferring the override preference and falling back to
     * the bundled resource string. The result is cached in mServerUrl.
     */
    private void initServerURL() {
        if (mServerUrl == null) {
            // Reads the private preference file named by the resource string, not the default
            // shared preferences that refreshGcmToken writes to.
            mServerUrl = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE).getString(SERVER_URL_OVERRIDE_PREF, null);
            if (mServerUrl == null) {
                // Only reached when the override key is absent, so a stored value always wins over
                // the bundled default.
                mServerUrl = mContext.getString(R.string.nextvrserver);
            }
        }
    }

    /**
     * Every endpoint URL begins with this value, which needs mContext, so the instance must not
     * have been through onDestroy.
     */
    private String getSelreRelUrl() {
        initServerURL();
        return mServerUrl;
    }

    /**
     * Gets a list of Channel objects (AKA Collections on the server).
     * The results are deserialized as ChannelExperience objects.
     *
     * @param start  The starting index to be fetched. -1 allows the server to use its default
     *               values
     * @param count  The number of items to fetched. -1 allows the server to use its default value
     * @param load   Server specific options to query for the subobjects. See server docs for
     *               details. This can be used to enable additional data to be returned for child
     *               items but may result in extra work on the server.
     * @param client Callback structure to handle server responses.
     */
    public void getChannels(int start, int count, String load, final OnExperienceArrayResult client) {
        // The reserved "_main" collection lists the channels themselves, so the items are
        // deserialized as ChannelExperience rather than plain Experience.
        getExperiences("_main", start, count, load, client, ChannelExperience[].class);
    }

    /**
     * Lists the items inside one channel. channelSlug is appended to the path as given, and load
     * must not be null, since getExperiences calls its length.
     */
    public void getChannelExperiences(String channelSlug, int start, int count, String load, final OnExperienceArrayResult client) {
        getExperiences(channelSlug, start, count, load, client, Experience[].class);
    }

    /**
     * Appends each entry as key=value, with "?" before the first and "&" before the rest, in the
     * map's iteration order; with a TreeMap that order is alphabetical by key. For example
     * {start=0, count=20, skipEmptyChannel=1} gives "?count=20&skipEmptyChannel=1&start=0", and an
     * empty map returns serverStringUrl unchanged.
     */
    private String buildUrlString( String serverStringUrl, Map<String, Object> params){
        boolean first = true;
        String stringUrl = serverStringUrl;

        for(String key: params.keySet()){
            // Values are turned into text with toString and appended as they are, so a null value
            // throws, and any escaping has to be done by the caller.
            String paramVal = params.get(key).toString();
            if(first){
                stringUrl += "?";
                first = false;
            }
            else{
                stringUrl += "&";
            }

            stringUrl += key + "=" + paramVal;
        }

        return stringUrl;
    }

    /**
     * Shared by getChannels and getChannelExperiences. It builds /channels/{collection} with
     * optional paging, then parses the "meta" object and the "result" array of the reply into
     * resultType, which must be an array type of Experience or one of its subclasses.
     */
    private void getExperiences(String collection,
                                int start, int count, String load,
                                final OnExperienceArrayResult client,
                                final Class resultType) {
        final String serverStringUrl = getSelreRelUrl() + "/channels/" + collection;
        final TreeMap<String, Object> params = new TreeMap<>();

        // Sent on every channel listing; it is the only parameter that is never left out.
        params.put("skipEmptyChannel", 1);

        // A value of -1 for start or count leaves that parameter out so the server applies its
        // default; any other value, including 0, is sent.
        if (start != -1) {
            params.put("start", start);
        }

        if (count != -1) {
            params.put("count", count);
        }

        // An empty load string leaves the parameter out; a null one throws here before any request
        // is built.
        if (load.length() > 0) {
            params.put("load", load);
        }

        final String stringUrl = buildUrlString(serverStringUrl, params);

        StringRequest req = new StringRequest(stringUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            // The reply must be a JSON object with "meta" and "result" members; a
                            // non-object root makes getAsJsonObject throw, and the catch below
                            // turns that into onError.
                            JsonElement root = new JsonParser().parse(json);
                            ResultMetadata meta = ExperienceFactory.getInstance().getGson().fromJson(root.getAsJsonObject().get("meta"), ResultMetadata.class);
                            // The cast is safe only because both callers pass an array class whose
                            // element type extends Experience.
                            Experience[] experiences = (Experience[]) ExperienceFactory.getInstance().getGson().fromJson(root.getAsJsonObject().get("result"), resultType);
                            // Any exception in this block, including one thrown from the caller's
                            // onResult, ends up in onError.
                            client.onResult(experiences, meta);
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                            e.printStackTrace();
                            client.onError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures reach only onError; timeouts are also reported
                        // through handleErrorAnalytics.
                        System.out.printf(error.toString());
                        client.onError();
                        handleErrorAnalytics(error, stringUrl);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        final String userName = UserManager.getInstance().getLoggedInUser();
                        final String password = UserManager.getInstance().getUserPassword(userName);
                        final UserManager.JSONUserAuthorizationInfo token = UserManager.getInstance().getUserToken(userName);
                        addCustomHeadersToRequestHeaders(headers, userName, password, token);
                        return headers;
                    }
                };
        // The request is dropped silently if a shutdown has already run.
        addRequestToQueue(req);
    }


    /**
     * Gets the page of Experiences from the server that contains the given slug.
     *
     * @param collection The collection to browse.
     * @param count      The number of items to be returned. -1 allows the server to use its default.
     * @param load       Server specific options to query for the subobjects. See server docs for
     *                   details. This can be used to enable additional data to be returned for child
     *                   items but may result in extra work on the server.
     * @param id         ID of the Experience/Collection for which you want to get the containing page.
     * @param client     Callback structure to handle server responses.
     */
    public void getChannelsPageContainingSlug(String collection, int count, String load, String id,
                                              final OnExperienceArrayResult client) {
        // Asks the server for the page of the collection that holds the item with the given slug;
        // start is never sent, so the server chooses the page, and only count, load and slug shape
        // the query.
        final String serverStringUrl = getSelreRelUrl() + "/channels/" + collection;
        final TreeMap<String, Object> params = new TreeMap<>();

        //TODO might want to get rid of this line below
        params.put("skipEmptyChannel", 1);

        if (count != -1) {
            params.put("count", count);
        }

        if (load.length() > 0) {
            params.put("load", load);
        }

        // An empty id leaves out the slug parameter, which turns this into an ordinary first-page
        // listing; load and id must not be null.
        if (id.length() > 0) {
            params.put("slug", id);
        }

        final String stringUrl = buildUrlString(serverStringUrl, params);

        StringRequest req = new StringRequest(stringUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            JsonElement root = new JsonParser().parse(json);
                            ResultMetadata meta = ExperienceFactory.getInstance().getGson().fromJson(root.getAsJsonObject().get("meta"), ResultMetadata.class);
                            // The items are always deserialized as ChannelExperience, whatever
                            // collection is named.
                            Experience[] experiences = ExperienceFactory.getInstance().getGson().fromJson(root.getAsJsonObject().get("result"), ChannelExperience[].class);
                            client.onResult(experiences, meta);
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                            e.printStackTrace();
                            client.onError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.printf(error.toString());
                        client.onError();
                        handleErrorAnalytics(error, stringUrl);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        final String userName = UserManager.getInstance().getLoggedInUser();
                        final String password = UserManager.getInstance().getUserPassword(userName);
                        final UserManager.JSONUserAuthorizationInfo token = UserManager.getInstance().getUserToken(userName);
                        addCustomHeadersToRequestHeaders(headers, userName, password, token);
                        return headers;
                    }
                };
        addRequestToQueue(req);
    }

    /**
     * Fills headers in place with the device, app and platform headers and, when a username and
     * password are both present, a Basic Authorization header. If AnalyticsServerProxy can't be
     * obtained it returns with the map empty, and the request is then sent without any of these
     * headers.
     */
    private void addCustomHeadersToRequestHeaders(final Map<String, String> headers, String username, String password, UserManager.JSONUserAuthorizationInfo token) {
        AnalyticsServerProxy analyticsServer = null;
        try {
            // getInstance may throw, which is why the call is wrapped; a thrown exception counts
            // the same as a null result.
            analyticsServer = AnalyticsServerProxy.getInstance();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }

        if (analyticsServer == null) {
            Log.e(TAG, "AnalyticsServerProxy not available. Skipping network request...");
            return;
        }

        final String deviceId = mAppInfo.getDeviceId();

        // The platform's http.agent system property becomes the User-agent.
        headers.put("User-agent", System.getProperty("http.agent"));
        // The same device id is sent under both the id and the serial header.
        headers.put("x-device-id", deviceId);
        headers.put("x-device-serial", deviceId);
        headers.put("x-app-version", mAppInfo.getAppVersion());
        // The client API version comes from resources, the same string the constructor reads.
        headers.put("x-client-api", mContext.getString(R.string.clientApiVersion));
        headers.put("x-device-platform", mAppInfo.getDevicePlatform());
        // Both parts are needed; when no user is logged in, or no password is stored, no
        // Authorization header is sent.
        if ((username != null) && (password != null)) {
            Log.i(TAG, "using basic Auth");
            String userpassword = username + ":" + password;
            // NO_WRAP keeps the encoded value on a single header line. For example "a:b" encodes
            // to "YTpi", which gives the header "Basic YTpi".
            String encodedAuthorization = Base64.encodeToString(userpassword.getBytes(),
                    Base64.NO_WRAP);
            headers.put("Authorization",
                          "Basic " + encodedAuthorization);
        }
    }

    /**
     * Given an escaped query string, search experiences for that string.
     *
     * @param queryStr
     * @param client
     */
    public Request getExperienceSearch(String queryStr, final OnExperienceSearchArrayResult client) {
        // Returns the Request so the caller can cancel a search that is no longer needed; the
        // reply is expected to be a top-level JSON array rather than the meta/result object.
        final String serverStringUrl = getSelreRelUrl() + "/contents-search";
        final TreeMap<String, Object> params = new TreeMap<>();
        // buildUrlString adds the query as it is, with no escaping.
        params.put("query", queryStr);

        final String stringUrl = buildUrlString(serverStringUrl, params);

        StringRequest req = new StringRequest(stringUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            JsonElement root = new JsonParser().parse(json);
                            // A reply that isn't an array makes getAsJsonArray throw, which ends
                            // in onError.
                            Experience[] experiences = ExperienceFactory.getInstance().getGson().fromJson(root.getAsJsonArray(), Experience[].class);
                            client.onResult(experiences);
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                            e.printStackTrace();
                            client.onError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.printf(error.toString());
                        client.onError();
                        handleErrorAnalytics(error, stringUrl);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        final String userName = UserManager.getInstance().getLoggedInUser();
                        final String password = UserManager.getInstance().getUserPassword(userName);
                        final UserManager.JSONUserAuthorizationInfo token = UserManager.getInstance().getUserToken(userName);
                        addCustomHeadersToRequestHeaders(headers, userName, password, token);
                        return headers;
                    }
                };
        addRequestToQueue(req);
        return req;
    }


    /**
     * Given a slug, fetch an experience object.
     *
     * @param id
     * @param client
     */
    public Request getExperience(String id, final OnExperienceResult client) {
        // Fetches one item from /contents/{id}, with id appended as given. A literal null reply is
        // replaced by an empty object, so the caller gets whatever Experience the factory's Gson
        // builds from {} rather than an error.
        final String stringUrl = getSelreRelUrl() + "/contents/" + id;

        StringRequest req = new StringRequest(stringUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            // Without this, "null" would parse to a JSON null and getAsJsonObject
                            // would throw, which would reach onError.
                            if ("null".contentEquals(json)) {
                                json = "{}";
                            }

                            JsonElement root = new JsonParser().parse(json);
                            Experience experience = ExperienceFactory.getInstance().getGson().fromJson(root.getAsJsonObject(), Experience.class);
                            // Single-item replies carry no paging data, so metadata is always null
                            // here.
                            client.onResult(experience, null);
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                            e.printStackTrace();
                            client.onError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.printf(error.toString());
                        client.onError();
                        handleErrorAnalytics(error, stringUrl);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        final String userName = UserManager.getInstance().getLoggedInUser();
                        final String password = UserManager.getInstance().getUserPassword(userName);
                        final UserManager.JSONUserAuthorizationInfo token = UserManager.getInstance().getUserToken(userName);
                        addCustomHeadersToRequestHeaders(headers, userName, password, token);
                        return headers;
                    }
                };
        addRequestToQueue(req);
        return req;
    }


    /**
     * Display text and creation time for the current promotion, copied from the first element of
     * the promoted-contents array; it implements Serializable so it can go through Java
     * serialization.
     */
    public static class PromoData implements Serializable{
        public String subText;
        public String paragraphText;
        public String cancelText;
        public String buttonText;

        /**
         * Left null when the reply has no promoCreatedTime or it fails to parse.
         */
        public Date createdTime;
    }

    /**
     * Callback for the promoted experience request.
     */
    public interface OnPromoExperienceResult {
        /**
         * Success.
         * null promoExperience means that no promoted experience is available.
         */
        void onResult(Experience promoExperience, PromoData promoData);

        /**
         * Generic error. This could be a server error or connectivity error. Treat similar to a
         * null parameter success result
         */
        void onError();
    }

    /**
     * Fetches /promoted/contents and reports at most one promotion: the first array element
     * becomes both the Experience and its PromoData, and an empty or null reply gives
     * onResult(null, null).
     */
    public Request getPromotedExperiences(final OnPromoExperienceResult client) {
        final String serverStringUrl = getSelreRelUrl() + "/promoted/contents";
        final TreeMap<String, Object> params = new TreeMap<>();
        // The parameter map is empty, so the URL is the endpoint alone.
        final String stringUrl = buildUrlString(serverStringUrl, params);

        StringRequest req = new StringRequest(stringUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            // A literal null reply is treated as an empty array, so it goes down
                            // the no-promotion branch rather than the error branch.
                            if( "null".contentEquals(json) ){
                                json = "[]";
                            }

                            JsonElement rootElement = new JsonParser().parse(json);
                            // only the first promo is used
                            final JsonArray result = rootElement.getAsJsonArray();
                            // The whole array is deserialized, but only index 0 is passed on.
                            Experience[] promoExperiences = ExperienceFactory.getInstance().getGson().fromJson(result, Experience[].class);
                            if( promoExperiences.length > 0 ){
                                // The promotion text sits on the same JSON object as the
                                // experience, so it is read from the raw element rather than the
                                // deserialized Experience.
                                JsonObject promotionMetaData = result.get(0).getAsJsonObject();
                                PromoData promoData = new PromoData();
                                // Each of these four keys is required; a missing one makes get
                                // return null, and the call on it throws, which reaches onError
                                // rather than onResult.
                                promoData.subText = promotionMetaData.get("promoSubText").getAsString();
                                promoData.cancelText = promotionMetaData.get("promoCancelText").getAsString();
                                promoData.buttonText = promotionMetaData.get("promoButtonText").getAsString();
                                promoData.paragraphText = promotionMetaData.get("promoParagraphText").getAsString();
                                // This try is separate so that a missing or badly formed date
                                // still lets the promotion through.
                                try {
                                    String dateString = promotionMetaData.get("promoCreatedTime").getAsString();
                                    // The quoted 'Z' is matched as a literal character, so the
                                    // time is read in the formatter's default time zone.
                                    SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                    promoData.createdTime = dateTimeFormatter.parse(dateString);
                                }
                                catch ( Exception e ){
                                    // it's ok for there to be no date
                                }

                                client.onResult(promoExperiences[0], promoData); // only 1 promo at a time
                            }
                            else{
                                // A null experience means no promotion is available, not a
                                // failure.
                                client.onResult(null, null);
                            }
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                            e.printStackTrace();
                            client.onError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.printf(error.toString());
                        client.onError();
                        handleErrorAnalytics(error, stringUrl);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        final String userName = UserManager.getInstance().getLoggedInUser();
                        final String password = UserManager.getInstance().getUserPassword(userName);
                        final UserManager.JSONUserAuthorizationInfo token = UserManager.getInstance().getUserToken(userName);
                        addCustomHeadersToRequestHeaders(headers, userName, password, token);
                        return headers;
                    }
                };
        addRequestToQueue(req);
        return req;
    }


    /**
     * Given a slug, fetch an experience object.
     *
     * @param id
     * @param client
     */
    public Request getExperienceBySlug(String id, final OnExperienceResult client) {
        // Uses the same /contents/{id} endpoint as getExperience, but without the null-reply
        // substitution: a literal null reply makes getAsJsonObject throw and the caller gets
        // onError.
        final String stringUrl = getSelreRelUrl() + "/contents/" + id;

        StringRequest req = new StringRequest(stringUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            JsonElement root = new JsonParser().parse(json);
                            Experience experiences = ExperienceFactory.getInstance().getGson().fromJson(root.getAsJsonObject(), Experience.class);
                            client.onResult(experiences, null);
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                            e.printStackTrace();
                            client.onError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.printf(error.toString());
                        client.onError();
                        handleErrorAnalytics(error, stringUrl);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        final String userName = UserManager.getInstance().getLoggedInUser();
                        final String password = UserManager.getInstance().getUserPassword(userName);
                        final UserManager.JSONUserAuthorizationInfo token = UserManager.getInstance().getUserToken(userName);
                        addCustomHeadersToRequestHeaders(headers, userName, password, token);
                        return headers;
                    }
                };
        addRequestToQueue(req);
        return req;
    }


    /**
     * Given a token register it with the server.
     *
     * @param token
     */
    public Request refreshGcmToken(final String token) {
        // POSTs {"gcm_token": token} to /push/register. The outcome is only logged and, on
        // success, recorded in preferences; no caller callback exists, and the Request is returned
        // for cancellation.
        final String stringUrl = getSelreRelUrl() + "/push/register";

        StringRequest req = new StringRequest(Request.Method.POST, stringUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            JsonElement root = new JsonParser().parse(json);
                            // check to see it was successful
                            final JsonElement successElement = root.getAsJsonObject().get("success");
                            final JsonElement statusElement = root.getAsJsonObject().get("status");

                            // Either a true "success" or a "status" equal to "OK" counts as
                            // success. If "success" is present but false, the status check still
                            // gets a chance.
                            if (((successElement != null) && (successElement.getAsBoolean())) ||
                                ((statusElement != null) && (statusElement.getAsString() != null) && (statusElement.getAsString().contentEquals("OK")))) {
                                // if it was, mark that we've sent the token
                                Log.d(TAG, "Successfully refreshed token");
                                // This is the default shared preferences, a different store from
                                // the one holding SERVER_URL_OVERRIDE_PREF.
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                                // apply writes in the background; the stored token records the
                                // last value the server accepted.
                                pref.edit().putString("sentTokenToServer_v2", token).apply();
                            }
                            else {
                                Log.d(TAG, "Failed to refreshed token");
                            }
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "error message " + error.getMessage());
                        Log.d(TAG, error.toString());

                        // Only timeouts lead to an analytics report; other errors are just logged.
                        handleErrorAnalytics(error, stringUrl);
                    }
                })
            {
                    @Override
                    public Map<String, String> getHeaders () {
                        Map<String, String> headers = new HashMap<String, String>();
                        final String userName = UserManager.getInstance().getLoggedInUser();
                        final String password = UserManager.getInstance().getUserPassword(userName);
                        final UserManager.JSONUserAuthorizationInfo authToken = UserManager.getInstance().getUserToken(userName);
                        addCustomHeadersToRequestHeaders(headers, userName, password, authToken);
                        return headers;
                    }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    if(response.statusCode != 200){
                        Log.d("DEBUGGGG", new String(response.data));
                    }
                    return super.parseNetworkResponse(response);
                }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        JsonObject jsonBody = new JsonObject();
                        jsonBody.addProperty("gcm_token", token);

                        try {
                            return jsonBody.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // Reached only if UTF-8 encoding throws, in which case Volley sends no
                        // body.
                        return null;
                    }

                    @Override
                    public String getBodyContentType () {
                        // Tells the server the body is JSON, overriding StringRequest's default
                        // form content type.
                        return "application/json; charset=UTF-8";
                    }

            };

        addRequestToQueue(req);
        return req;
    }

    /**
     * Unregister
     *
     * @param token
     */
    public Request unregisterPush(final String token) {
        // POSTs the same {"gcm_token": token} body to /push/unregister; the result is only logged,
        // and the stored sent-token preference is not touched.
        final String stringUrl = getSelreRelUrl() + "/push/unregister";

        StringRequest req = new StringRequest(Request.Method.POST, stringUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            JsonElement root = new JsonParser().parse(json);
                            // check to see it was successful
                            final JsonElement successElement = root.getAsJsonObject().get("success");
                            final JsonElement statusElement = root.getAsJsonObject().get("status");

                            // Applies the same success rule as refreshGcmToken: a true "success"
                            // or a "status" of "OK".
                            if(((successElement != null) && (successElement.getAsBoolean())) ||
                                ((statusElement != null) && (statusElement.getAsString() != null) && (statusElement.getAsString().contentEquals("OK")))) {
                                Log.d(TAG,"Successfully deregistered token");
                            }
                            else {
                                Log.d(TAG, "Failed to deregister token");
                            }
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG,"error message " + error.getMessage());
                        Log.d(TAG, error.toString());

                        handleErrorAnalytics(error, stringUrl);
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders () {
                Map<String, String> headers = new HashMap<String, String>();
                final String userName = UserManager.getInstance().getLoggedInUser();
                final String password = UserManager.getInstance().getUserPassword(userName);
                final UserManager.JSONUserAuthorizationInfo authToken = UserManager.getInstance().getUserToken(userName);
                addCustomHeadersToRequestHeaders(headers, userName, password, authToken);
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Unlike the register request, this logs the status and body of every response it
                // parses.
                Log.d(TAG, response.statusCode + " " + new String(response.data));
                if(response.statusCode != 200){
                    Log.d(TAG, new String(response.data));
                }
                return super.parseNetworkResponse(response);
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                JsonObject jsonBody = new JsonObject();
                jsonBody.addProperty("gcm_token", token);

                try {
                    return jsonBody.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            public String getBodyContentType () {
                return "application/json; charset=UTF-8";
            }

        };

        addRequestToQueue(req);
        return req;
    }

    /**
     * Adds onAuthFail to the usual pair, so config callers can tell rejected credentials apart
     * from other failures.
     */
    public interface OnConfigResult {
        /**
         * Success. Config parameters map each name to a Boolean, Double or String value.
         */
        void onResult(HashMap<String, Object> configParameters);

        /**
         * Generic error. This could be a server error or connectivity error. Treat similar to a
         * null parameter success result
         */
        void onError();

        /**
         * Called only when the Volley error's class is exactly AuthFailureError.
         */
        void onAuthFail();
    }

    /**
     * Fetches /config, expected to be a JSON array of {"name": ..., "value": ...} objects, and
     * flattens it into a name-to-value map, with Boolean, Double or String values depending on the
     * JSON type.
     */
    public Request getConfig(final OnConfigResult client) {
        final String stringUrl = getSelreRelUrl() + "/config";

        StringRequest req = new StringRequest(stringUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            // A literal null reply becomes an empty array, so the caller receives
                            // an empty map rather than an error.
                            if ("null".contentEquals(json)) {
                                json = "[]";
                            }

                            JsonElement root = new JsonParser().parse(json);
                            // A root that parses but isn't an array, such as an object, is sent to
                            // onError through the catch.
                            if (!root.isJsonArray()) {
                                throw new Exception("Malformed or missing config");
                            }

                            HashMap<String, Object> configParameters = new HashMap<>();
                            // Elements that are not objects, that lack name or value, or whose
                            // name or value is not a primitive are skipped without error. A name
                            // that appears twice keeps its last value.
                            for (JsonElement configParameterElement : root.getAsJsonArray()) {
                                if (configParameterElement.isJsonObject()) {
                                    JsonObject obj = configParameterElement.getAsJsonObject();
                                    if (obj.has("name") && obj.has("value")) {
                                        JsonElement jsonName = obj.get("name");
                                        JsonElement jsonValue = obj.get("value");
                                        if (jsonName.isJsonPrimitive() && jsonValue.isJsonPrimitive()) {
                                            JsonPrimitive primitiveValue = jsonValue.getAsJsonPrimitive();
                                            // Every JSON number becomes a Double: a value of 5 is
                                            // stored as 5.0, so readers must cast to Double, not
                                            // Integer.
                                            if (primitiveValue.isBoolean()) {
                                                configParameters.put(jsonName.getAsString(), jsonValue.getAsBoolean());
                                            } else if (primitiveValue.isNumber()) {
                                                configParameters.put(jsonName.getAsString(), jsonValue.getAsDouble());
                                            } else {
                                                configParameters.put(jsonName.getAsString(), jsonValue.getAsString());
                                            }
                                        }
                                    }
                                }
                            }
                            client.onResult(configParameters);
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                            e.printStackTrace();
                            client.onError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.printf(error.toString());

                        // An exact class match, so subclasses of AuthFailureError go to onError
                        // instead.
                        if (error.getClass() == AuthFailureError.class) {
                            client.onAuthFail();
                        }
                        else {
                            client.onError();
                        }

                        handleErrorAnalytics(error, stringUrl);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        String userName = UserManager.getInstance().getLoggedInUser();
                        String password = UserManager.getInstance().getUserPassword(userName);
                        // When the stored password is the guest password literal, the username is
                        // swapped for "guest2", so both the token lookup and the Basic header use
                        // the guest account.
                        if ((password != null) && (password.compareTo("GUEST_PASSWORD_PLACEHOLDER") == 0)) {
                            userName = "guest2";
                        }
                        final UserManager.JSONUserAuthorizationInfo token = UserManager.getInstance().getUserToken(userName);
                        addCustomHeadersToRequestHeaders(headers, userName, password, token);
                        return headers;
                    }
                };
        addRequestToQueue(req);
        return req;
    }

    /**
     * Get Server version check information. The request is made with the guest credentials.
     */
    public void getServerApiVersionInformation(final OnVersionCheckResult client) {
        // Fetches /version with fixed guest credentials, whatever user is logged in. No Request is
        // returned, so only onThreadingShutdown can cancel it.
        final String stringUrl = getSelreRelUrl() + "/version";

        StringRequest req = new StringRequest(Request.Method.GET, stringUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                        try {
                            // Parses the raw string directly; a literal null reply gives a null
                            // object, and onResult then receives null rather than onError being
                            // called.
                            VersionCheckData serverVersionData = ExperienceFactory.getInstance().getGson().fromJson(json,
                                    VersionCheckData.class);
                            client.onResult(serverVersionData);
                        } catch (Exception e) {
                            // Parse failures are logged without a stack trace, unlike the other
                            // endpoints.
                            Log.d(TAG, e.toString());
                            client.onError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.printf(error.toString());
                        client.onError();
                        handleErrorAnalytics(error, stringUrl);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The credentials are always the fixed guest pair and the token is null, so the
                // reply does not depend on UserManager's state.
                addCustomHeadersToRequestHeaders(headers, "guest2",
                                                 "GUEST_PASSWORD_PLACEHOLDER", null);
                return headers;
            }
        };

        addRequestToQueue(req);
    }

    /**
     * The single entry point into the queue. Tagging with this instance is what lets
     * onThreadingShutdown cancel these requests. Once either shutdown has run, the request is
     * discarded and neither of its listeners is ever called.
     */
    private void addRequestToQueue(Request<?> req) {
        synchronized (mDestroyLock) {
            if (!mDestroyed) {
                req.setTag(this);
                mQueue.add(req);
            }
        }
    }

    /**
     * Reports only timeouts, through AnalyticsServerProxy's sendGeneralClientError with the
     * failing URL; all other error types do nothing here. Exceptions are caught, so this never
     * throws back into a Volley error listener.
     */
    private void handleErrorAnalytics(VolleyError error, String url) {
        // report request timeouts to the analytics server
        try {
            AnalyticsServerProxy server = null;
            if (error instanceof TimeoutError) {
                server = AnalyticsServerProxy.getInstance();
                // AnalyticsServerProxy may not be set up yet; in that case the timeout simply goes
                // unreported.
                if (server != null) {
                    server.sendGeneralClientError(null, "Timeout for request", url);
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
