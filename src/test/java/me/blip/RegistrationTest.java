/*
 * Drives the registration flow through the shared host from HostTest. Each test types into views
 * and clicks buttons, then reads the outcome from three places: the front activity's "screen"
 * extra, the message of the latest alert dialog, and what the messaging server recorded in its
 * outbox, referrer list and user table. The access code is never written into a test. It is read
 * back as the last space-separated word of the server's outbox entry, so the tests hold whatever
 * code the server makes. Receivers are called directly with hand-built intents, and host.settle()
 * runs before the server is checked.
 */
package me.blip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;

import me.blip.c2dm.C2DMReceiver;
import me.blip.registration.ReferrerReceiver;
import me.blip.registration.RegistrationActivity;
import me.blip.stubs.MessagingServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2 and 3: registration over its three screens, the install referrer, and C2DM's token. */
public class RegistrationTest extends HostTest {

    private int screen() {
        // A missing extra counts as screen 1, so the first registration screen needs no extra.
        return host.front().getIntent().getIntExtra("screen", 1);
    }

    private String latestAlert() {
        // Only the newest dialog is read, so after several refused attempts this gives the message
        // of the last one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void registersWithTheCodeTheServerSent() {
        host.launch();
        host.click(R.id.continue_button);
        // The first Continue needs no input and moves from screen 1 to screen 2.
        assertEquals(2, screen());

        // A one-letter name goes with a valid phone number, so the alert can only come from the
        // name check.
        host.type(R.id.first_name, "A");
        host.type(R.id.phone_number, "2015550123");
        host.click(R.id.continue_button);
        assertEquals(host.app.getString(R.string.invalid_name), latestAlert());
        assertEquals(2, screen());

        host.type(R.id.first_name, "Ann");
        // With the name now valid, a three-digit number is refused, and the screen stays at 2.
        host.type(R.id.phone_number, "123");
        host.click(R.id.continue_button);
        assertEquals(host.app.getString(R.string.invalid_phone), latestAlert());
        assertEquals(2, screen());

        host.type(R.id.phone_number, "2015550123");
        host.click(R.id.continue_button);
        // The ten-digit 2015550123 reaches the server as +12015550123, and outbox entry 0 is the
        // SMS whose last word is the code.
        assertEquals(3, screen());
        String sms = host.server.outbox.get(0);
        assertTrue(sms.startsWith("SMS to +12015550123: "));

        host.type(R.id.access_code, "wrong");
        host.click(R.id.continue_button);
        assertEquals(host.app.getString(R.string.bad_access_code), latestAlert());
        assertEquals(3, screen());
        // A wrong code leaves no account of type me.blip behind.
        assertEquals(0, AccountManager.get(host.app).getAccountsByType("me.blip").length);

        // For "SMS to +12015550123: X", lastIndexOf(' ') finds the space before X, so substring
        // yields X alone.
        host.type(R.id.access_code, sms.substring(sms.lastIndexOf(' ') + 1));
        host.click(R.id.continue_button);
        assertEquals("+12015550123",
                AccountManager.get(host.app).getAccountsByType("me.blip")[0].name);
        SharedPreferences prefs = host.app.getSharedPreferences("me.blip", 0);
        MessagingServer.User user = host.server.userByPhone("+12015550123");
        // The stored user id and password must match the server's record for the same number.
        assertEquals(user.uid, prefs.getString("user_id", null));
        assertEquals(user.password, prefs.getString("password", null));
        // The first result the host collected for the account manager must name the new account.
        assertEquals("+12015550123",
                host.accountManagerResults.get(0).getString(AccountManager.KEY_ACCOUNT_NAME));
        assertFalse(host.front() instanceof RegistrationActivity);

        // Once registered, a fresh launch opens the conversation list instead of registration.
        host.launch();
        assertTrue(host.front() instanceof ConversationListActivity);
    }

    @Test
    public void noCodeDialogOffersACallOrSupportMail() {
        host.launch();
        host.click(R.id.continue_button);
        host.type(R.id.first_name, "Ann");
        host.type(R.id.phone_number, "2015550123");
        host.click(R.id.continue_button);

        host.click(R.id.no_code_tip);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button requests a call; outbox entry 1 must carry the same code as the SMS
        // at entry 0.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        String sms = host.server.outbox.get(0);
        assertEquals("Call to +12015550123: " + sms.substring(sms.lastIndexOf(' ') + 1),
                host.server.outbox.get(1));

        // The call is offered once; then the support address the server gave is.
        host.click(R.id.no_code_tip);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL)
                .performClick();
        host.settle();
        // The support mail leaves the app, so it is the last of the host's foreign intents.
        Intent email = host.foreignIntents.get(host.foreignIntents.size() - 1);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(host.server.supportEmail, email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void installReferrerGoesWithTheWelcomeRequestOnce() {
        Intent referral = new Intent("com.android.vending.INSTALL_REFERRER");
        referral.putExtra("referrer", "utm_source=friend");
        // The referrer arrives before any launch, so the app must keep it until the first welcome
        // request.
        new ReferrerReceiver().onReceive(host.app, referral);

        host.launch();
        host.back();
        host.launch();
        // Two launches make two welcome requests: the first carries the referrer, and the second
        // sends "no referrer".
        assertEquals("utm_source=friend", host.server.referrers.get(0));
        assertEquals("no referrer", host.server.referrers.get(1));
    }

    @Test
    public void c2dmRegistrationSendsTheTokenOrRetries() {
        host.register("Ann", "Lee", "2015550123");
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(android.content.Context.ALARM_SERVICE);
        // Alarms set during registration are counted first, so the check below sees only the
        // retry's alarm.
        int scheduled = shadowOf(alarms).getScheduledAlarms().size();

        Intent failed = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        failed.putExtra("error", "SERVICE_NOT_AVAILABLE");
        // SERVICE_NOT_AVAILABLE sends no token to the server and schedules exactly one more alarm.
        new C2DMReceiver().onReceive(host.app, failed);
        host.settle();
        assertNull(host.server.userByPhone("+12015550123").deviceToken);
        assertEquals(scheduled + 1, shadowOf(alarms).getScheduledAlarms().size());

        Intent registered = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        registered.putExtra("registration_id", "token-1");
        // A later REGISTRATION intent with a registration_id delivers that token to the server.
        new C2DMReceiver().onReceive(host.app, registered);
        host.settle();
        assertEquals("token-1", host.server.userByPhone("+12015550123").deviceToken);
    }
}
