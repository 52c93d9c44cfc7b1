/*
 * Wraps a single SQLite table in which messages and group records sit side by side, keyed by
 * global id and told apart by the type column. open must be called before any query, since it
 * assigns the database that every method uses. The base class opens it read-only, and subclasses
 * can override openDatabase for write access. Query methods return cursors the caller must close,
 * and toContentValues maps a resource onto the columns for inserts. The nested helper creates the
 * table and migrates version 1 data by rewriting message payloads and group types.
 */
package me.blip.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Store {
  /**
   * The table and the database file share this name; messages and groups both live in this table.
   */
  protected static final String TABLE_NAME = "blipme";

  // Column names.
  public static String GLOBAL_ID = "globalId";
  public static String PAYLOAD = "payload";
  public static String LOCAL_STATE = "localState";
  public static String REMOTE_STATE = "remoteState";
  public static String TYPE = "type";
  public static String SUBTYPE = "subtype";
  public static String TIMESTAMP = "timestamp";

  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database; only the step from
   * 1 to 2 is handled.
   */
  protected static final int DATABASE_VERSION = 2;

  /**
   * Kept as a string because it is formatted straight into the limit clause of getMessagesCursor.
   */
  private static final String MAX_MESSAGES = "25";

  protected SQLiteDatabase database;


  public void open(Context context) {
   DatabaseHelper databaseHelper = new DatabaseHelper(context);
   database = openDatabase(databaseHelper);
  }

  /**
   * Groups messages that are not deleted by subtype, so each conversation is one row. SQLite fills
   * the bare columns from the row holding max(timestamp), so each row shows its newest message,
   * and conversations come back newest first. _id is aliased because Android cursor adapters
   * require that column.
   */
  public Cursor getConversationsCursor() {
    List<String> columnList = Arrays.asList(GLOBAL_ID + " as _id", PAYLOAD,
        LOCAL_STATE, SUBTYPE, String.format("max(%s) as %s", TIMESTAMP, TIMESTAMP));
    String selection = String.format("%s=\"%s\" and %s!=%s", TYPE, DataResource.TYPE_MESSAGE,
        LOCAL_STATE, Integer.toString(DataResource.DELETED));
    String[] selectionArgs = null;
    String groupBy = SUBTYPE;
    String having = null;

    String orderBy = TIMESTAMP + " desc";

    String[] columns = columnList.toArray(new String[columnList.size()]);
    return database.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy);
  }

  /**
   * Returns at most the 25 newest messages of one conversation, oldest first. The inner query
   * sorts descending and cuts at the limit, and the outer one re-sorts ascending: with timestamps
   * 1 to 30, the inner query keeps 30 down to 6 and the result runs 6 to 30. With unreadOnly, only
   * unread rows count toward the 25; otherwise every row that is not deleted counts.
   */
  public Cursor getMessagesCursor(String subtype, boolean unreadOnly) {
    String localStateFilter = unreadOnly ?
        String.format("and %s=%s", LOCAL_STATE, Integer.toString(DataResource.UNREAD)) :
        String.format("and %s!=%s", LOCAL_STATE, Integer.toString(DataResource.DELETED));
    final String form = "select %s as _id, %s, %s, %s from %s where %s=\"%s\" and %s=? %s order by %s desc limit %s";
    String innerQuery = String.format(form, GLOBAL_ID, PAYLOAD, LOCAL_STATE, TIMESTAMP, TABLE_NAME, TYPE, DataResource.TYPE_MESSAGE, SUBTYPE,
        localStateFilter, TIMESTAMP, MAX_MESSAGES);
    String outerQuery = String.format("select * from (%s) order by %s", innerQuery, TIMESTAMP);
    // Only the subtype is bound as a parameter; the other values are constants formatted into the
    // text.
    return database.rawQuery(outerQuery, new String[] {String.valueOf(subtype)});
  }

  /**
   * Lists messages whose remote state is not synced, skipping deleted ones, oldest first so they
   * are sent in the order they were written.
   */
  public Cursor getUnsyncedMessages() {
    List<String> columnList = Arrays.asList(GLOBAL_ID + " as _id", PAYLOAD, LOCAL_STATE,
        REMOTE_STATE);
    String where = String.format("%s=\"%s\" and %s=%s and %s!=%s",
        TYPE, DataResource.TYPE_MESSAGE, REMOTE_STATE, Integer.toString(DataResource.NOT_SYNCED),
        LOCAL_STATE, Integer.toString(DataResource.DELETED));
    String[] whereArgs = null;
    String groupBy = null;
    String having = null;
    String orderBy = TIMESTAMP;
    String[] columns = columnList.toArray(new String[columnList.size()]);
    return database.query(TABLE_NAME, columns, where, whereArgs, groupBy, having, orderBy);
  }

  /**
   * Group records share the table and are keyed by the group id in the globalId primary key, so at
   * most one row matches.
   */
  public Cursor getGroupMetadata(String groupId) {
    List<String> columnList = Arrays.asList(GLOBAL_ID + " as _id", PAYLOAD, LOCAL_STATE);
    String where = String.format("%s=\"%s\" and %s=?",
        TYPE, DataResource.TYPE_GROUP, GLOBAL_ID);
    String[] whereArgs = {String.valueOf(groupId)};
    String groupBy = null;
    String having = null;
    String orderBy = TIMESTAMP + " desc";
    String[] columns = columnList.toArray(new String[columnList.size()]);
    return database.query(TABLE_NAME, columns, where, whereArgs, groupBy, having, orderBy);
  }

  public void close() {
    database.close();
  }

  /**
   * Read-only by default; a subclass that writes overrides this.
   */
  protected SQLiteDatabase openDatabase(DatabaseHelper databaseHelper) {
    return databaseHelper.getReadableDatabase();
  }

  /**
   * globalId is the primary key, so inserting these values under CONFLICT_REPLACE overwrites the
   * existing row for the same resource.
   */
  protected static ContentValues toContentValues(DataResource resource) {
    ContentValues values = new ContentValues();
    values.put(GLOBAL_ID, resource.globalId);
    values.put(PAYLOAD, resource.getPayload());
    values.put(LOCAL_STATE, resource.getLocalState());
    values.put(REMOTE_STATE, resource.getRemoteState());
    values.put(TYPE, resource.type);
    values.put(SUBTYPE, resource.subtype);
    values.put(TIMESTAMP, resource.timestamp);
    return values;
  }

  protected static class DatabaseHelper extends SQLiteOpenHelper {

    private static final String LOG_PREFIX = "DatabaseHelper";

    // Suffix stripped from payload keys when upgrading from version 1.
    private static final String GROUPS_HACK_SUFFIX = "_api1.3";

    private static final String DATABASE_NAME = "blipme";
    private final Context context;

    public DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
      this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(TABLE_CREATE_COMMAND);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Only the step from version 1 to 2 is migrated; any other pair of versions leaves the table
      // as it is.
      if (newVersion == 2 && oldVersion == 1) {
        String where = String.format("%s=\"%s\"", TYPE, DataResource.TYPE_MESSAGE);
        // Passing null for the columns selects all of them, so each row's payload and both states
        // are available.
        Cursor cursor = db.query(TABLE_NAME, null, where, null, null, null, null);
        // Collects the subtypes of messages that carried group metadata; the set removes
        // duplicates, so each group is rewritten only once.
        Set<String> broadcastGroupIds = new HashSet<String>();

        // First, copy every suffixed payload key to its unsuffixed name and re-save the message.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          String payload = cursor.getString(cursor.getColumnIndex(PAYLOAD));
          try {
            JSONObject jsonPayload = new JSONObject(payload);
            // The keys of a separate copy are walked, as adding a key to the object being walked
            // would break its iterator.
            Iterator<String> keys = new JSONObject(payload).keys();
            while (keys.hasNext()) {
              String key = keys.next();
              // For example, a key fromName_api1.3 is also written as fromName; the suffixed key
              // stays in the payload.
              if (key.endsWith(GROUPS_HACK_SUFFIX)) {
                // copy the value to the unsuffixed key
                String realKey = key.substring(0,
                    key.length() - GROUPS_HACK_SUFFIX.length());
                jsonPayload.put(realKey, jsonPayload.get(key));
              }
            }

            // Every re-saved message keeps the local and remote state that its row had.
            MessageResource message = (MessageResource) DataResource.createDataResourceFromJSON(
                context, jsonPayload, cursor.getInt(cursor.getColumnIndex(LOCAL_STATE)));
            // The factory takes only the local state, so the row's stored remote state is copied
            // back before re-saving.
            message.setRemoteState(cursor.getInt(cursor.getColumnIndex(REMOTE_STATE)));

            // Re-save the message and its group metadata, if any
            db.insertWithOnConflict(TABLE_NAME, null, Store.toContentValues(message),
                SQLiteDatabase.CONFLICT_REPLACE);

            if (message.groupMetadata != null) {
              db.insertWithOnConflict(TABLE_NAME, null,
                  Store.toContentValues(message.groupMetadata), SQLiteDatabase.CONFLICT_REPLACE);
              // Every message stored under this group's id, such as a broadcast reply, belongs to
              // its group chat; the second step below gives each one that type.
              broadcastGroupIds.add(message.subtype);
            }
          } catch (JSONException e) {
            // A row whose payload cannot be parsed is logged and left unchanged, and the loop goes
            // on with the next row.
            Log.wtf(LOG_PREFIX, "Failed to parse json payload during upgrade: " +  e);
          }
          cursor.moveToNext();
        }
        cursor.close();

        // Runs after the first pass, so each payload read here already has its unsuffixed keys.
        for (String broadcastGroupId: broadcastGroupIds) {
          where = String.format("%s=\"%s\" and %s=\"%s\"", TYPE, DataResource.TYPE_MESSAGE,
              SUBTYPE, broadcastGroupId);
          cursor = db.query(TABLE_NAME, null, where, null, null, null, null);

          cursor.moveToFirst();

          while (!cursor.isAfterLast()) {
            String payload = cursor.getString(cursor.getColumnIndex(PAYLOAD));
            try {
              // Modify message payload to include groupType of 2, and update it in database
              JSONObject jsonPayload = new JSONObject(payload);
              // Overwrites whatever group type the payload held, so every message under these
              // subtypes reads back as a group chat.
              jsonPayload.put(MessageResource.TAG_GROUP_TYPE, MessageResource.GROUP_TYPE_GROUP_CHAT);
              MessageResource message = (MessageResource) DataResource.createDataResourceFromJSON(
                  context, jsonPayload, cursor.getInt(cursor.getColumnIndex(LOCAL_STATE)));
              message.setRemoteState(cursor.getInt(cursor.getColumnIndex(REMOTE_STATE)));
              db.insertWithOnConflict(TABLE_NAME, null, toContentValues(message),
                  SQLiteDatabase.CONFLICT_REPLACE);
            } catch (JSONException e) {
              Log.wtf(LOG_PREFIX, "Failed to parse json payload during upgrade: " + e);
            }

            cursor.moveToNext();
          }
          cursor.close();
        }
        return;
      }
    }
  }

  /**
   * The primary key on globalId is what makes CONFLICT_FAIL reject a duplicate and
   * CONFLICT_REPLACE overwrite it.
   */
  private static final String TABLE_CREATE_COMMAND = "create table " + TABLE_NAME + " ("
      + GLOBAL_ID + " TEXT PRIMARY KEY, "
      + PAYLOAD + " TEXT, "
      + LOCAL_STATE + " INTEGER, "
      + REMOTE_STATE + " INTEGER, "
      + TYPE + " TEXT, "
      + SUBTYPE + " TEXT, "
      + TIMESTAMP + " INTEGER);";

}
