/*
 * A ScrollView that leaves drags which are mostly horizontal to its children. It uses the point
 * saved on each down event as the reference for the move events that follow.
 */
package com.soldelix.bizalbum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public final class VerticalScrollView extends ScrollView {
    private float downX;
    private float downY;

    public VerticalScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Does not intercept moves that are more horizontal than vertical.
    @Override // android.widget.ScrollView, android.view.ViewGroup
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        int action = motionEvent.getAction();
        // Action 0 is ACTION_DOWN and 2 is ACTION_MOVE. E.g. down at (100,100) and a move to
        // (130,110) gives dx 30 > dy 10, so false is returned; equal moves still go to the
        // ScrollView.
        if (action != 0) {
            if (action == 2 && Math.abs(x - this.downX) > Math.abs(y - this.downY)) {
                return false;
            }
        } else {
            this.downX = x;
            this.downY = y;
        }
        // Down events also reach the superclass so it can track its own scroll gesture.
        return super.onInterceptTouchEvent(motionEvent);
    }
}
