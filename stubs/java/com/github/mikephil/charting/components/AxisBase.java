// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): a renderer, so
// the chart parts only hold their settings. What x and y axes share: line colour, value
// formatter, and optional fixed minimum and maximum.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {

    private int axisLineColor = Color.GRAY;
    private ValueFormatter valueFormatter;
    private Float axisMinimum;
    private Float axisMaximum;

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /**
     * The minimum is only stored here; MPAndroidChart also marks it as custom and recomputes the
     * axis range.
     */
    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }
}
