/*
 * ViewPager whose swiping can be switched off. While disabled, both touch handlers return false,
 * so drags neither move pages nor are taken from child views.
 */
package com.syrivan.skitudelibrary.WelcomeCoorp;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CoorpWelcomeViewPager extends ViewPager
{

    /**
     * Starts enabled; setPagingEnabled changes it.
     */
    private boolean swipePageChangeEnabled = true;

    public CoorpWelcomeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipePageChangeEnabled? super.onTouchEvent(ev): false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipePageChangeEnabled? super.onInterceptTouchEvent(ev): false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.swipePageChangeEnabled = enabled;
    }
}
