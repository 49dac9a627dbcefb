// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): chart data held
// for the plain chart views. One bar: x and height.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
