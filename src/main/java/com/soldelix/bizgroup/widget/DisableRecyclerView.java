/*
 * Makes a RecyclerView that never receives touches: every touch dispatch reports unhandled, so
 * neither children nor scrolling get events.
 */
package com.soldelix.bizgroup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class DisableRecyclerView extends RecyclerView {
    public DisableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 若不需要recyclerView的事件,则直接返回false,反之则反
        return false;
    }
}
