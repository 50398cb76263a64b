// Stands in for MPAndroidChart's (2.x) com.github.mikephil.charting.charts.Chart: a plain view that keeps its data
// and draws its data sets (each chart type in its onDraw); no axes, labels, legend, animation or touch.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;

public abstract class Chart<T extends ChartData<?>> extends View {
    private final Legend legend = new Legend();
    private T data;
    private String description = "Description";
    private boolean touchEnabled = true;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** Space kept free around the drawing, in pixels. */
    protected float padding() {
        return 4 * getResources().getDisplayMetrics().density;
    }

    /** The paint of a data set's line, in its colour and width. */
    protected Paint stroke(DataSet<?> set) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
        return paint;
    }
}
