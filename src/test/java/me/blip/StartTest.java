/*
 * Launches the app through the shared host in three account states and checks which activity comes
 * to the front. The states are no account, an account without a password, and a full registration.
 */
package me.blip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;

import me.blip.registration.RegistrationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the launcher leads a new user to registration and a registered one to the list. */
public class StartTest extends HostTest {

    @Test
    public void newUserIsAskedToRegister() {
        // AccountManager.addAccount, answered by the app's authenticator, starts registration.
        assertEquals(RegistrationActivity.class, host.launch().getClass());
        // The authenticator response extra shows registration was reached through
        // AccountManager.addAccount, which is how the result can go back when registration ends.
        assertNotNull(host.front().getIntent().getParcelableExtra(
                AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
        assertTrue(AndroidHost.texts(host.front().getWindow().getDecorView())
                .contains(host.app.getString(R.string.welcome)));
    }

    @Test
    public void accountWithoutPasswordWarnsAndRegistersAgain() {
        // An account with a null password and no user data is what remains when app data is
        // cleared but the account is kept.
        AccountManager.get(host.app).addAccountExplicitly(
                new Account("+12015550123", BlipMe.APP_PACKAGE), null, null);
        assertEquals(RegistrationActivity.class, host.launch().getClass());
        assertEquals(host.app.getString(R.string.dont_clear_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registeredUserSeesConversations() {
        host.register("Ann", "Lee", "2015550123");
        // Back is pressed until the list is in front, then once more to close it, so the next
        // launch starts from the launcher.
        while (!(host.front() instanceof ConversationListActivity)) {
            host.back();
        }
        host.back();
        assertEquals(ConversationListActivity.class, host.launch().getClass());
    }
}
