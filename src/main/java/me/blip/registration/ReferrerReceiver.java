/*
 * Saves the install referrer delivered by the Play Store INSTALL_REFERRER broadcast into the app's
 * private preferences, where the first registration screen reads it and then removes it.
 */
package me.blip.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import me.blip.BlipMe;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        String action = receivedIntent.getAction();
        if (action.equals("com.android.vending.INSTALL_REFERRER")) {
            // Read the referrer and save it to the app's preferences.
            SharedPreferences prefs =
                    context.getSharedPreferences(BlipMe.APP_PACKAGE, Context.MODE_PRIVATE);

            SharedPreferences.Editor writablePrefs = prefs.edit();
            String referrer = receivedIntent.getStringExtra("referrer");
            // A missing or empty referrer writes nothing, leaving any value already saved.
            if (referrer != null && !referrer.equals("")) {
                writablePrefs.putString(BlipMe.SP_INSTALL_REFERRER_KEY, referrer);
                writablePrefs.commit();
            }
        }
    }

}
