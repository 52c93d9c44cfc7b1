package me.blip.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.List;

import me.blip.Events;

/**
 * A class for managing the client event collection, kept in its own database.
 */
public class EventStore {
    /**
     * Client events, each stored as an int code with a millisecond timestamp.
     */
    protected static final String TABLE_NAME = "events";
    /**
     * SQLite's implicit row id. It is not declared in the create statement.
     */
    public static final String ID = "rowid";
    public static final String EVENT = "event";
    public static final String TIMESTAMP = "timestamp";
    
    /**
     * 5 * 1000 = 5000 ms.
     */
    public static final int FOREGROUND_DISCARD_THRESHOLD = 5 * 1000;
    
    private static final String TABLE_CREATE_COMMAND = String.format(
            "create table %s (" +
                    "%s INTEGER, " +
                    "%s INTEGER" + ")",
                    TABLE_NAME, EVENT, TIMESTAMP);
    protected SQLiteDatabase database;

    private static EventStore instance = null;
    
    /**
     * One shared instance, reused until close() clears it.
     */
    public static EventStore getInstance(Context context) {
        if (instance == null) {
            instance = new EventStore(context);
        }
        
        return instance;
    }

    private EventStore(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        database = databaseHelper.getWritableDatabase();
    }

    /**
     * Appends to both lists in timestamp order. An APP_IN_FOREGROUND that follows an
     * APP_IN_BACKGROUND within 5000 ms drops both. For example, a pause at 10000 and a resume at
     * 13000 differ by 3000, so neither is sent.
     */
    public void collectEvents(List<Integer> events, List<Integer> eventIds) {
        Cursor cursor = getEvents();

        int lastEventTimestamp = 0;
        int lastEvent = -1;

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex(ID));
            eventIds.add(id);

            int timestamp = cursor.getInt(cursor.getColumnIndex(TIMESTAMP));
            int event = cursor.getInt(cursor.getColumnIndex(EVENT));

            // If the last two events were to put the user in the foreground and
            // then background and they're really close together, we'll ignore
            // them.
            if (event == Events.APP_IN_FOREGROUND
                    && lastEvent == Events.APP_IN_BACKGROUND
                    && timestamp - lastEventTimestamp < FOREGROUND_DISCARD_THRESHOLD) {
                //Remove the last event instead.
                events.remove(events.size() - 1);
            } else {
                events.add(event);
            }

            // Updated even for a dropped pair, so the next row is compared with this
            // APP_IN_FOREGROUND.
            lastEvent = event;
            lastEventTimestamp = timestamp;
        }
        cursor.close();
    }

    protected Cursor getEvents() {
        String[] columns = new String[] { ID, EVENT, TIMESTAMP };

        return database.query(TABLE_NAME, columns, null, null, null,
                null, TIMESTAMP);
    }

    public void saveEvent(int event) {
        ContentValues values = new ContentValues();
        values.put(TIMESTAMP, System.currentTimeMillis());
        values.put(EVENT, event);
        database.insert(TABLE_NAME, null, values);
    }

    public void removeEvent(int id) {
        database.delete(TABLE_NAME, String.format("%s=%s", ID, id), null);
    }

    /**
     * Clearing the instance makes the next getInstance open the database again.
     */
    public void close() {
        database.close();
        instance = null;
    }

    protected static final int DATABASE_VERSION = 1;

    protected static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String LOG_PREFIX = "DatabaseHelper";

        public DatabaseHelper(Context context) {
            // The database file takes its name from the table name.
            super(context, TABLE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TABLE_CREATE_COMMAND);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists, so there is no migration.
            Log.wtf(LOG_PREFIX,
                    "Version 1 should never trigger an upgrade.");
        }
    }
}
