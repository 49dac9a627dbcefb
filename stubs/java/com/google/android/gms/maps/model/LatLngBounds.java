// Stand-in for Google Maps' LatLngBounds: a latitude/longitude rectangle (it may cross the
// antimeridian), used to bias place predictions.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
            return false;
        }
        if (southwest.longitude <= northeast.longitude) {
            return southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
        }
        return southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
    }
}
