/*
 * Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting.components), used by the tests
 * and the start command, because no registry serves the chart library. Written from the app's
 * calls: it keeps the formatter given for its labels (the stand-in chart draws no labels).
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class XAxis {

    private ValueFormatter valueFormatter;

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }
}
