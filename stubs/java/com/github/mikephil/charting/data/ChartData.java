// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): chart data held
// for the plain chart views. The data sets one chart shows.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class ChartData<T extends DataSet<?>> {

    private final List<T> dataSets;

    @SafeVarargs
    protected ChartData(T... dataSets) {
        this.dataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public List<T> getDataSets() {
        // Returns a read-only view here, where MPAndroidChart returns its live, modifiable list.
        return Collections.unmodifiableList(dataSets);
    }
}
