/*
 * Binds each row of the device contacts cursor to a list item: the display name goes into the name
 * view, the contact _ID becomes the row's tag, and the icon shows when ContactsHelper maps that
 * contact to a user id. Built with the third constructor argument set to true, rows for contacts
 * that have a user id are shown gray and disabled. The cursor comes from ContactsHelper.getCursor,
 * and each lookup is also given the phone number saved in preferences.
 */
package me.blip;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AllContactsAdapter extends ContactsAdapter {
	/**
	 * When true, contacts that resolve to a user id are drawn gray and disabled; the two-argument
	 * constructor leaves it false.
	 */
	private boolean disableBlipMeUsers;
	private ContactsHelper contactsHelper;
	private String userPhoneNumber;
	
	@SuppressWarnings("deprecation")
	public AllContactsAdapter(Activity context, ContactsHelper contactsHelper) {
		// The cursor is built by a static method because it must exist before super(...) runs,
		// when no instance method can be called yet.
		super(context, getCursor(context));
		this.contactsHelper = contactsHelper;
		// Read from the app's private preferences, with an empty string when no number has been
		// saved.
		userPhoneNumber = context.getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE)
				.getString(BlipMe.SP_PHONE_NUMBER_KEY, "");
		disableBlipMeUsers = false;
	}
	
	public AllContactsAdapter(Activity context, ContactsHelper contactsHelper, boolean disableBlipMeUsers) {
		this(context, contactsHelper);
		this.disableBlipMeUsers = disableBlipMeUsers;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String name = cursor.getString(cursor.getColumnIndex(
				ContactsContract.Contacts.DISPLAY_NAME));
		TextView nameView = (TextView)view.findViewById(R.id.name);
		nameView.setText(name);
		// Color and enabled state are reset on every bind because list rows are recycled, so a row
		// disabled for one contact would otherwise stay gray for the next.
		nameView.setTextColor(context.getResources().getColor(R.color.black));
		view.setEnabled(true);
		
		String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		view.setTag(contactId);
		
		ImageView blipmeIcon = (ImageView)view.findViewById(R.id.blipme_icon);
		// A null result means no user id was found for this contact, so the icon is hidden.
		String userId = contactsHelper.getUserIdForContact(contactId, userPhoneNumber);
		if (userId != null) {
			blipmeIcon.setVisibility(View.VISIBLE);
			if (disableBlipMeUsers) {
				nameView.setTextColor(context.getResources().getColor(R.color.text_gray));
				view.setEnabled(false);
			}
		}

		else {
			blipmeIcon.setVisibility(View.GONE);
		}
		
		super.bindView(view, context, cursor);
	}

	@SuppressWarnings("deprecation")
	private static Cursor getCursor(Activity context) {
		return ContactsHelper.getCursor(context);
	}
}
