// Stand-in for the Places compat library's AutocompletePredictionBufferResponse: the predictions
// of one query, iterable; release() frees the buffer (after which it is empty).
package com.google.android.libraries.places.compat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBufferResponse implements Iterable<AutocompletePrediction> {

    private List<AutocompletePrediction> predictions;

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions) {
        this.predictions = new ArrayList<>(predictions);
    }

    public int getCount() {
        return predictions.size();
    }

    public AutocompletePrediction get(int index) {
        return predictions.get(index);
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    public void release() {
        predictions = new ArrayList<>();
    }
}
