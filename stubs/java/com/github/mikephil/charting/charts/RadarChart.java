// Stands in for MPAndroidChart's (2.x) com.github.mikephil.charting.charts.RadarChart: draws each data set as a
// polygon around the centre, one axis per x label, the highest value of all sets at the edge.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;

public class RadarChart extends Chart<RadarData> {
    private final YAxis yAxis = new YAxis();

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getYAxis() {
        return yAxis;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RadarData data = getData();
        if (data == null) return;
        float max = 0;
        int axes = data.getXVals().size();
        for (RadarDataSet set : data.getDataSets()) {
            for (Entry e : set.getYVals()) {
                max = Math.max(max, e.getVal());
                axes = Math.max(axes, e.getXIndex() + 1);
            }
        }
        if (max <= 0) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy) - padding();
        for (RadarDataSet set : data.getDataSets()) {
            Path polygon = new Path();
            boolean first = true;
            for (Entry e : set.getYVals()) {
                double angle = 2 * Math.PI * e.getXIndex() / axes - Math.PI / 2;
                float r = radius * e.getVal() / max;
                float x = cx + (float) (r * Math.cos(angle)), y = cy + (float) (r * Math.sin(angle));
                if (first) polygon.moveTo(x, y);
                else polygon.lineTo(x, y);
                first = false;
            }
            polygon.close();
            Paint paint = stroke(set);
            if (set.isDrawFilledEnabled()) {
                Paint fill = new Paint(paint);
                fill.setStyle(Paint.Style.FILL);
                fill.setAlpha(85);
                canvas.drawPath(polygon, fill);
            }
            // Only the polygons are drawn; MPAndroidChart by default also draws a web of spokes
            // and rings beneath them.
            canvas.drawPath(polygon, paint);
        }
    }
}
