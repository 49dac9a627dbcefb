// Stand-in for the Places compat library's Place: a known place (id, name, address, position) of
// the local place book.
package com.google.android.libraries.places.compat;

import com.google.android.gms.common.data.Freezable;
import com.google.android.gms.maps.model.LatLng;

public final class Place implements Freezable<Place> {

    private final String id;
    private final CharSequence name;
    private final CharSequence address;
    private final LatLng latLng;

    Place(String id, CharSequence name, CharSequence address, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public String getId() {
        return id;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /** Places are immutable, so the frozen copy is the place itself. */
    @Override
    public Place freeze() {
        return this;
    }

    @Override
    public boolean isDataValid() {
        // This is always true, even after the buffer that gave the place is released, unlike a
        // Google buffer item.
        return true;
    }
}
