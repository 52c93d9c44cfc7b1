/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), backed by SQLite,
 * with just the URIs, columns and selections that the app uses. Raw contacts with the same
 * display name form one contact, as the phone aggregates them.
 */
package me.blip.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class ContactsProvider extends ContentProvider {
    private static final String NAME_MIMETYPE = "vnd.android.cursor.item/name";
    private static final String PHONE_MIMETYPE = "vnd.android.cursor.item/phone_v2";

    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT_ENTITY = 2;
    private static final int DATA = 3;
    private static final int DATA_ID = 4;
    private static final int CONTACTS = 5;
    private static final int CONTACT_ID = 6;
    private static final int CONTACT_DATA = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#/entity", RAW_CONTACT_ENTITY);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/data", CONTACT_DATA);
    }

    /** A contact: the live raw contacts sharing one display name. */
    private static final String CONTACTS_VIEW = "(select cast(min(r._id) as integer) as _id, d.data1 as display_name,"
            + " d.data1 as lookup, 1 as in_visible_group,"
            + " max(exists (select 1 from data p where p.raw_contact_id = r._id and p.mimetype = '"
            + PHONE_MIMETYPE + "')) as has_phone_number"
            + " from raw_contacts r join data d on d.raw_contact_id = r._id and d.mimetype = '"
            + NAME_MIMETYPE + "' where r.deleted = 0 group by d.data1)";

    private static final String RAW_CONTACTS_VIEW = "(select r.*, cast((select c._id from "
            + CONTACTS_VIEW + " c join data d on d.data1 = c.display_name and d.mimetype = '"
            + NAME_MIMETYPE + "' where d.raw_contact_id = r._id) as integer) as contact_id"
            + " from raw_contacts r)";

    private SQLiteDatabase database;
    private boolean inBatch;
    private boolean changedInBatch;

    @Override
    public boolean onCreate() {
        // With a null name the helper opens an in-memory database, so contacts last only as long
        // as this provider, unlike the phone's stored contacts.
        database = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table raw_contacts (_id integer primary key autoincrement,"
                        + " account_name text, account_type text, sync1 text, sync2 text,"
                        + " deleted integer not null default 0)");
                db.execSQL("create table data (_id integer primary key autoincrement,"
                        + " raw_contact_id integer, mimetype text,"
                        + " data1 text, data2 text, data3 text, data4 text, data5 text)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                builder.setTables(RAW_CONTACTS_VIEW);
                appendAccountWhere(builder, uri);
                break;
            case RAW_CONTACT_ENTITY:
                builder.setTables("data");
                builder.appendWhere("raw_contact_id = " + Long.parseLong(uri.getPathSegments().get(1)));
                break;
            case DATA_ID:
                builder.setTables("data");
                builder.appendWhere("_id = " + ContentUris.parseId(uri));
                break;
            case CONTACTS:
                // Every contact here reports in_visible_group as 1 and uses its display name as
                // lookup key; Android computes both from groups and its own lookup keys.
                builder.setTables(CONTACTS_VIEW);
                break;
            case CONTACT_ID:
                builder.setTables(CONTACTS_VIEW);
                builder.appendWhere("_id = " + ContentUris.parseId(uri));
                break;
            case CONTACT_DATA:
                builder.setTables("data join " + RAW_CONTACTS_VIEW
                        + " r on r._id = data.raw_contact_id and r.deleted = 0");
                builder.appendWhere("r.contact_id = " + Long.parseLong(uri.getPathSegments().get(1)));
                break;
            // A query on the whole data table, or on any URI not matched above, throws here, where
            // Android's provider answers many more.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                id = database.insert("raw_contacts", "account_name", values);
                break;
            case DATA:
                id = database.insert("data", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChanged();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only raw contacts can be deleted here; Android's provider also deletes contacts and data
        // rows.
        if (MATCHER.match(uri) != RAW_CONTACTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("raw_contacts");
        appendAccountWhere(builder, uri);
        Cursor matching = builder.query(database, new String[] {"_id"}, selection, selectionArgs,
                null, null, null);
        int count = 0;
        boolean fromSyncAdapter =
                "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
        for (matching.moveToFirst(); !matching.isAfterLast(); matching.moveToNext()) {
            String[] id = {matching.getString(0)};
            if (fromSyncAdapter) {
                database.delete("data", "raw_contact_id = ?", id);
                count += database.delete("raw_contacts", "_id = ?", id);
            } else {
                ContentValues deleted = new ContentValues();
                deleted.put("deleted", 1);
                count += database.update("raw_contacts", deleted, "_id = ?", id);
            }
        }
        matching.close();
        if (count > 0) {
            notifyChanged();
        }
        return count;
    }

    /** A batch notifies once, after all its writes. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        inBatch = true;
        changedInBatch = false;
        try {
            return super.applyBatch(operations);
        } finally {
            inBatch = false;
            if (changedInBatch) {
                notifyChanged();
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, whereas Android's provider applies them.
        throw new UnsupportedOperationException("The app makes no updates.");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is returned for any URI, unlike Android's provider.
        return null;
    }

    private static void appendAccountWhere(SQLiteQueryBuilder builder, Uri uri) {
        String accountName = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
        String accountType = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
        builder.appendWhere("1");
        if (accountName != null) {
            builder.appendWhere(" and account_name = ");
            builder.appendWhereEscapeString(accountName);
        }
        if (accountType != null) {
            builder.appendWhere(" and account_type = ");
            builder.appendWhereEscapeString(accountType);
        }
    }

    private void notifyChanged() {
        if (inBatch) {
            changedInBatch = true;
            return;
        }
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }
}
