/*
 * Stand-in for MPAndroidChart's LimitLine (com.github.mikephil.charting.components), used by the
 * tests and the start command, because no registry serves the chart library. Written from the
 * app's calls: a labelled horizontal line at a y value, with a colour.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine {

    private final float limit;
    private final String label;
    private int lineColor = Color.RED;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public void setLineColor(int color) {
        this.lineColor = color;
    }

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    public int getLineColor() {
        return lineColor;
    }
}
