// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served): a renderer, so
// the chart parts only hold their settings. The chart's description label.
package com.github.mikephil.charting.components;

/**
 * Holds no text or position, unlike MPAndroidChart's Description, whose default text is
 * "Description Label".
 */
public class Description extends ComponentBase {
}
