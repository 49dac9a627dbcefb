// Part of the Places stand-in (no such class in the library): a DataBuffer over a list, shared by
// the stand-in's buffer responses; release() frees the buffer (after which it is empty).
package com.google.android.libraries.places.compat;

import android.os.Bundle;

import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ListDataBuffer<T> implements DataBuffer<T> {

    private List<T> items;
    private boolean closed;

    ListDataBuffer(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public Iterator<T> singleRefIterator() {
        // Each item here is its own object, whereas a Google single-ref iterator reuses one object
        // that each next() moves.
        return iterator();
    }

    @Override
    public Bundle getMetadata() {
        return null;
    }

    @Override
    public void release() {
        items = new ArrayList<>();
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
