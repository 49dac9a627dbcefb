/*
 * Adds a hint row before the given items and colours the rows so the hint stands apart from real
 * choices. withHint builds the array in front of the items before ArrayAdapter gets it. getView
 * and getDropDownView both pass their rows through greyHint.
 */
package com.renraria.android3.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter whose first row is a hint, so the positions of the items start at 1. For the
 * month spinner of a date question, position 0 is "Month" and 1 to 12 are January to December.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

    public CustomSpinnerAdapter(Context context, String hint, String[] items) {
        // Twelve month names become thirteen rows, with the hint at position 0. A caller must take
        // 1 away from a position to get the item's index.
        super(context, android.R.layout.simple_spinner_item, withHint(hint, items));
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    private static String[] withHint(String hint, String[] items) {
        String[] all = new String[items.length + 1];
        all[0] = hint;
        // An empty items array gives a list with only the hint.
        System.arraycopy(items, 0, all, 1, items.length);
        return all;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast in greyHint holds because both android.R spinner layouts used here are single
        // TextViews.
        return greyHint(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return greyHint(position, super.getDropDownView(position, convertView, parent));
    }

    // The hint row is shown grey; rows are recycled, so every other row is set back to black.
    private View greyHint(int position, View view) {
        ((TextView) view).setTextColor(position == 0 ? Color.GRAY : Color.BLACK);
        return view;
    }
}
