/*
 * Builds HMAC-signed HTTP POST requests to the app server and turns the JSON replies into resource
 * objects. It covers messages, attachments, contacts, device registration, phone-to-user-id
 * lookup, banners and group creation. Each request URL-encodes its parameter string into the data
 * header and signs that same string with an HMAC-SHA256 key built lazily from the stored password.
 * It then adds the API version header, executes through the inherited httpClient, and treats only
 * a 2xx status as success. The signer, the user id and the private shared preferences are state
 * shared by all methods; the preferences also hold the sync timestamp, fetched flag, install
 * referrer, region and full name. Blocking methods must run off the main thread, while the
 * AsyncTask-based methods report through callbacks invoked from onPostExecute or onCancelled.
 */
package me.blip.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import me.blip.BlipMe;
import me.blip.NetworkClient;
import me.blip.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class creates all the signed requests to the server. The non-async
 * calls are blocking, so they should not be called on the main thread.
 */
public class RemoteResourceManager extends NetworkClient {

    public static final String LOG_PREFIX = "RemoteResourceManager";

    private static final String TAG_SUCCESS = "success";

    private static final String TAG_LINK_INTENT = "linkIntent";

    private static final String TAG_EXTRAS = "extras";

    private static final String TAG_INCOMING_ONLY = "incomingOnly";

    private static final String TAG_GROUP_ID = "groupId";

    private static final String TAG_GLOBAL_ID = "globalId";

    private static final String TAG_DEVICE_TOKEN = "deviceToken";

    private static final String TAG_DEVICE_TOKEN_TYPE = "type";

    private static final String TAG_RECT = "rect";

    private static final String TAG_CONTENTS = "contents";

    /**
     * Response key holding the newest server timestamp; getRecentMessages stores it, less 2000, as
     * the lower bound for the next fetch.
     */
    private static final String TAG_MAX_DB_TIMESTAMP = "maxDbTstamp";

    /**
     * Request key carrying that stored lower bound, which is 0 until a parsed response has
     * supplied TAG_MAX_DB_TIMESTAMP.
     */
    private static final String TAG_MIN_DB_TIMESTAMP = "minDbTstamp";

    private static final String TAG_CONTACTS = "contacts";

    private static final String TAG_USER_ID = "uid";

    private static final String TAG_TIMESTAMP = "tstamp";

    private static final String TAG_PHONE_NUMBER = "phonenumber";

    private static final String TAG_REGION_CODE = "regionCode";

    /**
     * Used for the preferences, the cache directory that holds attachments, and building resources
     * from JSON.
     */
    private final Context context;

    /**
     * Stored user id sent as the uid in most request bodies. It is read at construction and again
     * whenever the signer is built, and stays null until that preference exists.
     */
    private String userId;

    /**
     * HMAC instance keyed with the stored password. Null means it has not been built yet or
     * building failed, and initializeSigner retries on every call until it succeeds.
     */
    private Mac signer = null;

    /**
     * Private app preferences holding credentials, sync timestamp, fetched flag, install referrer,
     * region and full name.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Reads the user id once here; a user id saved later is picked up only when initializeSigner
     * builds the signer.
     */
    public RemoteResourceManager(Context context) {
        super(context);
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);
        userId = sharedPreferences.getString(BlipMe.SP_USER_ID_KEY, null);
    }

    /**
     * Builds the signer on first use, then returns true on later calls without reading preferences
     * again. Returns false and leaves signer null when no password is stored or the key cannot be
     * set up, so a call made after credentials are saved can still succeed. The key is the
     * password's bytes in the platform default charset.
     */
    public boolean initializeSigner() {
        if (signer == null) {
            // The user id is refreshed together with the password, so both come from the same
            // stored credentials.
            userId = sharedPreferences.getString(BlipMe.SP_USER_ID_KEY, null);
            final String password = sharedPreferences.getString(BlipMe.SP_PASSWORD_KEY, null);
            if (password == null) {
                return false;
            }
            try {
                signer = Mac.getInstance("hmacSHA256");
                signer.init(new SecretKeySpec(password.getBytes(), signer.getAlgorithm()));
            } catch (NoSuchAlgorithmException e) {
                Log.wtf(LOG_PREFIX, "HMAC SHA256 is unsupported.", e);
                signer = null;
                return false;
            } catch (InvalidKeyException e) {
                Log.e(LOG_PREFIX, "Unable to initialize signer.", e);
                signer = null;
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a Base64 HMAC-SHA256 signature of exactly the given string, without line breaks, into
     * the auth header. Synchronized because one Mac instance is shared by every background task
     * and blocking caller, and doFinal both finishes and resets it. Callers pass the same string
     * they URL-encoded into the data header, so the signature covers exactly what that header
     * carries.
     */
    private synchronized boolean signRequest(HttpPost post, String params) {
        if (!initializeSigner()) {
            return false;
        }

        // TODO sign both uri path and params?
        final byte[] signature = signer.doFinal(params.getBytes());
        post.setHeader(AUTH_HEADER, Base64.encodeToString(signature, Base64.NO_WRAP));
        Log.d(LOG_PREFIX, "Request signature: " + Base64.encodeToString(signature, Base64.NO_WRAP));
        return true;
    }

    /**
     * Fire-and-forget notice that a message was consumed; the outcome is only logged and nothing
     * is reported back to the caller.
     */
    public void reportMessageConsumed(final String globalId, final String groupId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                HttpPost post = new HttpPost(SERVER_ADDRESS + "/messageConsumed");

                JSONObject params = new JSONObject();
                try {
                    params.put(TAG_USER_ID, userId);
                    params.put(TAG_TIMESTAMP, System.currentTimeMillis());
                    params.put(TAG_GLOBAL_ID, globalId);
                    // groupId is optional; when it is null the key is left out rather than sent as
                    // null.
                    if (groupId != null)
                        params.put(TAG_GROUP_ID, groupId);
                } catch (JSONException e) {
                    Log.e(LOG_PREFIX, "Unable to make request.", e);
                    return null;
                }

                // The data header carries the URL-encoded JSON, while the signature below is
                // computed over the unencoded string.
                post.setHeader(DATA_HEADER, urlEncode(params.toString()));

                // TODO sign both uri path and params?
                if (!signRequest(post, params.toString())) {
                    Log.e(LOG_PREFIX, "Unable to sign /messageConsumed request.");
                    return null;
                }

                post.setHeader(API_VERSION_HEADER, API_VERSION);

                HttpResponse response = null;
                try {
                    response = httpClient.execute(post);

                    // Only a 2xx http status code counts as success
                    boolean success = (response.getStatusLine().getStatusCode() / 100) == 2;
                    // Log error if success failed
                    if (!success) {
                        Log.e(LOG_PREFIX, "messageConsumed failed: "
                                + response.getStatusLine());
                        Log.d(LOG_PREFIX, "body: " + getResponseFromBody(response));
                    }
                    // Make sure to release any resources once we are sure
                    // there is no need for the stream
                    closeConnection(response);
                } catch (IOException e) {
                    Log.e(LOG_PREFIX, "Faild to report message consumption.", e);
                } catch (IllegalStateException e) {
                    Log.e(LOG_PREFIX, "Faild to report message consumption.", e);
                }
                return null;
            }
        }.execute((Void)null);
    }

    /**
     * Receives the sendMessage result on the main thread, together with the message that was sent.
     */
    public static interface SendMessageHandler {
        void onUpload(boolean success, DataResource message);
    }

    /**
     * Sends the message's own payload string as the signed data header, and voice messages also
     * upload their media file as the body. The handler must be non-null, since onPostExecute calls
     * it without a check.
     */
    public void sendMessage(final MessageResource message, final SendMessageHandler handler) {
        new AsyncTask<MessageResource, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(MessageResource... messages) {
                boolean success = false;
                HttpPost post = new HttpPost(SERVER_ADDRESS + "/sendMessageGetMid");

                // The payload is signed and sent as is, so it must already contain whatever uid
                // and timestamp fields the request needs.
                String params = messages[0].getPayload();
                post.setHeader(DATA_HEADER, urlEncode(params));

                Log.d(LOG_PREFIX, "Send message request: " + params);

                // TODO sign both uri path and params?
                if (!signRequest(post, params)) {
                    Log.e(LOG_PREFIX, "Unable to sign /sendMessage request.");
                    return success;
                }

                post.setHeader(API_VERSION_HEADER, API_VERSION);

                // Message type 1 carries an audio attachment
                if (messages[0].messageType == MessageResource.MESSAGE_TYPE_VOICE) {
                    // Only voice messages get a request entity; other message types are posted
                    // with headers alone.
                    FileEntity mediaFile = new FileEntity(messages[0].mediaFile, "audio/vnd.wav");
                    post.setEntity(mediaFile);
                }
                HttpResponse response = null;
                String body = "";
                try {
                    response = httpClient.execute(post);

                    // Only a 2xx http status code counts as success
                    boolean requestSuccessful = (response.getStatusLine().getStatusCode() / 100) == 2;
                    // Log error if success failed
                    if (!requestSuccessful) {
                        Log.e(LOG_PREFIX, "sendMessageGetMid failed: "
                                + response.getStatusLine());
                        Log.d(LOG_PREFIX, "body: " + getResponseFromBody(response));
                        // Make sure to release any resources once we are sure
                        // there is no need for the stream
                        closeConnection(response);
                        return success;
                    }

                    body = getResponseFromBody(response);
                    JSONObject responseJSON = new JSONObject(body);
                    closeConnection(response);
                    // Success needs both a 2xx status and a true success flag in the body; a
                    // missing flag throws JSONException and leaves success false.
                    success = responseJSON.getBoolean(TAG_SUCCESS);
                } catch (ClientProtocolException e) {
                    Log.e(LOG_PREFIX, "Unable to make request.", e);
                } catch (IOException e) {
                    Log.e(LOG_PREFIX, "Unable to make request.", e);
                } catch (JSONException e) {
                    Log.e(LOG_PREFIX, "Unable to parse response: " + body, e);
                } catch (IllegalStateException e) {
                    Log.e(LOG_PREFIX, "Unable to parse response: " + body, e);
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Runs on the main thread and hands back the original message object, so the
                // caller can match the result to what it sent.
                handler.onUpload(success, message);
            }
        }.execute(message);
    }

    /**
     * Blocking fetch of message metadata newer than the stored sync timestamp. Among IOExceptions
     * only ClientProtocolException is caught, so other network failures propagate to the caller.
     * An unsigned request or a non-2xx reply gives an empty list. A parse error returns the
     * messages parsed so far and leaves the stored timestamp and fetched flag unchanged.
     */
    public List<DataResource> getRecentMessages(List<Integer> blockedEvents) throws IOException {
        List<DataResource> messages = new ArrayList<DataResource>();

        // Example: after a response with maxDbTstamp 1,000,000 the stored value is 998,000, so
        // this request asks from 998,000 and sets incomingOnly to true. Before any stored value it
        // is 0, which asks from the start and includes all messages.
        long minDbTstamp = sharedPreferences.getLong(BlipMe.SP_MAX_DB_TIMESTAMP_KEY, 0);
        // The flag becomes true only after a response parses fully below, so every parsed fetch
        // before that marks its messages as read.
        boolean firstFetch = !context.getSharedPreferences(BlipMe.APP_PACKAGE,
                Context.MODE_PRIVATE).getBoolean(BlipMe.SP_HAS_FETCHED_MESSAGES, false);

        HttpPost post = new HttpPost(SERVER_ADDRESS + "/getMessagesMetadata");
        JSONObject params = new JSONObject();

        try {
            params.put(TAG_USER_ID, userId);
            params.put(TAG_TIMESTAMP, System.currentTimeMillis());
            params.put(TAG_MIN_DB_TIMESTAMP, minDbTstamp);
            // Once a download timestamp is stored, only request incoming
            // messages.
            params.put(TAG_INCOMING_ONLY, minDbTstamp != 0);
        } catch (JSONException e) {
            Log.e(LOG_PREFIX, "Unable to make request.", e);
            return messages;
        }
        Log.d(LOG_PREFIX, "Get messages request: " + params);

        post.setHeader(DATA_HEADER, urlEncode(params.toString()));

        // TODO sign both uri path and params?
        if (!signRequest(post, params.toString())) {
            Log.e(LOG_PREFIX, "Unable to sign /getRecentMessages request.");
            return messages;
        }

        post.setHeader(API_VERSION_HEADER, API_VERSION);
        // The referrer is removed from preferences as soon as it is attached, before the request
        // runs, so it is sent at most once even if this request then fails.
        String referrer = sharedPreferences.getString(BlipMe.SP_INSTALL_REFERRER_KEY, null);
        if (referrer != null) {
            post.setHeader(REFERRER_HEADER, referrer);
            sharedPreferences.edit().remove(BlipMe.SP_INSTALL_REFERRER_KEY).commit();
        }

        // Blocked event ids travel as a JSON array in the event header, and only when the list is
        // non-empty; a null or empty list sends no header.
        if (blockedEvents != null && blockedEvents.size() > 0) {
            JSONArray blockedEventsJSON = new JSONArray(blockedEvents);
            post.setHeader(EVENT_HEADER, blockedEventsJSON.toString());
        }

        String body = "";
        HttpResponse response = null;
        try {
            response = httpClient.execute(post);

            // Only a 2xx http status code counts as success
            boolean success = (response.getStatusLine().getStatusCode() / 100) == 2;
            // Log error if success failed
            if (!success) {
                Log.e(LOG_PREFIX, "getRecentMessages failed: "
                        + response.getStatusLine());
                Log.d(LOG_PREFIX, "body: " + getResponseFromBody(response));
                // Make sure to release any resources once we are sure
                // there is no need for the stream
                closeConnection(response);
                return messages;
            }

            body = getResponseFromBody(response);
            Log.d(LOG_PREFIX, "Received response: " + body);
            if (body != null) {
                JSONObject responseJSON = new JSONObject(body);

                JSONArray messageArray = responseJSON.getJSONArray("messages");

                // The first fetch uses read state 0, later fetches use 1.
                int readState = firstFetch ? DataResource.READ : DataResource.UNREAD;

                // Each entry becomes a DataResource through the shared factory, with the read
                // state chosen above.
                for (int i = 0; i < messageArray.length(); i++) {
                    messages.add(DataResource.createDataResourceFromJSON(context,
                            messageArray.getJSONObject(i), readState));
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The fetched flag is committed together with the new timestamp, and only after
                // every message in the array has parsed.
                editor.putBoolean(BlipMe.SP_HAS_FETCHED_MESSAGES, true);
                if (responseJSON.has(TAG_MAX_DB_TIMESTAMP)) {
                    long maxDbTstamp = responseJSON.getLong(TAG_MAX_DB_TIMESTAMP);
                    // The stored bound sits 2000 below the newest timestamp seen, so the next
                    // request's window starts slightly before where this one ended.
                    editor.putLong(BlipMe.SP_MAX_DB_TIMESTAMP_KEY, maxDbTstamp - 2000);
                }
                editor.commit();
                closeConnection(response);
            } else {
                closeConnection(response);
            }
        } catch (ClientProtocolException e) {
            Log.e(LOG_PREFIX, "Unable to make request.", e);
        } catch (JSONException e) {
            Log.e(LOG_PREFIX, "Unable to parse response: " + body, e);
            closeConnection(response);
        } catch (IllegalStateException e) {
            Log.e(LOG_PREFIX, "Unable to make request.", e);
        }

        return messages;
    }

    /**
     * Receives the attachment download outcome on the main thread, including false when the task
     * was cancelled.
     */
    public static interface GetMessageAttachmentHandler {
        void onDownloadComplete(boolean success);
    }

    /**
     * Starts the download in the background and returns the running task so the caller can cancel
     * it. Cancellation reports false through onCancelled instead of onPostExecute. A null handler
     * is allowed.
     */
    public AsyncTask<Void, Void, Boolean> getMessageAttachmentAsync(final String globalId, final GetMessageAttachmentHandler handler) {
        return new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onCancelled() {
                if (handler != null)
                    handler.onDownloadComplete(false);
            }

            protected Boolean doInBackground(Void... args) {
                return getMessageAttachment(globalId);
            };

            @Override
            protected void onPostExecute(Boolean success) {
                if (handler != null)
                    handler.onDownloadComplete(success);
            }
        }.execute((Void)null);
    }

    /**
     * Blocking download of a message attachment into the cache directory under its global id;
     * returns true when the final file is present afterwards. The body is first written to a .tmp
     * file and renamed only after the full copy. So a final file means a finished download, and a
     * .tmp file alone means another call is still writing.
     */
    public boolean getMessageAttachment(String globalId) {
        String cacheFilePath = context.getCacheDir() + "/" + globalId;
        File mediaFile = new File(cacheFilePath);
        File tmpMediaFile = new File(cacheFilePath + ".tmp");

        // Rejects ids that resolve outside the cache directory, such as ones whose path segments
        // climb out of it, before any file is touched.
        if (!isInsideCacheDir(mediaFile) || !isInsideCacheDir(tmpMediaFile)) {
            Log.e(LOG_PREFIX, String.format("Not downloading attachment %s. " +
                    "Invalid attachment id.", globalId));
            return false;
        }

        // Another download of the same id is in progress, so this polls once a second for up to 30
        // seconds. If the final file still has not appeared, the code falls through and downloads
        // again itself, writing to the same .tmp file.
        if (tmpMediaFile.exists() && !mediaFile.exists()) {
            Log.d(LOG_PREFIX, String.format("Not downloading attachment %s. " +
                    "File is already downloading.", globalId));

            int waitTimeSecs = 0;
            while (!mediaFile.exists() && waitTimeSecs < 30) {
                try {
                    Thread.sleep(1000);
                    waitTimeSecs++;
                } catch (InterruptedException e) {
                    Log.d(LOG_PREFIX, "Attachment wait interrupted.", e);
                    return false;
                }
            }
        }

        // Reached directly when the file is already cached, or after waiting on another download;
        // either way no request is made.
        if (mediaFile.exists()) {
            Log.e(LOG_PREFIX, String.format("Not downloading attachment %s. " +
                    "File is already downloaded", globalId));
            return true;
        }

        HttpPost post = new HttpPost(SERVER_ADDRESS + "/getMessageAttachment");
        final JSONObject params = new JSONObject();
        try {
            params.put(TAG_USER_ID, userId);
            params.put(TAG_TIMESTAMP, System.currentTimeMillis());
            params.put(TAG_GLOBAL_ID, globalId);
        } catch (JSONException e) {
            Log.e(LOG_PREFIX, "Unable to make request.", e);
            return false;
        }

        post.setHeader(DATA_HEADER, urlEncode(params.toString()));

        // TODO sign both uri path and params?
        if (!signRequest(post, params.toString())) {
            Log.e(LOG_PREFIX, "Unable to sign /getMessageAttachment request.");
            return false;
        }

        post.setHeader(API_VERSION_HEADER, API_VERSION);

        HttpResponse response = null;
        try {
            response = httpClient.execute(post);

            // Only a 2xx http status code counts as success
            boolean success = (response.getStatusLine().getStatusCode() / 100) == 2;
            // Log error if success failed
            if (!success) {
                Log.e(LOG_PREFIX, "getMessageAttachment failed: "
                        + response.getStatusLine());
                Log.d(LOG_PREFIX, "body: " + getResponseFromBody(response));
                // Make sure to release any resources once we are sure
                // there is no need for the stream
                closeConnection(response);
                return false;
            }

            HttpEntity entity = response.getEntity();
            // The buffered entity lets the content be read through before the connection is
            // released below.
            BufferedHttpEntity buf = new BufferedHttpEntity(entity);
            InputStream is = buf.getContent();
            Log.d(LOG_PREFIX, "Saving tmp media file: " + tmpMediaFile.getName());

            // Copies the content one byte at a time into the temporary file inside the cache
            // directory.
            OutputStream out = new FileOutputStream(context.getCacheDir() + "/" + tmpMediaFile.getName());
            int b = is.read();
            while (b != -1) {
                out.write(b);
                b = is.read();
            }
            out.flush();
            out.close();
            is.close();
            closeConnection(response);
            // The rename is the completion signal that the exists() checks above, in this and
            // other calls, depend on.
            tmpMediaFile.renameTo(mediaFile);
            return true;
        } catch (ClientProtocolException e) {
            Log.e(LOG_PREFIX, "Unable to make request.", e);
        } catch (IOException e) {
            Log.e(LOG_PREFIX, "Unable to make request.", e);
        } catch (IllegalStateException e) {
            Log.e(LOG_PREFIX, "Unable to make request.", e);
        }

        // Network, IO and state errors all end here with false. A partly written .tmp file can
        // remain, in which case the next call for this id first waits up to 30 seconds.
        return false;
    }

    /**
     * Compares canonical paths, so symbolic links and .. segments are resolved first. The
     * separator is appended so a sibling directory does not pass: with a cache at /a/cache the
     * base is /a/cache/, and /a/cache2/x fails the prefix test. Failing to resolve either path
     * counts as outside.
     */
    private boolean isInsideCacheDir(File file) {
        try {
            String base = context.getCacheDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Log.e(LOG_PREFIX, "Unable to resolve attachment path.", e);
            return false;
        }
    }

    /**
     * Blocking upload of the address book. The uid and timestamp go in the signed data header, and
     * the contacts form a UTF-8 JSON array body. Returns the server's registered friends as
     * contact resources, or an empty list when building or sending the request fails.
     */
    public List<DataResource> uploadContacts(List<ContactResource> contacts) {
        Map<String, DataResource> registeredContacts = new HashMap<String, DataResource>();

        HttpPost post = new HttpPost(SERVER_ADDRESS + "/uploadContacts");
        final JSONObject params = new JSONObject();
        try {
            params.put(TAG_USER_ID, userId);
            params.put(TAG_TIMESTAMP, System.currentTimeMillis());
        } catch (JSONException e) {
            Log.e(LOG_PREFIX, "Unable to make request.", e);
            return new ArrayList<DataResource>();
        }

        post.setHeader(DATA_HEADER, urlEncode(params.toString()));

        // TODO sign both uri path and params?
        if (!signRequest(post, params.toString())) {
            Log.e(LOG_PREFIX, "Unable to sign /uploadContacts request.");
            return new ArrayList<DataResource>();
        }

        post.setHeader(API_VERSION_HEADER, API_VERSION);

        try {
            JSONArray contactJSONArray = new JSONArray();
            // Each contact's payload must be a JSON object string; one invalid payload aborts the
            // whole upload with an empty result.
            for (ContactResource contact : contacts) {
                JSONObject contactJSON = new JSONObject(contact.getPayload());
                contactJSONArray.put(contactJSON);
            }

            post.setEntity(new StringEntity(contactJSONArray.toString(), "utf-8"));
        } catch (JSONException e) {
            Log.e(LOG_PREFIX, "Faild to upload contacts.", e);
            return new ArrayList<DataResource>();
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_PREFIX, "Faild to upload contacts.", e);
            return new ArrayList<DataResource>();
        }

        HttpResponse response = null;
        try {
            response = httpClient.execute(post);

            // Only a 2xx http status code counts as success
            boolean success = (response.getStatusLine().getStatusCode() / 100) == 2;
            // Log error if success failed
            if (!success) {
                Log.e(LOG_PREFIX, "uploadContacts failed: "
                        + response.getStatusLine());
                Log.d(LOG_PREFIX, "body: " + getResponseFromBody(response));
                // Make sure to release any resources once we are sure
                // there is no need for the stream
                closeConnection(response);
                return new ArrayList<DataResource>();
            }


            String body = getResponseFromBody(response);
            JSONObject responseJSON = new JSONObject(body);
            JSONArray contactArray = responseJSON.getJSONArray("friends");
            for (int i = 0; i < contactArray.length(); i++) {
                JSONObject contactJSON = contactArray.getJSONObject(i);
                // Mark each entry as a contact so it is parsed as a ContactResource
                contactJSON.put(DataResource.TAG_TYPE, DataResource.TYPE_CONTACT);
                ContactResource contact = (ContactResource) DataResource.createDataResourceFromJSON(
                        context, contactJSON);
                // Keyed by user id, so duplicate friends collapse to the last one seen, and the
                // returned list follows HashMap order, not the server's order.
                registeredContacts.put(contact.userId, contact);
            }
            closeConnection(response);
        } catch (IOException e) {
            Log.e(LOG_PREFIX, "Faild to upload contacts.", e);
            return new ArrayList<DataResource>();
        } catch (JSONException e) {
            Log.e(LOG_PREFIX, "Faild to upload contacts.", e);
            closeConnection(response);
            // A parse error part way through still returns the friends parsed before it.
            return new ArrayList<DataResource>(registeredContacts.values());
        } catch (IllegalStateException e) {
            Log.e(LOG_PREFIX, "Faild to upload contacts.", e);
            return new ArrayList<DataResource>();
        }

        return new ArrayList<DataResource>(registeredContacts.values());
    }

    /**
     * Registers the push token with the server; returns true only when the status is 2xx and the
     * body's success flag is true.
     */
    public boolean sendDeviceToken(String deviceToken) {
        boolean success = false;

        HttpPost post = new HttpPost(SERVER_ADDRESS + "/sendDeviceToken");
        final JSONObject params = new JSONObject();
        try {
            params.put(TAG_USER_ID, userId);
            params.put(TAG_TIMESTAMP, System.currentTimeMillis());
            params.put(TAG_DEVICE_TOKEN, deviceToken);
            // The token type is a fixed string, identical for every device.
            params.put(TAG_DEVICE_TOKEN_TYPE, "c2dm");
        } catch (JSONException e) {
            Log.e(LOG_PREFIX, "Unable to make request.", e);
            return success;
        }

        post.setHeader(DATA_HEADER, urlEncode(params.toString()));

        // TODO sign both uri path and params?
        if (!signRequest(post, params.toString())) {
            Log.e(LOG_PREFIX, "Unable to sign /sendDeviceToken request.");
            return success;
        }

        post.setHeader(API_VERSION_HEADER, API_VERSION);

        HttpResponse response = null;
        try {
            response = httpClient.execute(post);

            // Only a 2xx http status code counts as success
            boolean requestSuccess = (response.getStatusLine().getStatusCode() / 100) == 2;
            // Log error if success failed
            if (!requestSuccess) {
                Log.e(LOG_PREFIX, "sendDeviceToken failed: "
                        + response.getStatusLine());
                Log.d(LOG_PREFIX, "body: " + getResponseFromBody(response));
                // Make sure to release any resources once we are sure
                // there is no need for the stream
                closeConnection(response);
                return success;
            }

            String body = getResponseFromBody(response);
            JSONObject responseJSON = new JSONObject(body);
            success = responseJSON.getBoolean(TAG_SUCCESS);
        } catch (IOException e) {
            Log.e(LOG_PREFIX, "Failed to send device token.", e);
        } catch (JSONException e) {
            Log.e(LOG_PREFIX, "Failed to send device token.", e);
        } catch (IllegalStateException e) {
            Log.e(LOG_PREFIX, "Failed to send device token.", e);
        }
        return success;
    }

    /**
     * Blocking lookup returning the server's uid for one phone number, normalized with the stored
     * region, or us when none is stored. Returns null on every failure, which
     * getUserIdsFromPhoneAsync treats as a reason to retry.
     */
    public String getUserIdsFromPhone(String phoneNumber) {
        String uid = null;
        HttpPost post = new HttpPost(SERVER_ADDRESS + "/normalizePhonenumberAndGenUid");

        SharedPreferences prefs = context.getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);
        String regionCode = prefs.getString(BlipMe.SP_REGION_KEY, "us");
        final JSONObject params = new JSONObject();
        try {
            params.put(TAG_USER_ID, userId);
            params.put(TAG_TIMESTAMP, System.currentTimeMillis());
            params.put(TAG_PHONE_NUMBER, phoneNumber);
            params.put(TAG_REGION_CODE, regionCode);
        } catch (JSONException e) {
            Log.e(LOG_PREFIX, "Unable to make request.", e);
            return uid;
        }

        post.setHeader(DATA_HEADER, urlEncode(params.toString()));
        if (!signRequest(post, params.toString())) {
            Log.e(LOG_PREFIX, "Unable to sign /normalizePhonenumberAndGenUid request.");
            return uid;
        }

        post.setHeader(API_VERSION_HEADER, API_VERSION);

        try {
            HttpResponse response = httpClient.execute(post);
            // Only a 2xx http status code counts as success
            boolean success = (response.getStatusLine().getStatusCode() / 100) == 2;
            // Log error if success failed
            if (!success) {
                Log.e(LOG_PREFIX, "normalizePhonenumberAndGenUid failed: "
                        + response.getStatusLine());
                Log.d(LOG_PREFIX, "body: " + getResponseFromBody(response));
                // Make sure to release any resources once we are sure
                // there is no need for the stream
                closeConnection(response);
                return uid;
            }

            String body = getResponseFromBody(response);
            Log.d(LOG_PREFIX, "Received response: " + body);
            JSONObject responseJSON = new JSONObject(body);
            uid = responseJSON.getString(TAG_USER_ID);
        } catch (IOException e) {
            Log.e(LOG_PREFIX, "Faild to get uid.", e);
        } catch (JSONException e) {
            Log.e(LOG_PREFIX, "Faild to get uid.", e);
        } catch (IllegalStateException e) {
            Log.e(LOG_PREFIX, "Faild to get uid.", e);
        }

        return uid;
    }

    public static interface GetUserIdsFromPhoneHandler {
        /**
         * Success callback.
         *
         * @param mapping list of userIds, in the order of the input phoneNumbers
         */
        void onSuccess(List<String> mapping);
    }

    /**
     * Requests the userId for each phone number from the server, retrying each
     * request until it succeeds. The order of the userIds corresponds with the
     * order of the phoneNumbers that they are derived from.
     *
     * @param phoneNumbers a list of phone numbers
     * @param callback receives the userIds when all lookups are done
     */
    public void getUserIdsFromPhoneAsync(final List<String> phoneNumbers, final GetUserIdsFromPhoneHandler callback) {
        // The caller's list itself is read in the background, so the caller must leave it unchanged
        // until the callback runs.
        final List<String> userIds = new ArrayList<String>(phoneNumbers.size());

        // Looks up numbers one after another, never in parallel, and retries each one until the
        // server answers with a uid.
        new AsyncTask<Void, Void, Void>() {
            @SuppressWarnings("synthetic-access")
            @Override
            protected Void doInBackground(Void... nothing) {
                // Backoff example: sleeps run 1 s, 2 s, 4 s and so on, doubling up to 256 s, then
                // stay at the 300 s cap for every further attempt on the same number.
                final int MAX_SLEEP_TIME = 5 * 60 * 1000;
                final int INITIAL_SLEEP_TIME = 1000;

                for (String phone : phoneNumbers) {
                    int time = INITIAL_SLEEP_TIME;
                    String uid = null;
                    while (uid == null) {
                        uid = getUserIdsFromPhone(phone);

                        // The sleep follows every attempt, including a successful one, so even a
                        // run where each number succeeds at once waits one second per number.
                        try {
                            Thread.sleep(time);
                        } catch (InterruptedException e) {
                            // An interruption ends the whole run early. userIds then holds only
                            // the numbers resolved so far, in input order, and if the task was not
                            // cancelled the callback receives this shorter list.
                            Log.e(LOG_PREFIX, "Sleep interrupted.", e);
                            return null;
                        }
                        time = Math.min(2 * time, MAX_SLEEP_TIME);
                    }
                    userIds.add(uid);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                // Runs on the main thread; callback must be non-null, since it is called without a
                // check.
                callback.onSuccess(userIds);
            }
        }.execute((Void)null);
    }

    public static interface OnBannerReceived {
        /**
         * Success callback.
         *
         * @param html the banner contents
         * @param height the banner height taken from the response rect
         * @param URIStringToFire the optional link intent
         * @param extras the optional extras
         */
        void onSuccess(String html, int height, String URIStringToFire, Bundle extras);
        /**
         * Failure callback.
         */
        void onFailure();
    }

    /**
     * Fetches banner content for the userId argument, which is sent as the uid in place of the
     * stored field, while the signature still uses the stored password key. Results are kept in
     * the task's fields during the background work and delivered on the main thread.
     */
    public void fetchBanner(final String userId, final OnBannerReceived callback) {
        new AsyncTask<Void, Void, Boolean>() {
            private String contents;
            private int height;
            private String linkIntent;
            private Bundle extras;

            @Override
            protected Boolean doInBackground(Void... nothing) {
                HttpPost post = new HttpPost(SERVER_ADDRESS + "/getMessageDisplay");
                final JSONObject params = new JSONObject();
                try {
                    params.put(TAG_USER_ID, userId);
                    params.put(TAG_TIMESTAMP, System.currentTimeMillis());
                } catch (JSONException e) {
                    Log.d(LOG_PREFIX, "Unable to get banner: " + e);
                    return false;
                }

                post.setHeader(DATA_HEADER, urlEncode(params.toString()));
                post.setHeader(API_VERSION_HEADER, API_VERSION);

                // TODO sign both uri path and params?
                if (!signRequest(post, params.toString())) {
                    Log.e(LOG_PREFIX, "Unable to sign /getMessageDisplay request.");
                    return false;
                }

                try {
                    HttpResponse response = httpClient.execute(post);
                    // Integer division keeps only the status class: 204 / 100 is 2 and succeeds,
                    // while 301 / 100 is 3 and fails.
                    boolean success = (response.getStatusLine().getStatusCode() / 100) == 2;
                    if (!success) {
                        Log.d(LOG_PREFIX, "Unable to get banner: " + response.getStatusLine());
                        closeConnection(response);
                        return false;
                    }
                    try {
                        JSONObject responseJSON = new JSONObject(getResponseFromBody(response));
                        // A 2xx reply still fails unless its success flag is true, and a missing
                        // success, contents or rect key throws and fails the fetch as well.
                        if (!responseJSON.getBoolean(TAG_SUCCESS)) {
                            Log.d(LOG_PREFIX, "Unable to get banner: " + responseJSON.toString());
                            closeConnection(response);
                            return false;
                        }
                        contents = responseJSON.getString(TAG_CONTENTS);

                        JSONArray rectArray = responseJSON.getJSONArray(TAG_RECT);
                        // TODO: Honor all 4 values and not just height
                        height = rectArray.getInt(3);

                        // Optional fields: absent keys leave linkIntent and extras null in the
                        // callback.
                        linkIntent = responseJSON.optString(TAG_LINK_INTENT, null);

                        JSONObject extrasJSON = responseJSON.optJSONObject(TAG_EXTRAS);
                        if (extrasJSON != null)
                            extras = Utils.jsonToBundle(extrasJSON);

                    } catch (JSONException e ) {
                        Log.d(LOG_PREFIX, "Unable to get banner: " + e);
                        closeConnection(response);
                        return false;
                    }
                    closeConnection(response);
                    return true;
                } catch (ClientProtocolException e) {
                    Log.d(LOG_PREFIX, "Unable to get banner: " + e);
                } catch (IOException e) {
                    Log.d(LOG_PREFIX, "Unable to get banner: " + e);
                } catch (IllegalStateException e) {
                    Log.e(LOG_PREFIX, "Unable to register.", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // TODO: It would be nicer to use an enum than a
                // boolean here.
                if (!success)
                    callback.onFailure();
                else
                    callback.onSuccess(contents, height, linkIntent, extras);
            }
        }.execute((Void)null);
    }

    /**
     * Blocking request for a new group id covering the pending message's contacts plus the current
     * user, who is appended last. Returns the GroupResource built from the reply, or null on any
     * failure.
     */
    public GroupResource createGroupId(final PendingMessageResource pendingMessage) {
        HttpPost post = new HttpPost(SERVER_ADDRESS + "/createGroupId");
        final JSONObject params = new JSONObject();
        try {
            JSONArray contactsJSON = new JSONArray();
            for (ContactResource contact : pendingMessage.getContacts()) {
                JSONObject contactJSON = contact.toJSONObject();
                contactsJSON.put(contactJSON);
            }

            // TODO move this into a helper function. this is strewn about the code
            SharedPreferences prefs = context.getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);
            // Defaults to an empty name when none is stored.
            String fullName = prefs.getString(BlipMe.SP_FULL_NAME_KEY, "");

            // The current user's own contact carries only the name and user id
            ContactResource contact = new ContactResource(fullName, "", "", new ArrayList<>(), userId, "", "");
            contactsJSON.put(contact.toJSONObject());

            params.put(TAG_USER_ID, userId);
            params.put(TAG_TIMESTAMP, System.currentTimeMillis());
            params.put(TAG_CONTACTS, contactsJSON);
        } catch (JSONException e) {
            Log.e(LOG_PREFIX, "Unable to make request.", e);
            return null;
        }

        post.setHeader(DATA_HEADER, urlEncode(params.toString()));

        // TODO sign both uri path and params?
        if (!signRequest(post, params.toString())) {
            Log.e(LOG_PREFIX, "Unable to sign /createGroupId request.");
            return null;
        }

        post.setHeader(API_VERSION_HEADER, API_VERSION);

        HttpResponse response = null;
        try {
            response = httpClient.execute(post);

            // Only a 2xx http status code counts as success
            boolean success = (response.getStatusLine().getStatusCode() / 100) == 2;
            // Log error if success failed
            if (!success) {
                Log.e(LOG_PREFIX, "createGroupId failed: "
                        + response.getStatusLine());
                Log.d(LOG_PREFIX, "body: " + getResponseFromBody(response));
                // Make sure to release any resources once we are sure
                // there is no need for the stream
                closeConnection(response);
                return null;
            }


            String body = getResponseFromBody(response);
            Log.d(LOG_PREFIX, "Received response: " + body);
            JSONObject responseJSON = new JSONObject(body);
            closeConnection(response);
            return new GroupResource(responseJSON);
        } catch (IOException e) {
            Log.e(LOG_PREFIX, "Failed to get group metadata.", e);
        } catch (JSONException e) {
            Log.e(LOG_PREFIX, "Failed to get group metadata.", e);
        } catch (IllegalStateException e) {
            Log.e(LOG_PREFIX, "Failed to get group metadata.", e);
        }

        return null;
    }

    public static interface CreateGroupIdHandler {
        void onSuccess(GroupResource group);
    }

    /**
     * The handler is called only with a non-null group, so a failed request produces no callback
     * at all.
     */
    public void createGroupIdAsync(final PendingMessageResource pendingMessage, final CreateGroupIdHandler handler) {
        new AsyncTask<Void, Void, GroupResource>() {
            @Override
            protected GroupResource doInBackground(Void... unused) {
                return createGroupId(pendingMessage);
            }

            @Override
            protected void onPostExecute(GroupResource group) {
                if (group != null && handler != null)
                    handler.onSuccess(group);
            }
        }.execute();
    }
}
