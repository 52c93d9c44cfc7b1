/*
 * Exercises message download, contacts sync and push against the messaging server. Bob and later
 * Dan act as other users through OtherPhone, each with a server uid. Setup puts Bob and Cat into
 * the phone's contacts before Ann registers, so Bob is an app user found through contacts while
 * Cat has no uid. Pushes are delivered by host.push with a type and URL-encoded key-value pairs.
 * Results are read from the notification manager shadow, the cache directory, the contacts
 * provider and the server's event list.
 */
package me.blip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.blip.invitation.InvitationContactsActivity;
import me.blip.store.EventStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9, 10 and 11: message sync, contacts sync and push. */
public class SyncTest extends HostTest {
    /**
     * The other user Bob, built afresh for each test in setUp.
     */
    private OtherPhone bob;

    @Before
    public void setUp() throws Exception {
        bob = new OtherPhone(host, "Bob", "Ray", "+12015550124");
        host.addContact("Bob Ray", "2015550124");
        host.addContact("Cat Fox", "2015550125");
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String annUid() {
        return host.server.userByPhone("+12015550123").uid;
    }

    @Test
    public void downloadsMessagesAndNotifies() throws Exception {
        // Ann's uid is taken from Bob's side before she registers, so his notes are already
        // waiting at her first download.
        String ann = bob.uidFor("+12015550123");
        // The normalized pair of uids is the conversation key, and it also serves as the
        // notification tag below.
        String subType = Utils.normalizeUids(ann, bob.uid);
        byte[] wav = new byte[100];
        List<String> notes = new ArrayList<String>();
        // Four voice notes of 100 bytes each, with no text; their returned names are the cache
        // file names checked below.
        for (int i = 0; i < 4; i++) {
            notes.add(bob.send(subType, 0, "Ann Lee", null, wav));
        }
        host.register("Ann", "Lee", "2015550123");
        host.backTo(ConversationListActivity.class);

        // The first download shows no notification and fetches only the first voice notes.
        assertEquals(0, notifications().size());
        // notes.get(2) is cached and notes.get(3) is not, so the first download stops after the
        // third note.
        assertTrue(new File(host.app.getCacheDir(), notes.get(2)).exists());
        assertFalse(new File(host.app.getCacheDir(), notes.get(3)).exists());
        assertTrue(host.server.events.contains(Events.MESSAGES_ON_SCREEN));

        bob.send(subType, 0, "Ann Lee", "are you there?", null);
        host.push("messages");
        // A text pushed after the first download does notify, tagged with the conversation key and
        // id 0, with ticker "name: text".
        Notification notification = notifications().getNotification(subType, 0);
        assertEquals("Bob Ray: are you there?", notification.tickerText.toString());

        // Group notifications are throttled per sender until the conversation is opened.
        OtherPhone dan = new OtherPhone(host, "Dan", "Poe", "+12015550126");
        String group = dan.createGroup(ann, "Ann Lee");
        dan.send(group, 2, "", "one", null);
        host.push("messages");
        assertEquals("Dan Poe: one", notifications().getNotification(group, 0).tickerText.toString());
        ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        dan.send(group, 2, "", "two", null);
        host.push("messages");
        assertNull(notifications().getNotification(group, 0));
        Intent open = new Intent(host.app, ConversationDetailActivity.class);
        open.putExtra("name", "Dan Poe");
        open.putExtra("uids", group);
        open.putExtra("group_type", 2);
        // Opening the conversation and leaving it resets the throttle, so message "three" notifies
        // again.
        host.start(open);
        host.back();
        dan.send(group, 2, "", "three", null);
        host.push("messages");
        assertEquals("Dan Poe: three", notifications().getNotification(group, 0).tickerText.toString());
    }

    @Test
    public void failedFetchKeepsEventsAndRetries() throws Exception {
        host.register("Ann", "Lee", "2015550123");
        host.backTo(ConversationListActivity.class);
        // With the server stopped, the fetch the push triggers must fail.
        host.server.stop();
        host.push("messages");

        assertEquals(host.app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        List<Integer> events = new ArrayList<Integer>();
        // The events are still in EventStore after the failure, so a failed send does not drop
        // them.
        EventStore.getInstance(host.app).collectEvents(events, new ArrayList<Integer>());
        assertTrue(events.contains(Events.MESSAGES_ON_SCREEN));
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // A retry is scheduled as an alarm.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // Back on line, the retry delivers the kept events.
        host.server.events.clear();
        // The restarted server's address goes into NetworkClient.SERVER_ADDRESS so the retry
        // reaches it.
        NetworkClient.SERVER_ADDRESS = host.server.start();
        // The test waits 1100 ms of real time before settle, expecting the retry alarm to come due
        // within about a second.
        Thread.sleep(1100);
        host.settle();
        assertTrue(host.server.events.contains(Events.MESSAGES_ON_SCREEN));
    }

    private Cursor profileRows(String name) {
        // Raw contacts of Ann's account: %2B is the encoded plus of +12015550123, sync1 holds the
        // contact name, and sync2 is read as the server uid.
        return host.app.getContentResolver().query(Uri.parse("content://com.android.contacts/raw_contacts"
                + "?account_type=me.blip&account_name=%2B12015550123"), new String[] {"_id", "sync2"},
                "sync1 = ?", new String[] {name}, null);
    }

    @Test
    public void contactsSyncLinksContactsWithAnAccount() {
        host.register("Ann", "Lee", "2015550123");
        // Of the two phone contacts only Bob has a server account, so the server counts one
        // contact on the app.
        assertEquals(1, host.server.userByPhone("+12015550123").contactsOnApp);

        Cursor bobRow = profileRows("Bob Ray");
        assertTrue(bobRow.moveToFirst());
        assertEquals(bob.uid, bobRow.getString(1));
        // Bob's entity rows of the app's MIME type hold the via label in data3 and Bob's uid in
        // data4.
        Cursor data = host.app.getContentResolver().query(Uri.parse(
                "content://com.android.contacts/raw_contacts/" + bobRow.getLong(0) + "/entity"),
                new String[] {"data2", "data3", "data4"}, "mimetype = ?",
                new String[] {BlipMe.CONTACT_MIME_TYPE}, null);
        assertTrue(data.moveToFirst());
        assertEquals(host.app.getString(R.string.via_blipme), data.getString(1));
        assertEquals(bob.uid, data.getString(2));

        Cursor catRow = profileRows("Cat Fox");
        assertTrue(catRow.moveToFirst());
        // Cat has no uid, so her sync2 is null.
        assertNull(catRow.getString(1));
        data = host.app.getContentResolver().query(Uri.parse(
                "content://com.android.contacts/raw_contacts/" + catRow.getLong(0) + "/entity"),
                new String[] {"data3", "data4"}, null, null, null);
        // The last data row of Cat's raw contact carries her number as +12015550125 and no uid.
        assertTrue(data.moveToLast());
        assertEquals("+12015550125", data.getString(0));
        assertNull(data.getString(1));
    }

    @Test
    public void pushShowsDripAndCustomNotifications() throws Exception {
        host.register("Ann", "Lee", "2015550123");
        host.backTo(ConversationListActivity.class);

        // A contacts push names Bob's uid, with the name URL-encoded (%20 for the space); its drip
        // notification is tagged with the conversation key.
        host.push("contacts:" + bob.uid, "name", "Bob%20Ray");
        String subType = Utils.normalizeUids(annUid(), bob.uid);
        Notification drip = notifications().getNotification(subType, 0);
        assertEquals(String.format(host.app.getString(R.string.drip_notif), "Bob Ray"),
                drip.tickerText.toString());
        // Starting the saved intent of the notification's PendingIntent shows where a tap leads.
        host.start(shadowOf(drip.contentIntent).getSavedIntent());
        assertEquals(ConversationDetailActivity.class, host.front().getClass());
        assertEquals(subType, host.front().getIntent().getStringExtra("uids"));
        host.back();

        host.push("custom", "text", "New%20friends%20joined", "type", "invite");
        // A custom push uses its type, here "invite", as the notification tag.
        Notification custom = notifications().getNotification("invite", 0);
        assertEquals("New friends joined", custom.tickerText.toString());
        host.start(shadowOf(custom.contentIntent).getSavedIntent());
        assertEquals(InvitationContactsActivity.class, host.front().getClass());
        host.back();

        // A second notification of a type opens what it names, not what the first one named.
        host.push("custom", "text", "Bob", "type", "channel", "extras", Uri.encode(
                new JSONObject().put("name", "Bob Ray").put("uids", subType).toString()));
        // Both channel pushes use tag "channel" and id 0, so Cat's replaces Bob's, and the tap
        // must carry Cat's uids.
        String catUids = Utils.normalizeUids(annUid(), bob.uidFor("+12015550125"));
        host.push("custom", "text", "Cat", "type", "channel", "extras", Uri.encode(
                new JSONObject().put("name", "Cat Fox").put("uids", catUids).toString()));
        host.start(shadowOf(notifications().getNotification("channel", 0).contentIntent)
                .getSavedIntent());
        assertEquals(catUids, host.front().getIntent().getStringExtra("uids"));
    }
}
