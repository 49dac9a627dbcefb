// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): chart data held
// for the plain chart views. The bar series of a bar chart and the bars' width (in x units).
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {

    private float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }
}
