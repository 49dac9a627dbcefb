// Stand-in for the Places compat library's AutocompletePredictionBufferResponse: the predictions
// of one query, a DataBuffer (so DataBufferUtils.freezeAndClose works on it); release() frees the
// buffer (after which it is empty).
package com.google.android.libraries.places.compat;

import java.util.List;

public class AutocompletePredictionBufferResponse extends ListDataBuffer<AutocompletePrediction> {

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions) {
        super(predictions);
    }
}
