// Stands in for MPAndroidChart's com.github.mikephil.charting.components.AxisBase.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    protected boolean drawLabels = true;
    protected float axisMaxValue = Float.NaN;

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    /**
     * Only kept here; MPAndroidChart limits the axis range with it.
     */
    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }
}
