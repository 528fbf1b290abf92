/*
 * Stand-in for MPAndroidChart's MPPointF (com.github.mikephil.charting.utils), used by the tests
 * and the start command, because no registry serves the chart library. Written from the app's
 * calls: the x/y offset a MarkerView returns from getOffset().
 */
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
