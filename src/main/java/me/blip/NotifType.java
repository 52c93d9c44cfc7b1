/*
 * Maps the intent-type strings carried in notification and banner payloads to the activity classes
 * that handle them. ConversationListActivity's banner uses it to open the target screen, and skips
 * navigation when the result is null.
 */
package me.blip;

import me.blip.invitation.InvitationContactsActivity;

public class NotifType {
    // The payload for a notification contains one of the below strings
    // as the intent type.
    private static final String NOTIF_TYPE_MAIN = "main";
    private static final String NOTIF_TYPE_INVITE = "invite";
    private static final String NOTIF_TYPE_CONTACTS = "contacts";
    private static final String NOTIF_TYPE_CHANNEL = "channel";
    
    public static Class<?> classFromNotifType(String notifType) {
        // Unknown types return null, for example "settings"; a null argument throws because equals
        // is called on it, so callers check for null first, as the banner code does.
        return notifType.equals(NOTIF_TYPE_MAIN) ? ConversationListActivity.class :
            notifType.equals(NOTIF_TYPE_INVITE) ? InvitationContactsActivity.class : 
                notifType.equals(NOTIF_TYPE_CONTACTS) ? ContactsActivity.class :
                    notifType.equals(NOTIF_TYPE_CHANNEL) ? ConversationDetailActivity.class : null;
    }
}
