/*
 * Covers the invitation flow. setUp registers Bob, fills the address book and registers Ann, which
 * leaves the invitation home screen in front with its call to action. The home screen changes its
 * texts depending on whether it opened after registration or was started directly. The contacts
 * screen accepts only contacts that are not on the app and have a readable number, counts picks on
 * the preview button, selects or clears everything from its header, and hands the numbers to the
 * SMS app in a SENDTO intent.
 */
package me.blip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import me.blip.invitation.InvitationContactsActivity;
import me.blip.invitation.InvitationHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: inviting friends by SMS. */
public class InvitationTest extends HostTest {

    @Before
    public void setUp() throws Exception {
        // Only Bob gets an account, which makes him the one contact that cannot be invited.
        new OtherPhone(host, "Bob", "Ray", "+12015550124");
        host.addContact("Eve Kim", "2015550127", "2015550128");
        host.addContact("Nix", "12");
        host.addContact("Cat Fox", "2015550125");
        host.addContact("Bob Ray", "2015550124");
        host.register("Ann", "Lee", "2015550123");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void homeScreenWithAndWithoutCallToAction() {
        // Straight after registration the home screen offers Skip, the find-friends header and the
        // congratulations.
        Activity home = host.front();
        assertEquals(InvitationHomeActivity.class, home.getClass());
        assertEquals(host.app.getString(R.string.skip), text(home, R.id.skip));
        assertEquals(host.app.getString(R.string.find_friends_header), text(home, R.id.find_friends_header));
        assertEquals(View.VISIBLE, home.findViewById(R.id.congrats).getVisibility());
        host.click(R.id.skip);
        assertEquals(ConversationListActivity.class, host.front().getClass());

        // Started directly it shows Done and the share header instead, with the congratulations
        // hidden.
        home = host.start(new Intent(host.app, InvitationHomeActivity.class));
        assertEquals(host.app.getString(R.string.done), text(home, R.id.skip));
        assertEquals(host.app.getString(R.string.share_blipme_header), text(home, R.id.find_friends_header));
        assertEquals(View.GONE, home.findViewById(R.id.congrats).getVisibility());
        host.click(R.id.sms_button);
        assertEquals(InvitationContactsActivity.class, host.front().getClass());
    }

    @Test
    public void picksContactsAndPreviewsTheSms() {
        host.click(R.id.sms_button);
        Activity screen = host.front();
        ListView list = (ListView) screen.findViewById(R.id.all_contacts_list);
        Button preview = (Button) screen.findViewById(R.id.preview_button);
        // Preview stays disabled until at least one number is picked.
        assertFalse(preview.isEnabled());

        // Rows by name after the header: Bob 1, Cat 2, Eve 3, Nix 4. Bob is already on the app, so
        // tapping him only shows a toast.
        list.performItemClick(AndroidHost.row(list, 1), 1, 1);
        assertEquals(String.format(host.app.getString(R.string.invite_already_on), "Bob Ray"),
                ShadowToast.getTextOfLatestToast());
        list.performItemClick(AndroidHost.row(list, 4), 4, 4);
        assertEquals(host.app.getString(R.string.unreadable_number), ShadowToast.getTextOfLatestToast());
        list.performItemClick(AndroidHost.row(list, 2), 2, 2);
        // Eve has two numbers; picking the first one from the dialog makes her the second pick, so
        // the count reads 2.
        list.performItemClick(AndroidHost.row(list, 3), 3, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(String.format(host.app.getString(R.string.preview_with_count), 2),
                preview.getText().toString());
        // Tapping Cat again removes her, and the count drops to 1.
        list.performItemClick(AndroidHost.row(list, 2), 2, 2);
        assertEquals(String.format(host.app.getString(R.string.preview_with_count), 1),
                preview.getText().toString());

        // The header toggles select all: the first tap selects everything and changes the label,
        // the second clears every pick, Eve's included.
        View header = AndroidHost.row(list, 0);
        list.performItemClick(header, 0, 0);
        host.settle();
        assertEquals(host.app.getString(R.string.deselect_all), text(screen, R.id.select_all_text));
        list.performItemClick(header, 0, 0);
        host.settle();
        assertEquals(host.app.getString(R.string.select_all), text(screen, R.id.select_all_text));
        assertFalse(preview.isEnabled());

        // Select all takes every number of every invitable contact: Cat's and both of Eve's, but
        // neither Bob nor Nix.
        list.performItemClick(header, 0, 0);
        host.settle();
        host.click(R.id.preview_button);
        // Intents aimed outside the app are recorded by the host, and the newest one is the SMS
        // handoff.
        Intent sms = host.foreignIntents.get(host.foreignIntents.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        String recipients = sms.getData().getSchemeSpecificPart();
        assertTrue(recipients.contains("+12015550125"));
        // Eve's two numbers may come in either order, separated by ';'.
        assertTrue(recipients.contains("+12015550127;+12015550128")
                || recipients.contains("+12015550128;+12015550127"));
        assertEquals(3, recipients.split(";").length);
        assertEquals(host.app.getString(R.string.invite_text), sms.getStringExtra("sms_body"));
    }
}
