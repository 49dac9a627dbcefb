// Stand-in for Google Play services' LocationCallback: receives the fixes asked for with
// FusedLocationProviderClient.requestLocationUpdates.
package com.google.android.gms.location;

/**
 * Has no onLocationAvailability callback as in Play services; only fixes arrive.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
