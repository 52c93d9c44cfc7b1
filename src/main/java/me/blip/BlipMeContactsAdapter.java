/*
 * Lists only raw contacts stored under the app's own account type that have a SYNC2 value and are
 * not marked deleted, sorted by SYNC1. Each row shows SYNC1 as the name and always shows the icon.
 */
package me.blip;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BlipMeContactsAdapter extends ContactsAdapter {
	
	@SuppressWarnings("deprecation")
	public BlipMeContactsAdapter(Activity context) {
		super(context, getCursor(context));
	}

	@SuppressWarnings("deprecation")
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String name = cursor.getString(cursor.getColumnIndex(
				ContactsContract.RawContacts.SYNC1));
		TextView nameView = (TextView)view.findViewById(R.id.name);
		nameView.setText(name);
		
		// The tag is the SYNC2 value rather than a contact _ID, unlike in AllContactsAdapter.
		String userId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.SYNC2));
		view.setTag(userId);
		
		ImageView blipmeIcon = (ImageView)view.findViewById(R.id.blipme_icon);
		blipmeIcon.setVisibility(View.VISIBLE);
		
		super.bindView(view, context, cursor);
	}
	
	@SuppressWarnings("deprecation")
	private static Cursor getCursor(Activity context) {
		String[] projection = new String[] {
		    ContactsContract.RawContacts._ID,
			ContactsContract.RawContacts.SYNC1,
		    ContactsContract.RawContacts.SYNC2,
		    ContactsContract.RawContacts.DELETED
		};

		// The account type is written into the where clause as a literal, so no selection
		// arguments are passed to the query.
		String selection = ContactsContract.RawContacts.ACCOUNT_TYPE + " = \"" + BlipMe.APP_PACKAGE + "\""
				+ " and " + ContactsContract.RawContacts.SYNC2 + " not null"
				+ " and " + ContactsContract.RawContacts.DELETED + " = 0";
		String orderBy = ContactsContract.RawContacts.SYNC1;

		// managedQuery ties the cursor's lifetime to the activity, so the adapter does not close
		// it.
		return context.managedQuery(ContactsContract.RawContacts.CONTENT_URI, projection, selection, null, orderBy);
	}
}
