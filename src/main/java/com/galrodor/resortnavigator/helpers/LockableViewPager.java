package com.galrodor.resortnavigator.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping between pages can be switched off, for pages (such as maps) that
 * need the horizontal drags themselves. Pages can still be changed from code and from the tabs.
 */
public class LockableViewPager extends ViewPager {
    private boolean swipeable = true;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    public boolean isSwipeable() {
        return swipeable;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With swiping off, the pager neither handles touches itself nor calls the ViewPager code.
        return swipeable && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here lets a page's own drags, such as map panning, reach that page.
        return swipeable && super.onInterceptTouchEvent(ev);
    }
}
