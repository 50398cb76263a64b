// Stands in for MPAndroidChart's (2.x) com.github.mikephil.charting.data.DataSet and its line/radar bases.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class DataSet<T extends Entry> {
    protected final List<T> values;
    protected final String label;
    protected int color = 0xff8ceaff;
    protected boolean drawFilled;
    protected float lineWidth = 2.5f;
    protected float valueTextSize = 17f;
    protected boolean drawHorizontalHighlightIndicator = true;

    public DataSet(List<T> values, String label) {
        this.values = values;
        this.label = label;
    }

    public List<T> getYVals() {
        return values;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    /**
     * Stores the width as given, unlike MPAndroidChart, which clamps it to 0.2–10 and converts it
     * from dp to pixels.
     */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
        drawHorizontalHighlightIndicator = enabled;
    }
}
