// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): chart data held
// for the plain chart views. A series of bars.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }
}
