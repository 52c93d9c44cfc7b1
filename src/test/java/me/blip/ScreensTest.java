/*
 * Checks that each screen shows its layout texts after a shared setup: one phone contact, a
 * registration, and a return to the conversation list. Each screen is started through the host
 * with the extras its callers pass. Its texts are gathered from the decor view, and it is closed
 * with back before the next one opens.
 */
package me.blip;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import me.blip.invitation.InvitationContactsActivity;
import me.blip.invitation.InvitationHomeActivity;

import org.junit.Before;
import org.junit.Test;

/** Each screen of the manifest opens with the extras its callers pass and shows its texts. */
public class ScreensTest extends HostTest {

    @Before
    public void setUp() throws Exception {
        host.addContact("Bob Ray", "2015550124");
        host.register("Ann", "Lee", "2015550123");
        // The tests below begin with the conversation list in front, which is the first screen
        // checked.
        host.backTo(ConversationListActivity.class);
    }

    private void assertShows(Activity screen, int... strings) {
        // Texts come from the whole decor view, so a string may sit in any view; a failure message
        // lists every text found.
        List<String> texts = AndroidHost.texts(screen.getWindow().getDecorView());
        for (int string : strings) {
            assertTrue(texts + " lacks " + host.app.getString(string),
                    texts.contains(host.app.getString(string)));
        }
    }

    @Test
    public void everyScreenShowsItsLayout() {
        assertShows(host.front(), R.string.conversations_header, R.string.contacts,
                R.string.tutorial);

        Intent conversation = new Intent(host.app, ConversationDetailActivity.class);
        // uids is a comma-separated list, and this test pairs group_type 2 with the group chat and
        // recipient texts.
        conversation.putExtra("name", "Bob Ray, Cat Fox");
        conversation.putExtra("uids", "1,2,3");
        conversation.putExtra("from_notif", true);
        conversation.putExtra("group_type", 2);
        assertShows(host.start(conversation), R.string.voice, R.string.text,
                R.string.hold_and_speak, R.string.group_chat, R.string.recipient_to);
        host.back();

        assertShows(host.start(new Intent(host.app, ContactsActivity.class)),
                R.string.all_contacts, R.string.app_name, R.string.passive_invite_tip);
        host.back();

        Intent invitation = new Intent(host.app, InvitationHomeActivity.class);
        invitation.putExtra("cta", true);
        assertShows(host.start(invitation), R.string.congrats_walkie_talkie,
                R.string.find_friends_header, R.string.sms_invite, R.string.skip);
        host.back();

        assertShows(host.start(new Intent(host.app, InvitationContactsActivity.class)),
                R.string.sms_invite, R.string.preview, R.string.select_all);
    }
}
