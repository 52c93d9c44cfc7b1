/*
 * Receives C2DM broadcasts and routes them by action. Registration responses are forwarded to
 * RegistrationService, and pushed messages are routed by the prefix of their collapse_key. A
 * "messages" key triggers a sync, a "contacts:<uid>" key shows a drip notification for that
 * contact, and a "custom" key shows a text notification whose activity extras arrive as
 * URL-encoded JSON. Each handler builds its own StatusBarNotifier from the broadcast context.
 */
package me.blip.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import me.blip.StatusBarNotifier;
import me.blip.Utils;
import me.blip.store.ContactResource;
import me.blip.sync.SyncService;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMReceiver extends BroadcastReceiver {

  private static final String LOG_PREFIX = "C2DMReceiver";

  // Whenever a c2dm message is received, we may decide to show a notification
  private static final String C2DM_INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
  private static final String C2DM_INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction().equals(C2DM_INTENT_REGISTRATION)) {
      Log.d(LOG_PREFIX, "Received c2dm registration response");
      handleRegistration(context, intent);
    }
    else if (intent.getAction().equals(C2DM_INTENT_RECEIVE)) {
      String type = intent.getStringExtra("collapse_key");
      Log.d(LOG_PREFIX, "Received c2dm message: " + type);
      if (type.startsWith("messages")) {
        handleMessage(context, intent);
      }
      else if (type.startsWith("contacts") && !type.equals("contacts")) {
        handleDrip(context, intent);
      }
      else if (type.startsWith("custom")) {
        handleCustomMessage(context, intent);
      }
      else
        Log.e(LOG_PREFIX, "Unknown c2dm collapse key: " + type);
    }
  }

  /**
   * The push only signals that new data exists; the messages are fetched through SyncService
   * rather than read from this intent.
   */
  private void handleMessage(Context context, Intent intent) {
    // Kick off a sync with the service
    SyncService.scheduleSync(context, 0);
  }

  // Shows a drip notification for the given intent (c2dm notification).
  private void handleDrip(Context context, Intent intent) {
    // The name arrives URL-encoded and is decoded before display.
    String contactName = Uri.decode(intent.getStringExtra("name"));
    // The uid is the text after the first colon of the collapse key, so "contacts:42" gives "42".
    String contactUid = intent.getStringExtra("collapse_key").split(":")[1];

    StatusBarNotifier notif = new StatusBarNotifier(context);
    // Only the name and uid are filled in; every other field is null.
    ContactResource contact = new ContactResource(contactName, null, null, null,
        contactUid, null, null);
    notif.showNotification(contact);
  }

  private void handleCustomMessage(Context context, Intent intent) {
    String text = Uri.decode(intent.getStringExtra("text"));
    String type = intent.getStringExtra("type");

    // Deserialize extras using json.
    Bundle extras = null;
    // Without an extras field the notification still shows, with null extras.
    if (intent.hasExtra("extras")) {
      try {
        // The extras arrive as URL-encoded JSON. A parse failure drops the whole notification
        // rather than showing it without extras.
        JSONObject extrasJSON = new JSONObject(Uri.decode(intent.getStringExtra("extras")));
        extras = Utils.jsonToBundle(extrasJSON);
      } catch (JSONException e) {
        Log.e(LOG_PREFIX, "Unable to parse extras from c2dm message: " + e);
        return;
      }
    }

    StatusBarNotifier notif = new StatusBarNotifier(context);
    notif.showNotification(text, type, extras);
  }

  private void handleRegistration(Context context, Intent intent) {
    Intent startService = new Intent(context, RegistrationService.class);
    startService.putExtra(RegistrationService.EXTRA_REGISTRATION_ID, intent.getStringExtra("registration_id"));
    // The error extra is forwarded so that RegistrationService can schedule a registration retry;
    // when registration succeeded it is null.
    startService.putExtra("error", intent.getStringExtra("error"));
    context.startService(startService);
  }
}
