/*
 * Shows two contact lists, the full address book and the app's own users, behind two header tabs,
 * and turns taps on their rows into a recipient selection that a scrolling recipient strip
 * mirrors. Each change to the selection goes through the overridden add, remove and clear methods,
 * which update the base class state, the strip and the panels together. Once the sync service is
 * bound, setupHoldAndSpeak builds a new VoiceMessenger for the current recipients and attaches it
 * to the hold-and-speak button. After a recording the messenger calls back here, where a dialog
 * may ask for group chat or broadcast before sending. A contacts observer starts a sync whenever
 * the address book changes.
 */
package me.blip;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.blip.messenger.VoiceMessenger;
import me.blip.store.ContactResource;
import me.blip.store.MessageResource;
import me.blip.sync.ContactsSyncService;
import me.blip.sync.SyncService;

public class ContactsActivity extends BaseContactsActivity implements View.OnClickListener,
    AdapterView.OnItemClickListener, ServiceConnection {

  /**
   * Handles the choice in the group type dialog: the index of the tapped item picks the group type
   * passed to the pending send, after the selection is cleared and an event is saved.
   */
  private class GroupTypeDialogListener implements DialogInterface.OnClickListener {
    private SendMessageCallback sendMessageCallback;

    public GroupTypeDialogListener(SendMessageCallback sendMessageCallback) {
      this.sendMessageCallback = sendMessageCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      Log.i(LOG_PREFIX, String.format("Dialog which: %d", which));
      switch (which) {
        // Index 0 is the first item built in showGroupTypeDialog, so the two item orders must stay
        // in step.
        case 0: // Group chat
          saveEvent(Events.GROUPCHAT_SENT);
          clearSelectedContacts();
          // A send without the dialog passes 0, which keeps the type the messenger was given.
          sendMessageCallback.run(MessageResource.GROUP_TYPE_GROUP_CHAT);
          break;
        case 1: // Broadcast
          clearSelectedContacts();
          saveEvent(Events.MULTICAST_SENT);
          sendMessageCallback.run(MessageResource.GROUP_TYPE_BROADCAST);
          break;
        default:
          Log.wtf(LOG_PREFIX, "Unknown dialog button clicked.");
      }
    }
  }

  /**
   * Finishes a tap on an address book contact that has several numbers: the picked number becomes
   * the recipient, and the recorder is rebuilt as in onItemClick.
   */
  private class PhonePickerListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private final String name;
    private final String viewTag;
    private final int position;
    private final String[] phoneNumbers;
    private Runnable holdAndSpeakCallback;

    public PhonePickerListener(String name, String viewTag, int position, String[] phoneNumbers,
        Runnable holdAndSpeakCallback) {
      this.name = name;
      this.viewTag = viewTag;
      this.position = position;
      this.phoneNumbers = phoneNumbers;
      this.holdAndSpeakCallback = holdAndSpeakCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // which indexes the same array that showPhonePicker passed to setItems, so it is always in
      // range.
      String toUserId = "phone:" + phoneNumbers[which];
      addSelectedContact(viewTag, new ContactInfo(name, toUserId, position));
      setupHoldAndSpeak(holdAndSpeakCallback);
    }

    /**
     * Cancelling adds no recipient, so the selection and the current recorder stay as they were.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
      // Do nothing.
    }
  }

  /**
   * Given to each VoiceMessenger and run once a recording is done. With the dialog, the clearing
   * and the send wait for the user's choice; without it, both happen at once.
   */
  public class ContactsPostRecordCallback implements VoiceMessenger.PostRecordCallback {

    @Override
    public void run(boolean showGroupTypeDialog, SendMessageCallback sendMessageCallback) {
      if (showGroupTypeDialog) {
        showGroupTypeDialog(new GroupTypeDialogListener(sendMessageCallback));
      } else {
        clearSelectedContacts();
        sendMessageCallback.run(0);
      }
    }
  }

  /**
   * Sends the recorded message with the given group type.
   */
  public interface SendMessageCallback {
    void run(int groupType);
  }

  private static final String LOG_PREFIX = "ContactsActivity";
  /**
   * Row distance beyond which a tap on a recipient chip first jumps the list near the target and
   * then smooth scrolls, so the animation never covers more than this many rows.
   */
  private static final int DISTANCE_TO_SMOOTHSCROLL = 15;
  private RecipientList recipientList;
  /**
   * Null until the first recipient is chosen while the service is bound. It is replaced on each
   * selection change, stopped in onPause and restarted in onResume.
   */
  private VoiceMessenger voiceMessenger;
  private ViewGroup recipientPanel;
  private ViewGroup bottomPanel;
  /**
   * Set in onServiceConnected and cleared on disconnect; setupHoldAndSpeak does nothing while it
   * is null.
   */
  private SyncService syncService;
  protected ListView blipmeContactsList;
  protected ContactsAdapter blipmeContactsAdapter;
  private Animation fadeIn;
  /**
   * Registered in onCreate and unregistered in onDestroy.
   */
  private ContentObserver contentObserver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The content view is set before super.onCreate, so any view lookup the base class makes
    // during its own onCreate finds this layout.
    setContentView(R.layout.contacts);
    super.onCreate(savedInstanceState);
    recipientPanel = (ViewGroup) findViewById(R.id.recipient_panel);
    bottomPanel = (ViewGroup) findViewById(R.id.bottom_panel);
    allContactsList.setOnItemClickListener(this);

    blipmeContactsAdapter = new BlipMeContactsAdapter(this);
    blipmeContactsList = (ListView) findViewById(R.id.blipme_contacts_list);
    blipmeContactsList.setAdapter(blipmeContactsAdapter);
    blipmeContactsList.setOnItemClickListener(this);

    HorizontalScrollView recipientScrollView = (HorizontalScrollView) findViewById(R.id.recipient_scrollview);
    recipientList = new RecipientList(this, recipientScrollView);
    voiceMessenger = null;
    fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

    contentObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange) {
        // Runs a manual sync for the first account of the app's type on every change under the
        // contacts URI, so the app's user list follows address book edits.
        ContactsSyncService.manualSync(
            ContactsActivity.this,
            AccountManager.get(ContactsActivity.this).getAccountsByType(BlipMe.APP_PACKAGE)[0]);
      }
    };
    // true also reports changes to URIs below the contacts URI, not only to the URI itself.
    getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getContentResolver().unregisterContentObserver(contentObserver);
  }

  /**
   * Each selection override calls the base class first, then updates the recipient strip and the
   * panel visibility, so all three always show the same recipients.
   */
  @Override
  protected void clearSelectedContacts() {
    super.clearSelectedContacts();
    recipientList.clear();
    updateHoldAndSpeakVisibility();
  }

  @Override
  protected void addSelectedContact(String viewTag, ContactInfo contactInfo) {
    super.addSelectedContact(viewTag, contactInfo);
    recipientList.addItem(viewTag, contactInfo, this);
    // Keeps the newly added chip in view at the end of the strip.
    recipientList.scrollToEnd();
    updateHoldAndSpeakVisibility();
  }

  @Override
  protected void removeSelectedContact(String viewTag) {
    super.removeSelectedContact(viewTag);
    recipientList.removeItem(viewTag);
    updateHoldAndSpeakVisibility();
  }

  /**
   * Handles taps on recipient chips and on the two header tabs.
   */
  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.recipient_list_button) {
      // The chip's tag holds the list position from its ContactInfo. For example, with the first
      // visible row at 100 and a chip at position 10, 100 - 10 = 90 > 15, so the list jumps to row
      // 25 and smooth scrolls the last 15 rows to 10; at positions 30 and 40 the gap is 10, so it
      // just smooth scrolls.
      int contactListPosition = (Integer) view.getTag();
      if (activeContactsList.getFirstVisiblePosition() - contactListPosition > DISTANCE_TO_SMOOTHSCROLL) {
        activeContactsList.setSelection(contactListPosition + DISTANCE_TO_SMOOTHSCROLL);
        activeContactsList.smoothScrollToPosition(contactListPosition);
      } else if (contactListPosition - activeContactsList.getFirstVisiblePosition() > DISTANCE_TO_SMOOTHSCROLL) {
        activeContactsList.setSelection(contactListPosition - DISTANCE_TO_SMOOTHSCROLL);
        activeContactsList.smoothScrollToPosition(contactListPosition);
      } else {
        activeContactsList.smoothScrollToPosition(contactListPosition);
      }
    } else {

      // Any tab switch stops the current recorder, whichever list becomes active. Tapping the tab
      // that is already active keeps the recorder, as it keeps the selection.
      ContactsAdapter tappedAdapter =
          view.getId() == R.id.all_contacts_button ? allContactsAdapter : blipmeContactsAdapter;
      if (voiceMessenger != null && tappedAdapter != activeContactsAdapter) {
        voiceMessenger.stop();
        voiceMessenger = null;
      }
      switch (view.getId()) {
        case R.id.all_contacts_button:
          blipmeContactsList.setVisibility(ListView.GONE);
          Button blipmeButton = (Button) findViewById(R.id.blipme_contacts_button);
          blipmeButton.setBackgroundResource(R.drawable.right_header_button_up);
          allContactsList.setVisibility(ListView.VISIBLE);
          view.setBackgroundResource(R.drawable.left_header_button_down);
          // The selection is cleared only when the active list really changes; a tap on the tab
          // already shown only restyles the buttons.
          if (activeContactsAdapter != allContactsAdapter) {
            clearSelectedContacts();
            activeContactsAdapter = allContactsAdapter;
            activeContactsList = allContactsList;
          }
          break;
        case R.id.blipme_contacts_button:
          allContactsList.setVisibility(ListView.GONE);
          Button allContactsButton = (Button) findViewById(R.id.all_contacts_button);
          allContactsButton.setBackgroundResource(R.drawable.left_header_button_up);
          blipmeContactsList.setVisibility(ListView.VISIBLE);
          view.setBackgroundResource(R.drawable.right_header_button_down);
          if (activeContactsAdapter != blipmeContactsAdapter) {
            clearSelectedContacts();
            activeContactsAdapter = blipmeContactsAdapter;
            activeContactsList = blipmeContactsList;
          }
          break;
        default:
          Log.wtf(LOG_PREFIX, "Unknown view clicked: " + view.getId());
      }
    }
  }

  /**
   * A tap on a selected row deselects it; a tap on any other row resolves a recipient id and
   * selects it, and both paths then rebuild the recorder.
   */
  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
    final String name = ((TextView) view.findViewById(R.id.name)).getText().toString();
    final String viewTag = view.getTag().toString();

    // Scrolls back to the tapped row once the bottom panel has faded in, or at once when it is
    // already visible.
    Runnable holdAndSpeakCallback = new Runnable() {
      public void run() {
        activeContactsList.smoothScrollToPosition(position);
      }
    };
    if ((parent.getId() == R.id.all_contacts_list || parent.getId() == R.id.blipme_contacts_list)
        && activeContactsAdapter.isSelected(view)) {
      removeSelectedContact(viewTag);
      setupHoldAndSpeak(holdAndSpeakCallback);
    } else {
      String toUserId;
      switch (parent.getId()) {
        case R.id.all_contacts_list:
          String contactId = viewTag;
          // An address book contact that already has a user id is used as is; otherwise it falls
          // back to its phone numbers.
          toUserId = contactsHelper.getUserIdForContact(contactId, userPhoneNumber);
          if (toUserId == null) {
            String[] phoneNumbers = contactsHelper.getPhoneNumbersForContact(contactId, areaCodeHint);
            Log.d(LOG_PREFIX, "Phone numbers: " + Arrays.toString(phoneNumbers));

            // One number is normalized and used; several open a picker that finishes the selection
            // in PhonePickerListener; none shows a toast and selects nothing.
            if (phoneNumbers.length == 1) {
              String region = getSharedPreferences(BlipMe.APP_PACKAGE, MODE_PRIVATE).getString(
                  BlipMe.SP_REGION_KEY, "us");
              toUserId = "phone:" + Utils.normalizePhoneNumber(phoneNumbers[0], region, areaCodeHint);
            } else if (phoneNumbers.length > 1) {
              showPhonePicker(phoneNumbers,
                  new PhonePickerListener(name, viewTag, position, phoneNumbers, holdAndSpeakCallback));
              return;
            } else {
              Toast unreadableNumberToast = Toast.makeText(this, R.string.unreadable_number,
                  Toast.LENGTH_LONG);
              unreadableNumberToast.show();
              return;
            }
          }
          break;
        case R.id.blipme_contacts_list:
          // Rows in the app's user list carry the user id as their tag.
          toUserId = viewTag;
          break;
        default:
          Log.wtf(LOG_PREFIX, "Unknown view clicked: " + parent.getId());
          return;
      }
      addSelectedContact(viewTag, new ContactInfo(name, toUserId, position));
      setupHoldAndSpeak(holdAndSpeakCallback);
    }

  }

  /**
   * Returns at once while the service is unbound, so no event is saved, the panel stays as it is
   * and no recorder is made.
   */
  private void setupHoldAndSpeak(final Runnable callback) {
    if (syncService == null) {
      return;
    }

    saveEvent(Events.CONTACT_SELECTED);

    View recordButton = findViewById(R.id.hold_and_speak);
    // The scroll callback runs after the fade-in ends, or at once when the panel is already shown.
    if (bottomPanel.getVisibility() == ViewGroup.GONE) {
      bottomPanel.setVisibility(ViewGroup.VISIBLE);
      fadeIn.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          callback.run();
        }
      });
      bottomPanel.startAnimation(fadeIn);
    } else {
      callback.run();
    }

    List<String> toUids = new ArrayList<String>();
    List<String> toNames = new ArrayList<String>();
    Set<ContactResource> contacts = new HashSet<ContactResource>();
    // Builds one id, name and ContactResource per selected recipient from the base class's toUsers
    // map.
    for (ContactInfo contactInfo : toUsers.values()) {
      String userId = contactInfo.userId;
      String fullName = contactInfo.name;
      toUids.add(userId);
      toNames.add(fullName);
      ContactResource contact;
      if (userId.contains("phone:")) {
        List<String> phoneNumbers = new ArrayList<String>();
        // Drops the six-character "phone:" prefix, so the resource holds only the number.
        phoneNumbers.add(userId.substring(6));
        contact = new ContactResource(fullName, "", "", phoneNumbers, "", "", "");
      } else {
        contact = new ContactResource(fullName, "", "", new ArrayList<String>(), userId, "", "");
      }
      contacts.add(contact);
    }
    // Combines fromUserId with the recipient ids into the string the messenger is given.
    String normalizedUids = Utils.normalizeUids(fromUserId, toUids);

    // Names are sorted before joining, so for example Bob and Ann give the title "Ann, Bob"
    // whatever order they were picked in.
    Collections.sort(toNames);
    String toName = Utils.join(toNames, ", ");

    // The old recorder is stopped before it is replaced, so only one is ever started.
    if (voiceMessenger != null) {
      voiceMessenger.stop();
    }
    // -1 for a group of recipients, 0 for a single recipient
    int groupType = MessageResource.GROUP_TYPE_UNDEFINED;
    // One recipient makes a one-to-one message; more leave the type undefined, which the
    // post-record callback may settle through the group type dialog.
    if (contacts.size() == 1) {
      groupType = MessageResource.GROUP_TYPE_ONE_TO_ONE;
    }
    voiceMessenger =
        new VoiceMessenger(this, (ViewGroup) findViewById(R.id.record), syncService, fromUserId,
            normalizedUids, fromFullName, fromFirstName, fromLastName, toName, groupType,
            new ContactsPostRecordCallback(), contacts);
    voiceMessenger.start();
    // The button's touch events now go to the new messenger, replacing the old one's listener.
    recordButton.setOnTouchListener(voiceMessenger);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Logs which list is showing each time the screen comes back.
    if (allContactsList.getVisibility() == ListView.VISIBLE) {
      saveEvent(Events.SHOWING_ALL_CONTACTS);
    } else {
      saveEvent(Events.SHOWING_BLIPME_CONTACTS);
    }

    Intent serviceIntent = new Intent(this, SyncService.class);
    // Binding here and unbinding in onPause ties the service to the visible screen; syncService is
    // set only once the connection callback arrives.
    bindService(serviceIntent, this, BIND_AUTO_CREATE);
    // Restarts a recorder made before the pause, for the same recipients.
    if (voiceMessenger != null) {
      voiceMessenger.start();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (voiceMessenger != null) {
      voiceMessenger.stop();
    }
    unbindService(this);
  }

  /**
   * With no recipients both panels are hidden; otherwise only the recipient panel is shown, as
   * setupHoldAndSpeak is what shows the bottom panel.
   */
  private void updateHoldAndSpeakVisibility() {
    if (toUsers.size() == 0) {
      bottomPanel.setVisibility(ViewGroup.GONE);
      recipientPanel.setVisibility(ViewGroup.GONE);
    } else {
      recipientPanel.setVisibility(ViewGroup.VISIBLE);
    }
  }

  /**
   * Lists the numbers as dialog items; the listener gets the tapped index, and its cancel handler
   * covers back presses and outside taps.
   */
  protected void showPhonePicker(String[] phoneNumbers, PhonePickerListener listener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.pick_number);
    builder.setItems(phoneNumbers, listener);
    builder.setOnCancelListener(listener);
    builder.create().show();
  }

  // Service connection callbacks.
  @Override
  public void onServiceConnected(ComponentName className, IBinder service) {
    syncService = ((SyncService.LocalBinder) service).getService();
  }

  @Override
  public void onServiceDisconnected(ComponentName className) {
    syncService = null;
  }

  protected void showGroupTypeDialog(GroupTypeDialogListener listener) {
    // The order of these items sets the indexes that GroupTypeDialogListener switches on.
    // Dismissing without a choice runs neither case, so nothing is sent.
    CharSequence[] items = {getString(R.string.replies_group_chat),
        getString(R.string.replies_only_to_you)};
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.replies_header);
    builder.setItems(items, listener);
    AlertDialog alert = builder.create();
    alert.show();
  }

  @Override
  protected View getHeaderView() {
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    // Inflated against the list for its layout parameters but not attached to it.
    return inflater.inflate(R.layout.all_contacts_header, allContactsList, false);
  }

  /**
   * Takes a View, the signature that a layout's onClick attribute requires.
   */
  public void showPassiveInviteTip(View view) {
    AlertDialog dialog = DialogHelper.createInfoDialog(this, R.string.did_you_know,
        R.string.passive_invite_info);
    dialog.show();
  }
}
