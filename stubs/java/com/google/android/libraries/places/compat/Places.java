// Stand-in for the Places SDK compatibility library (com.google.android.libraries.places.compat):
// the Places cloud service is not reachable. Places.getGeoDataClient gives a client over a small
// local place book (see GeoDataClient).
package com.google.android.libraries.places.compat;

import android.content.Context;

public final class Places {

    private Places() {
    }

    public static GeoDataClient getGeoDataClient(Context context) {
        return new GeoDataClient(context);
    }
}
