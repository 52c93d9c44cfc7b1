/*
 * Drives the contacts screen: its rows list address-book contacts after a header, tapping a row
 * toggles that contact as a recipient, and holding the speak button records a voice note and sends
 * it. setUp gives two of the contacts server accounts, fills the address book, registers the host
 * user and opens ContactsActivity over the conversation list. The helpers select a row, record, or
 * answer the latest dialog, and each one settles the host so the screen shows the result before
 * the asserts run. What was sent is read back on the receiving phones through the server API.
 */
package me.blip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: composing a voice note to contacts picked on the contacts screen. */
public class ComposeTest extends HostTest {
    /**
     * Bob and Dan register with the server, so their address-book entries count as app users; Cat,
     * Eve and Nix get no account here.
     */
    private OtherPhone bob;
    private OtherPhone dan;
    private Activity screen;
    private ListView allContacts;

    @Before
    public void setUp() throws Exception {
        bob = new OtherPhone(host, "Bob", "Ray", "+12015550124");
        dan = new OtherPhone(host, "Dan", "Poe", "+12015550126");
        // Contacts go in before register, so they are already in the address book when the first
        // start after registration uploads it.
        host.addContact("Eve Kim", "2015550127", "2015550128");
        host.addContact("Dan Poe", "2015550126");
        // A number of "12" is too short to become a phone number, which later makes this contact
        // unselectable.
        host.addContact("Nix", "12");
        host.addContact("Cat Fox", "2015550125");
        host.addContact("Bob Ray", "2015550124");
        host.register("Ann", "Lee", "2015550123");
        // Registration leaves the invitation screen in front, so the test returns to the
        // conversation list before it opens the contacts screen.
        host.backTo(ConversationListActivity.class);
        screen = host.start(new android.content.Intent(host.app, ContactsActivity.class));
        allContacts = (ListView) screen.findViewById(R.id.all_contacts_list);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }

    /**
     * The position doubles as the item id; settling runs the work the click posted, such as
     * showing a dialog or a panel.
     */
    private void select(int position) {
        allContacts.performItemClick(AndroidHost.row(allContacts, position), position, position);
        host.settle();
    }

    private void record() throws InterruptedException {
        // A 700 ms hold is well past the 100 ms hold that the conversation test shows sends
        // nothing, so a note is sent.
        host.hold(screen.findViewById(R.id.hold_and_speak), 700);
    }

    private void chooseGroupType(int item) {
        // Clicks an item in whichever dialog is newest: the number picker for a contact with
        // several numbers, or the group-type choice where 0 gives a group chat and 1 a broadcast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        host.settle();
    }

    @Test
    public void listsAndSelectsContacts() {
        // The header, then contacts by name; app users show the app's icon.
        assertEquals(6, allContacts.getAdapter().getCount());
        // Position 0 is the header, so the five contacts sit at 1 to 5 in name order: Bob, Cat,
        // Dan, Eve, Nix.
        assertEquals("Bob Ray", name(AndroidHost.row(allContacts, 1)));
        assertEquals(View.VISIBLE, AndroidHost.row(allContacts, 1).findViewById(R.id.blipme_icon).getVisibility());
        assertEquals("Cat Fox", name(AndroidHost.row(allContacts, 2)));
        assertEquals(View.GONE, AndroidHost.row(allContacts, 2).findViewById(R.id.blipme_icon).getVisibility());
        assertEquals("Nix", name(AndroidHost.row(allContacts, 5)));

        // The app-users tab replaces the full list instead of showing beside it, and only Bob and
        // Dan can appear in it.
        host.click(R.id.blipme_contacts_button);
        ListView appContacts = (ListView) screen.findViewById(R.id.blipme_contacts_list);
        assertEquals(View.GONE, allContacts.getVisibility());
        assertEquals(2, appContacts.getAdapter().getCount());
        assertEquals("Dan Poe", name(AndroidHost.row(appContacts, 1)));
        // Switching back makes the positions below refer to the full list again.
        host.click(R.id.all_contacts_button);

        select(1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recipient_panel).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottom_panel).getVisibility());
        assertEquals("Bob Ray", ((TextView) ((android.view.ViewGroup)
                screen.findViewById(R.id.recipient_list)).getChildAt(0)).getText().toString());
        // Tapping Bob again removes him, and with no recipients left the recipient panel hides.
        select(1);
        assertEquals(View.GONE, screen.findViewById(R.id.recipient_panel).getVisibility());

        // Eve has two numbers, so the app asks which one to use; choosing either adds exactly one
        // recipient entry.
        select(4);
        assertEquals(host.app.getString(R.string.pick_number), shadowOf(
                ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        chooseGroupType(1);
        assertEquals(1, ((android.view.ViewGroup) screen.findViewById(R.id.recipient_list)).getChildCount());

        // Nix's number cannot be read as a phone number, so a toast appears and he is not added.
        select(5);
        assertEquals(host.app.getString(R.string.unreadable_number), ShadowToast.getTextOfLatestToast());

        // The header is clicked as a view, not as a list item, and it explains passive invites.
        AndroidHost.row(allContacts, 0).performClick();
        assertEquals(host.app.getString(R.string.passive_invite_info), shadowOf(
                ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void sendsToOneAsGroupChatOrAsBroadcast() throws Exception {
        // With a single recipient, recording sends at once without asking for a group type.
        select(1);
        // Tapping the tab of the list in use keeps the selection and its recorder.
        host.click(R.id.all_contacts_button);
        record();
        assertEquals(host.app.getString(R.string.message_sent_to, "Bob Ray"),
                ShadowToast.getTextOfLatestToast());
        JSONObject toBob = bob.messages().getJSONObject(0);
        assertEquals(0, toBob.getInt("groupType"));
        // groupType 0 marks a one-to-one message and mtype 1 a voice note.
        assertEquals(1, toBob.getInt("mtype"));

        // This removes Bob and adds Dan; Dan was sent nothing earlier, so the group message is his
        // first one.
        select(1);
        select(3);
        record();
        chooseGroupType(0);
        JSONObject groupMessage = dan.messages().getJSONObject(0);
        assertEquals(2, groupMessage.getInt("groupType"));
        // One group message reaches every member under one globalId; for Bob it is his second
        // message, at index 1.
        assertEquals(groupMessage.getString("globalId"), bob.messages().getJSONObject(1).getString("globalId"));

        // Cat has no account yet: the server makes a uid for her number.
        select(1);
        // Bob was removed earlier, so select(1) adds him back, and Cat joins him.
        select(2);
        record();
        chooseGroupType(1);
        assertEquals(host.app.getString(R.string.message_sent_broadcast),
                ShadowToast.getTextOfLatestToast());
        // Ann registered as "2015550123", but the server files her under the +1 form, so the
        // lookup uses that.
        String ann = host.server.userByPhone("+12015550123").uid;
        JSONObject broadcastToBob = bob.messages().getJSONObject(2);
        // A broadcast arrives as a one-to-one message between the sender and each recipient, not
        // under a group id.
        assertEquals(Utils.normalizeUids(ann, bob.uid), broadcastToBob.getString("subType"));
        List<JSONObject> toCat = host.server.inbox(host.server.userByPhone("+12015550125").uid);
        assertEquals(broadcastToBob.getString("globalId"), toCat.get(0).getString("globalId"));
        // The attachment must be longer than the 44 bytes that the conversation test's frequency()
        // skips, so some audio follows.
        assertTrue(host.server.attachment(toCat.get(0).getString("globalId")).length > 44);
    }
}
