// Stand-in for the Places compat library's PlaceBufferResponse: the places a getPlaceById lookup
// found, in the order asked, as a DataBuffer; release() frees the buffer (after which it is empty).
package com.google.android.libraries.places.compat;

import java.util.List;

public class PlaceBufferResponse extends ListDataBuffer<Place> {

    PlaceBufferResponse(List<Place> places) {
        super(places);
    }
}
