/*
 * Shows the user's conversations and sends taps on to the detail, compose, invite or banner
 * screens. onCreate opens a Store, gets a managed cursor of conversations and binds it through
 * ConversationsListAdapter below a "tell friends" header row. It also schedules a sync, runs the
 * first contacts sync once, and starts C2DM registration. While the activity is in the foreground
 * it binds to SyncService and registers as its MessageDBListener, so notifyMessageChanged
 * requeries the cursor when messages change; onPause undoes both. The adapter tags each row with
 * its name, uids and group type, and the click handlers read those tags to build their Intents.
 */
package me.blip;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import me.blip.c2dm.RegistrationService;
import me.blip.invitation.InvitationContactsActivity;
import me.blip.invitation.InvitationHomeActivity;
import me.blip.store.DataResource;
import me.blip.store.MessageResource;
import me.blip.store.RemoteResourceManager;
import me.blip.store.Store;
import me.blip.sync.ContactsSyncService;
import me.blip.sync.SyncService;

public class ConversationListActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, ServiceConnection, SyncService.MessageDBListener, AdapterView.OnItemLongClickListener {

    private static final String LOG_PREFIX = "ConversationListActivity";
    /**
     * Opened in onCreate and closed in onDestroy; the conversations cursor reads from it, so it
     * must stay open for the activity's whole life.
     */
    private Store store;
    private Cursor conversationsCursor;
    private ContactsHelper contactsHelper;
    
    // List view of conversations.
    private ListView conversationsListView;
    
    /**
     * Non-null only between onServiceConnected and onPause or onServiceDisconnected; conversation
     * deletion goes through it.
     */
    private SyncService syncService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Initialize the layout for this UI.
        setContentView(R.layout.conversations_list);

        // Create and open the store.
        store = new Store();
        // The store must be open before getConversationsCursor is called just below.
        store.open(this);
        
        // Initialize cursor of conversations list.
        conversationsCursor = store.getConversationsCursor();
        
        // Have the Activity manage the cursor.
        startManagingCursor(conversationsCursor);
        
        // Initialize ContactHelper
        contactsHelper = new ContactsHelper(this);

        // Initialize the ListView.
        conversationsListView = (ListView) findViewById(R.id.conversations_list);
        
	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	final ViewGroup headerRow = (ViewGroup) inflater.inflate(
		R.layout.tell_friends_header_list_item, conversationsListView, false);
        // The header is added before setAdapter, because older ListView versions reject
        // addHeaderView once an adapter is set. The header takes position 0, so list positions run
        // one ahead of cursor rows; getItemAtPosition in onItemClick goes through the
        // header-wrapping adapter, which accounts for that.
        conversationsListView.addHeaderView(headerRow);
        
        // Create a custom CursorAdapter that knows how to bind a JSON Message to a row item.
        conversationsListView.setAdapter(new ConversationsListAdapter(this,
                conversationsCursor, contactsHelper));
        conversationsListView.setOnItemClickListener(this);
        // Long-press opens the delete menu and consumes the event, so the item click does not also
        // fire.
        conversationsListView.setOnItemLongClickListener(this); 
        
        // Set empty view.
        conversationsListView.setEmptyView(findViewById(R.id.empty));

        // Scheduled on every creation, separately from the per-account contacts sync below.
        SyncService.scheduleSync(this, 0);
        // Enable syncing for the first time
        Account[] accounts = AccountManager.get(this).getAccountsByType(BlipMe.APP_PACKAGE);
        for (Account account : accounts) {
            // The flag is re-read on each pass, and the first pass that finds it true writes
            // false. So with two accounts on a first run, only the first one gets automatic sync,
            // a manual sync and the invite screen. With no accounts the flag stays true.
            boolean firstSync = getSharedPreferences(BlipMe.APP_PACKAGE, MODE_PRIVATE)
                    .getBoolean(BlipMe.SP_FIRST_CONTACT_SYNC, true);

            if (firstSync) {
                ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
                ContactsSyncService.manualSync(this, account);
                getSharedPreferences(BlipMe.APP_PACKAGE, MODE_PRIVATE).edit()
                    .putBoolean(BlipMe.SP_FIRST_CONTACT_SYNC, false).commit();
                // Send user to Invite CTA screen
                Intent i = new Intent(this, InvitationHomeActivity.class);
                // Tells InvitationHomeActivity that it was opened as the call-to-action screen.
                i.putExtra(InvitationHomeActivity.EXTRA_CTA, true);
                startActivity(i);
            }
        }

        SharedPreferences sharedPrefs = getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);
        // Null until a registration ID has been stored; it is passed on unchanged to build the
        // registration Intent.
        String registrationId = sharedPrefs.getString(BlipMe.SP_C2DM_REGISTRATION_ID, null);
        Intent registrationIntent = RegistrationService.getRegistrationIntent(this, registrationId);
        startService(registrationIntent);
    }

    @Override
    protected void onResume() {
	super.onResume();
	
	saveEvent(Events.MESSAGES_ON_SCREEN);
	
	// A new banner fetch runs on every resume, so the banner can change between visits.
	initializeBanner();

	// Refresh the list in case messages were stored while this activity
	// was not in the foreground.
	notifyMessageChanged();

	// Bind to sync adapter so we can listen for new messages in the db.
        Intent intent = new Intent(this, SyncService.class);
        // The DB listener is registered only once the service connects, so the requery just above
        // covers changes made while the activity was away.
        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (syncService != null) {
            // Unregistering before dropping the reference stops callbacks into a paused activity.
            syncService.unregisterMessageDBListener(this);
            syncService = null;
        }
        // onResume always binds, so the binding is released even before the service connects.
        unbindService(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        store.close();
        // contactsHelper is shared with the adapter, so it is closed only when the activity is
        // destroyed.
        contactsHelper.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// The "tell friends" header row opens the invitation screen.
	if (view.getId() == R.id.tell_friends) {
	    saveEvent(Events.INVITE_SMS_CLICKED);
	    Intent i = new Intent(this, InvitationContactsActivity.class);
	    startActivity(i);
	    return;
	}

        // These tags were set by ConversationsListAdapter.bindView for this row view.
        String conversationName = view.getTag(R.id.tag_name).toString();
        String conversationUids = view.getTag(R.id.tag_uids).toString();
	
	Cursor c = (Cursor) parent.getItemAtPosition(position);
        // Get the conversation uids stored in the cursor.
        String cursorUids = c.getString(c.getColumnIndex(Store.SUBTYPE));
        
        // If the row's tagged uids differ from the cursor row at this position, the name is
        // rebuilt from the cursor's own payload, so the Intent always matches the data at the
        // clicked position.
        if (!conversationUids.equals(cursorUids)) {
            Log.e(LOG_PREFIX, "Reading from cursor.");
            MessageResource message = (MessageResource) DataResource.createDataResourceFromJSON(this,
                    c.getString(c.getColumnIndex(Store.PAYLOAD)),
                    c.getInt(c.getColumnIndex(Store.LOCAL_STATE)));
            conversationName = contactsHelper.getConversationName(message, null);
            conversationUids = cursorUids;
        }
        // else reuse name from adapter
        
	int groupType = (Integer) view.getTag(R.id.tag_group_type);
        Intent intent = new Intent(this, ConversationDetailActivity.class);
        intent.putExtra(ConversationDetailActivity.EXTRA_NAME, conversationName);
        intent.putExtra(ConversationDetailActivity.EXTRA_UIDS, conversationUids);
        // Marks the detail screen as opened from the list rather than from a notification.
        intent.putExtra(ConversationDetailActivity.EXTRA_FROM_NOTIF, false);
        intent.putExtra(ConversationDetailActivity.EXTRA_GROUP_TYPE, groupType);
        startActivity(intent);
    }
    
    /**
     * Every click opens the contacts picker. A tutorial click logs TUTORIAL_CLICKED and then
     * COMPOSE_CLICKED; any other view logs only COMPOSE_CLICKED.
     */
    public void onClick(View v) {
	if (v.getId() == R.id.tutorial) {
	    saveEvent(Events.TUTORIAL_CLICKED);
	}
        saveEvent(Events.COMPOSE_CLICKED);
	    Intent intent = new Intent(this, ContactsActivity.class);
	    startActivity(intent);
    }

    @Override
    public void onServiceConnected(ComponentName className,
            IBinder service) {
        // The cast holds only because SyncService runs in this process and returns its
        // LocalBinder.
        syncService = ((SyncService.LocalBinder) service).getService();
        syncService.registerMessageDBListener(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        syncService = null;
    }

    @Override
    public void notifyMessageChanged() {
        // Requerying the managed cursor in place makes the CursorAdapter rebind the visible rows.
        conversationsCursor.requery();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without a name tag, such as the header, return false and so fall back to normal
        // click handling.
        if (view.getTag(R.id.tag_name) == null) {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(view.getTag(R.id.tag_name).toString());
        // A one-item menu; choosing it opens a second confirmation dialog before anything is
        // deleted.
        builder.setItems(new String[] { getString(R.string.delete_conversation) },
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog conversationAlert = DialogHelper.createDeletionConfirmDialog(ConversationListActivity.this,
                                R.string.delete_conversation_confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveEvent(Events.CONVERSATION_DELETE);
                                        // Deletes by the row's uids tag, the same value that
                                        // onItemClick passes on as EXTRA_UIDS.
                                        syncService.deleteConversation(view.getTag(R.id.tag_uids).toString());
                                    }
                                });
                        conversationAlert.show();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        return true;
    }
    
    private void initializeBanner() {
        // A new manager is created per fetch, and each callback path closes it after use.
        final RemoteResourceManager remoteResourceManager = new RemoteResourceManager(this);
        SharedPreferences sharedPrefs = getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);
        // May be null if no user ID has been stored; it is passed on unchanged to fetchBanner.
        String blipUserId = sharedPrefs.getString(BlipMe.SP_USER_ID_KEY, null);
        
        remoteResourceManager.fetchBanner(blipUserId, new RemoteResourceManager.OnBannerReceived() {
            @Override
            public void onSuccess(String content, int height, final String intentType, final Bundle intentExtraBundle) {
                final WebView bannerView = (WebView) findViewById(R.id.banner);
                bannerView.setVisibility(View.VISIBLE);
                // The server address is the base URL, so relative links and resources in the
                // banner HTML resolve against it.
                bannerView.loadDataWithBaseURL(NetworkClient.SERVER_ADDRESS, content, null, null, null);
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // The server height is in dp and is scaled to pixels; for example, 50 at density
                // 1.5 gives 75 px.
                bannerView.getLayoutParams().height= (int) (height * metrics.density);
                
                if (intentType != null) {
                    // click on banner causes new intent
                    bannerView.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            // Navigation happens only on ACTION_UP, and returning true consumes
                            // every touch, so the WebView itself never handles taps or scrolling.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                Class<?> intentClass = NotifType.classFromNotifType(intentType);
                                // Unknown intent types map to null, and the tap then does nothing.
                                if (intentClass != null) {
                                    Intent i = new Intent(ConversationListActivity.this, intentClass);
                                    i.putExtras(intentExtraBundle);
                                    startActivity(i);
                                }
                            }
                            return true;
                        }
                    });
                } else {
                    // clear
                    bannerView.setOnTouchListener(null);
                }
                
                // clean up
                remoteResourceManager.close();
            }
            
            @Override
            public void onFailure() {
                // Hides the banner, so a failed fetch leaves no stale content on screen.
                findViewById(R.id.banner).setVisibility(View.GONE);
                
                // clean up
                remoteResourceManager.close();
            }
        });
    }
}
