/*
 * Recycler view for tables that classifies each touch gesture as horizontal or vertical and
 * exposes that decision through VerticalScrollGate. An attached TableLayoutManager receives this
 * view as its scroll policy. If the adapter is a TableAdapter, the layout manager also receives
 * the adapter as its span lookup, whichever of the two is set first. After a gesture, a
 * scroll-state value of 0 makes the layout manager reset its pending layout.
 */
package com.soldelix.tonot.uibase.widget.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;

/**
 * 自定义RecyclerView
 *
 */

public class TableRecyclerView extends EmptyRecyclerView implements VerticalScrollGate {
    /**
     * -1 means the current gesture has no direction yet.
     */
    private int scrollDirection = -1; // 0水平 1垂直
    /**
     * Down point of the gesture; it is moved once, when the direction is decided.
     */
    private float prevX;
    private float prevY;
    private float currentX;
    private float currentY;

    /**
     * False from a down event until onScrollStateChanged next sees 0, so resetPendingLayout runs
     * at most once per gesture.
     */
    private boolean touchSettled = true;
    public TableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onScrollStateChanged(int totalItemCount) {
        super.onScrollStateChanged(totalItemCount);
        if (totalItemCount == 0 && !touchSettled) {
            touchSettled = true;
            // Without a TableLayoutManager the flag is still cleared.
            if(getLayoutManager() instanceof TableLayoutManager){
                ((TableLayoutManager) getLayoutManager()).resetPendingLayout();
            }
        }
    }

    @Override
    public boolean allowsVerticalScroll() {
        // Stays true while the direction is undecided and turns false only once a gesture is
        // classified horizontal, until the next down event.
        return scrollDirection != 0;
    }

    /**
     * 该方法用来判断是水平滚动还是垂直滚动。
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                prevX = event.getX();
                prevY = event.getY();
                // Each down event starts a new gesture and clears the previous direction.
                scrollDirection = -1;
                touchSettled = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // The direction is decided once per gesture; later moves skip this block.
                if (scrollDirection == -1) {
                    /*get deltaX and deltaY*/
                    currentX = event.getX();
                    currentY = event.getY();
                    float dx = currentX - prevX;
                    float dy = currentY - prevY;
                    /*get absolute value*/
                    float xDiff = Math.abs(dx);
                    float yDiff = Math.abs(dy);

                    float touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    // Moves under the scaled touch slop on both axes leave the gesture undecided.
                    if (xDiff < touchSlop && yDiff < touchSlop) {
                        break;
                    }

                    // The previous point stays at the down point until the direction is decided.
                    prevX = currentX;
                    prevY = currentY;

                    // Ties go vertical. With a slop of 24, dx 30 and dy -12 gives horizontal,
                    // while dx 30 and dy 30 gives vertical.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        scrollDirection = 0;
                    } else {
                        scrollDirection = 1;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Only the current point is reset; the next down event reassigns the previous
                // point.
                currentX = -1;
                currentY = -1;
                break;
        }
        // Tracking never consumes the event; the superclass alone decides interception.
        return super.onInterceptTouchEvent(event);
    }

    /**
     * 根据adapter实现情况
     * 设置好SpanLookup
     * @param adapter
     */
    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);

        // Covers the case where the layout manager was set first; setLayoutManager covers the
        // opposite order.
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof TableLayoutManager
                && getAdapter() instanceof TableAdapter) {
            ((TableLayoutManager) layoutManager).setSpanLookup((TableAdapter) adapter);
        }
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        boolean changeSpanLookup = layout instanceof TableLayoutManager;
        if (changeSpanLookup) {
            ((TableLayoutManager) layout).setScrollPolicy(this);
        }

        if (getAdapter() instanceof TableAdapter && changeSpanLookup) {
            ((TableLayoutManager) layout).setSpanLookup((TableAdapter) getAdapter());
        }
    }
}
