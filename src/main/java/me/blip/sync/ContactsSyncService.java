package me.blip.sync;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.blip.BlipMe;
import me.blip.ContactsHelper;
import me.blip.R;
import me.blip.store.ContactResource;
import me.blip.store.DataResource;
import me.blip.store.RemoteResourceManager;

/**
 * Syncs contacts with blip.me service.
 * 
 */
public class ContactsSyncService extends Service {
	// Tracks contacts sync state so only one can happen at a time.
	static volatile boolean isSyncing = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the binder of the one shared adapter, so framework syncs and
		// manualSync use the same instance.
		return ContactsSyncAdapter.getInstance(this).getSyncAdapterBinder();
	}

	/**
	 * Runs the sync off the main thread. onPerformSync only uses the account, so the null extras,
	 * authority, provider and sync result are never read.
	 */
	public static void manualSync(final Context context, final Account account) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ContactsSyncAdapter syncAdapter = ContactsSyncAdapter.getInstance(context);
				syncAdapter.onPerformSync(account, null, null, null, null);
				return null;
			}
		}.execute((Void) null);
	}

	/**
	 * SyncAdapter implementation that uploads the phone's contacts and stores the
	 * results in the platform contacts provider.
	 */
	private static class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {
		private static final String LOG_PREFIX = "ContactSyncAdapter";
		private static ContactsSyncAdapter instance = null;
		private final Context context;
		private final ContentResolver contentResolver;
		private final RemoteResourceManager remoteResourceManager;

		/**
		 * Created on the first call and never replaced, so the adapter keeps the Context from that
		 * first call.
		 */
		public static synchronized ContactsSyncAdapter getInstance(Context context) {
			if (instance == null) {
				instance = new ContactsSyncAdapter(context);
			}

			return instance;
		}

		/**
		 * Constructor. Obtains handle to content resolver for later use.
		 */
		private ContactsSyncAdapter(Context context) {
			// true asks the framework to auto-initialize this sync adapter.
			super(context, true);
			this.context = context;
			contentResolver = context.getContentResolver();
			remoteResourceManager = new RemoteResourceManager(context);
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority,
				ContentProviderClient provider, SyncResult syncResult) {

			// A sync requested while one is running is skipped, not queued. The flag is checked and
			// set in one step, so a framework sync and a manual sync cannot both start.
			boolean alreadySyncing;
			synchronized (ContactsSyncService.class) {
				alreadySyncing = isSyncing;
				isSyncing = true;
			}
			if (!alreadySyncing) {

				Log.d(LOG_PREFIX, "Syncing contacts...");

				SharedPreferences preferences = context.getSharedPreferences(
						BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);
				// Defaults used when no region or area code is stored; every uploaded contact gets
				// these values.
				String defaultCountry = preferences.getString(BlipMe.SP_REGION_KEY,
						"us");
				String defaultAreaCode = preferences.getString(BlipMe.SP_NDC_KEY,
						"");

				// Pull all contacts with their ids and names.
				List<ContactResource> contacts = new ArrayList<ContactResource>();

				Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
				String[] projection = { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME };
				// Contacts without a phone number are never uploaded.
				String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";
				String[] selectionArgs = null;
				String sortBy = null;
				Cursor c = contentResolver.query(contactsUri, projection, selection, selectionArgs,
						sortBy);
				c.moveToFirst();
				// An empty cursor ends the loop at once, and nothing is uploaded.
				while (!c.isAfterLast()) {
					Uri oneContactUri = contactsUri
							.buildUpon()
							.appendPath(
									c.getString(c.getColumnIndex(ContactsContract.Contacts._ID)))
							.appendPath(ContactsContract.Contacts.Data.CONTENT_DIRECTORY).build();
					String[] oProjection = { ContactsContract.Contacts.Data.MIMETYPE,
							ContactsContract.Data.DATA1, ContactsContract.Data.DATA4 };
					// Profile rows are the ones addContact writes; phone rows supply the numbers
					// to upload.
					String oSelection = "mimetype = \"vnd.android.cursor.item/vnd.me.blip.profile\" or mimetype = \"vnd.android.cursor.item/phone_v2\"";
					String oSelectionArgs[] = null;
					String oSortBy = null;
					Cursor c2 = contentResolver.query(oneContactUri, oProjection, oSelection,
							oSelectionArgs, oSortBy);
					boolean hasProfile = false;

					// Gather all the information about this contact.
					List<String> contactNumbers = new ArrayList<String>();
					c2.moveToFirst();
					while (!c2.isAfterLast() && !hasProfile) {
						String mime = c2.getString(c2
								.getColumnIndex(ContactsContract.Data.MIMETYPE));
						// A profile row with a user id in DATA4 means the contact is already
						// linked, so it is left out of the upload. Profile rows without DATA4 are
						// passed over, and number collection goes on.
						if (mime.equals(BlipMe.CONTACT_MIME_TYPE)) {
							String userId = c2.getString(c2.getColumnIndex(ContactsContract.Data.DATA4));
							if (userId != null) {
								hasProfile = true;
								// user has already been added
								break;
							}
						} else if (mime.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
							contactNumbers.add(c2.getString(c2
									.getColumnIndex(ContactsContract.Data.DATA1)));
						}

						c2.moveToNext();
					}
					c2.close();

					if (!hasProfile) {
						// First and last name stay blank, so the display name is the only name
						// sent.
						contacts.add(new ContactResource(c.getString(c
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)), "", "",
								contactNumbers, null, defaultCountry, defaultAreaCode));
					}

					c.moveToNext();
				}

				c.close();

				List<DataResource> registeredContacts = remoteResourceManager
						.uploadContacts(contacts);

				// Now let's store them and we'll add those that have profile
				// information. Remove raw contacts marked for deletion. They may have be
				// resurrected in the next step.
				deleteMarkedContacts(account);
				// Contacts are matched by full name, so an unregistered contact that shares a name
				// with a registered one is skipped in the second pass.
				Set<String> registeredNames = new HashSet<String>();
				for (int i = 0; i < registeredContacts.size(); i++) {
					// uploadContacts must return ContactResource items, or this cast throws.
					ContactResource contact = (ContactResource) registeredContacts.get(i);
					addContact(account, contact);
					registeredNames.add(contact.fullName);
				}

				// Finally add those that don't have a blip.me account. Keep it simple
				// for contacts without blip.me accounts.
				for (ContactResource contact : contacts) {
					if (!registeredNames.contains(contact.fullName)) {
						addContact(account, contact);
					}
				}

				isSyncing = false;
			} else {
				Log.i(LOG_PREFIX, "Contact sync already in progress. Skipping.");
			}
		}

		/**
		 * CALLER_IS_SYNCADAPTER makes the provider remove the rows for good instead of only
		 * flagging them. The account parameters limit the delete to this account's raw contacts.
		 */
		private void deleteMarkedContacts(Account account) {
			Uri rawContactUri = RawContacts.CONTENT_URI
					.buildUpon()
					.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
					.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

			// Delete this account's raw contacts that are marked for deletion.
			contentResolver.delete(rawContactUri, RawContacts.DELETED + "=1", null);
		}

		/**
		 * Writes one contact in a single batch. A contact with a user id gets a profile row
		 * holding that id. A contact without one gets a row for each phone number not already
		 * stored.
		 */
		private void addContact(Account account, ContactResource contact) {
			long rawContactId = 0;

			// Check to see if what we're adding already exists.
			if (contact.userId != null) {
				Uri rawContactUri = RawContacts.CONTENT_URI;
				// SYNC2 holds the user id. This lookup is not limited to the account.
				String selection = ContactsContract.RawContacts.SYNC2 + " = ? and "
						+ ContactsContract.RawContacts.DELETED + " = 0";

				// Look for a live raw contact with this user id.
				Cursor cursor = contentResolver.query(rawContactUri, new String[] { RawContacts.SYNC1,
						RawContacts.SYNC2, RawContacts.DELETED }, selection,
						new String[] { contact.userId }, null);

				cursor.moveToFirst();
				boolean exists = !cursor.isAfterLast();
				cursor.close();

				// A live raw contact already carries this user id, so nothing is written.
				if (exists) {
					return;
				}

				// Get rid of this account's raw contacts with the same name.
				rawContactUri = RawContacts.CONTENT_URI
						.buildUpon()
						.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
						.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
						.build();

				// SYNC1 holds the full name. Removing the plain entry lets a fresh raw contact be
				// inserted below, since rawContactId stays 0.
				selection = ContactsContract.RawContacts.SYNC1 + " = ?";
				contentResolver.delete(rawContactUri, selection, new String[] { contact.fullName });
			} else {
				Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
						.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
						.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();

				String selection = ContactsContract.RawContacts.SYNC1 + " = ?";

				// Get a Contact ID to use when we insert the data.
				Cursor cursor = contentResolver.query(rawContactUri, new String[] {
						RawContacts._ID, ContactsContract.RawContacts.SYNC1 }, selection,
						new String[] { contact.fullName }, null);

				cursor.moveToFirst();
				// Only the first raw contact with this name is reused. An id of 0 means none was
				// found, and a new one is inserted.
				if (!cursor.isAfterLast()) {
					rawContactId = cursor.getLong(cursor.getColumnIndex(RawContacts._ID));
				}
				cursor.close();
			}

			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			ContentProviderOperation.Builder builder = null;

			// If this contact didn't exist we need to add it.
			if (rawContactId == 0) {
				// The raw contact insert must be operation 0, because the back references below
				// take the new id from index 0.
				builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
				builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
				builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
				// The full name is kept in sync1 so the contact can be found by name.
				builder.withValue(RawContacts.SYNC1, contact.fullName);
				if (contact.userId != null) {
					builder.withValue(RawContacts.SYNC2, contact.userId);
				}
				operationList.add(builder.build());

				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						0);
				builder.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
				builder.withValue(
						ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
						contact.fullName);
				operationList.add(builder.build());
			}

			if (contact.userId != null) {
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				if (rawContactId == 0) {
					builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
				} else {
					// User is present so we just need to update the data.
					builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
				}

				// DATA4 holds the user id that the sync scan reads to skip this contact on the
				// next run.
				builder.withValue(ContactsContract.Data.MIMETYPE, BlipMe.CONTACT_MIME_TYPE);
				builder.withValue(ContactsContract.Data.DATA1, contact.fullName);
				builder.withValue(ContactsContract.Data.DATA2, context.getString(R.string.walkie_talkie));
				builder.withValue(ContactsContract.Data.DATA3, context.getString(R.string.via_blipme));
				builder.withValue(ContactsContract.Data.DATA4, contact.userId);
				operationList.add(builder.build());
			} else { // blip.me user isn't present.
				Set<String> existingNumbers = null;
				// Numbers already stored under a reused raw contact are not inserted again. A new
				// raw contact has none yet.
				if (rawContactId != 0) {
					existingNumbers = ContactsHelper.getNumbersForName(contentResolver,
							contact.fullName, account);
				} else {
					existingNumbers = new HashSet<String>();
				}

				// Add or update the entry.
				for (String phoneNumber : contact.phoneNumbers) {
					// Check to see if the contact with this phone number is in the
					// address book first.
					if (!existingNumbers.contains(phoneNumber)) {
						builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
						if (rawContactId == 0) {
							builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
						} else {
							// User is present so we just need to update the data.
							builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
						}

						// Same mimetype as registered profiles but without DATA4, so the sync scan
						// does not treat this contact as registered.
						builder.withValue(ContactsContract.Data.MIMETYPE, BlipMe.CONTACT_MIME_TYPE);
						builder.withValue(ContactsContract.Data.DATA1, contact.fullName);
						builder.withValue(ContactsContract.Data.DATA2,
								context.getString(R.string.walkie_talkie));
						builder.withValue(ContactsContract.Data.DATA3, phoneNumber);
						builder.withValue(ContactsContract.Data.DATA5, phoneNumber);
						operationList.add(builder.build());
					}
				}
			}

			// All operations for the contact go in one call. A failure is only logged, and the
			// contact is not written.
			try {
				contentResolver
						.applyBatch(ContactsContract.AUTHORITY, operationList);
			} catch (RemoteException e) {
				Log.e(LOG_PREFIX, "Unable to add contact.", e);
			} catch (OperationApplicationException e) {
				Log.e(LOG_PREFIX, "Unable to add contact.", e);
			}
		}
	}
}
