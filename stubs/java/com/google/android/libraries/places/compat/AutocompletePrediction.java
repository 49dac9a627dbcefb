// Stand-in for the Places compat library's AutocompletePrediction: one place of the local place
// book matching a query. The texts are returned with the given style over the matched part.
package com.google.android.libraries.places.compat;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.data.Freezable;

public class AutocompletePrediction implements Freezable<AutocompletePrediction> {

    private final Place place;
    private final String query;

    AutocompletePrediction(Place place, String query) {
        this.place = place;
        this.query = query;
    }

    public String getPlaceId() {
        return place.getId();
    }

    /** The place's name. */
    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return styled(place.getName(), matchStyle);
    }

    /** The place's address. */
    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return styled(place.getAddress(), matchStyle);
    }

    /** Name and address, joined by ", ". */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        CharSequence address = place.getAddress();
        String full = address == null || address.length() == 0
                ? String.valueOf(place.getName()) : place.getName() + ", " + address;
        return styled(full, matchStyle);
    }

    private CharSequence styled(CharSequence text, CharacterStyle style) {
        if (text == null) {
            return "";
        }
        if (style == null || query == null || query.isEmpty()) {
            return text.toString();
        }
        SpannableString s = new SpannableString(text);
        // Only the first case-insensitive occurrence of the whole query is styled, whereas the
        // Places service marks each matched substring it reports.
        int at = text.toString().toLowerCase().indexOf(query.toLowerCase());
        if (at >= 0) {
            s.setSpan(CharacterStyle.wrap(style), at, at + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /** Predictions are immutable, so the frozen copy is the prediction itself. */
    @Override
    public AutocompletePrediction freeze() {
        return this;
    }

    @Override
    public boolean isDataValid() {
        // This is always true, even after the buffer that gave the prediction is released, unlike
        // a Google buffer item, which becomes invalid then.
        return true;
    }

    @Override
    public String toString() {
        return getFullText(null).toString();
    }
}
