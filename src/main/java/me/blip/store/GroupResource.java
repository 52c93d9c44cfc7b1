/*
 * A group resource whose groupId also serves as its globalId, holding the users read from the
 * metadata array. toJSON writes only groupId, metadata and type, so the JSON constructor reads
 * those keys itself rather than going through DataResource's JSON constructor, which needs
 * globalId and tstamp.
 */
package me.blip.store;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for storing a group of users.
 * 
 * This class contains a group id and a list of users.
 */
public class GroupResource extends DataResource {
    private static final String TAG_GROUP_ID = "groupId";
    private static final String TAG_USERS = "metadata";
    
    public final String groupId;
    public final List<UserResource> users;
    
    //Parse local group JSON
    public GroupResource(JSONObject json) throws JSONException {
        // metadata is optional, and a missing array gives an empty user list; groupId is required.
        this(json.optJSONArray(TAG_USERS), json.getString(TAG_GROUP_ID));
    }
    
    //Construct on the fly from other data.
    public GroupResource(JSONArray json, String groupId) throws JSONException {
        // Each group gets an empty subtype and the current time as its timestamp, even when parsed
        // from stored JSON, since toJSON writes no timestamp.
        super(TYPE_GROUP, "", groupId);
        this.groupId = groupId;

        this.users = new ArrayList<UserResource>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                users.add(new UserResource(json.getJSONObject(i)));
            }
        }
    }
    
    @Override protected String toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        
        JSONArray array = getUserJSON();

        json.put(TAG_GROUP_ID, groupId);
        json.put(TAG_USERS, array);
        json.put(TAG_TYPE, type);

        return json.toString();
    }
    
    /**
     * Serializes each user through UserResource.toJSONObject, in list order.
     */
    public JSONArray getUserJSON() throws JSONException {
        JSONArray array = new JSONArray();
        for(UserResource user : users) {
            array.put(user.toJSONObject());
        }
        return array;
    }
}
