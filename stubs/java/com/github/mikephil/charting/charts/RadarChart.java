// Stands in for MPAndroidChart's (2.x) com.github.mikephil.charting.charts.RadarChart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;

public class RadarChart extends Chart<RadarData> {
    private final YAxis yAxis = new YAxis();

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getYAxis() {
        return yAxis;
    }
}
