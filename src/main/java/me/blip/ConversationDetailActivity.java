/*
 * Shows one conversation's messages and lets the user reply by voice or text. onCreate loads the
 * signed-in user's id and names from shared preferences, opens the Store and builds the playback
 * manager, then setupActivity works out the conversation key normalizedUids, either from a
 * contacts-app URI or from intent extras. The list and the service binding wait until that key is
 * known. onResume binds SyncService, onServiceConnected attaches the voice and text messengers and
 * starts auto-play, and onPause marks the conversation read and unbinds. The playback manager
 * calls back here to fetch the next voice message to auto-play, to report start and stop so the
 * adapter highlights the playing row, and to show or hide the proximity popup.
 */
package me.blip;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import me.blip.messenger.TextMessenger;
import me.blip.messenger.VoiceMessenger;
import me.blip.store.DataResource;
import me.blip.store.MessageResource;
import me.blip.store.RemoteResourceManager;
import me.blip.store.Store;
import me.blip.sync.SyncService;

public class ConversationDetailActivity extends BaseActivity implements
AdapterView.OnItemClickListener, ServiceConnection,
SyncService.MessageDBListener, View.OnClickListener,
AdapterView.OnItemLongClickListener, ProximityPlaybackManager.PlaybackListener,
ProximityPlaybackManager.AutoPlayDataSource {
  private static final String LOG_PREFIX =
    ConversationDetailActivity.class.getSimpleName();

  // sent from blip.me
  public static final String EXTRA_NAME = "name";
  public static final String EXTRA_UIDS = "uids";
  public static final String EXTRA_GROUP_TYPE = "group_type";

  public static final String EXTRA_FROM_NOTIF = "from_notif";

  private ListView conversationDetailView;
  private ConversationDetailAdapter conversationDetailAdapter;
  private TextMessenger textMessenger;
  private VoiceMessenger voiceMessenger;
  private ProximityPlaybackManager playbackManager;
  private ContactsHelper contactsHelper;
  private Store store;
  private Cursor messagesCursor;
  /**
   * Set in onServiceConnected and cleared in onServiceDisconnected; onItemClick and onPause check
   * it before use, but onPlaybackStart and the deletion dialog call it directly.
   */
  private SyncService syncService;
  private String contactName;
  /**
   * Conversation key, null until resolved; onResume, notifyMessageChanged and setupActivity check
   * it before touching views or the service.
   */
  private String normalizedUids;
  private String userId;
  private String fullName;
  private String firstName;
  private String lastName;
  private int groupType;
  /**
   * Overwritten in onCreate from the saved preference (default true) and by the speaker toggle in
   * onClick.
   */
  private boolean isSpeakerOn = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.conversation_detail);
    SharedPreferences settings =
      getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);
    userId = settings.getString(BlipMe.SP_USER_ID_KEY, null);
    fullName = settings.getString(BlipMe.SP_FULL_NAME_KEY, null);
    firstName = settings.getString(BlipMe.SP_FIRST_NAME_KEY, null);
    lastName = settings.getString(BlipMe.SP_LAST_NAME_KEY, null);

    // ensure that the hardware volume control keys stream music
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Closed in onDestroy; setupViews and getNextAutoPlayMessage query it for the life of the
    // activity.
    store = new Store();
    store.open(this);

    isSpeakerOn = settings.getBoolean(BlipMe.SP_SPEAKER_KEY, true);
    ((ToggleButton) findViewById(R.id.speaker_toggle)).setChecked(isSpeakerOn);

    // The activity fills all three object roles here: it is the context, and it implements both
    // PlaybackListener and AutoPlayDataSource.
    playbackManager =
      new ProximityPlaybackManager(this, this, this, isSpeakerOn);

    contactsHelper = new ContactsHelper(this);

    setupActivity(getIntent());
  }

  /**
   * There are two launch paths. A data URI means the contacts app opened a contact row; otherwise
   * the extras already carry the name, key and group type.
   */
  private void setupActivity(Intent intent) {
    if (intent.getData() != null) {
      // Started from the contacts app
      Log.d(LOG_PREFIX, "Launched from contacts app.");
      getNameAndIdFromUri(userId, intent.getData());
      saveEvent(Events.OPEN_FROM_CONTACTS);
    } else {
      Log.d(LOG_PREFIX, "Launched from blip.me");
      contactName = intent.getStringExtra(ConversationDetailActivity.EXTRA_NAME);
      normalizedUids =
        intent.getStringExtra(ConversationDetailActivity.EXTRA_UIDS);
      if (intent.getBooleanExtra(ConversationDetailActivity.EXTRA_FROM_NOTIF,
                                 false)) {
        saveEvent(Events.VIEWED_NOTIFICATION);
      }
      groupType =
        intent.getIntExtra(ConversationDetailActivity.EXTRA_GROUP_TYPE,
                           MessageResource.GROUP_TYPE_ONE_TO_ONE);
    }

    // In the contacts path, when the key still needs a phone-number lookup, the lookup's
    // onPostExecute calls setupViews instead of this branch.
    if (normalizedUids != null) {
      setupViews();
    }
  }

  private void setupViews() {
    ((TextView) findViewById(R.id.name)).setText(contactName);

    // load messages for this conversation
    messagesCursor = store.getMessagesCursor(normalizedUids, false);
    // The activity manages the cursor, so its lifecycle follows the activity's;
    // notifyMessageChanged requeries it when the database changes.
    startManagingCursor(messagesCursor);

    // setup UI components
    conversationDetailAdapter =
      new ConversationDetailAdapter(this, messagesCursor, userId,
                                    contactsHelper);
    conversationDetailView = (ListView)findViewById(R.id.message_list);
    conversationDetailView.setAdapter(conversationDetailAdapter);
    conversationDetailView.setOnItemClickListener(this);
    conversationDetailView.setOnItemLongClickListener(this);

    // setup recipient list
    ViewGroup recipientPanel = (ViewGroup) findViewById(R.id.recipient_panel);
    if (groupType != MessageResource.GROUP_TYPE_ONE_TO_ONE) {
      HorizontalScrollView container =
        (HorizontalScrollView) findViewById(R.id.recipient_scrollview);
      RecipientList recipientList = new RecipientList(this, container);
      recipientList.clear();
      // For group conversations, contactName is a ", "-joined list, so "Ann, Bob" yields two
      // recipient entries.
      for (String recipient : contactName.split(", ")) {
        recipientList.addItem(contactName, new ContactInfo(recipient), null);
      }

      recipientPanel.setVisibility(View.VISIBLE);

      // Broadcast and group chat replace the title with a fixed label; an unrecognised type logs
      // an error and keeps the contact name.
      switch (groupType) {
        case MessageResource.GROUP_TYPE_BROADCAST: {
          ((TextView) findViewById(R.id.name)).setText(R.string.broadcast);
        }
        break;
        case MessageResource.GROUP_TYPE_GROUP_CHAT: {
          ((TextView) findViewById(R.id.name)).setText(R.string.group_chat);
        }
        break;
        default: {
          Log.e(LOG_PREFIX, "Unknown group type: " + groupType);
          ((TextView) findViewById(R.id.name)).setText(contactName);
        }
      }
    } else {
      recipientPanel.setVisibility(View.GONE);
      ((TextView) findViewById(R.id.name)).setText(contactName);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Intent inherits Object.equals, so this compares references and only skips redelivery of the
    // very same Intent object.
    if (!intent.equals(getIntent())) {
      Log.d(LOG_PREFIX, "Updating conversation detail.");
      setupActivity(intent);
      // This runs after setupActivity so that later getIntent calls and comparisons see the
      // conversation now shown.
      setIntent(intent);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    saveEvent(Events.MESSAGE_DETAIL_OPENED);

    // get data for this conversation
    if (normalizedUids != null) {
      Intent intent = new Intent(this, SyncService.class);
      // Binding happens on each resume and is matched by the unbind in onPause.
      bindService(intent, this, Context.BIND_AUTO_CREATE);
      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
      .cancel(normalizedUids, 0);
      if (groupType == MessageResource.GROUP_TYPE_GROUP_CHAT) {
        GroupNotifUtils.clear(this, normalizedUids);
      }
      // The call is posted so it runs after the list has laid out its rows, leaving the view
      // scrolled to the last message.
      conversationDetailView.post(new Runnable() {
        public void run() {
          conversationDetailView.setSelection(
            conversationDetailAdapter.getCount());
        }
      });
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (voiceMessenger != null) {
      voiceMessenger.stop();
    }
    // Playback survives the pause only while the manager reports its proximity sensor as
    // triggered.
    if (!playbackManager.isProximitySensorTriggered()) {
      playbackManager.stopPlayback();
    }
    if (syncService != null) {
      // The conversation is marked read only when nothing is still playing at pause time.
      if (!playbackManager.isPlaying()) {
        syncService.markConversationRead(normalizedUids);
      }
      // The listener is removed before unbinding so the service stops calling notifyMessageChanged
      // on this activity.
      syncService.unregisterMessageDBListener(this);
      unbindService(this);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    playbackManager.close();
    store.close();
    contactsHelper.close();
  }

  public void onItemClick(AdapterView<?> parent, View view, int position,
                          long id) {
    // Only voice rows carry this tag; the adapter sets it to null on text rows. A tap before the
    // service has connected is ignored, as the message could not be marked read.
    Object tag = view.getTag(R.id.tag_audio_file);
    if (tag != null && syncService != null) {
      saveEvent(Events.MESSAGE_TAPPED);
      String globalId = (String) tag;
      // Tapping the row that is already playing acts as a stop toggle. Tapping a different row
      // stops the current playback and then plays the tapped one.
      if (playbackManager.isPlaying()) {
        boolean tappedRowIsPlaying = conversationDetailAdapter.isCurrentlyPlaying(globalId);
        playbackManager.stopPlayback();
        if (tappedRowIsPlaying) {
          return;
        }
      }

      String localGroupId = null;
      // Only group chats pass the conversation key as the local group id; one-to-one and broadcast
      // conversations pass null.
      if (groupType == MessageResource.GROUP_TYPE_GROUP_CHAT) {
        localGroupId = normalizedUids;
      }
      syncService.markMessageRead(globalId, localGroupId);
      playbackManager.play(globalId);
    }
  }

  /**
   * The messengers need the service, so they are built here rather than in onCreate, and a new
   * pair is built on each connection after a resume.
   */
  public void onServiceConnected(ComponentName componentName,
                                 IBinder iBinder) {

    syncService = ((SyncService.LocalBinder) iBinder).getService();
    syncService.registerMessageDBListener(this);

    View holdAndSpeak = findViewById(R.id.hold_and_speak);
    voiceMessenger =
      new VoiceMessenger(this, (ViewGroup)findViewById(R.id.record), syncService, userId,
                         normalizedUids, fullName, firstName, lastName, contactName, groupType, null, null);
    holdAndSpeak.setOnTouchListener(voiceMessenger);
    voiceMessenger.start();

    Button textSend = (Button) findViewById(R.id.text_send);
    textMessenger =
      new TextMessenger(this, (ViewGroup)findViewById(R.id.text_panel), syncService, userId,
                                         normalizedUids, fullName, firstName, lastName, contactName, groupType);
    textSend.setOnClickListener(textMessenger);

    // Auto-play waits for the service because onPlaybackStart calls syncService.markMessageRead.
    if (!playbackManager.isPlaying()) {
      playbackManager.startAutoPlay();
    }
  }

  public void onServiceDisconnected(ComponentName componentName) {
    syncService = null;
  }

  /**
   * Called by SyncService after its message data changes, while this activity is registered as its
   * listener.
   */
  public void notifyMessageChanged() {
    if (normalizedUids != null) {
      // Starting auto-play here lets a voice message that just arrived play without a tap.
      if (!playbackManager.isPlaying()) {
        playbackManager.startAutoPlay();
      }
      messagesCursor.requery();
      NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(normalizedUids, 0);
      if (groupType == MessageResource.GROUP_TYPE_GROUP_CHAT) {
        GroupNotifUtils.clear(this, normalizedUids);
      }
    }
  }

  /**
   * Shared click handler for the voice and text header buttons, the speaker toggle and the
   * proximity popup's cancel button.
   */
  public void onClick(View view) {
    InputMethodManager imm = (InputMethodManager)getSystemService(
      INPUT_METHOD_SERVICE);
    EditText inputText = (EditText)findViewById(R.id.text_input);
    switch (view.getId()) {
      case R.id.voice_button:
        saveEvent(Events.SWITCH_TO_VOICE);
        // Each mode presses its own header button and raises the other one. Voice mode hides the
        // keyboard and shows hold-and-speak at popup text size 24; text mode does the reverse and
        // uses size 20.
        view.setBackgroundResource(R.drawable.left_header_button_down);
        ((Button)findViewById(R.id.text_button))
        .setBackgroundResource(R.drawable.right_header_button_up);
        imm.hideSoftInputFromWindow(inputText.getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
        findViewById(R.id.text_panel).setVisibility(View.GONE);
        findViewById(R.id.hold_and_speak).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.proximity_popup_text)).setTextSize(24);
        break;
      case R.id.text_button:
        saveEvent(Events.SWITCH_TO_TEXT);
        view.setBackgroundResource(R.drawable.right_header_button_down);
        ((Button)findViewById(R.id.voice_button))
        .setBackgroundResource(R.drawable.left_header_button_up);
        findViewById(R.id.hold_and_speak).setVisibility(View.GONE);
        findViewById(R.id.text_panel).setVisibility(View.VISIBLE);
        inputText.requestFocus();
        imm.showSoftInput(findViewById(R.id.text_input), InputMethodManager.SHOW_IMPLICIT);
        ((TextView) findViewById(R.id.proximity_popup_text)).setTextSize(20);
        break;
      case R.id.speaker_toggle:
        saveEvent(Events.SPEAKER_PRESSED);
        ToggleButton toggle = (ToggleButton) findViewById(R.id.speaker_toggle);
        // By the time the click arrives the toggle has already flipped, so isChecked gives the new
        // state.
        isSpeakerOn = toggle.isChecked();
        showSpeakerToast();
        if (isSpeakerOn) {
          playbackManager.enableSpeaker();
        } else {
          playbackManager.disableSpeaker();
        }
        SharedPreferences settings = getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // This saves to the same key onCreate reads, so the choice carries over to the next
        // launch; commit writes synchronously.
        editor.putBoolean(BlipMe.SP_SPEAKER_KEY, toggle.isChecked());
        editor.commit();
        break;
      case R.id.proximity_popup_cancel:
        playbackManager.stopPlayback();
        break;
      default:
        Log.wtf(LOG_PREFIX, "Unknown view clicked: " + view.getId());
    }
  }

  /**
   * A long press opens an options list whose single item opens a second confirmation dialog.
   * Deletion uses the row's tag_global_id, which the adapter sets in bindView. Returning true
   * consumes the long press, so onItemClick does not also fire.
   */
  public boolean onItemLongClick(final AdapterView<?> parent, final View view,
                         int position, long id) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.message_options);
    builder.setItems(new String[] {getString(R.string.delete_message)},
    new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        AlertDialog deletionDialog =
          DialogHelper.createDeletionConfirmDialog(ConversationDetailActivity.this,
            R.string.delete_message_confirm, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                saveEvent(Events.MESSAGE_DELETE);
                syncService.deleteMessage(view.getTag(R.id.tag_global_id).toString());
              }
            });
        deletionDialog.show();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
    return true;
  }

  /**
   * Reads the contact row's name, phone and user id. With a user id the key is computed at once;
   * without one, the phone number is resolved on a background thread behind a cancelable spinner,
   * and cancelling it finishes the activity.
   */
  private void getNameAndIdFromUri(final String meUserId, Uri contactData) {
    String[] projection = { BlipMe.FULL_NAME_COL, BlipMe.PHONE_NUMBER_COL, BlipMe.USER_ID_COL };
    Cursor cursor = getContentResolver().query(contactData, projection, null,
                                               null, null);
    cursor.moveToFirst();

    contactName =
      cursor.getString(cursor.
      getColumnIndex(BlipMe.FULL_NAME_COL));
    // This local userId is the contact's id and shadows the field; the signed-in user's id arrives
    // as meUserId.
    String userId = cursor.getString(cursor.getColumnIndex(BlipMe.USER_ID_COL));
    if (userId != null) {
      normalizedUids = Utils.normalizeUids(meUserId, userId);
    } else {
      final String phoneNumber = cursor.getString(
        cursor.getColumnIndex(BlipMe.PHONE_NUMBER_COL));
      final ProgressDialog pd = ProgressDialog.show(ConversationDetailActivity.this, "",
                                                    getString(R.string.loading_conversation),
                                                    true, true, new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          ConversationDetailActivity.this.finish();
        }
      });
      new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... voids) {
          RemoteResourceManager remoteResourceManager =
            new RemoteResourceManager(ConversationDetailActivity.this);
          String userId = remoteResourceManager.getUserIdsFromPhone(phoneNumber);
          remoteResourceManager.close();
          return userId;
        }

        @Override
        protected void onPostExecute(String userId) {
          pd.dismiss();
          // A null lookup result is treated as a network error and the activity closes.
          if (userId == null) {
            Toast toast = Toast.makeText(ConversationDetailActivity.this,
                                         R.string.network_error, Toast.LENGTH_LONG);
            toast.show();
            ConversationDetailActivity.this.finish();
          } else {
            // onResume already ran while the key was null and skipped binding, so this success
            // path does the binding, notification clearing and scrolling itself.
            normalizedUids = Utils.normalizeUids(meUserId, userId);
            setupViews();
            Intent intent = new Intent(ConversationDetailActivity.this, SyncService.class);
            bindService(intent, ConversationDetailActivity.this, Context.BIND_AUTO_CREATE);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
            .cancel(normalizedUids, 0);
            if (groupType == MessageResource.GROUP_TYPE_GROUP_CHAT) {
              GroupNotifUtils.clear(ConversationDetailActivity.this, normalizedUids);
            }
            conversationDetailView.setSelection(conversationDetailAdapter.getCount());
          }
        }
      }.execute((Void)null);
    }
    // The phone number was copied into a final local before this, so closing the cursor while the
    // task still runs does not affect the lookup.
    cursor.close();
  }

  private void showSpeakerToast() {
    Toast toast;
    if (isSpeakerOn) {
      toast = Toast.makeText(ConversationDetailActivity.this, R.string.speaker_is_on, Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
    } else {
      toast = Toast.makeText(ConversationDetailActivity.this, R.string.speaker_is_off, Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
    }
    toast.show();
  }

  public void setProximityPopupVisibility(boolean show) {
    View proximityPopup = findViewById(R.id.proximity_popup);
    if (show) {
      proximityPopup.setVisibility(View.VISIBLE);
    } else {
      proximityPopup.setVisibility(View.GONE);
    }
  }

  public void cancelPlayback() {
    playbackManager.stopPlayback();
  }

  /**
   * The row's own local state is ignored: each row is parsed with UNREAD. The method returns the
   * global id of the first voice message in cursor order, or null when the cursor has no voice
   * rows.
   */
  public String getNextAutoPlayMessage() {
    Cursor cursor = store.getMessagesCursor(normalizedUids, true);

    String globalId = null;
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      String payloadJson =
        cursor.getString(cursor.getColumnIndex(Store.PAYLOAD));
      MessageResource messageData =
        (MessageResource) DataResource.createDataResourceFromJSON(this,
                                                                  payloadJson,
                                                                  DataResource.UNREAD);
      // first voice message
      if (messageData.messageType == MessageResource.MESSAGE_TYPE_VOICE) {
        globalId = messageData.globalId;
        break;
      }
      cursor.moveToNext();
    }
    cursor.close();
    return globalId;
  }

  /**
   * The row is highlighted during the download as well as during playback.
   */
  public void onDownloadStart(String globalId) {
    Toast.makeText(this, R.string.downloading_message, Toast.LENGTH_LONG).show();
    conversationDetailAdapter.setCurrentlyPlaying(globalId);
  }

  /**
   * Auto-play starts without a tap, so the message is also marked read here, not only in
   * onItemClick.
   */
  public void onPlaybackStart(String globalId) {

    String localGroupId = null;
    if (groupType == MessageResource.GROUP_TYPE_GROUP_CHAT) {
      localGroupId = normalizedUids;
    }
    syncService.markMessageRead(globalId, localGroupId);
    conversationDetailAdapter.setCurrentlyPlaying(globalId);
  }

  public void onPlaybackStop(String globalId) {
    // The adapter stays null until setupViews has run, for example while a phone-number lookup is
    // still pending.
    if (conversationDetailAdapter != null) {
      conversationDetailAdapter.setCurrentlyPlaying(null);
    }
  }

  public void showProximityAlert() {
    setProximityPopupVisibility(true);
  }

  public void hideProximityAlert() {
    setProximityPopupVisibility(false);
  }
}
