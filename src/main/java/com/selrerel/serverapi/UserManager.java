/*
 * Manages the account session for an Android client of one account server. It keeps the current
 * user name, password and per-user authorization records in memory and mirrors them into a private
 * SharedPreferences file. It also issues Volley requests for login, signup, logout, profile,
 * password reset, verification and vendor linking. init must run first to create the singleton
 * with a Context and AppInformation, and refreshCachedUsers reloads persisted state into memory.
 * Each request method builds its URL from the lazily resolved server base, gets headers from
 * addCustomHeadersToRequestHeaders (device fields plus optional Basic auth), and reports the
 * outcome through a small listener interface. Failures become localized title and message strings,
 * or server-supplied ones parsed by parseToken or parseError.
 */
package com.selrerel.serverapi;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selrerel.androidclient.R;
import com.selrerel.serverapi.serialization.ExperienceFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley's standard queue delivers listener callbacks on the main thread, so the response handlers
 * below read and change mLoggedInUser, mUserPass and mUserTokenInfo on that thread, alongside UI
 * code that calls the public methods.
 */
public class UserManager {
    /**
     * Default user name: refreshCachedUsers and getLoggedInUser fall back to it when no "UserName"
     * preference exists, and getUserPassword returns GUEST_PASSWORD for it without reading
     * preferences.
     */
    public static final String GUEST_USER_NAME = "guest2";
    /**
     * isLoggedInAsFakeUser matches user names starting with this prefix; such users skip the guest
     * fallback in getNVRHeaders and use the push-token rule in isReceiveNotifications.
     */
    public static final String SELREREL_GUEST_PREFIX = "nextvrguest_";
    public static final String TVE_REGCODE = "tveregcode";
    /**
     * Sentinel password. getUserPassword returns it for the guest and for any user without a
     * stored password, and getNVRHeaders reads it on a non-guest user as "no real credentials" and
     * switches to the guest name.
     */
    public static final String GUEST_PASSWORD = "<GUEST_PASSWORD>";
    /**
     * Set only by init and cleared by onDestroy. getInstance returns null outside that window, and
     * the static parsers need it non-null to create inner-class instances.
     */
    private static UserManager ourInstance;
    private final String LOG_TAG_STRING = "UserManager";
    /**
     * Key in the private preference file. When present, its value replaces the resource default
     * server URL the first time initServerURL runs.
     */
    public static final String SERVER_URL_OVERRIDE_PREF = "usermanager_url";
    /**
     * In-memory current user, changed only through setLoggedInUser so listeners are notified.
     * getLoggedInUser reads the preference instead, so the two can differ until
     * saveCredentialsToApplicationPreferences runs.
     */
    private String mLoggedInUser = "";
    /**
     * In-memory password for mLoggedInUser. It is written to "UserPass_<user>" only when
     * credentials are saved, and isLoggedInAsUser compares it against GUEST_PASSWORD and the empty
     * string.
     */
    private String mUserPass = "";
    /**
     * Needed by every preference and string-resource lookup. init sets it, refreshCachedUsers may
     * replace it and onDestroy nulls it.
     */
    private Context mContext;
    private AppInformation mAppInfo;
    /**
     * Resolved once and then cached, so changing the override preference later has no effect on
     * this instance.
     */
    private String mServerUrl;
    /**
     * Single queue shared by every request; onThreadingShutdown stops it and cancels its contents.
     */
    private RequestQueue mQueue;
    /**
     * Authorization records keyed by user name. A record is persisted as JSON under
     * "UserToken_<name>" only while it holds at least one vendor claim.
     */
    private Map<String, JSONUserAuthorizationInfo> mUserTokenInfo = new HashMap<>();
    /**
     * Notified synchronously by setLoggedInUser; no method here removes entries.
     */
    private ArrayList<UserChangeListener> mUserChangeListeners = new ArrayList<>();
    /**
     * parseToken and parseError put this in the record id when the server status is 200; claim
     * statuses are compared against it in userHasValidTokenForProvider.
     */
    public static final String VENDOR_STATUS_AUTHENTICATED = "authenticated";
    /**
     * Default id given to a parsed record before any server status is read.
     */
    public static final String VENDOR_STATUS_UNAUTHENTICATED = "unauthed";


    /**
     * Private so that instances come only from init, which fills the context, app info and queue.
     */
    private UserManager() {

    }

    /**
     * Returns null before init and after onDestroy; callers that chain calls on it need init to
     * have run.
     */
    public static UserManager getInstance() {
        return ourInstance;
    }

    /**
     * Only the first call has any effect; later calls with a different Context or AppInformation
     * are ignored while the instance lives. Volley.newRequestQueue creates and starts the queue.
     */
    public static void init(Context c, AppInformation appInfo) {
        if (ourInstance == null) {
            ourInstance = new UserManager();
            ourInstance.mContext = c;
            ourInstance.mAppInfo = appInfo;
            ourInstance.mQueue = Volley.newRequestQueue(ourInstance.mContext);
        }
    }

    /**
     * stop halts the queue's dispatch threads, and the filter that returns true for every request
     * then cancels all queued and in-flight requests, so their listeners are not called. Nothing
     * here restarts the queue, so requests added afterwards are not dispatched.
     */
    public static void onThreadingShutdown() {
        if (ourInstance != null) {
            ourInstance.mQueue.stop();
            ourInstance.mQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });

        }
    }

    /**
     * Drops the queue and context references and then the singleton itself, without stopping the
     * queue; onThreadingShutdown does that. After this call getInstance returns null until init
     * runs again.
     */
    public static void onDestroy() {
        if (ourInstance != null) {
            ourInstance.mQueue = null;
            ourInstance.mContext = null;
        }
        ourInstance = null;
    }

    /**
     * The preference override wins, and the resource string is used only when the override is
     * absent. The result is cached in mServerUrl, so both lookups happen at most once per
     * instance.
     */
    private void initServerURL() {
        if (mServerUrl == null) {
            mServerUrl = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE).getString(SERVER_URL_OVERRIDE_PREF, null);
            if (mServerUrl == null) {
                mServerUrl = mContext.getString(R.string.nextvrserver);
            }
        }
    }

    /**
     * Base used by every request URL. Paths such as "/account/profile" are appended directly, so
     * the stored base is expected to have no trailing slash.
     */
    String getSelreRelUrl() {
        initServerURL();
        return (mServerUrl);
    }

    /**
     * Reloads the current user, password and tokens from the app preferences.
     */
    public void refreshCachedUsers(Context c) {
        // Replaces the stored context so later preference reads use the caller's one.
        mContext = c;
        SharedPreferences sharedPref = c.getSharedPreferences(c.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        String lastLoggedInUser = GUEST_USER_NAME;

        // contains is true even for a stored empty string, in which case the current user becomes
        // "" and not the guest name.
        if (sharedPref.contains("UserName")) {
            lastLoggedInUser = sharedPref.getString("UserName", "");
            setLoggedInUser(lastLoggedInUser);
        } else {
            setLoggedInUser(GUEST_USER_NAME);
        }

        if (mLoggedInUser.compareTo(GUEST_USER_NAME) != 0) {
            mUserPass = sharedPref.getString("UserPass_" + mLoggedInUser, "");
        } else {
            mUserPass = GUEST_PASSWORD;
        }

        Gson g = new GsonBuilder().create();

        // Scans every preference key for saved authorization records. Entries are added to the map
        // without clearing it first, so records already in memory for other users remain.
        Map<String, ?> keys = sharedPref.getAll();

        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            String entryKey = entry.getKey();
            if (entryKey.startsWith("UserToken_")) {
                // For example, key "UserToken_alice" yields user name "alice".
                String userName = entryKey.substring("UserToken_".length());
                String jsonData = sharedPref.getString(entryKey, "");
                try {
                    // A value that Gson cannot parse throws and is logged by the catch below, so
                    // one bad entry does not stop the rest of the scan.
                    JSONUserAuthorizationInfo userInfo = g.fromJson(jsonData, JSONUserAuthorizationInfo.class);
                    if (userInfo != null) {
                        // storeUserToken rather than saveUserToken, so reloading does not
                        // immediately write the same data back to preferences.
                        storeUserToken(userName, userInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds headers for the stored session. The user comes from the "UserName" preference and the
     * password from getUserPassword, both read fresh, because Volley calls getHeaders when the
     * request is dispatched.
     */
    private Map<String, String> getNVRHeaders() {
        Map<String, String> params = new HashMap<>();
        String authUser = UserManager.getInstance().getLoggedInUser();
        String authPassword = UserManager.getInstance().getUserPassword(authUser);

        // The fake-user check reads mLoggedInUser, while authUser came from preferences.
        if (!isLoggedInAsFakeUser()) {
            if (authUser.compareTo(UserManager.GUEST_USER_NAME) != 0) {
                if (authPassword.compareTo(UserManager.GUEST_PASSWORD) == 0) {
                    //log back in as guest
                    authUser = UserManager.GUEST_USER_NAME;
                }
            }
        }

        JSONUserAuthorizationInfo info = UserManager.getInstance().getUserToken(authUser);
        addCustomHeadersToRequestHeaders(params, authUser, authPassword, info);

        return params;
    }

    /**
     * Uses the caller's credentials instead of the stored session. updateLegacyAccount and
     * registerUser need this to authenticate as an account that is not yet current, and
     * detachUserFromProvider needs it to keep the user captured when it was called.
     */
    private Map<String, String> getNVRHeaders(String requestUsername, String requestPassword) {
        Map<String, String> params = new HashMap<>();
        JSONUserAuthorizationInfo info = UserManager.getInstance().getUserToken(requestUsername);
        addCustomHeadersToRequestHeaders(params, requestUsername, requestPassword, info);
        return params;
    }

    /**
     * Asks the server about an e-mail address and reports whether it is verified and what password
     * type it has. The address is URL-encoded into the query, and the literal fallback above is
     * sent only if encoding throws.
     */
    public void emailLookup(String targetEmail, final EmailLookupListener elListener) {
        String urlEncodedEmail = "xxx";
        try {
            urlEncodedEmail = URLEncoder.encode(targetEmail, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Log.e(LOG_TAG_STRING, "Can not url encode email:" + targetEmail);
        }

        String urlstring = getSelreRelUrl() + "/account/lookup?email=" + urlEncodedEmail;

        JsonObjectRequest registration = new JsonObjectRequest(Request.Method.GET, urlstring, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A response without "verified" or "password_type" reports false and null; a
                // wrongly typed value is logged and also leaves these defaults.
                boolean isEmailVerified = false;
                String passwordType = null;
                try {
                    if (response.has("verified")) {
                        isEmailVerified = response.getBoolean("verified");
                    }
                    if (response.has("password_type")) {
                        passwordType = response.getString("password_type");
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG_STRING, e.toString());
                }
                elListener.onEmailLookupResponse(isEmailVerified, passwordType);
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // isNotFound is true only for an HTTP 404 with a network response.
                        // Timeouts, connection failures and other status codes all report false.
                        boolean isNotFound = false;
                        if (error != null) {
                            isNotFound = (error.networkResponse != null && error.networkResponse.statusCode == 404);
                            System.out.printf(error.toString());
                        }
                        elListener.onEmailLookupError(isNotFound);
                    }
                }

        ) {

            @Override
            public Map<String, String> getHeaders() {
                return getNVRHeaders();
            }
        };
        mQueue.add(registration);

    }

    /**
     * Asks the server to resend the activation e-mail. username is appended to the path without
     * encoding, so the caller passes a path-safe value, and a null client is allowed and simply
     * gets no callback.
     */
    public void resendVerificationEmail(final String username, final OnServerCallResult client) {

        String urlstring = getSelreRelUrl() + "/account/user/send-activation/" + username;

        StringRequest registration = new StringRequest(Request.Method.GET, urlstring,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (client != null) {
                            client.onSuccess(username);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String title;
                        String message;

                        System.out.printf(error.toString());
                        // Every failure, whatever its cause, maps to the generic
                        // cannot-find-server strings.
                        title = mContext.getString(R.string.cannot_find_server_title);
                        message = mContext.getString(R.string.cannot_find_server);

                        if (client != null) {
                            client.onError(title, message);
                        }
                    }
                }

        ) {

            @Override
            public Map<String, String> getHeaders() {
                return getNVRHeaders();
            }
        };

        mQueue.add(registration);
    }

    /**
     * Sends a new password for an older account as a JSON POST body, authenticated with the
     * supplied credentials rather than the stored ones. On success it makes this account current
     * and persists its token.
     */
    public void updateLegacyAccount(final String userEmail, final String userPass, final boolean optIn, final OnLoginRegistrationResult client) {
        String urlEncodedEmailAddress = userEmail;
        String urlEncodedPassword = userPass;
        try {
            urlEncodedEmailAddress = URLEncoder.encode(userEmail, StandardCharsets.UTF_8.name());
            urlEncodedPassword = URLEncoder.encode(userPass, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Log.i("**--**", "You are without a doubt screwed.");
        }

        String urlstring = getSelreRelUrl() + "/account/user/change-password-legacy";
        JSONObject requestJSON = null;
        try {
            requestJSON = new JSONObject()
                    .put("username", userEmail)
                    .put("password", userPass)
                    .put("notifyOnEvents", optIn);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Volley serializes requestJSON as the POST body; if the put calls threw, the body is
        // null.
        JsonObjectRequest updateRequest = new JsonObjectRequest(Request.Method.POST, urlstring, requestJSON, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("**--**", "UserManager.updateLegacyAccount() - received response");
                String title;
                String message;
                try {
                    JSONUserAuthorizationInfo userInfo = parseToken(response.toString());
                    if (userInfo != null) {
                        // The vendor claim is cleared before the user switch because
                        // detachUserFromProvider, getUserNameforProvider and
                        // removeUserTokenforProvider all work on mLoggedInUser. After
                        // setLoggedInUser they would target the new account and leave the old
                        // one's claim stored.
                        if (userHasValidTokenForProvider(mLoggedInUser, "nba") == true) {
                            String username = getUserNameforProvider("nba");
                            // Fire-and-forget: IgnoredServerCallResult discards the outcome, and
                            // the local claim is removed on the next line whether or not the
                            // server call succeeds.
                            detachUserFromProvider("nba", username,
                                    new IgnoredServerCallResult());
                            removeUserTokenforProvider(mLoggedInUser, "nba");
                        }
                        // Order matters: the user must be set before saveUserToken, which persists
                        // "UserName" and "UserPass_<user>" from the in-memory fields.
                        setLoggedInUser(userEmail);
                        setUserPassword(userPass);
                        saveUserToken(userEmail, userInfo);
                        client.onSuccess(userEmail, userPass, userInfo);
                    } else {
                        title = mContext.getString(R.string.cannot_find_server_title);
                        message = mContext.getString(R.string.cannot_find_server);
                        client.onError(title, message);
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG_STRING, e.toString());
                    title = mContext.getString(R.string.cannot_find_server_title);
                    message = mContext.getString(R.string.cannot_find_server);
                    client.onError(title, message);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("**--**", "UserManager.loginUser() -received error");
                        String title;
                        String message;

                        System.out.printf(error.toString());

                        // Volley raises AuthFailureError for HTTP 401 and 403, which are shown as
                        // login-not-found. The exact class comparison sends every other error to
                        // the server strings.
                        if (error.getClass() == AuthFailureError.class) {
                            title = mContext.getString(R.string.login_not_found_title);
                            message = mContext.getString(R.string.login_not_found);
                        } else {
                            title = mContext.getString(R.string.cannot_find_server_title);
                            message = mContext.getString(R.string.cannot_find_server);
                        }

                        client.onError(title, message);
                    }
                }

        ) {
            @Override
            public Map<String, String> getHeaders() {
                return getNVRHeaders(userEmail, userPass);
            }
        };
        mQueue.add(updateRequest);
    }


    // loginUser asks the server for a token for the given user name and password.
    public void loginUser(final String userEmail, final String userPass, final LoginResultListener client) {

        String urlEncodedEmailAddress = null;
        String urlEncodedPassword = null;
        try {
            urlEncodedEmailAddress = URLEncoder.encode(userEmail, StandardCharsets.UTF_8.name());
            urlEncodedPassword = URLEncoder.encode(userPass, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Log.i("**--**", "You are so screwed!");
        }
        String urlstring = getSelreRelUrl() + "/account/oid/token?grant_type=password&username=" + urlEncodedEmailAddress + "&password=" + urlEncodedPassword;
        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.GET, urlstring, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("**--**", "UserManager.loginUser() -received response");
                String title;
                String message;
                try {
                    JSONUserAuthorizationInfo userInfo = parseToken(response.toString());
                    if (userInfo != null) {
                        // The vendor claim is cleared for the outgoing user before the switch, for
                        // the same reason as in updateLegacyAccount. Success then stores the new
                        // user, password and token and persists them.
                        if (userHasValidTokenForProvider(mLoggedInUser, "nba") == true) {
                            String username = getUserNameforProvider("nba");
                            detachUserFromProvider("nba", username,
                                    new IgnoredServerCallResult());
                            removeUserTokenforProvider(mLoggedInUser, "nba");
                        }
                        setLoggedInUser(userEmail);
                        setUserPassword(userPass);
                        saveUserToken(userEmail, userInfo);
                        client.onSuccess(userEmail, userInfo);
                    } else {
                        title = mContext.getString(R.string.cannot_find_server_title);
                        message = mContext.getString(R.string.cannot_find_server);
                        client.onError(title, message, LoginResultListener.ERROR_SERVER_CONNECTION);
                    }

                } catch (Exception e) {
                    Log.d(LOG_TAG_STRING, e.toString());
                    title = mContext.getString(R.string.cannot_find_server_title);
                    message = mContext.getString(R.string.cannot_find_server);
                    client.onError(title, message, LoginResultListener.ERROR_SERVER_CONNECTION);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Defaults to the connection error code; only an AuthFailureError changes
                        // it to ERROR_AUTH_FAILURE, so the caller can tell wrong credentials from
                        // network trouble.
                        int errorCode = LoginResultListener.ERROR_SERVER_CONNECTION;
                        Log.i("**--**", "UserManager.loginUser() -received error");
                        String title;
                        String message;

                        System.out.printf(error.toString());

                        if (error.getClass() == AuthFailureError.class) {
                            title = mContext.getString(R.string.login_not_found_title);
                            message = mContext.getString(R.string.login_not_found);
                            errorCode = LoginResultListener.ERROR_AUTH_FAILURE;
                        } else {
                            title = mContext.getString(R.string.cannot_find_server_title);
                            message = mContext.getString(R.string.cannot_find_server);
                        }

                        client.onError(title, message, errorCode);
                    }
                }

        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The Basic auth header here carries a fixed client id and secret pair, not the
                // user's credentials; those travel in the URL.
                addCustomHeadersToRequestHeaders(params, "<CLIENT_ID>", "<CLIENT_SECRET>", null);
                return params;
            }
        };
        mQueue.add(loginRequest);
    }

    /**
     * Ends the session with one vendor. The path segment is the vendor name as given, and
     * "?method=<service>" is added only for a non-empty service, so vendor "v" with service "tv"
     * requests "/account/logout/v?method=tv".
     */
    public void logoutFromVendor(String vendor, String service, final OnLogoutResult onLogoutResult) {
        String params = "";
        if (service != null && service.length() > 0) {
            params = "?method=" + service;
        }

        String urlstring = getSelreRelUrl() + "/account/logout/"+ vendor + params;

        StringRequest logoutRequest = new StringRequest(Request.Method.GET, urlstring, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The raw response body goes to the listener's onSuccess.
                onLogoutResult.onSuccess(response);
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String title;
                        String message;

                        System.out.printf(error.toString());
                        title = mContext.getString(R.string.cannot_find_server_title);
                        message = mContext.getString(R.string.cannot_find_server);

                        onLogoutResult.onError(title, message);
                        // Runs after the listener, so a timeout is reported to analytics even if
                        // the listener changes state.
                        handleErrorAnalytics(error, urlstring);
                    }
                }

        ) {

            @Override
            public Map<String, String> getHeaders() {
                return getNVRHeaders();
            }
        };
        mQueue.add(logoutRequest);
    }


    // log out is used to ask server to invalidate the user information.
    public void logoutUser(final String loggedOutUser, final OnLogoutResult onLogoutResult) {
        String urlstring = getSelreRelUrl() + "/account/logout";

        StringRequest logoutRequest = new StringRequest(Request.Method.GET, urlstring, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (userHasValidTokenForProvider(loggedOutUser, "nba") == true) {
                    // The vendor user name is read from mLoggedInUser's claim, not from
                    // loggedOutUser's, so both are expected to be the same account here.
                    String username = getUserNameforProvider("nba");
                    detachUserFromProvider("nba", username,
                            new IgnoredServerCallResult());
                    removeUserTokenforProvider(loggedOutUser, "nba");
                }
                onLogoutResult.onSuccess(loggedOutUser);
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String title;
                        String message;

                        System.out.printf(error.toString());

                        // An auth failure goes to onAuthFail, which takes no strings; any other
                        // error gets the generic server strings.
                        if (error.getClass() == AuthFailureError.class) {
                            onLogoutResult.onAuthFail();
                        } else {
                            title = mContext.getString(R.string.cannot_find_server_title);
                            message = mContext.getString(R.string.cannot_find_server);
                            onLogoutResult.onError(title, message);
                        }
                        handleErrorAnalytics(error, urlstring);
                    }
                }

        ) {

            @Override
            public Map<String, String> getHeaders() {
                return getNVRHeaders();
            }
        };
        mQueue.add(logoutRequest);
    }

    public void detachUserFromProvider(String provider, String username, final OnServerCallResult onServerCallResult) {
        // User and password are captured now because getHeaders runs later on a network thread.
        // The request stays authenticated as this user even if setLoggedInUser changes the current
        // user before dispatch, as the login handlers do right after calling this.
        final String requestUsername = mLoggedInUser;
        final String requestPassword = getUserPassword(requestUsername);

        String encodedProviderUser = null;
        String encodedUsername = null;
        try {
            encodedProviderUser = URLEncoder.encode(username, StandardCharsets.UTF_8.name());
            encodedUsername = URLEncoder.encode(mLoggedInUser, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Both user names are URL-encoded, but provider is inserted as given.
        String urlString = getSelreRelUrl() + "/account/vendor/detach-user?vendor=" + provider + "&vendorUsername=" + encodedProviderUser + "&username=" + encodedUsername;
        StringRequest detachRequest = new StringRequest(Request.Method.GET, urlString, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Reports the fixed text "Success" for any 2xx response; the body is not read.
                    onServerCallResult.onSuccess("Success");
                } catch (Exception e) {
                    Log.d(LOG_TAG_STRING, e.toString());
                    String title = mContext.getString(R.string.cannot_find_server_title);
                    String message = mContext.getString(R.string.cannot_find_server);
                    onServerCallResult.onError(title, message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError response) {
                String title = mContext.getString(R.string.cannot_find_server_title);
                String message = mContext.getString(R.string.cannot_find_server);
                onServerCallResult.onError(title, message);
                handleErrorAnalytics(response, urlString);
            }

        }

        ) {

            @Override
            public Map<String, String> getHeaders() {
                return getNVRHeaders(requestUsername, requestPassword);
            }
        };
        mQueue.add(detachRequest);
    }

    /**
     * Asks the server to send a password-reset message. The name is appended to the path as given,
     * so callers pass it already encoded.
     */
    public void resetPassword(final String urlEncodedUsername, final OnServerCallResult onServerCallResult) {
        // The guest account returns without sending a request or calling either callback, so a
        // caller waiting on the listener gets no answer for the guest.
        if (urlEncodedUsername.equals(GUEST_USER_NAME)) {
            return;
        }

        String urlString = getSelreRelUrl() + "/account/user/send-reset/" + urlEncodedUsername;

        StringRequest resetRequest = new StringRequest(Request.Method.GET, urlString, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    onServerCallResult.onSuccess("Success");
                } catch (Exception e) {
                    Log.d(LOG_TAG_STRING, e.toString());
                    String title = mContext.getString(R.string.cannot_find_server_title);
                    String message = mContext.getString(R.string.cannot_find_server);
                    onServerCallResult.onError(title, message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError response) {
                String title = mContext.getString(R.string.cannot_find_server_title);
                String message = mContext.getString(R.string.cannot_find_server);
                onServerCallResult.onError(title, message);
                handleErrorAnalytics(response, urlString);
            }

        }

        ) {

            @Override
            public Map<String, String> getHeaders() {
                return getNVRHeaders();
            }
        };
        mQueue.add(resetRequest);
    }

    public void getProfile(final OnGetProfileResult onProfileResult) {
        String urlstring = getSelreRelUrl() + "/account/profile";

        StringRequest profileRequest = new StringRequest(Request.Method.GET, urlstring, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Parses with the Gson instance from ExperienceFactory, so any adapters
                    // registered there also apply to UserProfile. A body that does not match
                    // becomes an error callback.
                    UserProfile profile = ExperienceFactory.getInstance().getGson().fromJson(response, UserProfile.class);
                    onProfileResult.onSuccess(profile);
                } catch (Exception e) {
                    Log.d(LOG_TAG_STRING, e.toString());
                    String title = mContext.getString(R.string.cannot_find_server_title);
                    String message = mContext.getString(R.string.cannot_find_server);
                    onProfileResult.onError(title, message);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String title;
                        String message;

                        System.out.printf(error.toString());

                        title = mContext.getString(R.string.cannot_find_server_title);
                        message = mContext.getString(R.string.cannot_find_server);

                        onProfileResult.onError(title, message);
                        handleErrorAnalytics(error, urlstring);
                    }
                }

        ) {

            @Override
            public Map<String, String> getHeaders() {
                return getNVRHeaders();
            }
        };
        mQueue.add(profileRequest);
    }


    /**
     * Sends a PATCH with only the fields supplied. A null or empty nickname and null Booleans are
     * left out, so those values stay as they are on the server, and "username" comes from the
     * preference through getLoggedInUser.
     */
    public void updateProfile(final String nickName, final Boolean opinNotifcations, final Boolean optInMarketing, final OnServerCallResult onUpdateProfileResult) {
        String urlstring = getSelreRelUrl() + "/account/profile";

        JSONObject profileBody = null;

        try {
            profileBody = new JSONObject();
            profileBody.put("username", getLoggedInUser());
            if (nickName != null && !nickName.isEmpty()) {
                profileBody.put("nickname", nickName);
            }
            if (opinNotifcations != null) {
                profileBody.put("notifyOnEvents", opinNotifcations);
            }
            if (optInMarketing != null) {
                profileBody.put("marketingEmails", optInMarketing);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String requestBody = profileBody.toString();

        StringRequest registration = new StringRequest(Request.Method.PATCH, urlstring,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String title;
                        String message;
                        try {
                            // check response status code
                            if (response != null && response.contains("200")) {
                                Log.d(LOG_TAG_STRING, "Successfully update profile");
                                onUpdateProfileResult.onSuccess("Success");
                            } else {
                                Log.d(LOG_TAG_STRING, "Failed to update profile response");
                                title = mContext.getString(R.string.cannot_find_server_title);
                                message = mContext.getString(R.string.cannot_find_server);
                                onUpdateProfileResult.onError(title, message);
                            }
                        } catch (Exception e) {
                            Log.d(LOG_TAG_STRING, e.toString());
                            title = mContext.getString(R.string.cannot_find_server_title);
                            message = mContext.getString(R.string.cannot_find_server);
                            onUpdateProfileResult.onError(title, message);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        String title;
                        String message;

                        System.out.printf(error.toString());

                        title = mContext.getString(R.string.cannot_find_server_title);
                        message = mContext.getString(R.string.cannot_find_server);

                        onUpdateProfileResult.onError(title, message);
                        handleErrorAnalytics(error, urlstring);


                    }
                }

        ) {

            // The response is reduced to its HTTP status code.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The body is dropped and only the status code is kept, so the listener never sees
                // server content.
                String parsed = response != null ? String.valueOf(response.statusCode) : "";
                return Response.success(parsed,
                        HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The JSON text is sent as UTF-8 bytes, to match the charset declared in
                    // getBodyContentType.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                return getNVRHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        mQueue.add(registration);
    }

    /**
     * Creates an account from a JSON POST body. Unlike updateProfile, an empty nickname is still
     * sent, and only null is left out.
     */
    public void registerUser(final String userName, final String nickName, final String password, final boolean optIn, final OnLoginRegistrationResult client) {
        String urlstring = getSelreRelUrl() + "/account/user/signup";
        JSONObject profileBody = null;
        try {
            profileBody = new JSONObject()
                    .put("username", userName)
                    .put("notifyOnEvents", optIn)
                    .put("password", password);
            if (nickName != null) {
                profileBody.put("nickname", nickName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JsonObjectRequest registration = new JsonObjectRequest(Request.Method.POST, urlstring, profileBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String title;
                String message;
                try {
                    JSONUserAuthorizationInfo userInfo = parseToken(response.toString());
                    if (userInfo != null) {
                        // The previous user's vendor claim is cleared as in the login handlers.
                        // Unlike them, this handler does not make the new account current or
                        // persist its token; it hands the credentials and record to the client,
                        // which can call storeCurrentUser.
                        if (userHasValidTokenForProvider(mLoggedInUser, "nba") == true) {
                            String username = getUserNameforProvider("nba");
                            detachUserFromProvider("nba", username,
                                    new IgnoredServerCallResult());
                            removeUserTokenforProvider(mLoggedInUser, "nba");
                        }
                        client.onSuccess(userName, password, userInfo);
                    } else {
                        title = mContext.getString(R.string.cannot_find_server_title);
                        message = mContext.getString(R.string.cannot_find_server);
                        client.onError(title, message);
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG_STRING, e.toString());
                    title = mContext.getString(R.string.cannot_find_server_title);
                    message = mContext.getString(R.string.cannot_find_server);
                    client.onError(title, message);
                }
            }

        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String title;
                        String message;

                        System.out.printf(error.toString());
                        title = mContext.getString(R.string.cannot_find_server_title);
                        message = mContext.getString(R.string.cannot_find_server);
                        // Signup errors are read with parseError, which expects an "errors" array
                        // and uses its first entry. If the body is missing, unparseable or lacks
                        // that array, the generic strings set just above are kept.
                        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                            // get the details
                            JSONUserAuthorizationInfo userError = parseError((new String(error.networkResponse.data)));
                            if (userError != null) {
                                title = userError.title;
                                message = userError.message;
                            }
                        }

                        client.onError(title, message);
                        handleErrorAnalytics(error, urlstring);

                    }
                }

        ) {


            @Override
            public Map<String, String> getHeaders() {
                // Authenticates as the account being created, not as the stored session.
                return getNVRHeaders(userName, password);
            }
        };
        mQueue.add(registration);
    }

    // grantUserToken asks the server to validate the user id and password and return a token.
    public void grantUserToken(String userId, final String userPassword, final OnLoginRegistrationResult client) {

        String urlstring = getSelreRelUrl() + "/account/oid/secure";

        final String user = userId;
        final String password = userPassword;

        Map<String, String> params = new HashMap<String, String>();
        params.put("username", userId);
        params.put("password", userPassword);

        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.GET, urlstring, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONUserAuthorizationInfo userInfo = parseToken(response.toString());
                    if (userInfo != null) {

                        client.onSuccess(user, password, userInfo);
                    } else {
                        String title = mContext.getString(R.string.cannot_find_server_title);
                        String message = mContext.getString(R.string.cannot_find_server);
                        client.onError(title, message);
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG_STRING, e.toString());
                    String title = mContext.getString(R.string.cannot_find_server_title);
                    String message = mContext.getString(R.string.cannot_find_server);
                    client.onError(title, message);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String title;
                        String message;

                        System.out.printf(error.toString());

                        // AuthFailureError (401 or 403) is shown as login-not-found; any other
                        // error gets the server strings.
                        if (error.getClass() == AuthFailureError.class) {
                            title = mContext.getString(R.string.login_not_found_title);
                            message = mContext.getString(R.string.login_not_found);
                        } else {
                            title = mContext.getString(R.string.cannot_find_server_title);
                            message = mContext.getString(R.string.cannot_find_server);
                        }

                        client.onError(title, message);
                        handleErrorAnalytics(error, urlstring);
                    }
                }

        )

        {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                addCustomHeadersToRequestHeaders(params, user, password, null);
                return params;
            }
        };
        mQueue.add(loginRequest);
    }

// attemptUserLogin asks the server to validate the user id and password.
    public void attemptUserLogin(String userId, final String userPassword, final OnLoginRegistrationResult client) {
        String urlstring = getSelreRelUrl() + "/account/secure";

        final String user = userId;
        final String password = userPassword;

        Map<String, String> params = new HashMap<String, String>();
        params.put("username", userId);
        params.put("password", userPassword);

        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.GET, urlstring, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONUserAuthorizationInfo userInfo = parseToken(response.toString());
                    if (userInfo != null) {

                        client.onSuccess(user, password, userInfo);
                    } else {
                        String title = mContext.getString(R.string.cannot_find_server_title);
                        String message = mContext.getString(R.string.cannot_find_server);
                        client.onError(title, message);
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG_STRING, e.toString());
                    String title = mContext.getString(R.string.cannot_find_server_title);
                    String message = mContext.getString(R.string.cannot_find_server);
                    client.onError(title, message);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String title;
                        String message;

                        System.out.printf(error.toString());

                        if (error.getClass() == AuthFailureError.class) {
                            title = mContext.getString(R.string.login_not_found_title);
                            message = mContext.getString(R.string.login_not_found);
                        } else {
                            title = mContext.getString(R.string.cannot_find_server_title);
                            message = mContext.getString(R.string.cannot_find_server);
                        }

                        client.onError(title, message);
                        handleErrorAnalytics(error, urlstring);
                    }
                }

        )

        {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                addCustomHeadersToRequestHeaders(params, user, password, null);
                return params;
            }
        };
        mQueue.add(loginRequest);
    }

    /**
     * Sets the device headers on every request. The same device id fills both x-device-id and
     * x-device-serial, and "User-agent" takes the JVM "http.agent" property.
     */
    private void addCustomHeadersToRequestHeaders(Map<String, String> params, String user, String password, JSONUserAuthorizationInfo userInfo) {
        String deviceId = mAppInfo.getDeviceId();
        params.put("User-agent", System.getProperty("http.agent"));
        params.put("x-device-id", deviceId);
        params.put("x-device-serial", deviceId);
        params.put("x-app-version", mAppInfo.getAppVersion());
        params.put("x-device-platform", mAppInfo.getDevicePlatform());


        String userToken;
        // The Basic header is added only when both parts are non-null; callers that pass null get
        // device headers alone.
        if (user != null && password != null) {
            Log.i(LOG_TAG_STRING, "using basic Auth");
            // For example, user "a" and password "b" give "a:b", which encodes to "YTpi" and
            // produces the header "Basic YTpi". NO_WRAP keeps the value on one line, because a
            // wrapped value would break the header.
            userToken = user + ":" + password;
            String encodedToken = Base64.encodeToString(userToken.getBytes(), Base64.NO_WRAP);
            params.put("Authorization", "Basic " + encodedToken);
        }
    }

    /**
     * Links a vendor account. The vendor credentials go URL-encoded into the query, while the
     * headers come from the stored session, so the link is made for the currently signed-in
     * account.
     */
    public void thirdPartyAttemptUserLogin(String userId, final String userPassword, String thirdpartyProviderName, final OnLoginRegistrationResult client) {
        // GET /account/login/<provider> with the credentials in the query

        String encodedUserName = null;
        String encodedUserPassword = null;
        try {
            encodedUserName = URLEncoder.encode(userId, StandardCharsets.UTF_8.name());
            encodedUserPassword = URLEncoder.encode(userPassword, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String urlstring = getSelreRelUrl() + "/account/login/" + thirdpartyProviderName + "?username=" + encodedUserName + "&password=" + encodedUserPassword;

        final String user = userId;
        final String password = userPassword;
        final String provider = thirdpartyProviderName;

        StringRequest loginRequest = new StringRequest(Request.Method.GET, urlstring, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONUserAuthorizationInfo userInfo = parseToken(response);
                    if (userInfo != null) {
                        // convert to open id information.
                        OpenIDClaimInformation claimInfo = new OpenIDClaimInformation();
                        claimInfo.status = userInfo.id;
                        claimInfo.username = user;
                        userInfo.mClaims.put(provider, claimInfo);
                        // Only status 200 is a success; any other parsed status passes the
                        // server's title and message, or parseToken's defaults, to onError. The
                        // record is not stored here; the client decides whether to save it.
                        if (userInfo.status == 200) {
                            client.onSuccess(user, password, userInfo);

                        } else {
                            client.onError(userInfo.title, userInfo.message);
                        }
                    } else {
                        String title = mContext.getString(R.string.cannot_find_server_title);
                        String message = mContext.getString(R.string.cannot_find_server);
                        client.onError(title, message);
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG_STRING, e.toString());
                    String title = mContext.getString(R.string.cannot_find_server_title);
                    String message = mContext.getString(R.string.cannot_find_server);
                    client.onError(title, message);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String title;
                        String message;

                        System.out.printf(error.toString());

                        title = mContext.getString(R.string.cannot_find_server_title);
                        message = mContext.getString(R.string.cannot_find_server);
                        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                            // get the details
                            JSONUserAuthorizationInfo userError = parseToken(new String(error.networkResponse.data));
                            if (userError != null) {
                                title = userError.title;
                                message = userError.message;
                            }
                        }

                        client.onError(title, message);
                        handleErrorAnalytics(error, urlstring);
                    }
                }

        )

        {

            @Override
            public Map<String, String> getHeaders() {
                return getNVRHeaders();
            }
        };
        mQueue.add(loginRequest);
    }

    /**
     * Fetches the vendor login events for the current session and returns them as an array,
     * without the ones marked for deletion.
     */
    public void queryThirdPartyAuthenticationStatus(String testProvider, final OnThirdPartyLoginResult client) {
        // GET /account/login/status

        String urlstring = getSelreRelUrl() + "/account/login/status";

        JsonArrayRequest loginRequest = new JsonArrayRequest(Request.Method.GET, urlstring, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    Gson g = new GsonBuilder().create();
                    String responseString = response.toString();
                    Log.d("AuthStatus", "queryThirdPartyAuthenticationStatus returned " + responseString);
                    // Gson maps the array text onto ThirdPartyLoginStatus, filling event, status
                    // and mark_for_delete from keys of the same names.
                    ThirdPartyLoginStatus[] tpLs = g.fromJson(responseString, ThirdPartyLoginStatus[].class);
                    // drop the entries marked for deletion
                    ArrayList<ThirdPartyLoginStatus> completeLoginStatusList = new ArrayList<>();
                    for (ThirdPartyLoginStatus tpStatus : tpLs) {
                        // Only the exact string "true" drops an entry, so null, "false" or "TRUE"
                        // are kept. For example, three entries with one marked "true" leave two.
                        if (tpStatus.mark_for_delete == null || tpStatus.mark_for_delete.equals("true") == false) {
                            completeLoginStatusList.add(tpStatus);
                        }
                    }
                    ThirdPartyLoginStatus[] completeLoginStatus = new ThirdPartyLoginStatus[completeLoginStatusList.size()];
                    completeLoginStatusList.toArray(completeLoginStatus);

                    client.onSuccess(completeLoginStatus);
                } catch (Exception e) {
                    Log.d(LOG_TAG_STRING, e.toString());
                    String title = "Communication Error.";
                    client.onError(title);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String title;

                        System.out.printf(error.toString());

                        // An auth failure is not reported as an error. It becomes a success with a
                        // single entry, event "authentication" and status "not authenticated", and
                        // the early return skips analytics.
                        if (error.getClass() == AuthFailureError.class) {
                            ThirdPartyLoginStatus status = new ThirdPartyLoginStatus();
                            status.event = "authentication";
                            status.status = "not authenticated";
                            client.onSuccess(new ThirdPartyLoginStatus[]{status});
                            return;
                        } else {
                            // On this path the title is the cannot_find_server message resource,
                            // since the listener takes a single string.
                            title = mContext.getString(R.string.cannot_find_server);
                        }

                        client.onError(title);
                        handleErrorAnalytics(error, urlstring);
                    }
                }

        ) {

            @Override
            public Map<String, String> getHeaders() {
                return getNVRHeaders();
            }
        };
        mQueue.add(loginRequest);
    }

    /**
     * Asks the server for a TV registration code. The path names a fixed vendor, so the provider
     * argument does not affect the URL.
     */
    public void thirdPartyRequestTVRegCode(String provider, final OnThirdPartyTVLoginResult resultListener) {
        // To request TV reg code from server for NBA, send a GET request to /account/vendor/nba/regCode
        String urlstring = getSelreRelUrl() + "/account/vendor/nba/regCode";

        StringRequest registration = new StringRequest(Request.Method.GET, urlstring,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String title;
                        String message;
                        try {
                            // parseTVLoginCode returns an object even when keys are missing or the
                            // JSON is malformed. In that case the listener receives null for the
                            // code and the URL.
                            ThirdPartyTVLoginStatus provider = parseTVLoginCode(response);
                            if (provider != null) {
                                resultListener.onThirdPartyTVResponse(provider.regCode, provider.providerUrl);
                            } else {
                                title = mContext.getString(R.string.cannot_find_server_title);
                                message = mContext.getString(R.string.cannot_find_server);
                                resultListener.onThirdPartyTVError(title, message);
                            }
                        } catch (Exception e) {
                            Log.d(LOG_TAG_STRING, e.toString());
                            title = mContext.getString(R.string.cannot_find_server_title);
                            message = mContext.getString(R.string.cannot_find_server);
                            resultListener.onThirdPartyTVError(title, message);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        String title;
                        String message;

                        System.out.printf(error.toString());

                        title = mContext.getString(R.string.cannot_find_server_title);
                        message = mContext.getString(R.string.cannot_find_server);
                        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                            // get the details
                            JSONUserAuthorizationInfo userError = parseToken(new String(error.networkResponse.data));
                            if (userError != null) {
                                title = userError.title;
                                message = userError.message;
                            }
                        }

                        resultListener.onThirdPartyTVError(title, message);
                        handleErrorAnalytics(error, urlstring);

                    }
                }

        ) {

            @Override
            public Map<String, String> getHeaders() {
                return getNVRHeaders();
            }
        };
        mQueue.add(registration);
    }

    /**
     * Checks whether a registration code has been linked to the current account. The code goes
     * into the path as given, and the user name, read from preferences, is URL-encoded into the
     * query.
     */
    public void checkCurrentRegCodeStatus(String regCode, final OnThirdPartyTVRegCodeCheck resultListener) {
        // this is the current user
        String encodedUserName = null;
        try {
            encodedUserName = URLEncoder.encode(getLoggedInUser(), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String urlstring = getSelreRelUrl() + "/account/vendor/nba/regCode-check/" + regCode + "?username=" + encodedUserName;

        StringRequest registration = new StringRequest(Request.Method.GET, urlstring,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String title;
                        String message;
                        // The code 500 is what onTVRegCodeCheckError gets when the failure has no
                        // parseable server status.
                        int status = 500;
                        try {
                            // any successful response means the reg code is linked
                            resultListener.onTVRegCodeCheckResponse();
                        } catch (Exception e) {
                            Log.d(LOG_TAG_STRING, e.toString());
                            title = mContext.getString(R.string.cannot_find_server_title);
                            message = mContext.getString(R.string.cannot_find_server);
                            resultListener.onTVRegCodeCheckError(title, message, status);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        String title;
                        String message;
                        int status = 500;

                        System.out.printf(error.toString());

                        title = mContext.getString(R.string.cannot_find_server_title);
                        message = mContext.getString(R.string.cannot_find_server);
                        // When the error body parses, its status replaces 500. parseToken uses 400
                        // if the body has no "status" key, so the caller always gets a number.
                        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                            // get the details
                            JSONUserAuthorizationInfo userError = parseToken(new String(error.networkResponse.data));
                            if (userError != null) {
                                title = userError.title;
                                message = userError.message;
                                status = userError.status;
                            }
                        }

                        resultListener.onTVRegCodeCheckError(title, message, status);
                        handleErrorAnalytics(error, urlstring);
                    }
                }

        ) {

            @Override
            public Map<String, String> getHeaders() {
                return getNVRHeaders();
            }
        };
        mQueue.add(registration);
    }

    /**
     * Asks which vendors a user is logged into. requestString is a user name and is URL-encoded
     * into the query.
     */
    public void thirdPartyRequestLoggedVendors(String requestString, final OnThridPartyVendorCheck resultListener) {
        String encodedUserName = null;
        try {
            encodedUserName = URLEncoder.encode(requestString, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String urlstring = getSelreRelUrl() + "/users/logged-in-vendors?username=" + encodedUserName;

        StringRequest registration = new StringRequest(Request.Method.GET, urlstring,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String title;
                        String message;
                        int status = 500;
                        try {
                            ThirdPartyLoggedVendorsResult result = parseLoggedVendors(response);
                            // A response without a "vendors" array leaves vendorList null and
                            // takes this branch. The generic strings are used, not the title and
                            // message that parseLoggedVendors read from the body.
                            if (result != null && result.vendorList != null) {
                                resultListener.onThirdPartyVendorResponse(result.vendorList);
                            } else {
                                title = mContext.getString(R.string.cannot_find_server_title);
                                message = mContext.getString(R.string.cannot_find_server);
                                resultListener.onThirdPartyVendorCheckError(title, message, status);
                            }
                        } catch (Exception e) {
                            Log.d(LOG_TAG_STRING, e.toString());
                            title = mContext.getString(R.string.cannot_find_server_title);
                            message = mContext.getString(R.string.cannot_find_server);
                            resultListener.onThirdPartyVendorCheckError(title, message, status);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        String title;
                        String message;
                        int status = 500;

                        System.out.printf(error.toString());

                        title = mContext.getString(R.string.cannot_find_server_title);
                        message = mContext.getString(R.string.cannot_find_server);
                        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                            // get the details
                            JSONUserAuthorizationInfo userError = parseError(new String(error.networkResponse.data));
                            if (userError != null) {
                                title = userError.title;
                                message = userError.message;
                                status = userError.status;
                            }
                        }

                        resultListener.onThirdPartyVendorCheckError(title, message, status);
                        handleErrorAnalytics(error, urlstring);
                    }
                }

        ) {

            @Override
            public Map<String, String> getHeaders() {
                return getNVRHeaders();
            }
        };
        mQueue.add(registration);
    }

    /**
     * Reads the payload of a dot-separated token, decoding the second segment as Base64 and
     * mapping its JSON onto iss and exp. The raw token text is kept alongside.
     */
    private static JSONWebToken parseJWTToken(String userInfo) {
        JSONWebToken details = UserManager.getInstance().new JSONWebToken();
        String[] chunks = userInfo.split("\\.");
        // the payload is the second part of the token
        String data = chunks[1];

        try {

            byte[] decoded = Base64.decode(data, Base64.DEFAULT);
            String stringAsJwt = new String(decoded, "UTF-8");
            Gson g = new GsonBuilder().create();
            details.mPayload = g.fromJson(stringAsJwt, JSONWebTokenClaimsInformation.class);
            details.mRawString = userInfo;
            return details;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fields start as null or 0 and are filled only for keys that are present. Malformed JSON is
     * logged and returns the object with those defaults.
     */
    public ThirdPartyTVLoginStatus parseTVLoginCode(String userInfo) {
        ThirdPartyTVLoginStatus tvLoginCode = new ThirdPartyTVLoginStatus();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(userInfo);

            tvLoginCode.regCode = null;
            tvLoginCode.timeStamp = 0;
            tvLoginCode.providerUrl = null;
            if (jsonObject.has("regCode")) {
                tvLoginCode.regCode = jsonObject.getString("regCode");
            }
            if (jsonObject.has("expirationTimestamp")) {
                // expirationTimestamp is read as a long and stored without conversion.
                tvLoginCode.timeStamp = jsonObject.getLong("expirationTimestamp");
            }
            if (jsonObject.has("providerUrl")) {
                tvLoginCode.providerUrl = jsonObject.getString("providerUrl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tvLoginCode;
    }

    /**
     * Handles two shapes. {"vendors":["a","b"]} gives vendorList ["a","b"]; otherwise the "errors"
     * object supplies the title from "title" and the message from "detail", each "" when absent.
     */
    public ThirdPartyLoggedVendorsResult parseLoggedVendors(String userInfo) {
        ThirdPartyLoggedVendorsResult loggedVendorsResult = new ThirdPartyLoggedVendorsResult();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(userInfo);

            if (jsonObject.has("vendors")) {
                JSONArray jsonArray = jsonObject.getJSONArray("vendors");
                int vendorCount = jsonArray.length();
                loggedVendorsResult.vendorList = new String[vendorCount];
                for (int i = 0; i < vendorCount; i++) {
                    loggedVendorsResult.vendorList[i] = jsonArray.getString(i);
                }
            } else {
                // without a vendor key, read the error object instead.
                loggedVendorsResult.vendorList = null;
                // If neither "vendors" nor an "errors" object is present, getJSONObject throws.
                // The catch then returns a result with a null list, title and message.
                JSONObject errorJSON = jsonObject.getJSONObject("errors");
                loggedVendorsResult.title = "";
                if (errorJSON.has("title")) {
                    loggedVendorsResult.title = errorJSON.getString("title");
                }
                loggedVendorsResult.message = "";
                if (errorJSON.has("detail")) {
                    loggedVendorsResult.message = errorJSON.getString("detail");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loggedVendorsResult;
    }

    /**
     * Returns null only when the text is not a JSON object; otherwise it returns a record whose
     * unset fields keep the defaults below. Claims stay empty; only thirdPartyAttemptUserLogin
     * adds one afterwards.
     */
    public static JSONUserAuthorizationInfo parseToken(String userInfo) {
        JSONObject jsonObject = null;
        JSONUserAuthorizationInfo details = null;
        try {
            jsonObject = new JSONObject(userInfo);
            details = UserManager.getInstance().new JSONUserAuthorizationInfo();

            details.id = VENDOR_STATUS_UNAUTHENTICATED;
            details.status = 400;

            // With a "status" key an "id" is also required, otherwise getString throws and the
            // catch returns the record with detail, title and message still null. For example,
            // {"status":200,"id":"k"} gives status 200 with id VENDOR_STATUS_AUTHENTICATED, and
            // {"status":403,"id":"k"} keeps id "k".
            if (jsonObject.has("status")) {
                details.status = jsonObject.getInt("status");
                details.id = jsonObject.getString("id");
                if (details.status == 200) {
                    details.id = VENDOR_STATUS_AUTHENTICATED;
                }
            }

            details.detail = "";
            if (jsonObject.has("detail")) {
                details.detail = jsonObject.getString("detail");
            }

            // Missing title and message get fixed marker strings rather than null, so listeners
            // can display them directly.
            details.title = ".x.";
            if (jsonObject.has("title")) {
                details.title = jsonObject.getString("title");
            }


            details.message = ".y.";
            if (jsonObject.has("message")) {
                details.message = jsonObject.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return details;
    }

    /**
     * Reads {"errors":[{...}]} and uses only the first element. It returns null when there is no
     * "errors" key, the text is not JSON, or the array is empty, because getJSONObject(0) throws
     * and details is still null.
     */
    public static JSONUserAuthorizationInfo parseError(String userInfo) {
        JSONObject erroJsonObject = null;
        JSONUserAuthorizationInfo details = null;
        try {
            erroJsonObject = new JSONObject(userInfo);
            if (!erroJsonObject.has("errors"))
                return details;
            else {
                // only the first error is used
                JSONArray errorArr = erroJsonObject.getJSONArray("errors");
                JSONObject jsonObject = errorArr.getJSONObject(0);
                details = UserManager.getInstance().new JSONUserAuthorizationInfo();

                details.id = VENDOR_STATUS_UNAUTHENTICATED;
                details.status = 400;

                if (jsonObject.has("status")) {
                    details.status = jsonObject.getInt("status");
                    details.id = jsonObject.getString("id");
                    if (details.status == 200) {
                        details.id = VENDOR_STATUS_AUTHENTICATED;
                    }
                }

                details.detail = "";
                if (jsonObject.has("detail")) {
                    details.detail = jsonObject.getString("detail");
                }

                details.title = ".x.";
                if (jsonObject.has("title")) {
                    details.title = jsonObject.getString("title");
                }


                // Unlike parseToken, a missing message defaults to "" and falls back to detail.
                // For example, {"errors":[{"detail":"taken"}]} gives message "taken", title ".x."
                // and status 400.
                details.message = "";
                if (jsonObject.has("message")) {
                    details.message = jsonObject.getString("message");
                } else if (details.detail.length() > 0) {
                    details.message = details.detail;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return details;
    }

    /**
     * exp is in seconds and Timestamp takes milliseconds, so exp 1000 becomes 1,000,000 ms after
     * the epoch. after is strict, so a token expiring at exactly the current millisecond still
     * counts as valid.
     */
    public Boolean isAccessTokenExpired(JSONWebToken token) {
        if (token == null) {
            // a missing token counts as expired.
            return true;
        }
        Timestamp expiry = new Timestamp(token.mPayload.exp * 1000);
        long currentTimeMilliseconds = System.currentTimeMillis();
        Timestamp now = new Timestamp(currentTimeMilliseconds);
        return now.after(expiry);
    }

    /**
     * Replaces any earlier record for the same user, in memory only.
     */
    private void storeUserToken(String userId, JSONUserAuthorizationInfo token) {
        mUserTokenInfo.put(userId, token);
    }

    /**
     * Persists the whole session along with the record. Because
     * saveCredentialsToApplicationPreferences writes only records that have claims, a record
     * without claims is removed from preferences rather than saved.
     */
    public void saveUserToken(String userId, JSONUserAuthorizationInfo token) {
        storeUserToken(userId, token);
        saveCredentialsToApplicationPreferences();
    }

    /**
     * Returns null both when the user has no entry and when the stored value is null.
     */
    public JSONUserAuthorizationInfo getUserToken(String userId) {
        if (mUserTokenInfo.containsKey(userId)) {
            return mUserTokenInfo.get(userId);
        }
        return null;
    }

    /**
     * Needs three things: a stored record, record status 200, and a claim for the provider whose
     * status equals VENDOR_STATUS_AUTHENTICATED. For example, a record with status 400 fails even
     * if its claim says authenticated.
     */
    public boolean userHasValidTokenForProvider(String userId, String testProvider) {
        boolean isValid = false;
        boolean isAuthenticated = false;
        if (mUserTokenInfo.containsKey(userId)) {
            JSONUserAuthorizationInfo authenticationInformation = mUserTokenInfo.get(userId);
            if (authenticationInformation != null) {
                isAuthenticated = authenticationInformation.status == 200;
                if (isAuthenticated == true) {
                    OpenIDClaimInformation claimInformation = authenticationInformation.mClaims.get(testProvider);
                    if (claimInformation != null && claimInformation.status.equals(VENDOR_STATUS_AUTHENTICATED)) {
                        isValid = true;
                    }
                }
            }
        }

        return isValid;
    }

    public void removeUserTokenforProvider(String userId, String providerClaimName) {
        if (mUserTokenInfo.containsKey(userId)) {
            JSONUserAuthorizationInfo authenticationInformation = mUserTokenInfo.get(userId);
            if (authenticationInformation != null) {
                // Preferences are rewritten only when the record had claims. If the removal leaves
                // none, the save then deletes that user's "UserToken_" entry.
                if (authenticationInformation.mClaims.size() > 0) {
                    if (authenticationInformation.mClaims.containsKey(providerClaimName)) {
                        authenticationInformation.mClaims.remove(providerClaimName);
                    }
                    saveCredentialsToApplicationPreferences();
                }
            }
        }

    }

    /**
     * Always looks at mLoggedInUser's record and not at a user passed in. It returns null when
     * there is no record or no claim for the provider.
     */
    public String getUserNameforProvider(String provider) {
        if (mUserTokenInfo != null && mUserTokenInfo.containsKey(mLoggedInUser)) {
            JSONUserAuthorizationInfo info = mUserTokenInfo.get(mLoggedInUser);
            if (info != null && info.mClaims != null && info.mClaims.containsKey(provider)) {
                OpenIDClaimInformation claims = info.mClaims.get(provider);
                return claims.username;
            }
        }
        return null;
    }

    /**
     * Returns "pending" when the user has no record or no claim for the vendor; otherwise it
     * returns the claim's status text as stored, which may itself be null.
     */
    public String userAuthorizationStatusForProvider(String userId, String vendor) {
        String status = "pending";
        if (mUserTokenInfo.containsKey(userId)) {
            JSONUserAuthorizationInfo authenticationInformation = mUserTokenInfo.get(userId);
            if (authenticationInformation != null) {
                OpenIDClaimInformation claimInformation = authenticationInformation.mClaims.get(vendor);
                if (claimInformation != null) {
                    status = claimInformation.status;
                }
            }
        }
        return status;
    }

    /**
     * Switches to the guest pair and persists it immediately, notifying user-change listeners. The
     * guest's token record, if any, is left in the map.
     */
    public void revertToGuestUser() {
        setLoggedInUser(GUEST_USER_NAME);
        setUserPassword(GUEST_PASSWORD);
        saveCredentialsToApplicationPreferences();
    }

    public boolean isLoggedInAsGuestUser() {
        return (mLoggedInUser.equals(GUEST_USER_NAME));
    }

    public boolean isLoggedInAsFakeUser() {
        return (mLoggedInUser.startsWith(SELREREL_GUEST_PREFIX));
    }

    public boolean isLoggedInAsUser() {
        return ((!mLoggedInUser.equals(GUEST_USER_NAME)) && (!mUserPass.equals(GUEST_PASSWORD)) && mUserPass.length() > 0);
    }

    /**
     * Reads the persisted name, not mLoggedInUser, so it returns the guest name until credentials
     * have been saved at least once.
     */
    public String getLoggedInUser() {
        Context appContext = mContext;
        SharedPreferences sharedPref = appContext.getSharedPreferences(
                appContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.getString("UserName", GUEST_USER_NAME);
    }

    /**
     * A missing password for a real user becomes GUEST_PASSWORD, which is the signal getNVRHeaders
     * uses to send that request as the guest.
     */
    public String getUserPassword(String userName) {
        String password = GUEST_PASSWORD;
        if (userName.compareTo(GUEST_USER_NAME) != 0) {
            Context appContext = mContext;
            SharedPreferences sharedPref = appContext.getSharedPreferences(
                    appContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            password = sharedPref.getString("UserPass_" + userName, GUEST_PASSWORD);
        }
        return password;
    }

    /**
     * Leaves mUserPass unchanged, so the save writes the current in-memory password under the new
     * user's "UserPass_" key.
     */
    public void storeCurrentUser(String userName, JSONUserAuthorizationInfo token) {
        setLoggedInUser(userName);
        saveUserToken(userName, token);
        saveCredentialsToApplicationPreferences();
    }

    /**
     * Sets the user before saving, so the password and record are written under the new name.
     */
    public void storeCurrentUser(String userName, String password, JSONUserAuthorizationInfo token) {
        setLoggedInUser(userName);
        setUserPassword(password);
        saveUserToken(userName, token);
        saveCredentialsToApplicationPreferences();
    }


    /**
     * @return whether receiving notifs is enabled.
     */
    public boolean isReceiveNotifications() {
        // guest users receive notifs only once a push token was sent to the server.
        if (this.isLoggedInAsFakeUser() || this.isLoggedInAsGuestUser())
        {
            String tok = PreferenceManager.getDefaultSharedPreferences(mContext).getString("sentTokenToServer_v2", "");
            if (tok == null || tok.isEmpty())
                return false;
            return true;
        }
        // Signed-in users default to true when the preference was never written.
        return mContext.getSharedPreferences(
                mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getBoolean("ReceiveNotifications", true);
    }

    /**
     * Defaults to false when the preference was never written.
     */
    public boolean isReceiveEmails() {
        return mContext.getSharedPreferences(
                mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getBoolean("ReceiveEmails", false);
    }


    /**
     * Writes the current name and password and then syncs every in-memory record. Records with
     * claims are stored as Gson JSON and the others are removed. "UserToken_" keys for users
     * missing from the map are left untouched, and commit writes synchronously on the calling
     * thread.
     */
    private void saveCredentialsToApplicationPreferences() {

        Context appContext = mContext;
        SharedPreferences sharedPref = appContext.getSharedPreferences(
                appContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("UserName", mLoggedInUser);
        editor.putString("UserPass_" + mLoggedInUser, mUserPass);

        Gson g = new GsonBuilder().create();
        for (String username : mUserTokenInfo.keySet()) {
            JSONUserAuthorizationInfo userInfo = mUserTokenInfo.get(username);

            if (userInfo != null && userInfo.mClaims.size() > 0) {
                editor.putString("UserToken_" + username, g.toJson(userInfo));
            } else {
                editor.remove("UserToken_" + username);
            }
        }

        editor.commit();
    }

    /**
     * Stores the nickname in the private preference file, replacing any earlier value; it is not
     * tied to a user name.
     */
    public void saveNickNameToAppPreferences(String nickName) {
        Context appContext = mContext;
        SharedPreferences sharedPref = appContext.getSharedPreferences(
                appContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("nickname", nickName);
        editor.commit();
    }

    public String getNickNameFromAppPreferences() {
        Context appContext = mContext;
        SharedPreferences sharedPref = appContext.getSharedPreferences(
                appContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.getString("nickname", "");
    }

    /**
     * Sets the one-time flag; no method here clears it, so canShowOneTimeLoginView returns false
     * from then on.
     */
    public void setOneTimeLoginView()
    {
        Context appContext = mContext;
        SharedPreferences sharedPref = appContext.getSharedPreferences(appContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("abtest_shown", true);
        editor.commit();
    }

    public boolean canShowOneTimeLoginView()
    {
        Context appContext = mContext;
        SharedPreferences sharedPref = appContext.getSharedPreferences(appContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return !sharedPref.getBoolean("abtest_shown", false);
    }

    /**
     * Error callbacks carry one of the two codes below, so callers can tell a rejected login from
     * a connection problem.
     */
    public interface LoginResultListener {
        void onSuccess(String userEmail, JSONUserAuthorizationInfo token);

        void onError(String msg, String responseDetail, int errorType);

        int ERROR_AUTH_FAILURE = 0;
        int ERROR_SERVER_CONNECTION = 1;
    }

    public interface EmailLookupListener {
        void onEmailLookupResponse(boolean isEmailVerified, String passwordType);

        void onEmailLookupError(boolean isNotFound);
    }

    /**
     * onError receives a single text; onSuccess receives the filtered array, or a single "not
     * authenticated" entry on auth failure.
     */
    public interface OnThirdPartyLoginResult {
        void onError(String message);

        void onSuccess(UserManager.ThirdPartyLoginStatus[] response);
    }

    /**
     * status is the server's error status when one was parsed, otherwise 500.
     */
    public interface OnThridPartyVendorCheck {
        void onThirdPartyVendorCheckError(String title, String message, int status);

        void onThirdPartyVendorResponse(String[] vendorStringList);
    }

    /**
     * onAuthFail is used only by logoutUser, for an AuthFailureError response.
     */
    public interface OnLogoutResult {
        void onSuccess(String vendorUserName);

        void onError(String title, String message);

        void onAuthFail();
    }

    public interface OnThirdPartyTVLoginResult {
        void onThirdPartyTVError(String title, String message);

        void onThirdPartyTVResponse(String googleTVString, String url);
    }

    /**
     * onTVRegCodeCheckResponse is called for any successful response; its body is not read.
     */
    public interface OnThirdPartyTVRegCodeCheck {
        void onTVRegCodeCheckError(String title, String message, int status);

        void onTVRegCodeCheckResponse();
    }

    public interface OnGetProfileResult {
        void onError(String title, String message);

        void onSuccess(UserProfile message);
    }

    public interface OnServerCallResult {
        void onSuccess(String message);

        void onError(String title, String message);
    }

    public interface OnLoginRegistrationResult {
        void onError(String title, String message);

        void onSuccess(String email, String password, JSONUserAuthorizationInfo loginresult);
    }

    /**
     * Called by setLoggedInUser for every change, including one to the same name.
     */
    public interface UserChangeListener {
        void onUserChange(UserManager manager, String userId);
    }

    /**
     * Filled by parseTVLoginCode. Missing keys leave null strings and a zero timestamp.
     */
    public class ThirdPartyTVLoginStatus {
        public String regCode;
        public long timeStamp;
        public String providerUrl;

    }

    /**
     * vendorList is set only when the response has a "vendors" array; title and message are filled
     * only from an "errors" object.
     */
    public class ThirdPartyLoggedVendorsResult {
        public String[] vendorList = null;
        public String title;
        public String message;
    }

    /**
     * Fields are filled by Gson from the status response keys of the same names; mark_for_delete
     * is compared as text against "true".
     */
    public class ThirdPartyLoginStatus {
        public String event;
        public String status;
        public String mark_for_delete;

    }

    /**
     * Parsed server result plus per-vendor claims. Gson persists the whole object, mClaims
     * included, under "UserToken_<user>" and restores it in refreshCachedUsers.
     */
    public class JSONUserAuthorizationInfo {
        public int status;
        public String id;
        public String detail;
        public String title;
        public String message;

        /**
         * Keyed by vendor name. Records are persisted only while this map is non-empty, and
         * removeUserTokenforProvider shrinks it.
         */
        Map<String, OpenIDClaimInformation> mClaims = new HashMap<>();

        public boolean isExpired() {
            return false;
        }
    }


    /**
     * Built by parseJWTToken; mPayload holds the decoded claims and mRawString the original token
     * text.
     */
    public class JSONWebToken {
        JSONWebTokenClaimsInformation mPayload;
        String mRawString;
    }


    public class JSONWebTokenClaimsInformation {
        public String iss;
        /**
         * Expiry in seconds since the epoch; isAccessTokenExpired multiplies it by 1000.
         */
        public long exp;
    }

    public class OpenIDClaimInformation {
        public String username;
        public String status;
    }

    /**
     * Listener that discards both outcomes, used by the login and logout handlers for their
     * background detach calls.
     */
    public class IgnoredServerCallResult implements OnServerCallResult {
        @Override
        public void onSuccess(String message) {

        }

        @Override
        public void onError(String title, String message) {

        }
    }

    /**
     * Updates the field and notifies listeners synchronously but does not persist; callers save
     * explicitly afterwards.
     */
    private void setLoggedInUser(String userName) {
        mLoggedInUser = userName;
        for (UserChangeListener ulc : mUserChangeListeners) {
            ulc.onUserChange(this, mLoggedInUser);
        }
    }

    /**
     * Changes memory only and notifies no one; the value reaches preferences on the next save.
     */
    private void setUserPassword(String password) {
        mUserPass = password;
    }

    /**
     * Duplicates are allowed, and a listener added twice is notified twice.
     */
    public void addUserChangeListener(UserChangeListener ulc) {
        this.mUserChangeListeners.add(ulc);
    }

    /**
     * Only timeouts are reported, with the request URL. The proxy may be absent, and any exception
     * is caught so that an error handler always finishes.
     */
    private void handleErrorAnalytics(VolleyError error, String url) {
        try {
            if (error instanceof TimeoutError) {
                AnalyticsServerProxy ap = AnalyticsServerProxy.getInstance();
                if (ap != null) {
                    String errorString = "Timeout for request";
                    ap.sendGeneralClientError(null, errorString, url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static  JSONUserAuthorizationInfo guestToken() {
        return null;
    }
}
