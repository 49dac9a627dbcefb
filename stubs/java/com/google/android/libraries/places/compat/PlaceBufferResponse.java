// Stand-in for the Places compat library's PlaceBufferResponse: the places a getPlaceById lookup
// found, in the order asked, as a DataBuffer; release() frees the buffer (after which it is empty).
package com.google.android.libraries.places.compat;

import android.os.Bundle;

import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlaceBufferResponse implements DataBuffer<Place> {

    private List<Place> places;
    private boolean closed;

    PlaceBufferResponse(List<Place> places) {
        this.places = new ArrayList<>(places);
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public Place get(int index) {
        return places.get(index);
    }

    @Override
    public Iterator<Place> iterator() {
        return places.iterator();
    }

    @Override
    public Iterator<Place> singleRefIterator() {
        return iterator();
    }

    @Override
    public Bundle getMetadata() {
        return null;
    }

    @Override
    public void release() {
        places = new ArrayList<>();
        closed = true;
    }

    @Override
    public void close() {
        release();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
