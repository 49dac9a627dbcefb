// Stand-in for the Places compat library's PlaceBufferResponse: the places a getPlaceById lookup
// found, in the order asked; release() frees the buffer (after which it is empty).
package com.google.android.libraries.places.compat;

import java.util.ArrayList;
import java.util.List;

public class PlaceBufferResponse {

    private List<Place> places;

    PlaceBufferResponse(List<Place> places) {
        this.places = new ArrayList<>(places);
    }

    public int getCount() {
        return places.size();
    }

    public Place get(int index) {
        return places.get(index);
    }

    public void release() {
        places = new ArrayList<>();
    }
}
