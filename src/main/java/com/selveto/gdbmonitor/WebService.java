/*
 * Wraps the app's backend REST calls in one lazily created shared object that holds the session
 * token, the last fetched user and one Volley request queue. Each public call builds a URL from
 * one of two StarterApplication base addresses, an optional JSON body and a timeout policy, queues
 * the request, and reports later through the caller's WSListener or WSErrorListener.
 * createAccessToken stores the token, isLoggedIn reloads it from preferences, and header builders
 * read it at send time via getAccessToken. Calls to the Parse base add app and REST key headers
 * and send their filters as a where= JSON query.
 */
package com.selveto.gdbmonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.selveto.gdbmonitor.model.DeviceData;
import com.selveto.gdbmonitor.model.DeviceDataResults;
import com.selveto.gdbmonitor.model.InstallationData;
import com.selveto.gdbmonitor.model.InstallationDataResults;
import com.selveto.gdbmonitor.model.NotificationData;
import com.selveto.gdbmonitor.model.NotificationDataResults;
import com.selveto.gdbmonitor.model.UserData;
import com.selveto.gdbmonitor.model.UserDataResults;
import com.selveto.util.DOPreferences;
import com.selveto.util.Log;
import com.google.gson.Gson;
import com.parse.ParseException;
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * By default Volley delivers every listener and error callback on the main thread, so the writes
 * to _token and _currentUser made from those callbacks happen there. The getHeaders overrides run
 * on Volley's network thread when a request is dispatched. The public methods only build and
 * enqueue requests and then return at once.
 */
public class WebService {
    private final static String TAG = "WebService";

    /**
     * Filled lazily by sharedWebService and never cleared, so all the state below lives as long as
     * the process.
     */
    private static WebService _singletonInstance = null;

    /**
     * Last user parsed by getCurrentUser. It stays null until a successful call that had a
     * non-null listener, and logout does not clear it.
     */
    private UserData _currentUser = null;
    /**
     * Session token. Null means it has not yet been loaded from preferences, and isLoggedIn treats
     * both null and the empty string as logged out.
     */
    private String _token = null;
    private String _id = null;
    private String _apnsToken = null;
    private String _installId = null;
    /**
     * Created on first use by requestQueue and then shared by every request in this class.
     */
    private RequestQueue _queue = null;

    /**
     * The ternary creates the instance only while the field is still null, so the first caller
     * builds it and every later caller gets the same object.
     */
    public static WebService sharedWebService() {
        _singletonInstance = _singletonInstance == null ? new WebService() : _singletonInstance;
        return _singletonInstance;
    }

    /**
     * Returns the cached user without any network call. The asynchronous getCurrentUser overload
     * is what refills this value.
     */
    public UserData getCurrentUser() {
        return _currentUser;
    }

    /** One queue, on the application context, serves every call, so its threads start only once */
    private RequestQueue requestQueue(Context context) {
        if (_queue == null) {
            // Built from the application context, so the queue does not hold the activity that was
            // passed in. Later calls never use their context argument here.
            _queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return _queue;
    }

    /**
     * Returns only the in-memory value and never reads preferences. Before createAccessToken or
     * isLoggedIn has run it returns null, and the header builders then send that null.
     */
    public String getAccessToken() {
        return _token;
    }

    /**
     * Loads the token from the private preference file only while the in-memory token is null,
     * then checks it. For example, a stored empty string is loaded as "" and the call returns
     * false. Because "" is not null, later calls do not read preferences again until logout sets
     * the field back to null.
     */
    public Boolean isLoggedIn(final Context context) {
        if (_token == null) {
            SharedPreferences prefs = context.getSharedPreferences("com_selveto_gdbmonitor_preference", Context.MODE_PRIVATE);
            _token = prefs.getString("gdbmonitortoken", null);
        }
        return ((_token != null) && !(_token.equals("")));
    }

    /**
     * Clears both the in-memory token and the persisted value, so a following isLoggedIn reads
     * nothing back and returns false. The cached user is kept.
     */
    public void logout(Context context) {
        _token = null;
        DOPreferences.commitSetting(context, "gdbmonitortoken", null);
    }

    /**
     * Logs in by posting the credentials as JSON. On success it stores the returned sessionToken
     * in memory and in preferences, then reports "OK". Any failure goes to the detailed error
     * listener with the server's error body or a fixed message.
     */
    public void createAccessToken(final Context context, String username, String password, final WebServiceResponse.WSListener<String> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {
        RequestQueue queue = requestQueue(context);
        String urlString = StarterApplication.API_GDB_BASE + "login";
        JSONObject jsonBody = new JSONObject();

        // With Android's org.json, a null username or password removes the key instead of storing
        // null, so the server then sees a body without that field.
        try {
            jsonBody.put("email", username);
            jsonBody.put("pwd", password);
        } catch (JSONException e1) {
        }

        // JsonObjectRequest sends jsonBody as the JSON request body and parses the reply as a JSON
        // object. A reply that is not a JSON object reaches the error listener instead.
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.POST, urlString, jsonBody, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The response carries the session token, so it is not logged
                        Log.d("TAG", "good");
                        // Each getString throws when its key is missing, which jumps to the catch
                        // before the token is touched. A reply without email, createdAt or
                        // sessionToken therefore stores nothing and reports "Unknown error".
                        try {
                            Log.d("TAG", response.getString("email"));
                            Log.d("TAG", response.getString("createdAt"));
                            response.optJSONArray("deviceids");
                            Log.d("TAG", response.getString("createdAt"));
                            _token = response.getString("sessionToken");
                            // Persisted under the same key that isLoggedIn reads and logout
                            // clears, so the login lasts until logout.
                            DOPreferences.commitSetting(context, "gdbmonitortoken", _token);
                            // The success listener runs only after the token is both set and
                            // saved, so code it triggers can already make authorised requests.
                            wsListener.onResponse("OK");
                        } catch (Exception ex) {
                            Log.e("TAG", ex.getMessage());
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("TAG", "error:" + error);
                        // When the server answered, its raw response body becomes the error text,
                        // for example a JSON error object from a rejected login. Timeouts and lost
                        // connections have no networkResponse and get the fixed message.
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            // new String decodes the body bytes with the platform default charset,
                            // which is UTF-8 on Android.
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                });
        // The first attempt times out after 5 s, with Volley's default single retry and backoff
        // multiplier 1. A timed-out login is therefore tried once more with 5000 + 5000 × 1 =
        // 10000 ms before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Fetches the logged-in user with the token header and parses it with Gson into UserData. It
     * caches the user in _currentUser and saves its id to the default preferences before calling
     * the listener. A 400 reply maps to ERROR_TOKEN_EXPIRED and every other transport failure to
     * ERROR_NETWORK.
     */
    public void getCurrentUser(final Context context, final WebServiceResponse.WSListener<UserData> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSError> wsErrorListener) {
        RequestQueue queue = requestQueue(context);
        String urlString = StarterApplication.API_GDB_BASE + "me";
        JSONObject jsonBody = new JSONObject();
        // Captured once when the request is built, so the logged duration covers queue wait,
        // network time and any retry up to the moment the reply is handled.
        long startTime = System.currentTimeMillis();
        StringRequest request =
                new StringRequest(Request.Method.GET, urlString, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("WebService", "getCurrentUser API takes " + (System.currentTimeMillis() - startTime) + " ms");
                        Log.d("TAG", "user data:" + response);
                        try {
                            // Gson returns null for an empty body, so the getEmail call on the
                            // next line then throws and the catch reports ERROR_UNKNOWN. Malformed
                            // JSON throws from fromJson itself and ends the same way.
                            UserData userData = new Gson().fromJson(response, UserData.class);
                            Log.d("TAG", "data:" + userData.getEmail());
                            // Caching, persisting and the callback all sit inside this check. With
                            // a null listener the parsed user is discarded and _currentUser keeps
                            // its old value.
                            if (wsListener != null) {
                                _currentUser = userData;
                                if (_currentUser != null) {
                                    String id = _currentUser.getId();
                                    if (id != null) {
                                        // The user id goes to the default shared preferences, not
                                        // the private file that isLoggedIn reads the token from,
                                        // so readers must look it up through PreferenceManager.
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("gdb_monitor_user_id", id);
                                        // commit writes synchronously before the listener runs, so
                                        // the id is stored by the time the caller reacts.
                                        editor.commit();
                                    }
                                }
                                wsListener.onResponse(userData);
                            }
                        } catch (Exception ex) {
                            Log.d("TAG", ex.toString());
                            wsErrorListener.onErrorResponse(WebServiceResponse.WSError.ERROR_UNKNOWN);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            Log.d("TAG", "error:" + error);
                        }
                        // Only an HTTP 400 is read as an expired token. For example, a 500 reply,
                        // or a timeout with no networkResponse at all, reports ERROR_NETWORK.
                        if (error != null && error.networkResponse != null &&
                                error.networkResponse.statusCode == 400) {
                            //Token expired
                            wsErrorListener.onErrorResponse(WebServiceResponse.WSError.ERROR_TOKEN_EXPIRED);
                        } else {
                            wsErrorListener.onErrorResponse(WebServiceResponse.WSError.ERROR_NETWORK);
                        }
                    }
                }){
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Read when Volley dispatches the request, not when getCurrentUser is
                        // called, so the header carries whatever token is in memory at send time.
                        String accessToken = getAccessToken();
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("token", accessToken);
                        return headers;
                    }
                };
            // The first attempt times out after 10 s. With the default single retry and multiplier
            // 1, the retry waits 10000 + 10000 × 1 = 20000 ms, so a failure can take about 30 s to
            // report.
            request.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Lists the device records whose deviceid is one of deviceIDs from the Parse REST base, newest
     * event first, and passes the decoded results array to the listener. deviceIDs must be
     * non-null. An empty array still sends a query, with an empty $in list.
     */
    public void getDevices(final Context context, String[] deviceIDs, final WebServiceResponse.WSListener<DeviceData[]> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSError> wsErrorListener) {
        String urlString = StarterApplication.API_PARSE_BASE + "classes/GDBMonitorDevice";

        String deviceIdQueryString = "";
        // Each id is wrapped in quotes and followed by a comma, so the string ends with one extra
        // comma whenever at least one id was given.
        for (String deviceID : deviceIDs) {
            deviceIdQueryString = deviceIdQueryString + "\"" + deviceID + "\",";
        }
        // Strips that trailing comma and wraps the list in a where filter. For ids a and b this
        // gives "a","b" and then where={"deviceid":{"$in":["a","b"]}}&order=-devicelastevent. The
        // minus sign requests descending order on devicelastevent.
        deviceIdQueryString = "where={\"deviceid\":{\"$in\":[" + (deviceIdQueryString.length() > 0 ? deviceIdQueryString.substring(0, deviceIdQueryString.length()-1) : deviceIdQueryString) + "]}}&order=-devicelastevent";

        urlString = urlString + "?" + deviceIdQueryString;
        RequestQueue queue = requestQueue(context);
        long startTime = System.currentTimeMillis();
        StringRequest request =
                new StringRequest(Request.Method.GET, urlString, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("WebService", "getDevices API:" + (System.currentTimeMillis() - startTime) + " ms");
                        Log.d("TAG", "user data:" + response);
                        DeviceDataResults deviceDataResults;
                        try {
                            // A Gson failure is reported through the success listener with null
                            // rather than through the error listener, so callers must treat a null
                            // array as a failed fetch.
                            deviceDataResults = new Gson().fromJson(response, DeviceDataResults.class);
                        } catch (Exception ex) {
                            wsListener.onResponse(null);
                            Log.d("TAG", ex.toString());
                            return;
                        }
                        if (wsListener != null) {
                            wsListener.onResponse(deviceDataResults.getResults());
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("TAG", "Error:" + error);
                        // Every transport error collapses to ERROR_UNKNOWN here, whereas
                        // getCurrentUser tells expired tokens and network failures apart.
                        wsErrorListener.onErrorResponse(WebServiceResponse.WSError.ERROR_UNKNOWN);
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String accessToken = getAccessToken();
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("token", accessToken);
                // Requests to the Parse base carry the application id and REST key headers, with
                // the session token sent alongside them in the token header.
                headers.put("X-Parse-Application-Id", StarterApplication.API_APPID);
                headers.put("X-Parse-REST-API-Key", StarterApplication.API_REST);
                return headers;
            }
        };
        // 5 s timeout with one default retry, so a timed-out list request is retried once with a
        // 10 s timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Fetches status history entries for the given devices from the DeviceHistory class, newest
     * first, with each entry's device record expanded and an optional row limit. Decoding failures
     * reach the success listener as null, while transport failures report ERROR_NETWORK.
     */
    public void getDeviceNotifciations(final Context context, String[] deviceIDs, int limit, final WebServiceResponse.WSListener<NotificationData[]> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSError> wsErrorListener) {
        String urlString = StarterApplication.API_PARSE_BASE + "classes/DeviceHistory";

        String deviceIdQueryString = "";
        // The filter field is a pointer, so each id is written as a Pointer object to a
        // GDBMonitorDevice rather than as a plain string. For id x1 this adds
        // {"__type":"Pointer","className":"GDBMonitorDevice","objectId":"x1"} followed by a comma.
        for (String deviceID : deviceIDs) {
            deviceIdQueryString = deviceIdQueryString + "{\"__type\":\"Pointer\",\"className\":\"GDBMonitorDevice\",\"objectId\":\"" + deviceID + "\"},";
        }
        // After the trailing comma is cut, the filter also requires eventType status.
        // include=deviceObjectId asks the server to return the pointed-to device object in place
        // of the bare pointer, and order=-createdAt puts the newest entry first.
        deviceIdQueryString = "where={\"deviceObjectId\":{\"$in\":[" + (deviceIdQueryString.length() > 0 ? deviceIdQueryString.substring(0, deviceIdQueryString.length()-1) : deviceIdQueryString) + "]},\"eventType\":\"status\"}&include=deviceObjectId&order=-createdAt";
        // A limit of zero or below adds no limit parameter, which leaves the server's default page
        // size in force. For example, a limit of 20 appends &limit=20.
        if (limit > 0) {
            deviceIdQueryString = deviceIdQueryString + "&limit=" + limit;
        }

        urlString = urlString + "?" + deviceIdQueryString;

        Log.e("TAG", urlString);
        Log.e("TAG", urlString);

        RequestQueue queue = requestQueue(context);
        StringRequest request =
                new StringRequest(Request.Method.GET, urlString, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("TAG", "notification data:" + response);
                        try {
                            NotificationDataResults notificationDataResults = new Gson().fromJson(response, NotificationDataResults.class);
                            if (wsListener != null) {
                                wsListener.onResponse(notificationDataResults.getResults());
                            }
                        } catch (Exception ex) {
                            // A decoding failure delivers null to the success listener, so
                            // wsListener must not be null for this path.
                            wsListener.onResponse(null);
                            Log.d("TAG", ex.toString());
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("TAG", "Error:" + error);
                        // Any transport error, including a server error reply, is reported as
                        // ERROR_NETWORK without the response body.
                        wsErrorListener.onErrorResponse(WebServiceResponse.WSError.ERROR_NETWORK);
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String accessToken = getAccessToken();
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("token", accessToken);
                headers.put("X-Parse-Application-Id", StarterApplication.API_APPID);
                headers.put("X-Parse-REST-API-Key", StarterApplication.API_REST);
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Creates an account by posting email and pwd to the users endpoint, without a token header.
     * Any JSON object in the reply counts as success and the caller only receives "OK". Server
     * error bodies are passed on as text.
     */
    public void registerWithEmail(final Context context, String email, String password, final WebServiceResponse.WSListener<String> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {
        RequestQueue queue = requestQueue(context);
        String urlString = StarterApplication.API_GDB_BASE + "users";
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("email", email);
            jsonBody.put("pwd", password);
        } catch (JSONException e1) {
        }

        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.POST, urlString, jsonBody, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("TAG", "good:" + response);
                        wsListener.onResponse("OK");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WebService", "error:" + error);
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            Log.d("WebService", "error description:" + new VolleyError(new String(error.networkResponse.data)));
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            // Without a server reply, the caller gets a fixed message telling the
                            // user to retry or contact support.
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unexpected error, please try again or contact support@mail.example"));
                        }
                    }
                });
        // 5 s timeout with one default retry, so a timeout leads to one more POST of the same
        // registration with a 10 s timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Sends a PUT with the email and password to the useremails resource named by userEmailId. The
     * int is appended in decimal, so 42 gives useremails/42. No token header is sent, and any JSON
     * object reply counts as success.
     */
    public void resendVerificationEmail(final Context context, String email, String password, int userEmailId, final WebServiceResponse.WSListener<String> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {
        String urlString = StarterApplication.API_GDB_BASE + "useremails/" + userEmailId;
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("email", email);
            jsonBody.put("pwd", password);
        } catch (JSONException e1) {
        }
        RequestQueue queue = requestQueue(context);
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.PUT, urlString, jsonBody, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("TAG", "good:" + response);
                        wsListener.onResponse("OK");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WebService", "error:" + error);
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            Log.d("WebService", "error description:" + new VolleyError(new String(error.networkResponse.data)));
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Registers a device by posting its id, label, battery level, firmware version and owner
     * object id as JSON, with no token header. Only this method returns early when the JSON cannot
     * be built, and on that path neither listener is called.
     */
    public void createNewDevice(final Context context, String deviceId, String deviceLabel, int deviceBattery,
                                int deviceFirmwareversion, String userObjectId,
                                final WebServiceResponse.WSListener<String> wsListener,
                                final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {
        String urlString = StarterApplication.API_GDB_BASE + "devices";
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("deviceid", deviceId);
            jsonBody.put("label", deviceLabel);
            jsonBody.put("battery", deviceBattery);
            jsonBody.put("firmwareversion", deviceFirmwareversion);
            // A null userObjectId or label removes that key instead of storing null, so the posted
            // body simply omits it.
            jsonBody.put("userobjectid", userObjectId);
        } catch (JSONException e1) {
            Log.e("WebService", "json object error!!, createNewDevice failed");
            return;
        }

        RequestQueue queue = requestQueue(context);
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.POST, urlString, jsonBody, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("TAG", "good:" + response);
                        wsListener.onResponse("OK");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WebService", "error:" + error);
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            Log.d("WebService", "error description:" + new VolleyError(new String(error.networkResponse.data)));
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                });
        // 60 s timeout and zero retries. Volley sends this POST once and reports a timeout only
        // after a full minute, so one slow attempt is never followed by a second device-creation
        // request.
        request.setRetryPolicy(new DefaultRetryPolicy(60000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Replaces the user's device lists on the server with a PUT to users/{userId}, sending both id
     * lists as JSON arrays together with the session token. The reply content is ignored and
     * success is reported as "OK".
     */
    public void setUserDeviceInformation(final Context context, ArrayList<String> deviceIds, ArrayList<String> deviceIdsSubscribed, String userId, final WebServiceResponse.WSListener<String> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {
        JSONObject jsonBody = new JSONObject();

        try {
            // new JSONArray copies the list elements in order, so a list of id strings becomes a
            // JSON array of the same strings.
            jsonBody.put("deviceids", new JSONArray(deviceIds));
            jsonBody.put("deviceidsSubscribed", new JSONArray(deviceIdsSubscribed));
        } catch (JSONException e1) {
        }

        String urlString = StarterApplication.API_GDB_BASE + "users/" + userId;

        RequestQueue queue = requestQueue(context);
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.PUT, urlString, jsonBody, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("TAG", "good:" + response);
                        wsListener.onResponse("OK");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WebService", "error:" + error);
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            Log.d("WebService", "error description:" + new VolleyError(new String(error.networkResponse.data)));
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        String accessToken = getAccessToken();
                        HashMap<String, String> headers = new HashMap<String, String>();
                        // Calls to the API base send only the token header. The Parse key headers
                        // appear only on requests to the Parse base.
                        headers.put("token", accessToken);
                        return headers;
                    }
                };
        // A PUT may be replayed: on a timeout Volley resends the same body once with a 10 s
        // timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Looks up push installation records whose userid equals userId through the Parse REST
     * installations endpoint, with the Parse key headers and the token. Decoding failures go to
     * the success listener as null. Transport failures carry the server body or a fixed message.
     */
    public void getInstallsWithUserId(final Context context, String userId, final WebServiceResponse.WSListener<InstallationData[]> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {
        String urlString = StarterApplication.API_PARSE_BASE + "installations";

        String deviceIdQueryString = "";
        // Reuses the list-building pattern for a single id, so the length check below is always
        // true. For userId u1 the string is "u1", with a trailing comma, and trimming gives
        // where={"userid":{"$in":["u1"]}}.
        deviceIdQueryString = deviceIdQueryString + "\"" + userId + "\",";
        deviceIdQueryString = "where={\"userid\":{\"$in\":[" + (deviceIdQueryString.length() > 0 ? deviceIdQueryString.substring(0, deviceIdQueryString.length()-1) : deviceIdQueryString) + "]}}";

        urlString = urlString + "?" + deviceIdQueryString;
        RequestQueue queue = requestQueue(context);
        StringRequest request =
                new StringRequest(Request.Method.GET, urlString, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("TAG", "installation data:" + response);
                        try {
                            InstallationDataResults installationDataResults = new Gson().fromJson(response, InstallationDataResults.class);
                            if (wsListener != null) {
                                wsListener.onResponse(installationDataResults.getResults());
                            }
                        } catch (Exception ex) {
                            wsListener.onResponse(null);
                            Log.d("TAG", ex.toString());
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("TAG", "error:" + error);
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("token", getAccessToken());
                headers.put("X-Parse-Application-Id", StarterApplication.API_APPID);
                headers.put("X-Parse-REST-API-Key", StarterApplication.API_REST);
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Updates one installation record, named by installationId, with the given device id list
     * through the app's own API and the token header. Unlike setInstallationInfo, it does not save
     * the local Parse installation first, so the caller must already hold a valid id.
     */
    public void setInstallationChannel(final Context context, ArrayList<String> deviceIds, String installationId, final WebServiceResponse.WSListener<String> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {

        Log.d("WebService", "installationObjectId:" + installationId);

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("deviceids", new JSONArray(deviceIds));
        } catch (JSONException e1) {
        }

        String urlString = StarterApplication.API_GDB_BASE + "installations/" + installationId;

        RequestQueue queue = requestQueue(context);
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.PUT, urlString, jsonBody, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("TAG", "good:" + response);
                        wsListener.onResponse("OK");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WebService", "error:" + error);
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            Log.d("WebService", "error description:" + new VolleyError(new String(error.networkResponse.data)));
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        String accessToken = getAccessToken();
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("token", accessToken);
                        return headers;
                    }
                };
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Ties this phone's push installation to a user and to the devices it follows. It first saves
     * the current Parse installation so that the installation has a server objectId. It then PUTs
     * deviceids and userid to that installation through the app's API with the token header.
     */
    public void setInstallationInfo(final Context context, ArrayList<String> subscribedDeviceIds, String userId, final WebServiceResponse.WSListener<String> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {

        ParseInstallation pi = ParseInstallation.getCurrentInstallation();
        try {
            // save is the blocking Parse call, so this method waits on the calling thread for that
            // round trip before any Volley request is queued.
            pi.save();
        } catch (ParseException e) {
            Log.addEvent("setInstallation:Save install error", context);
            // A failed save reports through the error listener and returns, so no PUT is sent with
            // a missing objectId.
            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Save install error"));
            return;
        }
        // The objectId is available once the save has succeeded, and it becomes the last path
        // segment of the update URL.
        String objectId = pi.getObjectId();
        Log.d("WebService", "objectId:" + objectId);

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("deviceids", new JSONArray(subscribedDeviceIds));
            jsonBody.put("userid", userId);
        } catch (JSONException e1) {
        }

        String urlString = StarterApplication.API_GDB_BASE + "installations/" + objectId;

        RequestQueue queue = requestQueue(context);
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.PUT, urlString, jsonBody, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("TAG", "good:" + response);
                        wsListener.onResponse("OK");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WebService", "error:" + error);
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            Log.d("WebService", "error description:" + new VolleyError(new String(error.networkResponse.data)));
                            // Both failure branches also record an event, tagged setInstallation,
                            // through the app's Log helper, alongside the callback.
                            Log.addEvent("setInstallation:" + new VolleyError(new String(error.networkResponse.data)), context);
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            Log.addEvent("setInstallation:Unknown Error", context);
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        String accessToken = getAccessToken();
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("token", accessToken);
                        return headers;
                    }
                };
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Finds the user records in the Parse _User class whose deviceids field matches deviceId in an
     * $in filter, sending the Parse key headers and the token. The decoded array, or null on a
     * decoding failure, goes to the success listener.
     */
    public void getUsersWithDeviceId(final Context context, String deviceId, final WebServiceResponse.WSListener<UserData[]> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {
        String urlString = StarterApplication.API_PARSE_BASE + "classes/_User";

        // The id is placed inside quotes in the JSON filter exactly as given. For deviceId d1 this
        // gives where={"deviceids":{"$in":["d1"]}}.
        String deviceIdQueryString = "where={\"deviceids\":{\"$in\":[\"" + deviceId + "\"]}}";

        urlString = urlString + "?" + deviceIdQueryString;

        RequestQueue queue = requestQueue(context);
        StringRequest request =
                new StringRequest(Request.Method.GET, urlString, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("TAG", "user data:" + response);
                        try {
                            UserDataResults userDataResults = new Gson().fromJson(response, UserDataResults.class);
                            if (wsListener != null) {
                                wsListener.onResponse(userDataResults.getResults());
                            }
                        } catch (Exception ex) {
                            wsListener.onResponse(null);
                            Log.d("TAG", ex.toString());
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("TAG", "error:" + error);
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("token", getAccessToken());
                headers.put("X-Parse-Application-Id", StarterApplication.API_APPID);
                headers.put("X-Parse-REST-API-Key", StarterApplication.API_REST);
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Deletes one history entry by id through the app's API, with no body and no token header, and
     * reports "OK" for any 2xx reply. As a StringRequest it accepts an empty reply body, which a
     * JsonObjectRequest would reject as a parse error.
     */
    public void removeDeviceHistory(Context context, String historyId, final WebServiceResponse.WSListener<String> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {
        String urlString = StarterApplication.API_GDB_BASE + "devicehistory/" + historyId ;
        RequestQueue queue = requestQueue(context);
        StringRequest request =
                new StringRequest(Request.Method.DELETE, urlString, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("TAG", "user data:" + response);
                        wsListener.onResponse("OK");
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("TAG", "error:" + error);
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Deletes a device by its identifier through the app's API, without a token header. The reply
     * text is logged and otherwise ignored.
     */
    public void removeDevice(Context context, String deviceUUID, final WebServiceResponse.WSListener<String> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {
        String urlString = StarterApplication.API_GDB_BASE + "devices/" + deviceUUID ;
        RequestQueue queue = requestQueue(context);
        StringRequest request =
                new StringRequest(Request.Method.DELETE, urlString, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("TAG", "user data:" + response);
                        wsListener.onResponse("OK");
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("TAG", "error:" + error);
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                });
        // Same single-attempt policy as createNewDevice: 60 s and zero retries, so the DELETE is
        // sent once and a timeout is reported after one minute.
        request.setRetryPolicy(new DefaultRetryPolicy(60000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Renames a device with a PUT to devices/{deviceId}. The firmware, notification interval and
     * webhook updates use the same URL, each with a different eventType value in its body. This
     * one sends "label" and no token header.
     */
    public void setDeviceInformation(final Context context, String deviceLabel, String deviceId, final WebServiceResponse.WSListener<String> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {
        String urlString = StarterApplication.API_GDB_BASE + "devices/" + deviceId;
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("eventType", "label");
            jsonBody.put("label", deviceLabel);
        } catch (JSONException e1) {
        }

        RequestQueue queue = requestQueue(context);
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.PUT, urlString, jsonBody, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("TAG", "good:" + response);
                        wsListener.onResponse("OK");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WebService", "error:" + error);
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            Log.d("WebService", "error description:" + new VolleyError(new String(error.networkResponse.data)));
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Asks for the newest firmware version for a device type and passes its CurrentVersion number
     * to the success listener. A reply without a readable CurrentVersion reaches the success
     * listener as 0, so 0 means the version is unknown rather than an actual version.
     */
    public void getDeviceLatestFirmwareVersion(final Context context, String deviceType, int firmwareVersion, final WebServiceResponse.WSListener<Integer> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {

        String urlString = StarterApplication.API_GDB_BASE;
        // A positive firmwareVersion is appended straight after the type. For type T and version 3
        // the path is deviceFirmware/T3, while a version of 0 or below gives deviceFirmware/T.
        String deviceTypeString = deviceType + (firmwareVersion > 0 ? "" + firmwareVersion : "");
        urlString = urlString + "deviceFirmware/" + deviceTypeString;

        JSONObject jsonBody = new JSONObject();

        RequestQueue queue = requestQueue(context);
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.GET, urlString, jsonBody, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("TAG", "good:" + response);
                        try {
                            // getInt throws when CurrentVersion is missing or not numeric, which
                            // sends control to the catch and its result of 0.
                            int latestVersionNumber = response.getInt("CurrentVersion");
                            if (wsListener != null) {
                                wsListener.onResponse(latestVersionNumber);
                            }
                        } catch (Exception ex) {
                            wsListener.onResponse(0);
                            Log.d("TAG", ex.toString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WebService", "error:" + error);
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            Log.d("WebService", "error description:" + new VolleyError(new String(error.networkResponse.data)));
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);

    }

    /**
     * Flags a device for a firmware upgrade by PUTting firmwareupgradeneeded true with eventType
     * firmwareupgradeneeded and the token header. A JSON building failure is only logged, and the
     * request still goes out with whatever fields were added.
     */
    public void requestDeviceFirmwareUpdate(Context context, String deviceId, final WebServiceResponse.WSListener<String> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {
        String urlString = StarterApplication.API_GDB_BASE + "devices/" + deviceId;
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("firmwareupgradeneeded", true);
            jsonBody.put("eventType", "firmwareupgradeneeded");
        } catch (JSONException e) {
            Log.d("WebService", "error with json building");
        }

        RequestQueue queue = requestQueue(context);
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.PUT, urlString, jsonBody, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("TAG", "good:" + response);
                        // The success listener is optional here and may be null. The error
                        // listener is called without a check and must be set.
                        if (wsListener != null) {
                            wsListener.onResponse("OK");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WebService", "error:" + error);
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            Log.d("WebService", "error description:" + new VolleyError(new String(error.networkResponse.data)));
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        String accessToken = getAccessToken();
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("token", accessToken);
                        return headers;
                    }
                };
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Sends, in a PUT to devices/{deviceId} with the token header, how many hours a device may go
     * without a notification and whether the first notification is omitted. The body also carries
     * a fixed senderType of 1.
     */
    public void requestNotificationInterval(Context context, String deviceId, Integer maxHoursWithoutNotification, Boolean omitInitialNotification, final WebServiceResponse.WSListener<String> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {
        String urlString = StarterApplication.API_GDB_BASE + "devices/" + deviceId;
        JSONObject jsonBody = new JSONObject();

        try {
            // The boxed Integer and Boolean are put as objects, so a null value removes the key
            // and the body then leaves out that setting.
            jsonBody.put("notificationinterval", maxHoursWithoutNotification);
            jsonBody.put("eventType", "notificationinterval");
            jsonBody.put("omitInitialNotification", omitInitialNotification);
            jsonBody.put("senderType", 1);
        } catch (JSONException e) {
            Log.d("WebService", "error with json building");
        }

        RequestQueue queue = requestQueue(context);
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.PUT, urlString, jsonBody, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("TAG", "good:" + response);
                        if (wsListener != null) {
                            wsListener.onResponse("OK");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WebService", "error:" + error);
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            Log.d("WebService", "error description:" + new VolleyError(new String(error.networkResponse.data)));
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        String accessToken = getAccessToken();
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("token", accessToken);
                        return headers;
                    }
                };
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }
    
    /**
     * Asks the server to send a password reset email for the given address with a POST to
     * requestPasswordReset. The token header is built from the in-memory token, which is null when
     * no one is logged in.
     */
    public void sendResetPasswordEmail(Context context, String email, final WebServiceResponse.WSListener<String> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {
        String urlString = StarterApplication.API_GDB_BASE + "requestPasswordReset";
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("email", email);
        } catch (JSONException e) {
            Log.d("WebService", "error with json building");
        }

        RequestQueue queue = requestQueue(context);
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.POST, urlString, jsonBody, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("TAG", "good:" + response);
                        if (wsListener != null) {
                            wsListener.onResponse("OK");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WebService", "error:" + error);
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            Log.d("WebService", "error description:" + new VolleyError(new String(error.networkResponse.data)));
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        String accessToken = getAccessToken();
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("token", accessToken);
                        return headers;
                    }
                };
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Tests a webhook address by POSTing an empty request with no headers directly to it. Volley
     * counts any status from 200 to 299 as success, and the caller receives "OK". Other statuses
     * pass their body text to the error listener, and an unreachable host gets the fixed message.
     */
    public void validateIFTTTUrl(Context context, String webhookUrl, final WebServiceResponse.WSListener<String> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {
        RequestQueue queue = requestQueue(context);
        StringRequest request =
                new StringRequest(Request.Method.POST, webhookUrl, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("TAG", "good:" + response);
                        if (wsListener != null) {
                            wsListener.onResponse("OK");
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WebService", "error:" + error);
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            Log.d("WebService", "error description:" + new VolleyError(new String(error.networkResponse.data)));
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }
    
    /**
     * Stores a webhook address on a device with a PUT to devices/{deviceId}, using eventType
     * webhook and the token header, and reports "OK" for any JSON object reply.
     */
    public void setDeviceIFTTTInformation(Context context, String webhookUrl, String deviceId, final WebServiceResponse.WSListener<String> wsListener, final WebServiceResponse.WSErrorListener<WebServiceResponse.WSDetailedError> wsErrorListener) {
        String urlString = StarterApplication.API_GDB_BASE + "devices/" + deviceId;
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("webhook", webhookUrl);
            jsonBody.put("eventType", "webhook");
        } catch (JSONException e) {
            Log.d("WebService", "error with json building");
        }

        RequestQueue queue = requestQueue(context);
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.PUT, urlString, jsonBody, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("TAG", "good:" + response);
                        if (wsListener != null) {
                            wsListener.onResponse("OK");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("WebService", "error:" + error);
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            Log.d("WebService", "error description:" + new VolleyError(new String(error.networkResponse.data)));
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError(new String(error.networkResponse.data)));
                        } else {
                            wsErrorListener.onErrorResponse(new WebServiceResponse.WSDetailedError("Unknown error"));
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        String accessToken = getAccessToken();
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("token", accessToken);
                        return headers;
                    }
                };
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

}
