// Stand-in for Google Maps' BitmapDescriptorFactory: makes default-marker descriptors of a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0.0f;

    private BitmapDescriptorFactory() {
    }

    /** A default marker of the given hue, 0 <= hue < 360. */
    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0 || hue >= 360) {
            throw new IllegalArgumentException("hue must be in [0, 360): " + hue);
        }
        // This works without maps initialization, unlike Google Maps, whose factory throws until
        // the maps library is initialized.
        return new BitmapDescriptor(hue);
    }
}
