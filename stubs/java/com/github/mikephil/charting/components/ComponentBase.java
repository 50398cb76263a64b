// Stands in for MPAndroidChart's com.github.mikephil.charting.components.ComponentBase.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected boolean enabled = true;
    protected float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Stored as given; MPAndroidChart clamps it to 6–24 and converts dp.
     */
    public void setTextSize(float size) {
        textSize = size;
    }
}
