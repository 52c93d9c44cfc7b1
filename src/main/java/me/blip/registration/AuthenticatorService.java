/*
 * Bound service that exposes Authenticator to the system. onCreate builds it with this service as
 * its context, and onBind returns its binder, which relies on the lifecycle calling onCreate
 * before onBind.
 */
package me.blip.registration;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the account authenticator's binder to the AccountManager.
 */
public class AuthenticatorService extends Service {
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
