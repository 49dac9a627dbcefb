/*
 * Reacts to package-replaced broadcasts for this app by recreating the location API singleton, but
 * only when the boot-completed receiver component is explicitly enabled.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * App-level receiver for package replaced broadcasts.
 * <p>
 *     Recreates the {@link DraradexLocationProviderApi} instance if
 *     {@link DraradexLocationProviderApiBootCompletedReceiver} is enabled.
 * </p>
 */
public class DraradexLocationProviderApiPackageUpdatedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v(TAG, "onReceive");

        String action = null;

        if (intent != null) {
            action = intent.getAction();
        }

        String scheme = null;

        if (intent != null) {
            scheme = intent.getDataString();
        }

        String packageName = null;

        if (context != null) {
            packageName = context.getPackageName();
        }

        // Matches either the app-scoped replace action or any broadcast whose data string contains
        // this package name, such as "package:" followed by the name.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) ||
           (scheme != null && scheme.indexOf(packageName) != -1)) {

            ComponentName component = new ComponentName(context, DraradexLocationProviderApiBootCompletedReceiver.class);

            // Only an explicit enabled state counts; a component left in its default manifest
            // state does not trigger recreation.
            if (context.getPackageManager().getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                // The return value is discarded, since building the instance is all that is needed
                // here.
                DraradexLocationProviderApi.getInstance(context);
            }
        }
    }


    static final String TAG = DraradexLocationProviderApiPackageUpdatedReceiver.class.getName();
}
