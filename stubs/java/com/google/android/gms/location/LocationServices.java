// Stand-in for Google Play services' LocationServices (play-services-location): the Play services
// app is a host program that is not here. Its clients work in-process over Android's own
// LocationManager (see FusedLocationProviderClient, GeofencingClient).
package com.google.android.gms.location;

import android.content.Context;

/**
 * Only the Context overloads are here, not the Activity ones.
 */
public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
