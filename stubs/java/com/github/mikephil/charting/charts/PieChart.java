// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): a renderer, so
// the chart views are plain Views holding what they are given.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {

    private int entryLabelColor = Color.WHITE;
    private boolean drawEntryLabels = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The colour is only stored and never drawn, unlike MPAndroidChart, which paints the entry
     * labels with it.
     */
    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }
}
