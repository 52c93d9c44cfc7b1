/*
 * Invitation landing screen: it offers skip, SMS invites through InvitationContactsActivity, and a
 * Facebook wall post driven by the Facebook SDK dialog callbacks. The cta intent extra picks the
 * screen's texts and which opening and closing events are logged. inviteSent is set when a post
 * returns a post id, and together with facebookLoggingIn it decides which events onComplete,
 * onCancel and onDestroy record. An onComplete bundle with none of the known keys is taken as a
 * finished login, and it opens the wall-post dialog.
 */
package me.blip.invitation;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import me.blip.BaseActivity;
import me.blip.Events;
import me.blip.R;

public class InvitationHomeActivity extends BaseActivity
        implements Facebook.DialogListener {

    /**
     * Read from the launch intent in both setupActivity and onDestroy, so both see the same value.
     */
    public static final String EXTRA_CTA = "cta";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invitation_home);

        // Runs after setContentView because it looks up views in that layout.
        setupActivity(getIntent());
    }

    @Override
    protected void onDestroy() {
        // On exit, one outcome event is logged: INVITE_CTA_SKIPPED or INVITE_CTA_SENT with cta,
        // INVITE_SKIPPED or INVITE_SENT without, the sent one when a post id came back.
        saveEvent(Events.INVITE_SCREEN_CLOSED);
        boolean cta = getIntent().getBooleanExtra(EXTRA_CTA, false);
        if (cta) {
            if (inviteSent) {
                saveEvent(Events.INVITE_CTA_SENT);
            } else {
                saveEvent(Events.INVITE_CTA_SKIPPED);
            }
        } else {
            if (inviteSent) {
                saveEvent(Events.INVITE_SENT);
            } else {
                saveEvent(Events.INVITE_SKIPPED);
            }
        }
        super.onDestroy();
    }

    /**
     * Skip only finishes, which triggers the outcome logging in onDestroy. SMS opens the contacts
     * screen and leaves this one open underneath.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.skip:
                finish();
                break;
            case R.id.sms_button:
                saveEvent(Events.INVITE_SMS_CLICKED);
                Intent invitationContactsIntent = new Intent(this,
                        InvitationContactsActivity.class);
                startActivity(invitationContactsIntent);
                break;
            default:
                Log.wtf(LOG_PREFIX,
                        "Unknown view clicked: "
                        + view.getId());
                break;
        }
    }

    /**
     * With cta set, the screen shows the skip label and the find-friends header, shows the
     * congrats text and logs INVITE_CTA_OPENED. Without it, the screen shows done and the share
     * header, hides congrats and logs INVITE_SCREEN_CLOSED.
     */
    public void setupActivity(Intent intent) {
        Button skipButton = (Button) findViewById(R.id.skip);
        TextView findFriendsHeader = (TextView) findViewById(R.id.find_friends_header);
        TextView congrats = (TextView) findViewById(R.id.congrats);
        boolean cta = intent.getBooleanExtra(EXTRA_CTA, false);
        if (cta) {
            saveEvent(Events.INVITE_CTA_OPENED);
            skipButton.setText(R.string.skip);
            findFriendsHeader.setText(R.string.find_friends_header);
            congrats.setVisibility(View.VISIBLE);
        } else {
            saveEvent(Events.INVITE_SCREEN_CLOSED);
            skipButton.setText(R.string.done);
            findFriendsHeader.setText(R.string.share_blipme_header);
            congrats.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result logs FACEBOOK_DID_NOT_LOG_IN, as a cancelled login does. Results other
        // than OK or cancelled are ignored.
        if (RESULT_CANCELED == resultCode) {
            saveEvent(Events.FACEBOOK_DID_NOT_LOG_IN);
        } else if (RESULT_OK == resultCode) {
            // OK results go to the SDK's authorizeCallback, which ends the login flow and reports
            // back through this listener.
            facebook.authorizeCallback(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the stream.publish dialog parameters from string resources, with this activity as
     * listener, so the result comes back to onComplete, onError, onFacebookError or onCancel. An
     * exception is only logged: no dialog opens and no event is saved.
     */
    private void showWallPost() {

        try {
            Bundle parameters = new Bundle();
            parameters.putString("message",
                    getString(R.string.blip_me_facebook_message));
            parameters.putString("caption",
                    getString(R.string.blip_me_facebook_caption));
            parameters.putString("name",
                    getString(R.string.blip_me_facebook_name));
            parameters.putString("description",
                    getString(R.string.blip_me_facebook_description));
            parameters.putString("link",
                    getString(R.string.blip_me_facebook_site_link));
            parameters.putString("pictures",
                    getString(R.string.blip_me_facebook_image_link));

            this.facebook.dialog(this, "stream.publish",
                    parameters,
                    this); //DialogListener
        } catch (Exception e) {
            Log.e(LOG_PREFIX, "Facebook Exception: " + e.getMessage());
        }

    }

    @Override
    public void onComplete(final Bundle values) {
        // The branches are tested in order: an empty bundle is a skipped post, a post_id is a sent
        // post, and an error_code is a failed post. So a bundle holding both post_id and
        // error_code counts as sent.
        if (values.isEmpty()) {
            saveEvent(Events.INVITE_FACEBOOK_POST_SKIPPED);
        } else if (values.containsKey("post_id")) {
            saveEvent(Events.INVITE_FACEBOOK_SENT);
            inviteSent = true;
        } else if (values.containsKey("error_code")) {
            saveEvent(Events.INVITE_FACEBOOK_FAILED);
            Log.e(LOG_PREFIX,
                    "Facebook Error: " + values.getString("error_message"));
        } else {
            // FACEBOOK_DID_LOG_IN is logged only once per login, because the flag is cleared here.
            if (facebookLoggingIn) {
                saveEvent(Events.FACEBOOK_DID_LOG_IN);
                facebookLoggingIn = false;
            }
            showWallPost();
        }
    }

    @Override
    public void onError(final DialogError e) {
        // A dialog error and a Facebook error both log the same failure event.
        saveEvent(Events.INVITE_FACEBOOK_FAILED);
        Log.e(LOG_PREFIX, "Facebook Error: " + e.getMessage());
    }

    @Override
    public void onFacebookError(final FacebookError e) {
        saveEvent(Events.INVITE_FACEBOOK_FAILED);
        Log.e(LOG_PREFIX,"Facebook Error: " + e.getMessage());
    }

    @Override
    public void onCancel() {
        // A cancel during login logs FACEBOOK_DID_NOT_LOG_IN. Otherwise it is a cancelled post.
        if (facebookLoggingIn) {
            facebookLoggingIn = false;
            saveEvent(Events.FACEBOOK_DID_NOT_LOG_IN);
        } else {
            saveEvent(Events.INVITE_FACEBOOK_CANCELLED);
        }
    }

    private static final String LOG_PREFIX = "InvitationHomeActivity";
    /**
     * Set only when a post returns a post id; onDestroy reads it to choose the sent or skipped
     * event.
     */
    private boolean inviteSent = false;
    Facebook facebook = new
            Facebook("YOUR_FACEBOOK_APP_ID");
    /**
     * Tells login-phase callbacks apart from post-phase ones. It is cleared once a login completes
     * or is cancelled, so later callbacks count as post results.
     */
    private boolean facebookLoggingIn = false;
}
