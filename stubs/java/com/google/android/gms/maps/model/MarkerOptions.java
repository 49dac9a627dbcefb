// Stand-in for Google Maps' MarkerOptions: what a marker is made from (GoogleMap.addMarker).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private boolean draggable;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latLng;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isDraggable() {
        return draggable;
    }

    /** The marker's hue: the icon's, or red for no icon. */
    public float getHue() {
        // Google Maps' MarkerOptions has no such getter; it returns the icon itself.
        return icon != null ? icon.getHue() : BitmapDescriptorFactory.HUE_RED;
    }
}
