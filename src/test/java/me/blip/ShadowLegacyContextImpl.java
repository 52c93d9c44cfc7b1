/*
 * Replaces Robolectric's service-intent check on ContextImpl, picked by class name because that
 * class is hidden. It takes effect only in tests whose Robolectric configuration loads this
 * shadow.
 */
package me.blip;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android's rule for implicit service intents: refused from apps that target Lollipop or later,
 * only logged for older targets such as this app's (C2DM's REGISTER intent). Robolectric refuses
 * them for every target.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowLegacyContextImpl extends ShadowContextImpl {
    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        // The target is read from the running application, so apps targeting 21 or later still get
        // the strict check.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        } else if (service.getComponent() == null && service.getPackage() == null) {
            Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
        }
    }
}
