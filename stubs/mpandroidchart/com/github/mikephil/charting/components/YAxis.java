/*
 * Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting.components), used by the tests
 * and the start command, because no registry serves the chart library. Written from the app's
 * calls: it keeps its limit lines and its fixed range. getAxisMinimum/getAxisMaximum return the
 * value last set, or Float.NaN while none has been set (the chart then scales to the data).
 */
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class YAxis {

    private final List<LimitLine> limitLines = new ArrayList<>();
    private float axisMinimum = Float.NaN;
    private float axisMaximum = Float.NaN;

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.axisMaximum = max;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }
}
