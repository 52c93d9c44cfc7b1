/*
 * Shared setup for screens that pick recipients from a contacts list. onCreate reads the user's
 * number, area code, id and names from preferences, builds an AllContactsAdapter for the
 * all_contacts_list view, and makes that the active adapter and list. The selection helpers keep
 * two records in step: toUsers maps contact id to ContactInfo, and the active adapter holds the
 * selected ids, and each add, remove or clear updates both. The content view holding
 * all_contacts_list has to be set before this onCreate runs, or allContactsList is null.
 */
package me.blip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseContactsActivity extends BaseActivity {
	private static final String LOG_PREFIX = BaseContactsActivity.class.getSimpleName();
	
	/**
	 * Keyed by contact id, so adding an id that is already selected replaces its ContactInfo.
	 */
	protected HashMap<String, ContactInfo> toUsers;
	protected ContactsAdapter allContactsAdapter;
	protected ListView allContactsList;
	protected ContactsAdapter activeContactsAdapter;
	protected ListView activeContactsList;
	protected String userPhoneNumber;
	protected String areaCodeHint;
	protected String fromUserId;
	protected String fromFullName;
	protected String fromFirstName;
	protected String fromLastName;
	protected ContactsHelper contactsHelper;
	protected SharedPreferences sharedPreferences;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		contactsHelper = new ContactsHelper(this);
		sharedPreferences = getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);
		userPhoneNumber = sharedPreferences.getString(BlipMe.SP_PHONE_NUMBER_KEY, "");
		areaCodeHint = sharedPreferences.getString(BlipMe.SP_NDC_KEY, "");
		// User id and names default to null when missing, while phone number and area code default
		// to an empty string.
		fromUserId = sharedPreferences.getString(BlipMe.SP_USER_ID_KEY, null);
		fromFullName = sharedPreferences.getString(BlipMe.SP_FULL_NAME_KEY, null);
		fromFirstName = sharedPreferences.getString(BlipMe.SP_FIRST_NAME_KEY, null);
		fromLastName = sharedPreferences.getString(BlipMe.SP_LAST_NAME_KEY, null);
		
		toUsers = new HashMap<String, ContactInfo>();
		
		allContactsAdapter = new AllContactsAdapter(this, contactsHelper);
		allContactsList = (ListView) findViewById(R.id.all_contacts_list);
		
		// Subclasses override getHeaderView to add a header; it is added before setAdapter, which
		// older ListView versions require.
		View headerView = getHeaderView();
		if (headerView != null) {
			allContactsList.addHeaderView(getHeaderView());
		}
		
		allContactsList.setAdapter(allContactsAdapter);
		
		// The selection helpers act on whichever adapter is active, so a subclass that swaps these
		// two fields moves all later selections to its own list.
		activeContactsAdapter = allContactsAdapter;
		activeContactsList = allContactsList;
	}

	protected View getHeaderView() {
		return null;
	}
	
	//-- Life Cycle --//
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper was created in onCreate and is closed here when the activity ends.
		contactsHelper.close();
	}
	
	protected void clearSelectedContacts()
	{
		toUsers.clear();
		activeContactsAdapter.clearSelectedIds();
	}

	protected void addSelectedContact(String contactId, ContactInfo contactInfo)
	{
		toUsers.put(contactId, contactInfo);
		activeContactsAdapter.addToSelectedIds(contactId);
	}
	
	protected void addSelectedContacts(List<ContactListEntry> contacts) {
		// Ids are collected first so the adapter is updated in one call instead of once per entry.
		List<String> contactIds = new ArrayList<String>();
		for (ContactListEntry entry : contacts) {
			toUsers.put(entry.contactId, entry.info);
			contactIds.add(entry.contactId);
		}
		activeContactsAdapter.addToSelectedIds(contactIds);
	}
	
	protected void removeSelectedContact(String contactId)
	{
		toUsers.remove(contactId);
		activeContactsAdapter.removeFromSelectedIds(contactId);
	}
	
	public class ContactListEntry {
		public final String contactId;
		public final ContactInfo info;
	
		public ContactListEntry(String contactId, ContactInfo info) {
			this.contactId = contactId;
			this.info = info;
		}
	}
}
