/*
 * Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components), used by
 * the tests and the start command, because no registry serves the chart library. Written from the
 * app's calls: the chart's description text and whether it is shown.
 */
package com.github.mikephil.charting.components;

public class Description {

    private String text = "";
    private boolean enabled = true;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
