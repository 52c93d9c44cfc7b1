/*
 * Lets the user pick address-book contacts and then opens the messaging app with an SMS invite
 * addressed to every number of every picked contact. Row taps arrive in onItemClick: the header
 * row toggles select-all or deselect-all, and any other row toggles one contact, with a dialog
 * when the contact has several numbers. The base class keeps the picks in toUsers through the add
 * and remove overrides here, and those overrides log one usage event per change.
 * updatePreviewButton redraws the button and header from toUsers and showDeselect after each
 * change. Select-all reads the contacts cursor in an AsyncTask and applies the result on the UI
 * thread.
 */
package me.blip.invitation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.blip.AllContactsAdapter;
import me.blip.BaseContactsActivity;
import me.blip.BlipMe;
import me.blip.ContactInfo;
import me.blip.ContactsHelper;
import me.blip.Events;
import me.blip.R;
import me.blip.Utils;

public class InvitationContactsActivity extends BaseContactsActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Set true by selectAllContacts and false by clearSelectedContacts; it decides both the header
     * text and whether the next header tap selects or clears. Removing contacts one at a time
     * leaves it unchanged.
     */
    protected boolean showDeselect = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it is in place when the inherited setup runs
        // and fills allContactsList.
        setContentView(R.layout.invitation_contacts);
        super.onCreate(savedInstanceState);
        allContactsAdapter = new AllContactsAdapter(this, contactsHelper, true);
        allContactsList.setAdapter(allContactsAdapter);
        allContactsList.setOnItemClickListener(this);
        // There is one list on this screen, so the adapter that row taps are checked against in
        // onItemClick is this same adapter.
        activeContactsAdapter = allContactsAdapter;
        // Draws the button and header once before any tap, from the selection and flag as they
        // stand.
        updatePreviewButton();
    }

    protected void selectAllContacts() {
        showDeselect = true;

        // Indeterminate and not cancelable, so the user cannot change the selection until
        // onPostExecute dismisses it.
        final ProgressDialog loadingDialog = ProgressDialog.show(this, "",
                getString(R.string.selecting_all_contacts), true, false);

        // The cursor is opened on the UI thread, but the task reads it and closes it.
        Cursor cursor = ContactsHelper.getCursor(this);

        new AsyncTask<Cursor, Void, List<ContactListEntry>>() {
            @Override
            protected List<ContactListEntry> doInBackground(Cursor... cursor) {

                List<ContactListEntry> result = new ArrayList<ContactListEntry>();

                cursor[0].moveToFirst();
                while (!cursor[0].isAfterLast()) {
                    String contactId = cursor[0].getString(
                            cursor[0].getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor[0].getString(
                            cursor[0].getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    // Contacts that already map to a user are skipped, matching the single-tap
                    // path, which refuses them with a toast.
                    if (contactsHelper.getUserIdForContact(
                            contactId, userPhoneNumber) == null) {
                        String[] phoneNumbers =
                                contactsHelper.getPhoneNumbersForContact(
                                        contactId,
                                        areaCodeHint);

                        List<String> normalizedPhoneNumbers =
                                new ArrayList<String>();

                        // A contact with no phone numbers adds no entry at all.
                        if (phoneNumbers.length > 0) {
                            // The region comes from preferences and falls back to "us" when none
                            // is stored.
                            String region = getSharedPreferences(BlipMe.APP_PACKAGE,
                                            Context.MODE_PRIVATE)
                                    .getString(BlipMe.SP_REGION_KEY, "us");
                            for (String phoneNumber : phoneNumbers) {
                                normalizedPhoneNumbers.add(
                                        Utils.normalizePhoneNumber(phoneNumber,
                                                region,
                                                areaCodeHint));
                            }
                            // Every number of the contact is kept, so a contact with two numbers
                            // gets both into the SMS recipients, whereas a single tap makes the
                            // user pick one.
                            result.add(new ContactListEntry(contactId,
                                    new InviteContactInfo(name, normalizedPhoneNumbers)));
                        }
                    }
                    cursor[0].moveToNext();
                }
                // Closed only after the last row, once the loop has reached isAfterLast.
                cursor[0].close();

                return result;
            }

            @Override
            protected void onPostExecute(List<ContactListEntry> entries) {
                loadingDialog.dismiss();
                addSelectedContacts(entries);
                updatePreviewButton();
            }

        }.execute(cursor);
    }

    @Override
    protected void clearSelectedContacts() {
        // Cleared before super so the redraw that follows shows "select all" again.
        showDeselect = false;
        super.clearSelectedContacts();
        updatePreviewButton();
    }

    /**
     * Records INVITE_SMS_USER_ADDED for each contact added. The preview button is refreshed by the
     * callers, not here.
     */
    protected void addSelectedContact(String viewTag,
                                      InviteContactInfo contactInfo) {
        super.addSelectedContact(viewTag, contactInfo);
        saveEvent(Events.INVITE_SMS_USER_ADDED);
    }

    @Override
    protected void addSelectedContacts(List<ContactListEntry> entries) {
        super.addSelectedContacts(entries);
        // One INVITE_SMS_USER_ADDED per entry, so a bulk select of 5 contacts logs the same 5 events
        // as 5 single taps, sent in one batch.
        List<Integer> events = new ArrayList<Integer>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            events.add(Events.INVITE_SMS_USER_ADDED);
        }
        saveEvents(events);
    }

    /**
     * Records INVITE_SMS_USER_REMOVED and refreshes the button. The phone picker's cancel path also
     * comes through here.
     */
    @Override
    protected void removeSelectedContact(String viewTag) {
        super.removeSelectedContact(viewTag);
        saveEvent(Events.INVITE_SMS_USER_REMOVED);
        updatePreviewButton();
    }

    /**
     * With 0 picks the button shows the plain label, disabled and grey. With 3 picks it shows
     * preview_with_count formatted with 3, enabled and white. The header text follows
     * showDeselect.
     */
    private void updatePreviewButton() {
        Button previewButton = (Button) findViewById(R.id.preview_button);
        if (toUsers.size() == 0) {
            previewButton.setText(getString(R.string.preview));
            previewButton.setEnabled(false);
            previewButton.setTextColor(getResources().getColor(R.color.light_gray));
        } else {
            previewButton.setText(
                    String.format(getString(R.string.preview_with_count),
                            toUsers.size()));
            previewButton.setEnabled(true);
            previewButton.setTextColor(getResources().getColor(R.color.white));
        }
        TextView selectAllHeader = (TextView) findViewById(R.id.select_all_text);
        if (showDeselect) {
            selectAllHeader.setText(R.string.deselect_all);
        } else {
            selectAllHeader.setText(R.string.select_all);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.preview_button:
                // Gathers every stored number of every pick; picks with numbers "a" and "b","c"
                // give the recipient string "a;b;c" below.
                List<String> inviteRecipients = new ArrayList<String>();
                for (ContactInfo contactInfo : toUsers.values()) {
                    InviteContactInfo inviteInfo =
                            (InviteContactInfo)contactInfo;
                    for (String phoneNumber : inviteInfo.phoneNumbers) {
                        inviteRecipients.add(phoneNumber);
                    }
                }
                String recipientsString = Utils.join(inviteRecipients, ";");

                // ACTION_SENDTO with an sms: URI hands the recipients to the messaging app, and
                // the sms_body extra fills in the invite text.
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("sms", recipientsString, null));
                smsIntent.putExtra("sms_body",
                        getString(R.string.invite_text));

                // Logged just before the messaging app is started.
                saveEvent(Events.INVITE_SMS_REVIEW_CLICKED);

                startActivity(smsIntent);
                break;
            default:
                // Any view id other than the preview button is logged as an assertion-level error
                // and ignored.
                Log.wtf(LOG_PREFIX,
                        "Unknown view clicked: "
                        + view.getId());
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The header row is told apart by its view id, and the event is saved before the action it
        // names.
        if (view.getId() == R.id.select_all) {
            if (showDeselect) {
                saveEvent(Events.INVITE_SMS_DESELECT_ALL_PRESSED);
                clearSelectedContacts();
            } else {
                saveEvent(Events.INVITE_SMS_SELECT_ALL_PRESSED);
                selectAllContacts();
            }
        } else {

            String name = ((TextView)view.findViewById(R.id.name)).getText().toString();
            // The row tag serves as both the selection key and, below, the contact id for lookups.
            String viewTag = view.getTag().toString();

            // Tapping a picked row removes it; removeSelectedContact also logs the event and
            // redraws.
            if (activeContactsAdapter.isSelected(view)) {
                removeSelectedContact(viewTag);
            } else {
                String contactId = view.getTag().toString();
                // A contact already linked to a user for userPhoneNumber gets a centered toast and
                // is not picked.
                if (contactsHelper.getUserIdForContact(contactId, userPhoneNumber) != null) {
                    String alreadyOnText = String.format(
                            getString(R.string.invite_already_on), name);
                    Toast alreadyOnToast = Toast.makeText(this, alreadyOnText, Toast.LENGTH_LONG);
                    alreadyOnToast.setGravity(Gravity.CENTER, 0, 0);
                    alreadyOnToast.show();
                    return;
                }
                String[] phoneNumbers =
                        contactsHelper.getPhoneNumbersForContact(contactId, areaCodeHint);
                Log.d(LOG_PREFIX, "Phone numbers: " +
                        Arrays.toString(phoneNumbers));

                // One number is normalized and picked at once. Several numbers open a picker. None
                // shows a toast and picks nothing.
                if (phoneNumbers.length == 1) {
                    String region = getSharedPreferences(BlipMe.APP_PACKAGE,
                                    Context.MODE_PRIVATE)
                            .getString(BlipMe.SP_REGION_KEY, "us");
                    String normalizedPhoneNumber = Utils.normalizePhoneNumber(phoneNumbers[0],
                            region,
                            areaCodeHint);
                    List<String> normalizedPhoneNumbers = new ArrayList<String>();
                    normalizedPhoneNumbers.add(normalizedPhoneNumber);
                    addSelectedContact(viewTag,
                            new InviteContactInfo(name, normalizedPhoneNumbers));
                    // addSelectedContact leaves the redraw to its callers, so it is done here.
                    updatePreviewButton();
                } else if (phoneNumbers.length > 1) {
                    showPhonePicker(phoneNumbers,
                            new PhonePickerListener(name, viewTag, position, phoneNumbers));
                } else {
                    Toast unreadableNumberToast =
                            Toast.makeText(this, R.string.unreadable_number, Toast.LENGTH_LONG);
                    unreadableNumberToast.show();
                }
            }
        }
    }

    /**
     * The listener gets item taps as an index into the same array. It also gets back-press or
     * outside-tap cancels, which remove the row's pick.
     */
    protected void showPhonePicker(String[] phoneNumbers, PhonePickerListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pick_number);
        builder.setItems(phoneNumbers, listener);
        builder.setOnCancelListener(listener);
        builder.create().show();
    }

    @Override
    protected View getHeaderView() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the list as parent for layout params but not attached (false).
        return inflater.inflate(R.layout.select_all_header_list_item,
                allContactsList, false);
    }

    /**
     * Holds the tapped row's name, tag and number array, so the dialog callbacks can act after
     * onItemClick has returned.
     */
    private class PhonePickerListener
            implements DialogInterface.OnClickListener,
            DialogInterface.OnCancelListener {
        private final String name;
        private final String viewTag;
        private final String[] phoneNumbers;

        public PhonePickerListener(String name, String viewTag, int position,
                                   String[] phoneNumbers) {
            this.name = name;
            this.viewTag = viewTag;
            this.phoneNumbers = phoneNumbers;
        }

        @Override
        public void onClick(final DialogInterface dialog, int which) {
            List<String> phoneNumber = new ArrayList<String>(1);
            // which is the position of the tapped item, and the items were this same array.
            phoneNumber.add(phoneNumbers[which]);
            addSelectedContact(viewTag, new InviteContactInfo(name, phoneNumber));
            updatePreviewButton();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Dismissing without a pick clears the tag's selection and logs
            // INVITE_SMS_USER_REMOVED.
            removeSelectedContact(viewTag);
        }
    }

    /**
     * A ContactInfo together with the list of numbers the invite is addressed to.
     */
    public class InviteContactInfo extends ContactInfo {
        public final List<String> phoneNumbers;

        public InviteContactInfo(String name, List<String> phoneNumbers) {
            super(name);
            this.phoneNumbers = phoneNumbers;
        }
        @Override
        public boolean equals(Object o) {
            InviteContactInfo other = (InviteContactInfo)o;
            // Equal only when the base comparison holds and both number lists hold the same
            // strings in the same order.
            return super.equals(o) ?
                    phoneNumbers.equals(other.phoneNumbers) : false;
        }
        @Override
        public String toString() {
            return "Name: " + name + ", : " + phoneNumbers.toString();
        }
    }

    private static final String LOG_PREFIX = "InvitationContactsActivity";
}
