/*
 * Covers the conversation screen and how it opens from a Contacts app data row. Each test starts
 * with Bob registered, both contacts in the address book and Ann registered. Messages come from
 * OtherPhone and are fetched with host.push, while the screen's sends are read back on Bob's phone
 * or in the server inbox. Voice-note tests watch the adapter's isCurrentlyPlaying, the cache files
 * named by globalId and the server's consumed flags, which together show the download, play,
 * report path.
 */
package me.blip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 5 and 6: the conversation screen, and opening it from the Contacts app. */
public class ConversationTest extends HostTest {
    private OtherPhone bob;
    private String annUid;

    @Before
    public void setUp() throws Exception {
        bob = new OtherPhone(host, "Bob", "Ray", "+12015550124");
        // Numbers are formatted as a user would type them; matching them to Bob's +1 number still
        // shows his address-book name on the screen.
        host.addContact("Bob Ray", "(201) 555-0124");
        host.addContact("Cat Fox", "(201) 555-0125");
        host.register("Ann", "Lee", "2015550123");
        host.backTo(ConversationListActivity.class);
        annUid = host.server.userByPhone("+12015550123").uid;
    }

    /**
     * The same extras the conversation list passes when a row is opened: display name, normalized
     * uid pair and group type 0 for one-to-one.
     */
    private Intent conversationWithBob() {
        Intent intent = new Intent(host.app, ConversationDetailActivity.class);
        intent.putExtra("name", "Bob Ray");
        intent.putExtra("uids", Utils.normalizeUids(annUid, bob.uid));
        intent.putExtra("group_type", 0);
        return intent;
    }

    private Activity openConversationWithBob() {
        return host.start(conversationWithBob());
    }

    private static View row(Activity screen, int position) {
        return AndroidHost.row((ListView) screen.findViewById(R.id.message_list), position);
    }

    private static int rows(Activity screen) {
        return ((ListView) screen.findViewById(R.id.message_list)).getAdapter().getCount();
    }

    /** Frequency of a 16-bit mono WAV file's samples, from their zero crossings. */
    private static double frequency(byte[] wav) {
        // Counts only upward crossings, from negative to non-negative, which is one per cycle.
        // Crossings per sample times 8000 gives the result, so 1000 samples with 100 crossings
        // return 800.0.
        int crossings = 0;
        short previous = 0;
        int samples = (wav.length - 44) / 2;
        for (int i = 0; i < samples; i++) {
            // Samples are little-endian: the low byte is masked to stay unsigned and the high byte
            // keeps its sign. Bytes 0x00, 0x80 give -32768.
            short sample = (short) ((wav[44 + 2 * i] & 0xff) | (wav[45 + 2 * i] << 8));
            if (previous < 0 && sample >= 0) {
                crossings++;
            }
            previous = sample;
        }
        return crossings * 8000.0 / samples;
    }

    @Test
    public void showsSendsAndPlaysMessages() throws Exception {
        String subType = Utils.normalizeUids(annUid, bob.uid);
        bob.send(subType, 0, "Ann Lee", "hello Ann", null);
        host.push("messages");
        Activity screen = openConversationWithBob();

        View first = row(screen, 0);
        // The first row's leading child is shown above the first message.
        assertEquals(View.VISIBLE, ((ViewGroup) first).getChildAt(0).getVisibility());
        assertEquals("Bob Ray", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("hello Ann", ((TextView) first.findViewById(R.id.text)).getText().toString());

        // The text button swaps the hold-to-speak control for a text input.
        host.click(R.id.text_button);
        assertEquals(View.GONE, screen.findViewById(R.id.hold_and_speak).getVisibility());
        host.type(R.id.text_input, "hi Bob");
        host.click(R.id.text_send);
        JSONArray received = bob.messages();
        assertEquals("hi Bob", received.getJSONObject(0).getString("message"));
        // The input is cleared once the message has been sent.
        assertEquals("", ((TextView) screen.findViewById(R.id.text_input)).getText().toString());

        host.click(R.id.voice_button);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hold_and_speak).getVisibility());
        // A 100 ms hold sends nothing, so Bob still has only the text; a 900 ms hold sends a voice
        // note.
        host.hold(screen.findViewById(R.id.hold_and_speak), 100);
        assertEquals(1, bob.messages().length());
        host.hold(screen.findViewById(R.id.hold_and_speak), 900);
        JSONObject voice = bob.messages().getJSONObject(1);
        assertEquals(1, voice.getInt("mtype"));
        assertEquals(host.app.getString(R.string.message_sent_to, "Bob Ray"),
                ShadowToast.getTextOfLatestToast());
        byte[] wav = bob.attachment(voice.getString("globalId"));
        assertEquals("RIFF", new String(wav, 0, 4));
        // The recording carries the host's tone, and its measured pitch must land within 20 Hz of
        // TONE_HZ after the round trip through the server.
        assertEquals(AndroidHost.TONE_HZ, frequency(wav), 20);
        // Bob's "hello Ann", the text "hi Bob" and the voice note.
        assertEquals(3, rows(screen));

        // A voice note that arrives while the screen is open plays at once and is marked read.
        String note = bob.send(subType, 0, "Ann Lee", null, wav);
        host.push("messages");
        // An incoming note is downloaded into the cache directory under its globalId, and the
        // server is told it was consumed.
        assertTrue(new File(host.app.getCacheDir(), note).exists());
        assertTrue(host.server.isConsumed(note, annUid));
        ListView list = (ListView) screen.findViewById(R.id.message_list);
        ConversationDetailAdapter adapter = (ConversationDetailAdapter) list.getAdapter();
        assertTrue(adapter.isCurrentlyPlaying(note));
        // Tapping the playing note stops it; tapping it again plays it.
        list.performItemClick(row(screen, 3), 3, 3);
        host.settle();
        assertFalse(adapter.isCurrentlyPlaying(note));
        list.performItemClick(row(screen, 3), 3, 3);
        host.settle();
        assertTrue(adapter.isCurrentlyPlaying(note));
        // Reporting it consumed leaves the connection free: a voice note held next still arrives.
        host.hold(screen.findViewById(R.id.hold_and_speak), 900);
        // The third message in Bob's inbox is the note just held.
        assertEquals(3, bob.messages().length());

        host.click(R.id.speaker_toggle);
        assertEquals(host.app.getString(R.string.speaker_is_off), ShadowToast.getTextOfLatestToast());
        // The toggle stores its state in the "me.blip" preferences under "speaker", which reads
        // true when unset.
        assertFalse(host.app.getSharedPreferences("me.blip", 0).getBoolean("speaker", true));

        // Deleting "hello Ann" leaves four of five rows: the text, the sent voice note, Bob's note
        // and the second voice note.
        list.getOnItemLongClickListener().onItemLongClick(list, row(screen, 0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        host.settle();
        assertEquals(4, rows(screen));
        assertEquals("hi Bob", ((TextView) row(screen, 0).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void playsUnreadNotesInTurnThenSends() throws Exception {
        String subType = Utils.normalizeUids(annUid, bob.uid);
        List<String> notes = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            // Each note is 100 zero bytes, enough to download and play with no real audio in it.
            notes.add(bob.send(subType, 0, "Ann Lee", null, new byte[100]));
        }
        host.push("messages");
        // The system may clear the cache directory; the last note is then downloaded on tapping it.
        assertTrue(new File(host.app.getCacheDir(), notes.get(3)).delete());
        Activity screen = openConversationWithBob();
        ListView list = (ListView) screen.findViewById(R.id.message_list);
        ConversationDetailAdapter adapter = (ConversationDetailAdapter) list.getAdapter();
        // The first unread note plays on opening; each tap plays the next one.
        for (int i = 1; i < 4; i++) {
            list.performItemClick(row(screen, i), i, i);
            host.settle();
            assertTrue(adapter.isCurrentlyPlaying(notes.get(i)));
        }
        // The last tap found note 3 missing from the cache, so it was downloaded again with this
        // toast.
        assertEquals(host.app.getString(R.string.downloading_message),
                ShadowToast.getTextOfLatestToast());
        assertTrue(new File(host.app.getCacheDir(), notes.get(3)).exists());
        // Every note that played, including the downloaded one, was reported as consumed.
        for (String note : notes) {
            assertTrue(host.server.isConsumed(note, annUid));
        }

        // Sending text still works after the run of playback.
        host.click(R.id.text_button);
        host.type(R.id.text_input, "got them");
        host.click(R.id.text_send);
        assertEquals("got them", bob.messages().getJSONObject(0).getString("message"));
    }

    @Test
    public void earlyTapAndClearedCacheStopPlaybackQuietly() throws Exception {
        String note = bob.send(Utils.normalizeUids(annUid, bob.uid), 0, "Ann Lee", null, new byte[100]);
        host.push("messages");
        // commit() writes the setting at once, so the screen reads speaker off when it is created.
        host.app.getSharedPreferences("me.blip", 0).edit().putBoolean("speaker", false).commit();
        // The screen is created and started but not resumed, so the tap posted next waits in the
        // main looper until resume has begun.
        ActivityController<ConversationDetailActivity> opening = Robolectric.buildActivity(
                ConversationDetailActivity.class, conversationWithBob()).create().start();
        Activity screen = opening.get();
        ListView list = (ListView) screen.findViewById(R.id.message_list);
        // A tap right after the screen opens, before the service has connected, is ignored.
        new Handler(Looper.getMainLooper()).post(() -> list.performItemClick(row(screen, 0), 0, 0));
        opening.resume().visible();
        host.settle();
        // With the speaker off the note waits to be held to the ear. The system clears the cache
        // meanwhile; turning the speaker on then stops playback.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.proximity_popup).getVisibility());
        // The note's file disappears while it waits for the ear.
        assertTrue(new File(host.app.getCacheDir(), note).delete());
        // With the file gone, turning the speaker on hides the popup and must not fail.
        screen.findViewById(R.id.speaker_toggle).performClick();
        host.settle();
        assertEquals(View.GONE, screen.findViewById(R.id.proximity_popup).getVisibility());
    }

    /**
     * Finds the contact by display name, then its data row with the app's mime type, and returns
     * that row's Data URI. An empty cursor makes getLong or getString throw, so the row must
     * already exist.
     */
    private Uri profileRow(String name) {
        Cursor cursor = host.app.getContentResolver().query(
                Uri.parse("content://com.android.contacts/contacts"), new String[] {"_id"},
                "display_name = ?", new String[] {name}, null);
        cursor.moveToFirst();
        long contactId = cursor.getLong(0);
        cursor.close();
        cursor = host.app.getContentResolver().query(Uri.parse(
                "content://com.android.contacts/contacts/" + contactId + "/data"),
                new String[] {"data._id"}, "mimetype = ?", new String[] {BlipMe.CONTACT_MIME_TYPE}, null);
        cursor.moveToFirst();
        Uri row = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, cursor.getString(0));
        cursor.close();
        return row;
    }

    @Test
    public void opensFromTheContactsAppsDataRow() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW);
        // The Contacts app opens a data row with ACTION_VIEW and the row's mime type, which must
        // resolve to the conversation screen.
        view.setDataAndType(profileRow("Bob Ray"), BlipMe.CONTACT_MIME_TYPE);
        Activity screen = host.start(view);
        assertEquals(ConversationDetailActivity.class, screen.getClass());
        assertEquals("Bob Ray", ((TextView) screen.findViewById(R.id.name)).getText().toString());
        host.click(R.id.text_button);
        host.type(R.id.text_input, "from contacts");
        host.click(R.id.text_send);
        assertEquals("from contacts", bob.messages().getJSONObject(0).getString("message"));

        // Cat has no account: the server makes a uid for her number.
        view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(profileRow("Cat Fox"), BlipMe.CONTACT_MIME_TYPE);
        screen = host.start(view);
        // A contact without an account still gets an open screen, after the server has made a uid
        // for the number.
        assertFalse(screen.isFinishing());
        assertEquals("Cat Fox", ((TextView) screen.findViewById(R.id.name)).getText().toString());
        String catUid = host.server.userByPhone("+12015550125").uid;
        host.click(R.id.text_button);
        host.type(R.id.text_input, "hi Cat");
        host.click(R.id.text_send);
        assertEquals("hi Cat", host.server.inbox(catUid).get(0).getString("message"));
    }
}
