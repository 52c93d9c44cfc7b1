/*
 * A contact resource that holds its phone numbers as a set of strings. Numbers are normalized when
 * built from raw data and taken as stored when read back from JSON, and toJSONObject adds them to
 * the parent's JSON under phonenumbers.
 */
package me.blip.store;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.blip.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Contains a set of phone numbers.
 * 
 */
public class ContactResource extends UserResource {
    private static final String TAG_PHONE_NUMBERS = "phonenumbers";
    
    /**
     * A HashSet, so numbers that normalize to the same string are kept once, and the order is not
     * the order of the input.
     */
    public final Set<String> phoneNumbers;
    
    public ContactResource(String fullName, String firstName, String lastName, List<String> phoneNumbers, String userId, String regionHint, String ndcHint) {
        super(fullName, firstName, lastName, userId, TYPE_CONTACT);
        this.phoneNumbers = new HashSet<String>();
        
        // A null list gives an empty set, and numbers for which normalizePhoneNumber returns null
        // are dropped.
        if (phoneNumbers != null) {
            for (String phoneNumber : phoneNumbers) {
                String normalizedPhoneNumber = Utils.normalizePhoneNumber(phoneNumber, regionHint, ndcHint);
                if (normalizedPhoneNumber != null) {
                    this.phoneNumbers.add(normalizedPhoneNumber);
                }
            }
        }
    }
    
    /**
     * getJSONArray throws when phonenumbers is missing. The given JSON is kept as the payload, so
     * getPayload returns it without rebuilding.
     */
    public ContactResource(JSONObject json, int localState) throws JSONException {
        super(json);
        setLocalState(localState);
        JSONArray phoneNumberJSON = json.getJSONArray(TAG_PHONE_NUMBERS);
        
        this.phoneNumbers = new HashSet<String>();
        for (int i = 0; i < phoneNumberJSON.length(); i++) {
            phoneNumbers.add(phoneNumberJSON.getString(i));
        }
        this.payload = json.toString();
    }
    
    @Override protected JSONObject toJSONObject() throws JSONException {
        JSONObject json = super.toJSONObject();
        
        JSONArray phoneNumberJSON = new JSONArray();
        for (String number : phoneNumbers) {
            phoneNumberJSON.put(number);
        }
        json.put(TAG_PHONE_NUMBERS, phoneNumberJSON);
        
        return json;
    }
}
