// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): chart data held
// for the plain chart views. A labelled series of entries with a colour; knows its x range.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DataSet<T extends Entry> {

    private final List<T> entries;
    private final String label;
    private int color = Color.rgb(140, 234, 255);
    private boolean drawValues = true;

    public DataSet(List<T> entries, String label) {
        // Copies the given list, where MPAndroidChart keeps the caller's own list, so later edits
        // to that list don't reach this set.
        this.entries = entries != null ? new ArrayList<>(entries) : new ArrayList<T>();
        this.label = label;
    }

    public List<T> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    public String getLabel() {
        return label;
    }

    public int getEntryCount() {
        return entries.size();
    }

    /** The smallest x; Float.MAX_VALUE for no entries. */
    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (T e : entries) {
            min = Math.min(min, e.getX());
        }
        return min;
    }

    /** The largest x; -Float.MAX_VALUE for no entries. */
    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (T e : entries) {
            max = Math.max(max, e.getX());
        }
        return max;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }
}
