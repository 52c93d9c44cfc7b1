/*
 * Builds and posts status-bar notifications from three kinds of input: free text with a type name,
 * a message record, or a contact record. The DataResource entry point dispatches on the resource
 * type to the message or drip handler. Both handlers format their texts and funnel into the
 * private seven-argument builder, which opens ConversationDetailActivity. The constructor's
 * Context is shared for resources, preferences and the NotificationManager. Every notification
 * auto-cancels on click and is posted under a string tag with id 0, so a later one with the same
 * tag replaces the earlier one.
 */
package me.blip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import me.blip.store.ContactResource;
import me.blip.store.DataResource;
import me.blip.store.MessageResource;

public class StatusBarNotifier {

	private static final String LOG_PREFIX = "StatusBarNotifier";

	private final NotificationManager notificationManager;
	private final Context context;

	public StatusBarNotifier(Context context) {
		notificationManager = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		this.context = context;
	}

	/**
	 * Shows a basic notification. The given extras should be extras for the
	 * activity. Use this method to show a non-drip notification.
	 */
	public void showNotification(String text, String messageType, Bundle extras) {
		Notification notification;
		notification = new Notification(R.drawable.message_notif,
				text, System.currentTimeMillis());

		// Default lights and vibration with a custom sound. The notification is
		// cleared once the user clicks it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Masking DEFAULT_SOUND out of DEFAULT_ALL keeps the default lights and vibration, so the
		// sound URI set next is the one that plays.
		notification.defaults = Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND;
		notification.sound = getUriFromResource(R.raw.start);

		// Build the intent for this notification.
		Class<?> intentClass = NotifType.classFromNotifType(messageType);
		// A type that NotifType cannot map to an activity class produces no notification, only a
		// log entry.
		if (intentClass == null) {
			Log.e(LOG_PREFIX, "Unknown notification type: " + messageType);
			return;
		}

		Intent intent = new Intent(context, intentClass);
		// Extras are optional; with null the activity is started without any.
		if (extras != null)
			intent.putExtras(extras);
		// Mark the notification pending intent with a unique id so that updating
		// a notification works.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context, messageType.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Because the request code is derived from messageType and FLAG_UPDATE_CURRENT is used, a
		// second notification of the same type rewrites the extras of the existing pending intent
		// instead of keeping stale ones.
		notification.setLatestEventInfo(context.getApplicationContext(),
				getString(R.string.app_name), text, pendingIntent);
		notificationManager.notify(messageType, 0, notification);
	}

	/**
	 * The casts rely on the type string matching the subclass: a resource whose type is
	 * TYPE_MESSAGE must be a MessageResource, and one with TYPE_CONTACT must be a ContactResource.
	 */
	public void showNotification(DataResource resource) {
		if (resource.type.equals(DataResource.TYPE_MESSAGE))
			showMessageNotification((MessageResource) resource);
		else if (resource.type.equals(DataResource.TYPE_CONTACT))
			showDripNotification((ContactResource) resource);
		else
			Log.e(LOG_PREFIX, "Unknown resource type.");
	}

	/**
	 * Shows a drip notification to a user.
	 */
	private void showDripNotification(ContactResource contact) {
		// drip_notif is a format string that receives the contact's full name.
		String dripMessage = String.format(getString(R.string.drip_notif),
				contact.fullName);

		Notification notification = new Notification(R.drawable.message_notif,
				dripMessage, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND;
		notification.sound = getUriFromResource(R.raw.start);

		// The current user's id comes from private shared preferences, and the empty string is
		// used when none has been stored.
		String fromUid = context.getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE)
				.getString(BlipMe.SP_USER_ID_KEY, "");
		// The two ids are ordered into an "a,b" pair that is passed on as the subtype, so it
		// becomes both the EXTRA_UIDS value and the notification tag.
		String uids = Utils.normalizeUids(fromUid, contact.userId);
		// The drip text serves as both ticker and body, and the contact name serves as both title
		// and conversation name.
		showNotification(dripMessage, dripMessage, contact.fullName, contact.fullName,
				contact.userId, uids, MessageResource.GROUP_TYPE_ONE_TO_ONE);
	}

	/**
	 * Shared builder for message and drip notifications. text is the ticker, title and bodyText
	 * fill the expanded view, and subtype keys both the pending intent and the notification tag.
	 */
	private void showNotification(String text, String bodyText, String title,
			String conversationName, String fromUid, String subtype, int groupType) {
		Notification notification = new Notification(R.drawable.message_notif,
				text, System.currentTimeMillis());

		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND;
		// Conversation and drip notifications play the notif sound, while custom-type
		// notifications play start.
		notification.sound = getUriFromResource(R.raw.notif);

		// Build the intent for this notification.
		Intent intent = new Intent(context, ConversationDetailActivity.class);
		intent.putExtra(ConversationDetailActivity.EXTRA_NAME, conversationName);
		intent.putExtra(ConversationDetailActivity.EXTRA_UIDS, subtype);
		intent.putExtra(ConversationDetailActivity.EXTRA_FROM_NOTIF, true);
		intent.putExtra(ConversationDetailActivity.EXTRA_GROUP_TYPE, groupType);
		// Reuse the activity if it is already at the top of the stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Mark the notification pending intent with a unique id so that updating
		// a notification works.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context, subtype.hashCode(), intent, 0);

		notification.setLatestEventInfo(context.getApplicationContext(),
				title, bodyText, pendingIntent);
		// With subtype as the tag and a fixed id of 0, each conversation shows at most one
		// notification, and a newer message replaces it.
		notificationManager.notify(subtype, 0, notification);
	}

	/**
	 * Shows a message notification to a user. Works for P2P and group messages.
	 */
	private void showMessageNotification(MessageResource message) {
		// Format the body of the message
		String name = ContactsHelper.getSenderName(message, context, null);
		String conversationName = ContactsHelper.getConversationName(message, context, null);

		String notifText;
		String bodyText;
		// Voice messages have no text body to show, so resource strings naming the sender are used
		// instead; in a group chat the group-message strings replace the voice-note ones.
		if (message.messageType == MessageResource.MESSAGE_TYPE_VOICE) {
			if (message.groupType == MessageResource.GROUP_TYPE_GROUP_CHAT) {
				notifText = String.format(getString(R.string.new_group_message_from), name);
				bodyText = getString(R.string.new_group_message);
			}
			else {
				notifText = String.format(getString(R.string.new_voice_note_from), name);
				bodyText = getString(R.string.new_voice_note);
			}
		}
		else {
			// Text messages use "name: body" as the ticker and the raw body in the expanded view.
			// For example, sender Ann with body "hi" gives "Ann: hi".
			notifText = name + ": " + message.body;
			bodyText = message.body;
		}
		showNotification(notifText, bodyText, name, conversationName,
				message.fromUserId, message.subtype, message.groupType);
	}

	private String getString(int stringResId) {
		return context.getResources().getString(stringResId);
	}

	private Uri getUriFromResource(int id) {
		Resources resources = this.context.getResources();
		return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
				"://" + resources.getResourcePackageName(id) + '/' +
				resources.getResourceTypeName(id) + '/' +
				resources.getResourceEntryName(id));
	}

}
