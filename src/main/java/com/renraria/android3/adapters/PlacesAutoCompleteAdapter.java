/*
 * Shows Places autocomplete predictions in a search box. The Filter runs performFiltering on a
 * worker thread, where getAutocomplete blocks on the Places Task and copies the result buffer into
 * a plain list. publishResults then swaps resultList on the UI thread and notifies the view.
 * getCount and getItem read resultList instead of ArrayAdapter's own storage.
 */
package com.renraria.android3.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse;
import com.google.android.libraries.places.compat.GeoDataClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Place suggestions for the geolocation question's search box. Each typed query asks the Places
 * client for predictions (within the bounds and filter, when given); a row shows the place's name
 * over its address, the matched part in bold.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    private static final String TAG = "PlacesAutoComplete";
    /**
     * One shared span; getPrimaryText and getSecondaryText apply it to the ranges that match the
     * query.
     */
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    private final GeoDataClient geoDataClient;
    private final LatLngBounds bounds;
    private final AutocompleteFilter placeFilter;
    /**
     * Replaced whole in publishResults and never changed in place; it starts empty, so the count
     * is 0 before the first query.
     */
    private List<AutocompletePrediction> resultList = new ArrayList<>();

    public PlacesAutoCompleteAdapter(Context context, GeoDataClient geoDataClient, LatLngBounds bounds, AutocompleteFilter filter) {
        // The two-line layout provides text1 and text2; text1 is named as the field ArrayAdapter
        // fills, and getView overwrites it.
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        this.geoDataClient = geoDataClient;
        this.bounds = bounds;
        this.placeFilter = filter;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and fills text1 from the overridden getItem;
        // both texts are then replaced with styled versions.
        View row = super.getView(position, convertView, parent);
        AutocompletePrediction item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getPrimaryText(STYLE_BOLD));
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getSecondaryText(STYLE_BOLD));
        return row;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call, and each one reads and writes the adapter's single
        // resultList.
        return new Filter() {
            // Runs on the filter's worker thread, so waiting for the lookup here is allowed.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint, as when the text is cleared, leaves count at 0 and so clears
                // the list.
                List<AutocompletePrediction> predictions = constraint == null ? null : getAutocomplete(constraint);
                if (predictions != null) {
                    results.values = predictions;
                    results.count = predictions.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A failed lookup and a query with no matches are both handled here: they clear
                // the list and invalidate the view.
                if (results != null && results.count > 0) {
                    resultList = (List<AutocompletePrediction>) results.values;
                    notifyDataSetChanged();
                } else {
                    resultList = new ArrayList<>();
                    notifyDataSetInvalidated();
                }
            }

            // The text put in the search box when a suggestion is chosen.
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof AutocompletePrediction) {
                    // Passing null applies no style, so the box gets plain text.
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                }
                return super.convertResultToString(resultValue);
            }
        };
    }

    /**
     * Asks for the predictions of one query and waits up to a minute; null when the lookup fails.
     */
    private List<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        // The bounds and filter are passed as given, including when they are null.
        Task<AutocompletePredictionBufferResponse> results =
                geoDataClient.getAutocompletePredictions(constraint.toString(), bounds, placeFilter);
        try {
            // a lookup that has already finished needs no wait
            if (!results.isComplete()) {
                // Tasks.await throws on a timeout, on a failed task or on interruption, and all of
                // these are caught below.
                Tasks.await(results, 60, TimeUnit.SECONDS);
            }
            // Frozen copies stay valid after the buffer is released.
            return DataBufferUtils.freezeAndClose(results.getResult());
        } catch (Exception e) {
            Log.e(TAG, "Place predictions failed for " + constraint, e);
            // A null result makes performFiltering return a count of 0, which clears the
            // suggestions.
            return null;
        }
    }
}
