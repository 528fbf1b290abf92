/*
 * Stand-in for MPAndroidChart's ValueFormatter (com.github.mikephil.charting.formatter), used by
 * the tests and the start command, because no registry serves the chart library. Written from the
 * app's calls: turns an axis value into its label text.
 */
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    public abstract String getFormattedValue(float value);
}
