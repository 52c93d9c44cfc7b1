/*
 * Talks to the registration server with HTTP POST requests, each run on its own AsyncTask, one
 * task per public call. Each request carries its JSON in headers next to the API version header,
 * and no request body is set. The phone number and names given to the constructor are shared by
 * requestAccessCode, callWithAccessCode and authenticate. getWelcomeText and getEnterPhoneText
 * instead send the queued client events from EventStore and delete them once the server accepts
 * them. Results come back through the OnGenerateAccessCode and OnRegister callbacks, which run in
 * onPostExecute on the main thread.
 */
package me.blip.registration;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.blip.NetworkClient;
import me.blip.store.EventStore;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSAuthenticator extends NetworkClient {
    private static final String LOG_PREFIX = "SMSAuthenticator";

    /**
     * Keys of the JSON sent in DATA_HEADER; uid and password are instead read from the /register
     * reply.
     */
    private static final String TAG_ACCESS_CODE = "accessCode";
    private static final String TAG_FIRST_NAME = "firstName";
    private static final String TAG_LANGUAGE = "lang";
    private static final String TAG_LAST_NAME = "lastName";
    private static final String TAG_PASSWORD = "password";
    private static final String TAG_PHONE_NUMBER = "phonenumber";
    private static final String TAG_USER_ID = "uid";
    
    /**
     * Keys read from server replies: allowCall and supportEmail come from /genAccessCode, and
     * success comes from /register.
     */
    private static final String TAG_ALLOW_CALL = "allowCall";
    private static final String TAG_SUPPORT_EMAIL = "supportEmail";
    private static final String TAG_SUCCESS = "success";
    
    /**
     * Kept for EventStore.getInstance in getRegistrationInfo, besides being passed to
     * NetworkClient.
     */
    private Context context;
    
    /**
     * The phone number is sent under the phonenumber key by each access code and registration
     * request; the two names go only to /register.
     */
    private final String phoneNumber;
    private final String firstName;
    private final String lastName;
    
    
    public SMSAuthenticator(Context context, String phoneNumber, String firstName, String lastName) {
        super(context);
        this.context = context;
        
        this.phoneNumber = phoneNumber;
        this.firstName = firstName;
        this.lastName = lastName;
    }
    
    /**
     * The referrer becomes a header only when it is non-null; getEnterPhoneText passes null, so it
     * never sends one.
     */
    public void getWelcomeText(String referrer) {
        getRegistrationInfo("/getWelcomeText", referrer);
    }
    
    public void getEnterPhoneText() {
        getRegistrationInfo("/getEnterPhoneText", null);
    }
    
    /**
     * Events are read on the calling thread before the task starts, so rows saved after this point
     * wait for the next call. eventIds holds every row read, including the pairs that
     * collectEvents dropped, so a success deletes those rows too.
     */
    protected void getRegistrationInfo(final String requestString, final String referrer) {
        final EventStore eventStore = EventStore.getInstance(context);
        
        final List<Integer> events = new ArrayList<Integer>();
        final List<Integer> eventIds = new ArrayList<Integer>();
        eventStore.collectEvents(events, eventIds);
        
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override protected Boolean doInBackground(Void... arg0) {
                HttpPost request = new HttpPost(SERVER_ADDRESS + requestString);
                // The event codes go as a URL-encoded JSON array, so a list holding 3 and 5
                // becomes the text [3,5] before encoding.
                request.setHeader(EVENT_HEADER, urlEncode(new JSONArray(events).toString()));
                request.setHeader(API_VERSION_HEADER, API_VERSION);
                // This endpoint takes no data, so the data header holds an empty JSON object, {}.
                request.setHeader(DATA_HEADER, new JSONObject().toString());
                
                if (referrer != null) {
                    request.addHeader(REFERRER_HEADER, referrer);
                }
                
                boolean success = true;
                try {
                    HttpResponse response = httpClient.execute(request);
                    // Integer division keeps the hundreds digit, so any 2xx status passes, while
                    // 302 gives 3 and fails. The connection is still closed after a failing
                    // status.
                    if ((response.getStatusLine().getStatusCode() / 100) != 2) {
                        Log.e(LOG_PREFIX, "Failed " + requestString);
                        success = false;
                    }
                    
                    closeConnection(response);
                } catch (ClientProtocolException e) {
                    Log.e(LOG_PREFIX, "Failed " + requestString, e);
                    success = false;
                } catch (IOException e) {
                    Log.e(LOG_PREFIX, "Failed " + requestString, e);
                    success = false;
                } catch (IllegalStateException e) {
                    Log.e(LOG_PREFIX, "Failed " + requestString, e);
                    success = false;
                } 
                
                return success;
            }
                
            // Runs on the main thread after doInBackground. On failure the rows stay in the store
            // and are sent again by the next call.
            @Override protected void onPostExecute(Boolean success) {
                if (success) {
                    for (int id : eventIds) {
                        eventStore.removeEvent(id);
                    }
                }
            }
        };
        
        task.execute((Void) null);
    }
    
    /**
     * Callback for requestAccessCode; exactly one of its methods runs per request, on the main
     * thread.
     */
    public static interface OnGenerateAccessCode {
        public void onSuccess(boolean allowCall, String supportEmail);
        public void onFailure();
    }
    
    public void requestAccessCode(final OnGenerateAccessCode callback) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            // Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
            private String supportEmail;
            private boolean allowCall;
            
            @Override protected Boolean doInBackground(Void... arg0) {
                HttpPost request = new HttpPost(SERVER_ADDRESS + "/genAccessCode");
    
                JSONObject requestParams = new JSONObject();
                try {
                    requestParams.put(TAG_PHONE_NUMBER, phoneNumber);
                } catch (JSONException e) {
                    Log.e(LOG_PREFIX, "Unable to request access code.", e);
                    return false;
                }
                
                request.setHeader(DATA_HEADER, urlEncode(requestParams.toString()));
                request.setHeader(API_VERSION_HEADER, API_VERSION);
                
                try {
                    HttpResponse response = httpClient.execute(request);
                    // A non-2xx status is only logged here; the result then rests on whether the
                    // body parses as a JSON object.
                    if ((response.getStatusLine().getStatusCode() / 100) != 2) {
                        Log.e(LOG_PREFIX, "Unable to request access code: " + response.getStatusLine());
                    }
                    
                    try {
                        JSONObject json = new JSONObject(getResponseFromBody(response));
                        // Missing keys fall back to false and null, so onSuccess can receive a
                        // null supportEmail.
                        allowCall = json.optBoolean(TAG_ALLOW_CALL, false);
                        supportEmail = json.optString(TAG_SUPPORT_EMAIL, null);
                    } catch (JSONException e) {
                        Log.e(LOG_PREFIX, "Unable to register.", e);
                        closeConnection(response);
                        return false;
                    }
                    
                    closeConnection(response);
                    return true;
                } catch (ClientProtocolException e) {
                    Log.e(LOG_PREFIX, "Unable to request access code.", e);
                } catch (IOException e) {
                    Log.e(LOG_PREFIX, "Unable to request access code.", e);
                } catch (IllegalStateException e) {
                    Log.e(LOG_PREFIX, "Unable to request access code.", e);
                }
                
                return false;
            }
            
            @Override protected void onPostExecute(Boolean success) {
                if (success) {
                    callback.onSuccess(allowCall, supportEmail);
                } else {
                    callback.onFailure();
                }
            }
        };
        
        task.execute((Void) null);
    }
    
    /**
     * Fire-and-forget: there is no callback, and each failure is only logged.
     */
    public void callWithAccessCode() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... arg0) {
                HttpPost request = new HttpPost(SERVER_ADDRESS + "/callUser");
                
                JSONObject requestParams = new JSONObject();
                try {
                    requestParams.put(TAG_PHONE_NUMBER, phoneNumber);
                    // Sends the language code of the device's default locale, such as en for an
                    // English locale.
                    requestParams.put(TAG_LANGUAGE, Locale.getDefault().getLanguage());
                } catch (JSONException e) {
                    Log.e(LOG_PREFIX, "Unable to request phone call: ", e);
                    return null;
                }
                
                request.setHeader(DATA_HEADER, urlEncode(requestParams.toString()));
                request.setHeader(API_VERSION_HEADER, API_VERSION);
                
                try {
                    HttpResponse response = httpClient.execute(request);
                    if ((response.getStatusLine().getStatusCode() / 100) != 2) {
                        Log.e(LOG_PREFIX, "Unable to request access code: " + response.getStatusLine());
                    }
                    
                    closeConnection(response);
                } catch (IOException e) {
                    Log.e(LOG_PREFIX, "Unable to request phone call: ", e);
                } catch (IllegalStateException e) {
                    Log.e(LOG_PREFIX, "Unable to request phone call: ", e);
                }
    	
                return null;
            }
        };
        task.execute((Void) null);
    }
    
    /**
     * Callback for authenticate: onAuthenticate gets the uid and password from the server reply,
     * and onFailure runs for any error.
     */
    public static interface OnRegister {
        public void onAuthenticate(String userId, String password);
        public void onFailure();
    }
    
    /**
     * Registers the constructor's phone number and names together with the access code passed in
     * here.
     */
    public void authenticate(final String accessCode, final OnRegister callback) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            private String userId;
            private String password;
        
            @Override protected Boolean doInBackground(Void... arg0) {
                HttpPost request = new HttpPost(SERVER_ADDRESS + "/register");
                
                JSONObject requestParams = new JSONObject();
                try {
                    requestParams.put(TAG_PHONE_NUMBER, phoneNumber);
                    requestParams.put(TAG_ACCESS_CODE, accessCode);
                    requestParams.put(TAG_FIRST_NAME, firstName);
                    requestParams.put(TAG_LAST_NAME, lastName);
                } catch (JSONException e) {
                    Log.e(LOG_PREFIX, "Unable to register.", e);
                    return false;
                }
                
                request.setHeader(DATA_HEADER, urlEncode(requestParams.toString()));
                request.setHeader(API_VERSION_HEADER, API_VERSION);
                
                try {
                    HttpResponse response = httpClient.execute(request);
                    // Unlike requestAccessCode, a non-2xx status ends the request as a failure
                    // without reading the body.
                    if ((response.getStatusLine().getStatusCode() / 100) != 2) {
                        Log.e(LOG_PREFIX, "Unable to register: " + response.getStatusLine());
                        closeConnection(response);
                        return false;
                    }
                    
                    try {
                        JSONObject json = new JSONObject(getResponseFromBody(response));
                        // getBoolean throws when success is missing or not a boolean, and
                        // getString throws when uid or password is missing, so each of these cases
                        // lands in the JSONException branch and fails.
                        if (!json.getBoolean(TAG_SUCCESS)) {
                            Log.e(LOG_PREFIX, "Unable to register: " + json.toString());
                            closeConnection(response);
                            return false;
                        }
                        userId = json.getString(TAG_USER_ID);
                        password = json.getString(TAG_PASSWORD);
                    } catch (JSONException e) {
                        Log.e(LOG_PREFIX, "Unable to register.", e);
                        closeConnection(response);
                        return false;
                    }
                    
                    closeConnection(response);
                    return true;
                } catch (ClientProtocolException e) {
                    Log.e(LOG_PREFIX, "Unable to register.", e);
                } catch (IOException e) {
                    Log.e(LOG_PREFIX, "Unable to register.", e);
                } catch (IllegalStateException e) {
                    Log.e(LOG_PREFIX, "Unable to register.", e);
                }
                
                return false;
            }
    
            // userId and password are set only on the success path, so they are read only when
            // success is true.
            @Override protected void onPostExecute(Boolean success) {
                if (success) {
                    callback.onAuthenticate(userId, password);
                } else {
                    callback.onFailure();
                }
            }
        };
        task.execute((Void) null);
    }
}
