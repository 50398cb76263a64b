/*
 * Measures a vertical SlidingDrawer from its two children in a fixed order: the handle first, then
 * the content in whatever height the handle leaves, and the drawer reports the sum of the two as
 * its own height.
 */
package com.syrivan.skitudelibrary.TrackingActivities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/** A vertical SlidingDrawer whose height wraps its handle and content instead of filling the parent. */
public class WrappingSlidingDrawer extends SlidingDrawer {

    public WrappingSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The handle is measured first because its height sets the content's budget. With a 600 px
     * limit and a 100 px handle, the content gets AT_MOST 500 px; if it measures 320 px, the
     * drawer is 420 px tall. Width follows the parent only under EXACTLY; otherwise the wider
     * child decides it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        View handle = getHandle();
        View content = getContent();
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        // Math.max keeps the size from going negative when the handle alone is taller than the
        // limit; the content then gets AT_MOST 0.
        int contentHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - handle.getMeasuredHeight()), MeasureSpec.AT_MOST);
        content.measure(widthMeasureSpec, contentHeightSpec);
        int height = handle.getMeasuredHeight() + content.getMeasuredHeight();
        int width = Math.max(handle.getMeasuredWidth(), content.getMeasuredWidth());
        setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? widthSize : width, height);
    }
}
