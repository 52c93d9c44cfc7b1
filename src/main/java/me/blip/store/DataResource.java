/*
 * Base of the stored resource types. It holds the identity fields (type, subtype, globalId,
 * timestamp) and two sync states that are kept out of the JSON. createDataResourceFromJSON picks
 * the subclass from the type key, and getPayload caches the JSON text that a subclass builds in
 * toJSON. addCommonJSON writes the four identity fields, and the JSON constructor reads them back
 * under the same keys.
 */
package me.blip.store;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataResource {
    private static String LOG_PREFIX = "DataResource";
    
    public static final String TYPE_CONTACT = "contacts";
    public static final String TYPE_MESSAGE = "messages";
    public static final String TYPE_GROUP = "group";
    
    //Sync states
    public static final int NOT_SYNCED = 0;
    public static final int SYNCED = 1;
    public static final int DELETED = 2;
    public static final int PENDING = 3;
    
    //Read states: 0 == read and 1 == unread.
    public static final int READ = 0;
    public static final int UNREAD = 1;
    
    public static final String TAG_SUBTYPE = "subType";
    public static final String TAG_GLOBAL_ID = "globalId";
    public static final String TAG_TIMESTAMP = "tstamp";
    public static final String TAG_TYPE = "type";

    public final String type; 
    public final String subtype;
    public final String globalId;
    public final long timestamp;
    
    /**
     * Both take the sync constants. addCommonJSON writes neither, so they are not part of the
     * payload.
     */
    private int localState;
    private int remoteState;
    
    /**
     * Leaves the identity fields empty and the timestamp at zero; localState and remoteState keep
     * the int default 0, which equals NOT_SYNCED.
     */
    protected DataResource() {
        this.type = "";
        this.subtype = "";
        this.globalId = "";
        this.timestamp = 0;
    }
    
    /**
     * Gives a fresh random id, a UUID string in upper case.
     */
    protected DataResource(String type, String subtype) {
        this(type, subtype, UUID.randomUUID().toString().toUpperCase());
    }
    
    /**
     * The timestamp is the creation time in milliseconds, and both states start as NOT_SYNCED.
     */
    protected DataResource(String type, String subtype, String globalId) {
        this.type = type;
        this.subtype = subtype;
        this.globalId = globalId;
        this.timestamp = System.currentTimeMillis();

        setLocalState(NOT_SYNCED);
        setRemoteState(NOT_SYNCED);
    }
    
    /**
     * Keeps the other resource's identity, states and cached payload, and changes only the
     * subtype.
     */
    protected DataResource(DataResource otherResource, String subtype) {
        this.type = otherResource.type;
        this.subtype = subtype;
        this.globalId = otherResource.globalId;
        this.timestamp = otherResource.timestamp;
        this.setLocalState(otherResource.localState);
        this.setRemoteState(otherResource.remoteState);
        this.payload = otherResource.payload;
    }
    
    /**
     * type, subType, globalId and tstamp are required, and getString or getLong throws if any is
     * missing. A resource read from JSON counts as remotely SYNCED, and the JSON is cached as its
     * payload.
     */
    protected DataResource(JSONObject json, int localState) throws JSONException {
        this.type = json.getString(TAG_TYPE);
        this.subtype = json.getString(TAG_SUBTYPE);
        this.globalId = json.getString(TAG_GLOBAL_ID);
        this.timestamp = json.getLong(TAG_TIMESTAMP);

        setLocalState(localState);
        setRemoteState(SYNCED);
        this.payload = json.toString();
    }
    
    protected DataResource(JSONObject json) throws JSONException {
        this(json, SYNCED);
    }

    /**
     * Returns null, after logging, for any type other than the three known ones. GroupResource is
     * built without localState, so a group keeps the NOT_SYNCED states set by its constructor
     * chain.
     */
    public static DataResource createDataResourceFromJSON(Context context, JSONObject json, int localState) throws JSONException {
        DataResource resource = null;
        
        String type = json.getString(DataResource.TAG_TYPE);
        
        if (type.equals(DataResource.TYPE_MESSAGE)) {
            resource = new MessageResource(context, json, localState);
        } else if (type.equals(DataResource.TYPE_CONTACT)) {
            resource = new ContactResource(json, localState);
        } else if (type.equals(DataResource.TYPE_GROUP)) {
            resource = new GroupResource(json);
        } else {
            Log.e(LOG_PREFIX, "Unrecognized resource type: " + json.toString());
        }
        
        return resource;
    }
    
    public static DataResource createDataResourceFromJSON(Context context, JSONObject json) throws JSONException {
        return createDataResourceFromJSON(context, json, SYNCED);
    }
    
    /**
     * Any JSONException, from parsing or from a missing field, is logged and turned into a null
     * result.
     */
    public static DataResource createDataResourceFromJSON(Context context, String jsonString, int localState) {
        DataResource resource = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            resource = createDataResourceFromJSON(context, json, localState);
        } catch (JSONException e) {
            Log.e(LOG_PREFIX, "Unable to parse JSON: " + jsonString, e);
        }

        return resource;
    }
    
    /**
     * Cache of the JSON text; it stays null until getPayload first builds it or a constructor sets
     * it.
     */
    protected String payload;
    public String getPayload() {
        // If toJSON throws, payload stays null and null is returned, and the next call tries
        // again.
        if (payload == null) {
            try {
                payload = toJSON();
            } catch (JSONException e) {
                Log.e(LOG_PREFIX, "Unable to construct JSON.", e);
            }
        }
        return payload;
    }

    protected abstract String toJSON() throws JSONException ;

    /**
     * Writes the same four keys that the JSON constructor reads.
     */
    protected void addCommonJSON(JSONObject json) throws JSONException {
        json.put(TAG_GLOBAL_ID, globalId);
        json.put(TAG_TIMESTAMP, timestamp);
        json.put(TAG_TYPE, type);
        json.put(TAG_SUBTYPE, subtype);
    }
    
    public void setLocalState(int localState) {
        this.localState = localState;
    }
    
    public int getLocalState() {
        return this.localState;
    }
    
    public void setRemoteState(int remoteState) {
        this.remoteState = remoteState;
    }
    
    public int getRemoteState() {
        return this.remoteState;
    }
    
    /**
     * Changes only the remote state; the local state is left as is.
     */
    public void setSynced() {
        setRemoteState(SYNCED);
    }
}
