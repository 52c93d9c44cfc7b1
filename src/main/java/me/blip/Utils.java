/*
 * Static helpers for joining strings, building conversation keys from user ids, parsing phone
 * numbers with libphonenumber, and converting JSON into a Bundle. The normalizeUids overloads
 * order the ids and join them with commas, so the same participants yield the same key whatever
 * order they arrive in. The phone helpers parse against a region code, and normalizePhoneNumber
 * retries with a caller-supplied NDC, such as one obtained from getNDC. jsonToBundle turns
 * JSON-encoded extras into Bundle entries.
 */
package me.blip;

import android.os.Bundle;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
  private static final String LOG_PREFIX = "Utils";

  /**
   * Comma-separated join, used by the list forms of normalizeUids.
   */
  public static String join(List<String> parts) {
    return join(parts, ",");
  }

  /**
   * Joins a list. Dangerous cuz it replaces the separator in each item by escaping.
   */
  public static String join(List<String> parts, String separator) {
    StringBuilder builder = new StringBuilder();

    // Separators go only between items, so [a, b, c] gives "a,b,c" and an empty list gives an
    // empty string.
    for (int i = 0; i < parts.size(); i++) {
      if (i != 0)
        builder.append(separator);

      // Separators inside an item become spaces, so "x,y" joined with "," comes out as "x y" and
      // cannot split into extra items. The separator is applied as a regular expression by
      // replaceAll.
      builder.append(parts.get(i).replaceAll(separator, " "));
    }

    return builder.toString();
  }

  /**
   * Takes a list of uids and returns a unique, normalized version of the list. Two
   * lists should have the same returned hash.
   */
  public static String normalizeUids(String fromUid, List<String> toUids) {
    // fromUid is added to a copy, so the caller's list is left unchanged; duplicate ids are kept.
    List<String> uids = new ArrayList<String>(toUids);
    uids.add(fromUid);
    Collections.sort(uids);
    return join(uids);
  }

  public static String normalizeUids(List<String> uids) {
    List<String> uidsCopy = new ArrayList<String>(uids);
    Collections.sort(uidsCopy);
    return join(uidsCopy);
  }

  /**
   * The two-id form orders the pair ignoring case, so ("b", "a") gives "a,b". Unlike the list
   * forms, it does not replace commas inside the ids.
   */
  public static String normalizeUids(String fromUid, String toUid) {
    return fromUid.compareToIgnoreCase(toUid) < 0 ?
        fromUid + "," + toUid : toUid + "," + fromUid;
  }

  /**
   * Returns the NDC of a phone number. If there isn't one, returns null.
   * NDC is the prefixed digits of phone numbers, eg. 650 for USA.
   */
  public static String getNDC(String phoneNumber, String countryCode) {
    String ndc = null;
    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    Phonenumber.PhoneNumber number;
    try {
      number = phoneUtil.parse(phoneNumber, countryCode);
    } catch (NumberParseException e) {
      // An unparseable number yields null, the same result as a valid number without an NDC.
      return ndc;
    }

    // Invalid numbers also leave ndc null.
    if (phoneUtil.isValidNumber(number)) {
      int ndcLen = phoneUtil.getLengthOfNationalDestinationCode(number);
      String ccStr = Integer.toString(number.getCountryCode());
      // E164 text is "+", then the country code, then the national number, so the NDC starts right
      // after the "+" and the country code. For example, +16505551234 with country code 1 and NDC
      // length 3 gives substring(2, 5) = "650".
      String basicstr = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
      if (ndcLen > 0) {
        ndc = basicstr.substring(ccStr.length() + 1,
            ccStr.length() + ndcLen + 1);
      }
    }

    return ndc;
  }

  /**
   * Normalizes a phone number into the e164 format, using the country code and,
   * if needed, the default NDC to parse it. Returns null if no valid number
   * could be parsed.
   */
  public static String normalizePhoneNumber(String phoneNumber,
      String countryCode, String defaultNDC) {
    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    Phonenumber.PhoneNumber number = null;
    try {
      number = phoneUtil.parse(phoneNumber, countryCode);
    } catch (NumberParseException e) {
      // Log the exception as debug because it isn't a serious problem. It's normal to
      // have invalid numbers in the address book.
      Log.d(LOG_PREFIX, "Unable to normalize number: " + phoneNumber);
    }

    // The retry runs when parsing threw or when the parsed number is not valid, such as a local
    // number written without its area code.
    if (number == null || !phoneUtil.isValidNumber(number)) {
      // Try with the default NDC prefixed. If there really isn't an NDC then this will not work.
      try {
        number = phoneUtil.parse(defaultNDC + phoneNumber, countryCode);
      } catch (NumberParseException e) {
        Log.d(LOG_PREFIX, "Unable to normalize number: " + defaultNDC + phoneNumber);
      }
    }

    // After the retry, number may be null, may still hold the first invalid parse if the retry
    // threw, or may hold an invalid retry parse; all of these return null.
    if (number != null && phoneUtil.isValidNumber(number)) {
      return phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    else {
      return null;
    }
  }

  /** Constructs a bundle from a JSONObject. */
  public static Bundle jsonToBundle(JSONObject json) throws JSONException {
    Bundle bundle = new Bundle();
    // Values are stored with putSerializable, so strings, boxed numbers and booleans keep their
    // runtime types.
    Iterator<String> keyIter = json.keys();
    while (keyIter.hasNext()) {
      String key = keyIter.next();
      Object value = json.get(key);
      // A non-Serializable value is skipped with an error log, and the remaining keys are still
      // copied.
      if (value instanceof Serializable)
        bundle.putSerializable(key, (Serializable) json.get(key));
      else
        Log.e(LOG_PREFIX, "Unable to parse extras JSON because " +
            "it contained a non-serializable object.");
    }
    return bundle;
  }
}
