// Stand-in for Google Maps' CameraUpdate: a camera move for GoogleMap.moveCamera (a target and a
// zoom level).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
