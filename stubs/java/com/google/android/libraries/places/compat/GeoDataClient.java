// Stand-in for the Places compat library's GeoDataClient: no Places cloud service. Lookups go to
// a local place book kept per application, which a host or test fills with addPlace. A query
// predicts the places whose name or address contains it (case-insensitive), names matching first,
// places inside the given bounds before the rest; getPlaceById finds places by id.
package com.google.android.libraries.places.compat;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public class GeoDataClient {

    /** The status code the Places service gives for an unknown place id. */
    static final int NOT_FOUND = 9012;
    /** At most this many predictions a query, as the service gives. */
    static final int MAX_PREDICTIONS = 5;

    private static final Map<Context, Map<String, Place>> books = new WeakHashMap<>();

    private final Map<String, Place> book;

    GeoDataClient(Context context) {
        Context app = context.getApplicationContext();
        Context key = app != null ? app : context;
        synchronized (books) {
            Map<String, Place> b = books.get(key);
            if (b == null) {
                b = new LinkedHashMap<>();
                books.put(key, b);
            }
            book = b;
        }
    }

    /** Adds (or replaces, by id) a place of the local place book. */
    public void addPlace(String id, CharSequence name, CharSequence address, LatLng latLng) {
        synchronized (book) {
            book.put(id, new Place(id, name, address, latLng));
        }
    }

    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        List<Place> found = new ArrayList<>();
        synchronized (book) {
            for (String id : placeIds) {
                Place p = book.get(id);
                if (p == null) {
                    return Tasks.forException(new ApiException(new Status(NOT_FOUND, "NOT_FOUND: " + id)));
                }
                found.add(p);
            }
        }
        return Tasks.forResult(new PlaceBufferResponse(found));
    }

    /**
     * The filter is ignored, while the Places service would restrict predictions by place type.
     */
    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(String query, final LatLngBounds bounds, AutocompleteFilter filter) {
        final String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Place> matches = new ArrayList<>();
        if (!q.isEmpty()) {
            synchronized (book) {
                for (Place p : book.values()) {
                    if (contains(p.getName(), q) || contains(p.getAddress(), q)) {
                        matches.add(p);
                    }
                }
            }
        }
        Collections.sort(matches, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Integer.compare(rank(a), rank(b));
            }

            private int rank(Place p) {
                int r = contains(p.getName(), q) ? 0 : 2;
                if (bounds != null && p.getLatLng() != null && !bounds.contains(p.getLatLng())) {
                    r += 1;
                }
                return r;
            }
        });
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Place p : matches.subList(0, Math.min(MAX_PREDICTIONS, matches.size()))) {
            predictions.add(new AutocompletePrediction(p, q));
        }
        return Tasks.forResult(new AutocompletePredictionBufferResponse(predictions));
    }

    private static boolean contains(CharSequence text, String lowerQuery) {
        return text != null && text.toString().toLowerCase(Locale.ROOT).contains(lowerQuery);
    }
}
