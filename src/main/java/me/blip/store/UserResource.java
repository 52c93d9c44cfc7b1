/*
 * Holds a user's full, first and last name plus a user id, and converts them to and from JSON.
 * toJSON serializes through toJSONObject, which writes the same keys that the JSON constructor
 * reads, so its output can be parsed back into an equal set of names, with an absent uid restored
 * as empty.
 */
package me.blip.store;

import org.json.JSONException;
import org.json.JSONObject;

public class UserResource extends DataResource {
    private static final String TAG_FULL_NAME = "fullName";
    private static final String TAG_FIRST_NAME = "firstName";
    private static final String TAG_LAST_NAME = "lastName";
    private static final String TAG_USER_ID = "uid";

    public final String fullName;
    public final String firstName;
    public final String lastName;
    public final String userId;

    public UserResource(String fullName, String firstName, String lastName, String userId) {
        // Public instances get an empty type; the protected constructor lets subclasses pass their
        // own.
        this(fullName, firstName, lastName, userId, "");
    }

    protected UserResource(String fullName, String firstName, String lastName, String userId, String type) {
        super(type, "");
        this.fullName = fullName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.userId = userId;
    }

    /**
     * Java implicitly calls the superclass no-argument constructor here, so unlike the other
     * constructors no type is passed to DataResource.
     */
    public UserResource(JSONObject json) throws JSONException {
        fullName = json.getString(TAG_FULL_NAME);
        firstName = json.getString(TAG_FIRST_NAME);
        lastName = json.getString(TAG_LAST_NAME);
        userId = json.optString(TAG_USER_ID, "");
    }

    protected JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(TAG_FULL_NAME, fullName);
        json.put(TAG_FIRST_NAME, firstName);
        json.put(TAG_LAST_NAME, lastName);
        // uid is left out when null or empty. The JSON constructor then reads it as empty; the
        // three names are read with getString, which throws JSONException when a key is missing.
        if (userId != null && !userId.equals("")) {
            json.put(TAG_USER_ID, userId);
        }

        return json;
    }

    @Override
    protected String toJSON() throws JSONException {
        return toJSONObject().toString();
    }
}
