/*
 * A ViewPager whose swipe paging can be frozen through setCanScroll, starting unfrozen. While
 * frozen, both touch hooks return false before reaching the ViewPager handling. Any exception
 * thrown by that handling is logged and turned into false, so the touch counts as not handled.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.winom.olog.Logger2;

public class FreezableViewPager extends ViewPager {

    private boolean canScroll = true;

    public FreezableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // The && skips the ViewPager call entirely while frozen.
            return canScroll && super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            Logger2.error("FreezableViewPager", "onInterceptTouchEvent", e);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return canScroll && super.onTouchEvent(ev);
        } catch (Exception e) {
            Logger2.error("FreezableViewPager", "onTouchEvent", e);
        }
        return false;
    }

    public void setCanScroll(boolean isCanScroll) {
        canScroll = isCanScroll;
    }
}
