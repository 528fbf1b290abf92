/*
 * Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components), used by the
 * tests and the start command, because no registry serves the chart library. Written from the
 * app's calls: it keeps the custom entries last given and whether it is shown.
 */
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendForm {
        NONE,
        DEFAULT
    }

    private LegendEntry[] entries = new LegendEntry[0];
    private boolean enabled = true;

    public void setCustom(LegendEntry[] entries) {
        this.entries = entries;
    }

    public LegendEntry[] getEntries() {
        return entries;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
