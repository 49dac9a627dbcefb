// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): chart data held
// for the plain chart views. The series of one Scatter chart.
package com.github.mikephil.charting.data;

public class ScatterData extends ChartData<ScatterDataSet> {

    public ScatterData(ScatterDataSet... dataSets) {
        super(dataSets);
    }
}
