/*
 * Stand-in for MPAndroidChart's ILineDataSet (com.github.mikephil.charting.interfaces.datasets),
 * used by the tests and the start command, because no registry serves the chart library. Written
 * from the app's calls: the type of the sets a LineData holds. The read methods are what the
 * stand-in LineChart needs to draw a set and what tests need to read a chart back.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    boolean isVisible();

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();
}
