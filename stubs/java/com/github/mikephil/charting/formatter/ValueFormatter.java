// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): a renderer, so
// axis labels are never drawn; a formatter is held by its axis. Turns an axis value into a label.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    /**
     * Abstract here, while MPAndroidChart's returns String.valueOf(value) unless a subclass
     * overrides it.
     */
    public abstract String getFormattedValue(float value);
}
