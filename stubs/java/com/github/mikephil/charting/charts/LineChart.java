// Stands in for MPAndroidChart's (2.x) com.github.mikephil.charting.charts.LineChart: draws each data set's entries
// as a line, x by entry index over the x labels, y between the lowest and highest value of all sets.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends Chart<LineData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LineData data = getData();
        if (data == null) return;
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        int last = Math.max(1, data.getXVals().size() - 1);
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getYVals()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
                last = Math.max(last, e.getXIndex());
            }
        }
        // The y scale runs from the lowest to the highest value and ignores the left axis
        // settings, which MPAndroidChart applies.
        float range = max > min ? max - min : 1, pad = padding();
        float width = getWidth() - 2 * pad, height = getHeight() - 2 * pad;
        for (LineDataSet set : data.getDataSets()) {
            Path line = new Path();
            boolean first = true;
            for (Entry e : set.getYVals()) {
                float x = pad + width * e.getXIndex() / last, y = pad + height * (1 - (e.getVal() - min) / range);
                if (first) line.moveTo(x, y);
                else line.lineTo(x, y);
                first = false;
            }
            // Only the line path is drawn; MPAndroidChart also marks each entry with a circle by
            // default.
            canvas.drawPath(line, stroke(set));
        }
    }
}
