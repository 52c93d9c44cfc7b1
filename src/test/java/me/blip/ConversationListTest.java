/*
 * Covers the conversation list. The first test registers the user and checks the invitation shown
 * on first start. It then delivers two one-to-one messages and a group message and checks their
 * order, read state, deletion, and where the banner and the header lead. The second test writes a
 * database in the version-1 layout by hand and opens it with Store, to check that the upgrade
 * keeps messages with their read, unsent and deleted states and converts old group messages.
 */
package me.blip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import me.blip.invitation.InvitationContactsActivity;
import me.blip.invitation.InvitationHomeActivity;
import me.blip.store.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4: the conversation list. */
public class ConversationListTest extends HostTest {

    private static View row(Activity screen, int position) {
        return AndroidHost.row((ListView) screen.findViewById(R.id.conversations_list), position);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }

    /**
     * Unread conversations show their name in bold; this compares the typeface object with
     * DEFAULT_BOLD, not its style flags.
     */
    private static boolean bold(View row) {
        return ((TextView) row.findViewById(R.id.name)).getTypeface() == Typeface.DEFAULT_BOLD;
    }

    @Test
    public void listsConversationsNewestFirst() throws Exception {
        OtherPhone bob = new OtherPhone(host, "Bob", "Ray", "+12015550124");
        OtherPhone dan = new OtherPhone(host, "Dan", "Poe", "+12015550126");
        // The address-book name "Bobby" differs from Bob's account name, which shows which of the
        // two the list displays.
        host.addContact("Bobby", "2015550124");
        host.register("Ann", "Lee", "2015550123");

        // The first start after registration uploads the address book and invites.
        assertTrue(host.front().getIntent().getBooleanExtra("cta", false));
        assertEquals(InvitationHomeActivity.class, host.front().getClass());
        // Only Bob's number is both in the address book and on an account, so the count is 1; Dan
        // is not in the address book.
        assertEquals(1, host.server.userByPhone("+12015550123").contactsOnApp);
        Activity list = host.backTo(ConversationListActivity.class);

        WebView banner = (WebView) list.findViewById(R.id.banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner greeting uses the first name and the contact count that the server gave back.
        assertTrue(shadowOf(banner).getLastLoadDataWithBaseURL().data
                .contains("Hi Ann! 1 of your contacts use blip.me."));

        String ann = host.server.userByPhone("+12015550123").uid;
        bob.send(Utils.normalizeUids(ann, bob.uid), 0, "Ann Lee", "from Bob", null);
        // send() stamps each message with System.currentTimeMillis(), so the short sleeps give
        // every message a later timestamp and a fixed newest-first order.
        Thread.sleep(5);
        dan.send(Utils.normalizeUids(ann, dan.uid), 0, "Ann Lee", "from Dan", null);
        Thread.sleep(5);
        // createGroup takes uid and name pairs; Dan creates the group, so he is its first member.
        String group = dan.createGroup(ann, "Ann Lee", bob.uid, "Bob Ray");
        // groupType 2 marks a group message; a group message carries no toName.
        dan.send(group, 2, "", "to the group", null);
        // Pushing "messages" makes the app fetch and store what the other phones sent.
        host.push("messages");

        // Header, then the group chat, Dan and Bob (by his address-book name), all unread.
        ListView conversations = (ListView) list.findViewById(R.id.conversations_list);
        // Header plus three conversations. The group is newest, and its name lists the members
        // other than the user, Bob under his address-book name.
        assertEquals(4, conversations.getAdapter().getCount());
        assertEquals("Dan Poe, Bobby", name(row(list, 1)));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.broadcast_icon).getVisibility());
        assertEquals("Dan Poe", name(row(list, 2)));
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.broadcast_icon).getVisibility());
        assertEquals("Bobby", name(row(list, 3)));
        assertTrue(bold(row(list, 3)));

        // Opening a conversation passes its normalized uid pair and marks it read, so after
        // returning from it the name is no longer bold.
        conversations.performItemClick(row(list, 3), 3, 3);
        host.settle();
        assertEquals(ConversationDetailActivity.class, host.front().getClass());
        assertEquals(Utils.normalizeUids(ann, bob.uid), host.front().getIntent().getStringExtra("uids"));
        host.back();
        assertTrue(!bold(row(list, 3)));

        // A long press offers actions; item 0 and then the positive button delete Dan's
        // conversation, so Bob moves up from position 3 to 2.
        conversations.getOnItemLongClickListener().onItemLongClick(conversations, row(list, 2), 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        host.settle();
        assertEquals(3, conversations.getAdapter().getCount());
        assertEquals("Bobby", name(row(list, 2)));

        // The banner responds to a raw ACTION_UP touch at (1, 1), not to performClick, by opening
        // the invitation contacts screen.
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        host.settle();
        assertEquals(InvitationContactsActivity.class, host.front().getClass());
        host.back();

        ((ViewGroup) list.findViewById(R.id.header)).getChildAt(1).performClick();
        host.settle();
        assertEquals(ContactsActivity.class, host.front().getClass());
    }

    private static JSONObject text(JSONObject payload, String globalId, String subType,
            String fromUid, int groupType) throws Exception {
        // tstamp comes from the id's hashCode, so the rows sort in a fixed order: "m1" hashes to
        // 3428, "m2" to 3429 and "m3" to 3430.
        return payload.put("globalId", globalId).put("tstamp", globalId.hashCode())
                .put("type", "messages").put("subType", subType).put("uid", fromUid)
                .put("fromName", fromUid).put("fromFirstName", "").put("fromLastName", "")
                .put("message", "text").put("mtype", 0).put("groupType", groupType);
    }

    /** Stores a message row as version 1 of the app did. */
    private static void storeV1(SQLiteDatabase db, JSONObject payload, int localState,
            int remoteState) throws Exception {
        ContentValues values = new ContentValues();
        values.put("globalId", payload.getString("globalId"));
        values.put("payload", payload.toString());
        values.put("localState", localState);
        values.put("remoteState", remoteState);
        values.put("type", "messages");
        // The version-1 column is spelled "subtype", while the payload key is "subType".
        values.put("subtype", payload.getString("subType"));
        values.put("timestamp", payload.getLong("tstamp"));
        db.insert("blipme", null, values);
    }

    @Test
    public void upgradeFromVersion1KeepsMessagesAndTheirStates() throws Exception {
        // The file name must be the one that Store.open opens, so that Store finds and upgrades
        // this database.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(host.app.getDatabasePath("blipme"), null);
        // The old layout kept every message in one table keyed by globalId, with its full JSON
        // payload beside the indexed fields.
        db.execSQL("create table blipme (globalId TEXT PRIMARY KEY, payload TEXT, localState INTEGER,"
                + " remoteState INTEGER, type TEXT, subtype TEXT, timestamp INTEGER)");
        // The old group metadata is a member list under a suffixed key in m1's payload.
        JSONArray members = new JSONArray().put(new JSONObject().put("fullName", "Dan Poe")
                .put("firstName", "Dan").put("lastName", "Poe").put("uid", "dan"));
        // Version 1 got a group chat as an unread broadcast, with the group under a suffixed key;
        // its user's reply was still to be sent, and a message with Bob had been deleted.
        storeV1(db, text(new JSONObject().put("groupMetadata_api1.3", members), "m1", "g1", "dan", 1),
                1, 1);
        storeV1(db, text(new JSONObject(), "m2", "g1", "ann", 1), 0, 0);
        storeV1(db, text(new JSONObject(), "m3", "ann,bob", "bob", 0), 2, 1);
        // Setting user_version to 1 and closing the file makes Store's open find an older schema
        // and run its upgrade, with no second connection left open.
        db.setVersion(1);
        db.close();

        Store store = new Store();
        store.open(host.app);
        // The second argument limits the cursor to unread rows; column 0 holds the globalId.
        Cursor unread = store.getMessagesCursor("g1", true);
        assertTrue(unread.moveToFirst());
        assertEquals("m1", unread.getString(0));
        Cursor group = store.getMessagesCursor("g1", false);
        assertEquals(2, group.getCount());
        // Both g1 rows were stored as groupType 1 and must read back with 2 after the upgrade;
        // column 1 holds the payload JSON.
        while (group.moveToNext()) {
            assertEquals(2, new JSONObject(group.getString(1)).getInt("groupType"));
        }
        // The member list from the suffixed key must end up as one group metadata entry for g1.
        assertEquals(1, store.getGroupMetadata("g1").getCount());
        Cursor unsynced = store.getUnsyncedMessages();
        assertTrue(unsynced.moveToFirst());
        assertEquals("m2", unsynced.getString(0));
        // m3 was stored in the deleted state, so the upgrade keeps it hidden from its
        // conversation.
        assertEquals(0, store.getMessagesCursor("ann,bob", false).getCount());
        store.close();
    }
}
