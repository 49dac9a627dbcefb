// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): a renderer, so
// the chart views are plain Views holding what they are given (data, description, x axis).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;

public abstract class Chart<T extends ChartData<?>> extends View {

    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private T data;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        // The data is only kept here, whereas MPAndroidChart's setData also sets up value
        // formatting, recomputes ranges and redraws the chart.
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }
}
