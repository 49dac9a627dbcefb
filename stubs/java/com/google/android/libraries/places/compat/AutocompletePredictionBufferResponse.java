// Stand-in for the Places compat library's AutocompletePredictionBufferResponse: the predictions
// of one query, a DataBuffer (so DataBufferUtils.freezeAndClose works on it); release() frees the
// buffer (after which it is empty).
package com.google.android.libraries.places.compat;

import android.os.Bundle;

import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBufferResponse implements DataBuffer<AutocompletePrediction> {

    private List<AutocompletePrediction> predictions;
    private boolean closed;

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions) {
        this.predictions = new ArrayList<>(predictions);
    }

    @Override
    public int getCount() {
        return predictions.size();
    }

    @Override
    public AutocompletePrediction get(int index) {
        return predictions.get(index);
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    @Override
    public Iterator<AutocompletePrediction> singleRefIterator() {
        return iterator();
    }

    @Override
    public Bundle getMetadata() {
        return null;
    }

    @Override
    public void release() {
        predictions = new ArrayList<>();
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
