/*
 * Registers the device with C2DM, uploads the resulting id to the server, and retries either step
 * with alarms. getRegistrationIntent yields a C2DM REGISTER request when no id is known, or an
 * intent back to this service carrying the id. onHandleIntent runs on the IntentService worker
 * thread. It retries registration errors with a doubling delay kept in shared preferences, and
 * upload failures with a doubling delay carried in the retry intent. Both delays start at 5
 * seconds and are capped at 10 minutes.
 */
package me.blip.c2dm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import me.blip.BlipMe;
import me.blip.store.RemoteResourceManager;

/**
 * Responsible for registering the device with c2dm as well as sending the device
 * token to the server.
 */
public class RegistrationService extends IntentService {

  private static final String LOG_PREFIX = "RegistrationService";

  public static final String EXTRA_REGISTRATION_ID = "registration_id";

  private static final String EXTRA_RETRY_DELAY = "retry_delay";
  private static final int FIRST_RETRY_DELAY_MS = 5000;
  private static final int MAX_RETRY_DELAY = 600000;

  public RegistrationService() {
    super(LOG_PREFIX);
  }

  /** Gets an intent that registers for c2dm if not registered or handles the registration. */
  public static Intent getRegistrationIntent(Context context, String registrationId) {
    Intent intent;
    if (registrationId == null) {
      intent = new Intent("com.google.android.c2dm.intent.REGISTER");
      // The app extra is a PendingIntent that identifies this application to the C2DM service.
      intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
      // The sender extra names the account allowed to push messages to this app.
      intent.putExtra("sender", "push-sender@mail.example");
    }

    else {
      intent = new Intent(context, RegistrationService.class);
      intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
    }

    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // If c2dm registration failed then schedule a delayed registration request.
    String error = intent.getStringExtra("error");
    if (error != null) {
      Log.e(LOG_PREFIX, "Failed to register for c2dm: " + error);

      Intent registerIntent = getRegistrationIntent(this, null);
      // With request code 0 and FLAG_UPDATE_CURRENT, repeated failures reuse one pending
      // registration request, so only one retry alarm stays scheduled.
      PendingIntent pendingIntent = PendingIntent.getService(this, 0, registerIntent,
          PendingIntent.FLAG_UPDATE_CURRENT);

      SharedPreferences sp = getSharedPreferences(BlipMe.APP_PACKAGE,
          Context.MODE_PRIVATE);
      // The registration backoff lives in preferences because the retried REGISTER's response
      // comes back through C2DMReceiver in a new intent. The stored value is doubled before the
      // alarm is set, so this attempt waits the old delay: 5000, 10000, 20000 ms and so on, up to
      // 320000, then 600000 from then on.
      int delay = sp.getInt(BlipMe.SP_C2DM_REGISTRATION_BACKOFF, FIRST_RETRY_DELAY_MS);
      // Exponential back off
      sp.edit().putInt(BlipMe.SP_C2DM_REGISTRATION_BACKOFF, Math.min(delay * 2, MAX_RETRY_DELAY))
          .commit();

      // Retry this in the future
      getAlarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay,
          pendingIntent);

      return;
    }

    // If registration succeeded then send the id to the server.
    String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
    // Success clears the stored backoff, so a later registration failure starts again at 5
    // seconds.
    getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE)
      .edit().putString(BlipMe.SP_C2DM_REGISTRATION_ID, registrationId)
      .remove(BlipMe.SP_C2DM_REGISTRATION_BACKOFF).commit();

    RemoteResourceManager remoteManager = new RemoteResourceManager(this);
    boolean success = remoteManager.sendDeviceToken(registrationId);
    if (!success) {
      Log.e(LOG_PREFIX, "Failed to send device token.");

      // Schedule a retry
      int delay = intent.getIntExtra(EXTRA_RETRY_DELAY, FIRST_RETRY_DELAY_MS);
      Intent retryIntent = getRegistrationIntent(this, registrationId);
      retryIntent.putExtra(EXTRA_RETRY_DELAY, Math.min(delay * 2, MAX_RETRY_DELAY));
      // FLAG_CANCEL_CURRENT replaces any earlier pending upload retry, so the new delay extra is
      // the one delivered.
      PendingIntent pendingIntent = PendingIntent.getService(this, 0, retryIntent,
          PendingIntent.FLAG_CANCEL_CURRENT);

      getAlarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay,
          pendingIntent);
    }

    // The manager is closed after the upload attempt, whether or not it succeeded.
    remoteManager.close();
  }

  private AlarmManager getAlarmManager() {
    return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
  }
}
