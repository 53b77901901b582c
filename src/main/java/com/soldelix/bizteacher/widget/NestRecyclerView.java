/*
 * RecyclerView that sits inside a parent which may also handle vertical drags, and decides on each
 * move whether the parent may take the gesture. At touch-down it blocks the parent from
 * intercepting; on each move it checks, through GridLayoutManager, whether the list shows its last
 * item and the finger moved up, or shows its first item and the finger moved down. In either case
 * it releases the parent and drops the event. lastTouchY carries the previous finger position
 * between moves and advances only on moves the list keeps.
 */
package com.soldelix.bizteacher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class NestRecyclerView extends RecyclerView {
    /**
     * Refreshed only when the layout manager is a GridLayoutManager; otherwise it keeps its old
     * value, starting at 0, as does firstVisiblePos.
     */
    private int lastVisiblePos;
    private boolean interceptDown = false;
    private boolean interceptUp = false;
    private float lastTouchY = 0.0f;
    private int firstVisiblePos;

    public NestRecyclerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Both flags are reset first, so each call sets at most one and a flag from an earlier move
     * never carries over.
     */
    private void updateInterceptState(float y) {
        this.interceptDown = false;
        this.interceptUp = false;
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            this.lastVisiblePos = gridLayoutManager.findLastVisibleItemPosition();
            this.firstVisiblePos = gridLayoutManager.findFirstVisibleItemPosition();
        }
        int childCount = layoutManager.getChildCount();
        int itemCount = layoutManager.getItemCount();
        // With no children laid out, both flags stay false and the list keeps the gesture.
        if (childCount > 0) {
            // interceptUp: the last visible item is the last item, the list can scroll up, and
            // the finger moved up.
            if (this.lastVisiblePos == itemCount - 1) {
                if (canScrollVertically(-1) && y < this.lastTouchY) {
                    this.interceptUp = true;
                    return;
                }
                return;
            } else if (this.firstVisiblePos == 0 && canScrollVertically(1) && y > this.lastTouchY) {
                this.interceptDown = true;
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.lastTouchY = motionEvent.getY();
                // Blocking the parent at touch-down keeps it from intercepting before the first
                // move is checked.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                // The block is lifted when the gesture ends, and likewise on cancel below.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_MOVE:
                float y = motionEvent.getY();
                updateInterceptState(y);
                // Returning false without calling super leaves the move unhandled so the parent
                // can intercept later events; lastTouchY is not updated, so the next move is
                // compared with the last position the list kept.
                if (this.interceptUp || this.interceptDown) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                this.lastTouchY = y;
                break;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // The event goes through the normal view-group dispatch, so children receive it.
        return super.dispatchTouchEvent(motionEvent);
    }

    public NestRecyclerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }
}
