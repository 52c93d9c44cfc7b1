package me.blip.store;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.blip.BlipMe;
import me.blip.GroupNotifUtils;
import me.blip.StatusBarNotifier;
import me.blip.Utils;
import me.blip.sync.SyncService;

/**
 * This class manages the connection between the store and the network. It currently has two main
 * functions - 1) To retrieve new messages 2) To send messages that haven't been sent yet
 */
public class NetworkBackedStore extends Store {

  private static final String LOG_PREFIX = "NetworkBackedStore";

  private final Context context;
  private RemoteResourceManager remoteResourceManager;
  private final EventStore eventStore;
  private StatusBarNotifier notifier;
  
  /**
   * The cap counts against the index in the downloaded list, not against voice messages. With 3,
   * only voice messages among the first three results are fetched eagerly.
   */
  private static final int MAX_ATTACHMENTS_ON_FIRST_DOWNLOAD = 3;

  private static NetworkBackedStore instance = null;

  protected NetworkBackedStore(Context context) {
    this.context = context;
    this.remoteResourceManager = new RemoteResourceManager(context);
    this.notifier = new StatusBarNotifier(context);
    eventStore = EventStore.getInstance(context);
  }

  /**
   * Writable, unlike the base Store, because this class inserts and updates rows.
   */
  @Override
  protected SQLiteDatabase openDatabase(DatabaseHelper databaseHelper) {
    return databaseHelper.getWritableDatabase();
  }
  
  /**
   * The first caller's context is kept. close() clears the instance, so the next call builds a
   * fresh store, which has no database until open() is called.
   */
  public static NetworkBackedStore getInstance(Context context) {
    if (instance == null) {
      instance = new NetworkBackedStore(context);
    }
    return instance;
  }
  
  /**
   * Initiate a sync by examining the DB for messages that have not yet been sent and
   * fetch new messages from the server.
   *
   * @param retryDelay The number of milliseconds to wait before attempting to sync again in the
   * event of a failure.
   * @return true if fetching new messages failed with a network error
   */
  public boolean sync(final int retryDelay) {
    boolean hadErrors = false;
    /* We are starting a sync. Immediately populate a list of unsynced messages and loop
     * through them attempting to send each one. If the local state of the message has changed
     * to be deleted during this process, we may attempt to send a deleted message which
     * should result in no detrimental side effects.
     */
    final Cursor cursor = getUnsyncedMessages();
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      // assemble messages from the DB field and send them off to the network.
      int payloadColumn = cursor.getColumnIndex(PAYLOAD);
      int localStateColumn = cursor.getColumnIndex(LOCAL_STATE);
      int localState = cursor.getInt(localStateColumn);
      String payload = cursor.getString(payloadColumn);
      // The cast holds because getUnsyncedMessages returns only rows of type "messages".
      final MessageResource message = (MessageResource) DataResource.createDataResourceFromJSON(
          context, payload, localState);
      remoteResourceManager.sendMessage(message,
          new RemoteResourceManager.SendMessageHandler() {
            @Override
            public void onUpload(boolean success, DataResource message) {
              // On success the row is rewritten with overwrite, so the synced state replaces the
              // stored row. On failure a retry is scheduled no sooner than one second, so a
              // retryDelay of 0 becomes 1000 ms. Neither outcome sets hadErrors.
              if (success) {
                message.setSynced();
                saveResource(message, true);
              } else {
                // Message failed to promptly send. Try again later.
                SyncService.scheduleSync(context, Math.max(retryDelay, 1000));
              }
            }
          }
      );
      cursor.moveToNext();
    }
    cursor.close();
    
    List<Integer> events = new ArrayList<Integer>();
    List<Integer> eventsToClear = new ArrayList<Integer>();
    // eventsToClear is removed from the event store only after a successful fetch, so events
    // collected for a failed fetch are sent again next time.
    eventStore.collectEvents(events, eventsToClear);
    try {
      SharedPreferences prefs = context.getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);
      // A missing flag counts as a first download. Then no notifications are shown and attachment
      // prefetching is capped.
      final boolean isFirstDownload = !prefs.getBoolean(BlipMe.SP_HAS_FETCHED_MESSAGES, false);
      
      // An IOException here abandons the remaining messages and leaves the events in place.
      List<DataResource> dataResources = remoteResourceManager.getRecentMessages(events);
      for (int i = 0; i < dataResources.size(); i++) {
        // The save below uses overwrite false. A message whose globalId is already stored returns
        // false and gets no notification, no metadata save and no attachment fetch.
        final MessageResource message = (MessageResource) dataResources.get(i);
        // If message already exists, returns false, in this case, we don't do anything
        if (saveResource(message, new ResourceSavedCallback() {

          @Override
          public void onResourceSaved(DataResource resource) {
            if (!isFirstDownload && GroupNotifUtils.shouldShowNotif(context, message)) {
              GroupNotifUtils.throttle(context, message);
              notifier.showNotification(resource);
            }
          }
        }, false)) {
          if (message.groupMetadata != null) {
            // Saved with overwrite so the group row from this message replaces the stored one.
            saveResource(message.groupMetadata, true);
          }
          // Eagerly try to fetch corresponding attachment if any.
          // In case of first downloads only the first few attachments are
          // downloaded to save disk and data.
          if ((!isFirstDownload || (isFirstDownload && i < MAX_ATTACHMENTS_ON_FIRST_DOWNLOAD))
              && message.messageType == MessageResource.MESSAGE_TYPE_VOICE) {
            remoteResourceManager.getMessageAttachmentAsync(message.globalId, null);
          }
        }

      }
    } catch (IOException e) {
      hadErrors = true;
    }

    // After we have retrieved all events, clear them.
    if (!hadErrors) {
      for (int eventId : eventsToClear) {
        eventStore.removeEvent(eventId);
      }
    }
    return hadErrors;
  }

  /**
   * Convenience method for calling saveResource(DataResource resource, callback, overwrite)
   */
  public boolean saveResource(DataResource resource, boolean overwrite) {
    return saveResource(resource, null, overwrite);
  }
  
  /**
   * Saves a resource to the store.
   *
   * @param resource the resource to save.
   * @param callback If not null, onResourceSaved is called with the resource passed in after
   * resource is successfully saved. Notice that this may not be the same resource passed as a
   * parameter to this method due to the need to fetch userIds before saving.
   * @param overwrite if true, overwrite messages already in database (used when updating the
   * database)
   * @return boolean indicates if save was successful or not. We do not save the resource when
   * current resource is in the database, and some cases when group id has not been created.
   */
  public boolean saveResource(DataResource resource, ResourceSavedCallback callback,
      boolean overwrite) {
    // Need to fetch group id if the it is a pending new message
    if (resource.type.equals(DataResource.TYPE_MESSAGE)) {
      MessageResource message = (MessageResource)resource;
      if (message.groupType == MessageResource.GROUP_TYPE_ONE_TO_ONE
          || message.groupType == MessageResource.GROUP_TYPE_BROADCAST) {
        // Any "phone:" entry in the subtype means user ids must be resolved before the row can be
        // written.
        if (resource.subtype.contains("phone:")) {
          return fetchUserIdsAndSaveMessage(message, callback);
        } // else this is a message to an existing contact, fall back on standard insertion
      } else if (message.groupType == MessageResource.GROUP_TYPE_GROUP_CHAT) {
        // A group chat with the pending local state (3) is a new group
        if (message.getLocalState() == DataResource.PENDING) {
          // If the new group is created and we get a groupId, saves group metadata into db
          createNewGroupAndSaveMessage((PendingMessageResource)message, callback);
          // True is returned before the group exists. The row is written, and the callback run,
          // only when group creation succeeds, and no later failure reaches the caller through
          // this value.
          return true;
        } // else fall back on default
      } else {
        // It should never not be a one-to-one, broadcast or group chat!
        Log.wtf(LOG_PREFIX, "Invalid groupType found!");
        // Undefined or unknown group types are refused without touching the database.
        return false;
      }
    }
    
    try {
      // globalId is the primary key. CONFLICT_FAIL raises SQLiteConstraintException on a
      // duplicate, which is reported as false. CONFLICT_REPLACE overwrites the whole row.
      database.insertWithOnConflict(TABLE_NAME, null, toContentValues(resource),
          overwrite ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_FAIL);
    } catch (SQLiteConstraintException e) {
      return false;
    }
    if (callback != null) {
      callback.onResourceSaved(resource);
    }
    return true;
  }
  
  /**
   * The pending message is never written under its local subtype. The only row is the copy keyed
   * to the server's group id.
   */
  private void createNewGroupAndSaveMessage(final PendingMessageResource pendingMessage, 
      final ResourceSavedCallback callback) {
    remoteResourceManager.createGroupIdAsync(pendingMessage, 
        new RemoteResourceManager.CreateGroupIdHandler() {
          @Override
          public void onSuccess(GroupResource groupResource) {
            MessageResource message = pendingMessage.getMessageResource(
                groupResource.groupId, groupResource);
            // getMessageResource sets local state 0, so a normal result passes. The row is
            // inserted directly because saveResource would send a group chat still in state 3 back
            // into group creation.
            if (message.getLocalState() != DataResource.PENDING 
                && message.groupType != MessageResource.GROUP_TYPE_UNDEFINED) {
              database.insertWithOnConflict(TABLE_NAME, null, toContentValues(message),
                  SQLiteDatabase.CONFLICT_REPLACE);
              saveResource(groupResource, true);
              // Hit sync so NetworkBackedStore can send the message
              SyncService.scheduleSync(context, 0);
              if (callback != null) {
                callback.onResourceSaved(message);
              }
            } else {
              Log.wtf(LOG_PREFIX, "Invalid message cannot be saved to database.");
            }
          }
        });
  }

  private boolean fetchUserIdsAndSaveMessage(MessageResource message,
      ResourceSavedCallback callback) {
    // A message already stored under its globalId is not resolved again. False matches the
    // duplicate result of a plain insert.
    if (!isInDatabase(message)) {
      final String[] rawUserIds = message.subtype.split(",");
      List<String> phones = new ArrayList<String>();
      for (String id : rawUserIds) {
        if (id.startsWith("phone:")) {
          // The number is the text after "phone:". For example, "phone:123" gives "123".
          phones.add(id.split(":")[1]);
        }
      }

      remoteResourceManager.getUserIdsFromPhoneAsync(
          phones,
          new RemoteResourceManager.GetUserIdsFromPhoneHandler() {
            @Override
            public void onSuccess(List<String> uids) {
              // Entries that were already user ids are appended to the resolved ones before
              // normalizing, so the new subtype covers both kinds.
              for (String id : rawUserIds) {
                if (!id.startsWith("phone:")) {
                  uids.add(id);
                }
              }
              String normalizedSubtype = Utils.normalizeUids(uids);
              MessageResource newMessage = new MessageResource(
                  message, normalizedSubtype);
              database.insertWithOnConflict(TABLE_NAME, null, toContentValues(newMessage),
                  SQLiteDatabase.CONFLICT_REPLACE);
              // After message is saved, hit sync so NetworkBackedStore can send the messages
              SyncService.scheduleSync(context, 0);
              if (callback != null) {
                callback.onResourceSaved(newMessage);
              }
            }
          }
      );
      // True means the lookup was started. The row appears only when it succeeds.
      return true;
    }
    return false;
  }
  
  /**
   * Matches on globalId alone, whatever the row's type or local state.
   */
  private boolean isInDatabase(DataResource resource) {
    Cursor cursor = database.query(TABLE_NAME, new String[] 
        {GLOBAL_ID},
        String.format("%s=?", GLOBAL_ID),
        new String[] {String.valueOf(resource.globalId)}, null, null, null);
    cursor.moveToFirst();
    boolean exist = !cursor.isAfterLast();
    cursor.close();
    return exist;
  }
  
  /**
   * Mark all unread messages with this subtype as read.
   *
   * @param subtype The group id of the objects to mark as read
   */
  public void markConversationsRead(String subtype) {
    // Only unread rows (state 1) change, so deleted rows (state 2) stay deleted.
    StringBuilder where = new StringBuilder();
    where.append(SUBTYPE).append(" = ?");
    where.append(" and ").append(LOCAL_STATE).append(" = \"");
    where.append(DataResource.UNREAD).append("\"");
    ContentValues values = new ContentValues();
    values.put(LOCAL_STATE, DataResource.READ);
    database.update(TABLE_NAME, values, where.toString(), new String[] {String.valueOf(subtype)});
  }
  
  public void markMessageRead(String messageId, String groupId) {
    String where = String.format("%s=? and %s=\"%s\"", 
        GLOBAL_ID, LOCAL_STATE, DataResource.UNREAD);
    ContentValues values = new ContentValues();
    values.put(LOCAL_STATE, DataResource.READ);
    int rowsUpdated = database.update(TABLE_NAME, values, where,
        new String[] {String.valueOf(messageId)});
    // Consumption is reported only when a row changed, so a repeated call for an already read
    // message reports nothing.
    if (rowsUpdated > 0) {      
      remoteResourceManager.reportMessageConsumed(messageId, groupId);
    }
  }

  /** Delete a subtype from the database. */
  public void deleteSubtype(String subtype) {
    String where = String.format("%s=?", SUBTYPE);
    ContentValues values = new ContentValues();
    // This is a soft delete. The row stays, and queries that skip state 2 hide it, including the
    // unsynced list, so it is not sent later.
    values.put(LOCAL_STATE, DataResource.DELETED);
    database.update(TABLE_NAME, values, where, new String[] {String.valueOf(subtype)});
  }

  /** Effectively "delete" a resource from the database. */
  public void deleteResource(String globalId) {
    String where = String.format("%s=?", GLOBAL_ID);
    ContentValues values = new ContentValues();
    values.put(LOCAL_STATE, DataResource.DELETED);
    database.update(TABLE_NAME, values, where, new String[] {String.valueOf(globalId)});
  }

  /**
   * Closes the network store. This closes the remote resource manager, the event store and the
   * database connection.
   */
  @Override
  public void close() {
    super.close();
    remoteResourceManager.close();
    eventStore.close();
    // Cleared so getInstance builds a new store. This object must not be used after closing.
    instance = null;
  }

  /**
   * Callback for performing an action after a DataResource been saved to the store.
   * The DataResource passed in is the actual resource we use for saving into the DB.
   * This may not be the same as the resource given to saveResource().
   */
  public interface ResourceSavedCallback {
    public void onResourceSaved(DataResource resource);
  }
}
