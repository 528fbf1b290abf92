/*
 * Stand-in for MPAndroidChart's Highlight (com.github.mikephil.charting.highlight), used by the
 * tests and the start command, because no registry serves the chart library. The app only names
 * it in MarkerView.refreshContent(Entry, Highlight); the stand-in chart has no touch selection,
 * so it carries nothing.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
}
