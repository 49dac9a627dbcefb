// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): chart data held
// for the plain chart views. A series of scatter points and their shape.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.charts.ScatterChart;

import java.util.List;

public class ScatterDataSet extends DataSet<Entry> {

    private ScatterChart.ScatterShape shape = ScatterChart.ScatterShape.SQUARE;

    public ScatterDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setScatterShape(ScatterChart.ScatterShape shape) {
        this.shape = shape;
    }
}
