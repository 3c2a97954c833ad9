// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components), which is not
// served: whether the chart draws its data set's colour key.
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
