// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): a renderer, so
// the chart views are plain Views holding what they are given.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean fitBars;

    /** Whether the x range is padded so the outer bars show whole. */
    public void setFitBars(boolean enabled) {
        // The value is only stored and nothing reads it, unlike MPAndroidChart, where fitting the
        // bars widens the x axis range by half a bar width.
        fitBars = enabled;
    }
}
