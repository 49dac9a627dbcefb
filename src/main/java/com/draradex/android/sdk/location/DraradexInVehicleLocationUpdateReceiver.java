package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Causes {@link #onInVehicleLocationUpdate(Context, DraradexInVehicleLocation)} to be invoked on the main thread.
 * <p>
 *   Here is a sample implementation.
 * </p>
 * <pre>
 *   public class SampleInVehicleLocationUpdateReceiver extends DraradexInVehicleLocationUpdateReceiver {
 *
 *      &#64;Override
 *      protected void onInVehicleLocationUpdate(Context context, DraradexInVehicleLocation payload) {
 *      }
 *   }
 * </pre>
 */
public abstract class DraradexInVehicleLocationUpdateReceiver extends BroadcastReceiver {

    /**
     * Invoked on the main thread.
     *
     * @param context Context for information about the current environment.
     * @param payload Contains the location updates made while the user was in a vehicle.
     */
    protected abstract void onInVehicleLocationUpdate(Context context, DraradexInVehicleLocation payload);

    /**
     * Checks the intent for vehicle location updates and invokes
     * {@link #onInVehicleLocationUpdate(Context, DraradexInVehicleLocation)}.
     *
     * @param context Context for information about the current environment.
     * @param intent  The received intent that may contain vehicle location updates.
     */
    @Override
    public final void onReceive( Context context, Intent intent ) {

        try {
            // A null result means there was no location extra or parsing failed, and either way
            // the callback is not invoked.
            DraradexInVehicleLocation draradexInVehicleLocation = DraradexInVehicleLocation.fromIntent(intent);

            if (draradexInVehicleLocation != null) {
                onInVehicleLocationUpdate(context, draradexInVehicleLocation);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, null, e);
        }
    }

    static final String TAG = DraradexInVehicleLocationUpdateReceiver.class.getSimpleName();
}
