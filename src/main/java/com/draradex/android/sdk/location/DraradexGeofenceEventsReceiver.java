package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;

/**
 * Base for geofence receivers that take all events of one update in a single intent. Receivers
 * of other classes get one intent per geofence.
 */
public abstract class DraradexGeofenceEventsReceiver extends BroadcastReceiver {
}
