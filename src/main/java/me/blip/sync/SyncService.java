package me.blip.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import me.blip.BlipMe;
import me.blip.R;
import me.blip.store.DataResource;
import me.blip.store.NetworkBackedStore;

/**
 * Syncs data and provides cross-activity data sharing.
 * 
 * This is complicated since an activity may be in the foreground and in focus but have it's state
 * directly changed from another activity. Rather than call activities directly it's easier and more
 * correct to route messages back to the service and let the pass the results back to the activity
 * via the registered listeners.
 * 
 * It would be better to do all this in one thread but that would add more complexity but we may
 * want to label the current thread while more messages are processed.
 * 
 */
public class SyncService extends Service {
	private static String LOG_PREFIX = "SyncService";
	// Bundle extra used to send the current retry delay to the service.
	private static String RETRY_DELAY_EXTRA = "retry_delay";
	/**
	 * Used when the retry extra is missing. A negative delay means a failed sync is not retried.
	 */
	private static int NO_RETRY = -1;
	// Upper bound for the doubled retry delay.
	private static int MAX_RETRY_DELAY = 1000 * 10 * 60;

	private static final int SYNC_ACTION = 0;
	private static final int NOTIFY_LISTENERS_ACTION = 1;
	private static final String ACTION_EXTRA = "action";

	private final IBinder binder = new LocalBinder();
	/**
	 * A listener registered twice is still called only once.
	 */
	private final Set<MessageDBListener> messageListeners = new HashSet<MessageDBListener>();
	private NetworkBackedStore nbs;

	/**
	 * Schedules a sync event to happen immediate or after a delay.
	 * 
	 * @param context
	 * @param delayMillis
	 *            How long to wait before syncing. Pass in 0 for no delay.
	 */
	public static void scheduleSync(Context context, int delayMillis) {
		if (BlipMe.isUserRegistered(context)) {
			Intent serviceIntent = new Intent(context, SyncService.class);
			// Double the previous delay and cap it.
			serviceIntent.putExtra(RETRY_DELAY_EXTRA, Math.min(delayMillis * 2, MAX_RETRY_DELAY));
			serviceIntent.putExtra(ACTION_EXTRA, SYNC_ACTION);
			// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so a
			// new schedule replaces any pending alarm.
			PendingIntent pendingServiceIntent = PendingIntent.getService(context, 0,
					serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// Wall-clock alarm that wakes the device when it fires.
			alarmManager.set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + delayMillis, pendingServiceIntent);
		}
	}

	public static void refreshActivities(Context context) {
		Intent serviceIntent = new Intent(context, SyncService.class);
		serviceIntent.putExtra(ACTION_EXTRA, NOTIFY_LISTENERS_ACTION);
		context.startService(serviceIntent);
	}

	@Override
	public void onCreate() {
		// nbs stays null on this path; onDestroy and the sync task both check for that.
		if (!BlipMe.isUserRegistered(this)) {
			Log.e(LOG_PREFIX,
					"Service was running when user wasn't registered. This shouldn't happen in real-life scenarios.");
			stopSelf();
		} else {
			nbs = NetworkBackedStore.getInstance(this);
			nbs.open(this);
		}
	}

	@Override
	public void onDestroy() {
		if (nbs != null) {
			nbs.close();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!BlipMe.isUserRegistered(this)) {
			Log.e(LOG_PREFIX,
					"Service was running when user wasn't registered. This shouldn't happen in real-life scenarios.");
			stopSelf();
		} else {
			int action = intent.getIntExtra(ACTION_EXTRA, -1);
			switch (action) {
			case SYNC_ACTION:
				Log.d(LOG_PREFIX, "Starting sync.");
				syncInBackground(intent.getIntExtra(RETRY_DELAY_EXTRA, NO_RETRY));
				break;

			case NOTIFY_LISTENERS_ACTION:
				notifyMessageListeners();
				break;

			default:
				Log.e(LOG_PREFIX, String.format("Unknown action: %s", Integer.toString(action)));
				break;
			}
		}

		// The service is not restarted after being killed; retries come from the alarm set in
		// scheduleSync.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Each change to the store is followed by a notify, so open activities re-read their data.
	 */
	public void markConversationRead(String normalizedUids) {
		nbs.markConversationsRead(normalizedUids);
		notifyMessageListeners();
	}

	public void markMessageRead(String globalId, String groupId) {
		nbs.markMessageRead(globalId, groupId);
		notifyMessageListeners();
	}

	public void saveResource(DataResource resource) {
		nbs.saveResource(resource, false);
		notifyMessageListeners();
	}

	public void deleteConversation(String normalizedUids) {
		nbs.deleteSubtype(normalizedUids);
		notifyMessageListeners();
	}

	public void deleteMessage(String globalId) {
		nbs.deleteResource(globalId);
		notifyMessageListeners();
	}

	public void registerMessageDBListener(MessageDBListener listener) {
		messageListeners.add(listener);
	}

	public void unregisterMessageDBListener(MessageDBListener listener) {
		messageListeners.remove(listener);
	}

	public void requestSync() {
		// A delay of 0 still allows retries. A failure is retried after 1000 ms, then 2000, 4000
		// and so on.
		syncInBackground(0);
	}

	private void syncInBackground(final int retryDelay) {
		AsyncTask<Void, Void, Boolean> syncTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Log.d(LOG_PREFIX, "Starting background sync thread.");
				// true is treated as a network error in onPostExecute. With no store there is
				// nothing to sync, so no retry is scheduled.
				return nbs != null ? nbs.sync(retryDelay) : false;
			}

			@Override
			protected void onPostExecute(Boolean networkError) {
				if (networkError) {
					// If there is an error show a toast but only when an activity is
					// listening. This prevents toasts when you're not using the app.
					if (messageListeners.size() > 0) {
						Toast toast = Toast.makeText(SyncService.this, R.string.network_error,
								Toast.LENGTH_LONG);
						toast.show();
					}

					// A negative retry delay means no retry.
					if (retryDelay >= 0) {
						Log.e(LOG_PREFIX, "Sync failed. Scheduling a retry.");
						// Wait at least a second before retrying.
						scheduleSync(SyncService.this, Math.max(retryDelay, 1000));
					}
				}

				// Listeners are told on success and failure alike, so activities re-read the data
				// either way.
				notifyMessageListeners();
			}
		};

		syncTask.execute((Void) null);
	}

	private void notifyMessageListeners() {
		for (MessageDBListener listener : messageListeners) {
			listener.notifyMessageChanged();
		}
	}

	public interface MessageDBListener {
		// Generic message so it can be changed to a partial update but for now just re-read all the
		// data in the main activities.
		void notifyMessageChanged();
	}

	/**
	 * Gives bound clients in the same process this instance, so they can call its methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public SyncService getService() {
			return SyncService.this;
		}
	}
}
