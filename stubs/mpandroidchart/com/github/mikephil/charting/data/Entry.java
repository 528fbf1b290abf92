/*
 * Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting.data), used by the tests and
 * the start command, because no registry serves the chart library. Written from the app's calls:
 * one chart point with an x and a y value.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
