// Stand-in for Google Maps' BitmapDescriptor: a marker image; here only the hue of a default
// marker, which the plain map view draws as a coloured dot.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    float getHue() {
        return hue;
    }
}
