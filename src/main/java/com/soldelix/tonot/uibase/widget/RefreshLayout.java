/*
 * A SwipeRefreshLayout in the theme colour that does not start a pull-to-refresh during a sideways
 * drag. It records the x of each ACTION_DOWN. On a move that strays horizontally by more than the
 * touch slop plus 20dp, it declines to intercept, so the children keep the gesture.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.AppUtils;
import app.resource3.ColorIds;

public class RefreshLayout extends SwipeRefreshLayout {

    private float downX;

    private int touchSlop;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColorSchemeColors(AppUtils.getColor(ColorIds.theme_color));
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getX();
                // leave clearly horizontal drags to the children
                if (Math.abs(moveX - downX) > touchSlop + AppUtils.dpToPx(20)) {
                    return false;
                }
                break;
        }
        // Only the horizontal distance is checked; any move within the limit falls through to the
        // normal pull-to-refresh handling.
        return super.onInterceptTouchEvent(ev);
    }
}
