/*
 * Turns the swipe paging of a ViewPager on or off. While canScroll is false, both touch hooks
 * return false, so the pager neither takes touches from its pages nor scrolls. canScroll starts
 * false, so paging stays off until setCanScroll(true) is called.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class EnablableViewPager extends ViewPager {

    private boolean canScroll;

    public EnablableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(!canScroll){
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!canScroll){
            return false;
        }
        return super.onTouchEvent(ev);
    }

    public void setCanScroll(boolean isCanScroll) {
        canScroll = isCanScroll;
    }

}
