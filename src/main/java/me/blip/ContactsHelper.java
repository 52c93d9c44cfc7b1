package me.blip;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.blip.store.DataResource;
import me.blip.store.GroupResource;
import me.blip.store.MessageResource;
import me.blip.store.Store;
import me.blip.store.UserResource;

public class ContactsHelper {
  private static final String LOG_PREFIX = "ContactsHelper";

  private final Context context;
  private final Store store;
  private final String userId;
  private final String accountName;
  private final HashMap<String, String> nameCache;

  public ContactsHelper(Context context) {
    this.context = context;
    SharedPreferences preferences =
        context.getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);
    // These values are null until they have been stored in preferences.
    userId = preferences.getString(BlipMe.SP_USER_ID_KEY, null);
    accountName = preferences.getString(BlipMe.SP_PHONE_NUMBER_KEY, null);
    store = new Store();
    // Each instance holds the store open until close() is called.
    store.open(context);
    nameCache = new HashMap<String, String>();
  }

  /**
   * Returns a suitable name for the conversation associated with the message passed in to be
   * displayed to the user.
   *
   * @param message The message
   * @param context Application context
   * @param adapter Not used: this fetch is always synchronous. An {@link AdapterView} that wants an
   * asynchronous fetch passes its {@link BaseAdapter} to a helper instance that it keeps.
   * @return A string with a suitable name for the conversation
   */
  public static String getConversationName(
      MessageResource message, Context context, BaseAdapter adapter) {
    // A new helper is created and closed on every call, so its name cache lasts only for this one
    // call. The lookup is therefore always synchronous: an async one would notify the adapter,
    // whose rebind would come back here to a new, empty cache and start another.
    ContactsHelper contactsHelper = new ContactsHelper(context);
    String result = contactsHelper.getConversationName(message, null);
    contactsHelper.close();
    return result;
  }

  /**
   * Returns an appropriate string representing the name of the sender of the message passed in to
   * be displayed to the user.
   *
   * @param message The message
   * @param context Application context
   * @param adapter Not used: this fetch is always synchronous. An {@link AdapterView} that wants an
   * asynchronous fetch passes its {@link BaseAdapter} to a helper instance that it keeps.
   * @return A string with the name of the sender
   */
  public static String getSenderName(
      MessageResource message, Context context, BaseAdapter adapter) {
    // Synchronous for the same reason as getConversationName above.
    ContactsHelper contactsHelper = new ContactsHelper(context);
    String result = contactsHelper.getSenderName(message, null);
    contactsHelper.close();
    return result;
  }

  /**
   * Returns the contact name associated with a Blip user ID
   *
   * @param userId Blip user ID to look for
   * @return String containing the name or an empty string if none was found
   */
  private String getContactNameFromUserId(String userId) {
    // The account name and type query parameters limit the rows to raw contacts of this app's
    // account.
    Uri rawContactUri =
        ContactsContract.RawContacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
            .appendQueryParameter(RawContacts.ACCOUNT_TYPE, BlipMe.APP_PACKAGE)
            .build();
    // CONTACT_ID on a raw contact is the _id of the aggregated row in Contacts.
    String[] projection = {
      RawContacts.CONTACT_ID,  // Contact_id in RawContacts == _id in Contacts table
      RawContacts.SYNC2
    };
    String selection = RawContacts.SYNC2 + "=?";
    // userId is a String, so a null ID becomes the text "null" here.
    String[] selectionArgs = {String.valueOf(userId)};

    Cursor c =
        context.getContentResolver().query(rawContactUri, projection, selection, selectionArgs, null);
    if (c == null) {
      return "";
    }

    // Check to see if we were able to find the record. If so, fetch the contact's display name.
    String contactId = null;
    // moveToFirst on an empty cursor leaves it after the last row, which is the not-found case. If
    // several rows match, only the first is used.
    c.moveToFirst();
    if (!c.isAfterLast()) {
      contactId = c.getString(c.getColumnIndex(RawContacts.CONTACT_ID));
    }
    c.close();

    if (contactId == null) {
      return "";
    }

    return getContactNameFromContactId(contactId);
  }

  /**
   * Returns the display name of a contact
   *
   * @param contactId The ID of the contact record to look for
   * @return The name, or an empty string if the contact was not found
   */
  public String getContactNameFromContactId(String contactId) {
    // The ID is appended as a path segment, so the query returns at most one aggregated contact.
    Uri uri = Contacts.CONTENT_URI.buildUpon().appendPath(contactId).build();
    String[] projection = new String[] {Contacts.DISPLAY_NAME};
    Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
    c.moveToFirst();
    String name = "";
    if (!c.isAfterLast()) {
      name = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
    }
    c.close();

    return name;
  }

  /**
   * Returns a suitable name for the conversation associated with the message passed in to be
   * displayed to the user.
   *
   * @param message The message
   * @param adapter If this method is used to populate an {@link AdapterView}, pass in the backing
   * {@link BaseAdapter}, so that fetching the name from the contact database can be done
   * asynchronously. If you're not using an {@link AdapterView}, or the performance of using a
   * synchronous fetch isn't a problem, you can pass in "null".
   * @return The name of the conversation for the message passed in
   */
  public String getConversationName(MessageResource message, BaseAdapter adapter) {
    String displayName;

    // Only types 0 and 2 consult contacts. Type 1 shows toName exactly as stored.
    switch (message.groupType) {
      case MessageResource.GROUP_TYPE_ONE_TO_ONE:
        displayName = getConversationNameForOneOnOne(message, adapter);
        break;
      case MessageResource.GROUP_TYPE_BROADCAST:
        displayName = message.toName;
        break;
      case MessageResource.GROUP_TYPE_GROUP_CHAT:
        displayName = getConversationNameForGroup(message, adapter);
        break;
      default:
        Log.e(LOG_PREFIX, "Unknown group type: " + message.groupType);
        displayName = context.getResources().getString(R.string.unknown_user);
    }

    return displayName;
  }

  /**
   * Returns an appropriate string representing the name of the sender of the message passed in to
   * be displayed to the user.
   *
   * @param message The message to display the sender
   * @param adapter If this method is used to populate an {@link AdapterView}, pass in the backing
   * {@link BaseAdapter}, so that fetching the name from the contact database can be done
   * asynchronously. If you're not using an {@link AdapterView}, or the performance of using a
   * synchronous fetch isn't a problem, you can pass in "null".
   * @return The name of the sender
   */
  public String getSenderName(final MessageResource message, BaseAdapter adapter) {
    // A null name means no contact name is known yet, either because none exists or because the
    // async lookup is still pending. In both cases the name carried in the message is shown.
    String name = getContactNameFromUserId(message.fromUserId, adapter);
    if (name == null) {
      name = message.fromName;
    }

    return name;
  }

  /**
   * Returns a suitable display name for one-on-one conversations
   *
   * @param message The message to obtain one-on-one conversation name from
   * @param adapter If this method is used to populate an {@link AdapterView}, pass in the backing
   * {@link BaseAdapter}, so that fetching the name from the contact database can be done
   * asynchronously. If you're not using an {@link AdapterView}, or the performance of using a
   * synchronous fetch isn't a problem, you can pass in "null".
   * @return A string containing the name of the person this 1-on-1 conversation is with.
   */
  private String getConversationNameForOneOnOne(MessageResource message, BaseAdapter adapter) {
    String name;
    // Two possible cases:
    // 1. The message goes to another participant
    // 2. The message goes to me
    if (message.subtype.equals(userId)
        || message.subtype.equals(userId + ',' + userId)) {
      name = message.fromName;
    } else {
      // For each other participant, the sources are tried in order: the contact name, then the
      // name in this message, then names in stored messages of the same conversation. The first
      // non-empty name wins.
      String[] userIds = message.subtype.split(",");
      for (String user : userIds) {
        if (!user.equals(userId)) {
          name = getContactNameFromUserId(user, adapter);
          if (name != null) {
            return name;
          }

          // When this user sent the message, toName names the other party; otherwise fromName
          // does.
          if (userId.equals(message.fromUserId)) {
            name = message.toName;
          } else {
            name = message.fromName;
          }
          if (!name.equals("")) {
            return name;
          }

          // The 'toName' or 'fromName' field was not populated, so look elsewhere for a name
          Cursor cursor = store.getMessagesCursor(message.subtype, false);
          cursor.moveToFirst();
          while (name.equals("") && !cursor.isAfterLast()) {
            // The local state is passed as 0 here; only the name fields of the parsed message are
            // read.
            MessageResource m =
                (MessageResource)
                    DataResource.createDataResourceFromJSON(
                        context,
                        cursor.getString(cursor.getColumnIndex(Store.PAYLOAD)),
                        0);
            if (userId.equals(m.fromUserId)) {
              name = m.toName;
            } else {
              name = m.fromName;
            }
            cursor.moveToNext();
          }
          cursor.close();

          if (!name.equals("")) {
            return name;
          }
        }
      }

      // This is reached only when no other participant yielded a name from any source.
      return context.getResources().getString(R.string.unknown_user);
    }

    return name;
  }

  /**
   * Returns the name of a group
   *
   * @param message The message to obtain group name from
   * @param adapter If this method is used to populate an {@link AdapterView}, pass in the backing
   * {@link BaseAdapter}, so that fetching the name from the contact database can be done
   * asynchronously. If you're not using an {@link AdapterView}, or the performance of using a
   * synchronous fetch isn't a problem, you can pass in "null".
   * @return The name for the generated group
   */
  private String getConversationNameForGroup(MessageResource message, BaseAdapter adapter) {
    // Assemble a list of names in the conversation
    GroupResource gr = message.groupMetadata;
    // Messages without embedded group metadata fall back to the copy in the store.
    if (gr == null) {
      gr = getGroupMetadata(message.subtype);
    }
    if (gr != null) {
      List<String> usernames = new ArrayList<String>();
      for (UserResource user : gr.users) {
        // The current user is left out, so a group of self, Ann and Bob is listed as "Ann, Bob". A
        // contact name takes precedence over the fullName from the server.
        if (!user.userId.equals(userId)) {
          String name = getContactNameFromUserId(user.userId, adapter);
          if (name != null) {
            usernames.add(name);
            continue;
          }

          usernames.add(user.fullName);
        }
      }

      return Utils.join(usernames, ", ");
    } else {
      return context.getResources().getString(R.string.unknown_user);
    }
  }

  /**
   * Looks in the data store for a {@link GroupResource} for a group with the specified subtype.
   *
   * @param subtype The subtype (group ID) to look for
   * @return The group resource, if found, null otherwise
   */
  private GroupResource getGroupMetadata(String subtype) {
    GroupResource result = null;

    Cursor cursor = store.getGroupMetadata(subtype);
    cursor.moveToFirst();
    if (!cursor.isAfterLast()) {
      String payload = cursor.getString(cursor.getColumnIndex(Store.PAYLOAD));
      // The row's local state is carried into the resource, unlike the fixed 0 used for stored
      // messages.
      int localState = cursor.getInt(cursor.getColumnIndex(Store.LOCAL_STATE));
      result =
          (GroupResource)
              DataResource.createDataResourceFromJSON(
                  context, payload, localState);
    }
    cursor.close();

    return result;
  }

  /**
   * Retrieves the name from a Blip ID. This method includes caching, so it would avoid querying the
   * contacts database if it knows it has the information already. If used in conjunction with an
   * adapter, this method will fetch the value asynchronously, to prevent impacting the responsive
   * UI experience. The adapter will then be informed that the value has been retrieved (via {@link
   * BaseAdapter#notifyDataSetChanged}).
   *
   * @param userId The blip user ID
   * @param adapter If this method is used to populate an {@link AdapterView}, pass in the backing
   * {@link BaseAdapter}, so that fetching the name from the contact database can be done
   * asynchronously. If you're not using an {@link AdapterView}, or the performance of using a
   * synchronous fetch isn't a problem, you can pass in "null".
   */
  private String getContactNameFromUserId(final String userId, final BaseAdapter adapter) {
    // See if we have the name already cached
    String name = "";
    boolean hasKey = false;
    if (nameCache.containsKey(userId)) {
      name = nameCache.get(userId);
      hasKey = true;
    }

    // A cached "" counts as no name. It means either a lookup is still pending or an earlier async
    // lookup found nothing.
    if (name.equals("")) {
      // We don't have the name cached, so go try to find it out.
      if (adapter == null) {
        // No adapter passed in, so we should wait for the name, and the UI wants us to wait.
        name = getContactNameFromUserId(userId);
        if (!name.equals("")) {
          // Cache it
          nameCache.put(userId, name);
        } else {
          // There was no name
          name = null;
        }
      } else {
        // An adapter was passed in, so issue the query in an asynchronous way. The UI will be
        // updated when the query is complete (via the adapter's
        // notifyDataSetChanged()).
        if (!hasKey) {
          // Storing "" before the task starts marks this ID as in flight, so repeated binding by
          // the adapter does not launch another query. If the lookup finds nothing, the "" entry
          // stays, and later adapter calls for this ID will not query again. Calls without an
          // adapter still do, because the check above treats "" as missing.
          nameCache.put(userId, "");
          new AsyncTask<String, Void, String>() {
                // This field shadows the outer userId. It is set in doInBackground so that
                // onPostExecute can key the cache with it.
                private String userId;

                @Override
                protected String doInBackground(String... params) {
                  userId = params[0];
                  return getContactNameFromUserId(userId);
                }

                @Override
                protected void onPostExecute(String result) {
                  // An empty result leaves the "" placeholder in place and does not notify the
                  // adapter, so the row keeps its fallback name.
                  if (!result.equals("")) {
                    nameCache.put(userId, result);
                    adapter.notifyDataSetChanged();
                  }
                }
              }
              .execute(userId);
        }

        // There's no result at this point, because the query happens asynchronously.
        name = null;
      }
    }

    return name;
  }

  /** Closes a ContactsHelper instance after use */
  public void close() {
    // Only the store is released; name lookups already started through an adapter still complete.
    store.close();
  }

  /**
   * Returns the Blip user ID that matches a locally-stored contact.
   *
   * @param contactId The ID of the contact to look up
   * @param accountName The account name (phone number) under which the contact is stored
   * @return A string with the Blip user ID that matches the contact record
   */
  public String getUserIdForContact(String contactId, String accountName) {
    // Search on the RawContacts table under the me.blip account, which has a column, sync2,
    // which contains a Blip user_id.
    ContentResolver r = context.getContentResolver();
    Uri uri =
        RawContacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(RawContacts.ACCOUNT_TYPE, BlipMe.APP_PACKAGE)
            .appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
            .build();
    String[] projection = {RawContacts.SYNC2};
    String selection = RawContacts.CONTACT_ID + " = ?";
    String[] selectionArgs = {String.valueOf(contactId)};

    Cursor c = r.query(uri, projection, selection, selectionArgs, null);
    c.moveToFirst();
    String result = null;
    if (!c.isAfterLast()) {
      result = c.getString(c.getColumnIndex(RawContacts.SYNC2));
    }
    c.close();

    return result;
  }

  /**
   * Returns a list of phone numbers present in a given contact ID.
   *
   * @param id The contact ID to lookup
   * @param areaCode A string with the area code to use as a hint. Can be null.
   * @return A string array with the phone numbers as found in the contact information
   */
  public String[] getPhoneNumbersForContact(String id, String areaCode) {
    SharedPreferences preferences =
        context.getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);
    // Normalization falls back to region "us" when no region has been stored.
    String regionCode = preferences.getString(BlipMe.SP_REGION_KEY, "us");

    ContentResolver cr = context.getContentResolver();
    Uri uri =
        android.provider.ContactsContract.Contacts.CONTENT_URI
            .buildUpon()
            .appendPath(id)
            .appendPath(ContactsContract.Contacts.Data.CONTENT_DIRECTORY)
            .build();
    String[] projection = {
      android.provider.ContactsContract.Data.MIMETYPE, Phone.NUMBER,
    };
    String selection =
        android.provider.ContactsContract.Data.MIMETYPE + " = \"" + Phone.CONTENT_ITEM_TYPE + '"';
    Cursor c = cr.query(uri, projection, selection, null, null);
    // Numbers that normalize to the same string are kept once, and numbers that normalize to null
    // are dropped. The returned order follows the HashSet, not the contact.
    Set<String> foundNumbers = new HashSet<String>();
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
      String number = c.getString(c.getColumnIndex(Phone.NUMBER));
      number = Utils.normalizePhoneNumber(number, regionCode, areaCode);
      if (number != null) {
        foundNumbers.add(number);
      }
    }
    c.close();

    String[] result = new String[foundNumbers.size()];
    foundNumbers.toArray(result);
    return result;
  }

  /**
   * Returns a list of all phone numbers that are associated with a full name in the contact
   * information.
   *
   * @param cr A {@link ContentResolver} object to query data from
   * @param fullName The full name to look for in the contact information
   * @param account The account under which the contact is stored
   * @return Returns a set of phone strings with the phone numbers found
   */
  public static Set<String> getNumbersForName(
      ContentResolver cr, String fullName, Account account) {
    Set<String> numbersFound = new HashSet<String>();

    // Look for all raw contacts for the full name
    Uri uri = RawContacts.CONTENT_URI;
    uri =
        uri.buildUpon()
            .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
            .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
            .build();
    // Doubling each double quote keeps a name such as Ann "A" inside the quoted literal as Ann
    // ""A"".
    fullName = fullName.replace("\"", "\"\"");
    String[] projection = {RawContacts._ID, RawContacts.SYNC1};
    String selection = RawContacts.SYNC1 + "=\"" + fullName + '"';

    Cursor rawContactsCursor = cr.query(uri, projection, selection, null, null);

    for (rawContactsCursor.moveToFirst();
        !rawContactsCursor.isAfterLast();
        rawContactsCursor.moveToNext()) {
      long rawContactId =
          rawContactsCursor.getLong(rawContactsCursor.getColumnIndex(RawContacts._ID));

      // Each matching raw contact has its own entity rows, so one query runs per raw contact.
      Uri rawContactUri =
          ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId).buildUpon()
              .appendPath(RawContacts.Entity.CONTENT_DIRECTORY)
              .build();
      // DATA5 of this app's profile rows holds the number. Null values are skipped, and duplicates
      // across raw contacts collapse in the set.
      Cursor entityCursor =
          cr.query(
              rawContactUri,
              new String[] {Data.MIMETYPE, Data.DATA5},
              Data.MIMETYPE + '=' + '"' + BlipMe.CONTACT_MIME_TYPE + '"',
              null,
              null);
      for (entityCursor.moveToFirst(); !entityCursor.isAfterLast(); entityCursor.moveToNext()) {
        String number = entityCursor.getString(entityCursor.getColumnIndex(Data.DATA5));
        if (number != null) {
          numbersFound.add(number);
        }
      }
      entityCursor.close();
    }

    rawContactsCursor.close();

    return numbersFound;
  }

  /**
   * Fetches a cursor with the name of all visible contacts that have a phone number.
   *
   * @param activity The activity calling this method.
   * @return Returns a cursor with {@link Contacts#_ID}, {@link Contacts#DISPLAY_NAME} and {@link
   * Contacts#LOOKUP_KEY} from the {@link Contacts#CONTENT_URI}, sorted by {@link
   * Contacts#DISPLAY_NAME}.
   */
  public static Cursor getCursor(Activity activity) {
    String[] projection =
        new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY};
    String selection = Contacts.HAS_PHONE_NUMBER + " = 1 and " + Contacts.IN_VISIBLE_GROUP + " = 1";
    String[] selectionArgs = null;
    // Names whose upper case falls between 'A' and '[' sort by upper case, so "bob" sorts as
    // "BOB". All other names get a "~" prefix, for example "123" becomes "~123". This puts them
    // after every A–Z name.
    String sortOrder =
        "case when upper("
            + Contacts.DISPLAY_NAME
            + ") between 'A' and '[' "
            + "then upper("
            + Contacts.DISPLAY_NAME
            + ") "
            + "else \"~\" || "
            + Contacts.DISPLAY_NAME
            + " end";

    // managedQuery ties the cursor to the activity's lifecycle, so the activity, not the caller,
    // deactivates and closes it.
    return activity.managedQuery(
        Contacts.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
  }
}
