/*
 * Touch listener for the rendered page view. On down and move it stops the parent from
 * intercepting, so drags stay on the view; any other action lets the parent intercept again.
 */
package com.soldelix.bizalbum.ui.multiEdit;

import android.view.MotionEvent;
import android.view.View;

final class InterceptTouchListener implements View.OnTouchListener {
    public static final InterceptTouchListener INSTANCE = new InterceptTouchListener();

    InterceptTouchListener() {
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case 0:
            case MotionEvent.ACTION_MOVE:
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            default:
                v.getParent().requestDisallowInterceptTouchEvent(false);
        }
        // Returning false leaves the event to the view's own handling.
        return false;
    }
}
