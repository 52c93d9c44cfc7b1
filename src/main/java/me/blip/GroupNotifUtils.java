/*
 * Suppresses repeat notifications for group chats. throttle records the message's sender under a
 * per-group preferences key, shouldShowNotif checks that record, and clear drops a group's record.
 * Non-group messages are never recorded and always shown. For example, throttling u1 and then u2
 * in group "g" stores "u1,u2", after which a further message from u2 in "g" returns false.
 */
package me.blip;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import me.blip.store.MessageResource;

public class GroupNotifUtils {

    private static final String PREFERENCES_FILENAME = "me.blip_group_throttle";
    private static final String SP_IS_GROUP_THROTTLED_KEY_PREFIX = "is_group_throttled_";
    
    /**
     * The group's uids string is the key suffix, so each conversation gets its own record.
     */
    private static String getSharedPreferencesKey(String groupUids) {
        return SP_IS_GROUP_THROTTLED_KEY_PREFIX + groupUids;
    }
    
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
    }
    
    /**
     * @return false if the message is to a group chat and its sender
     *         has already been throttled for that group, true otherwise.
     */
    public static boolean shouldShowNotif(Context context, MessageResource message) {
        boolean showNotification = true;
        if (message.groupType == MessageResource.GROUP_TYPE_GROUP_CHAT) {
            SharedPreferences sp = getSharedPreferences(context);
            String namesCSV = sp.getString(getSharedPreferencesKey(message.subtype), null);
            if (namesCSV != null
                    && Arrays.asList(namesCSV.split(",")).contains(message.fromUserId)) {
                showNotification = false;
            }
        }
        return showNotification;
    }

    /**
     * groups are throttled by sender + group
     */
    public static void throttle(Context context, MessageResource message) {
        if (message.groupType == MessageResource.GROUP_TYPE_GROUP_CHAT) {
            SharedPreferences sp = getSharedPreferences(context);
            String sp_key = getSharedPreferencesKey(message.subtype);
            String namesCSV =  sp.getString(sp_key, null);
            if (namesCSV == null) {
                sp.edit().putString(sp_key, message.fromUserId).commit();
            } else {
                // The sender is appended without checking for an existing entry, so repeat calls
                // can store the same ID more than once; the contains check above still works with
                // duplicates.
                sp.edit().putString(sp_key, namesCSV + "," + message.fromUserId).commit();
            }
        }
    }

    public static void clear(Context context, String uids) {
        // clear throttle indicator
        SharedPreferences sp = getSharedPreferences(context);
        String sp_key = getSharedPreferencesKey(uids);
        // Removes the whole sender list, so every sender in that group notifies again.
        sp.edit().remove(sp_key).commit();
    }

}
