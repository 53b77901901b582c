/*
 * Estimates how far a RecyclerView has scrolled, in pixels, for linear and staggered grid layouts,
 * and returns 0 for any other layout manager. Each getOffset call caches the height of the current
 * first visible item under its position, then sums the cached heights above it and subtracts that
 * item's top. Positions never seen as first visible count as 0, so the sum includes only rows that
 * were first visible at some call. clearHeightCache drops all cached heights.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class OffsetRecyclerView extends RecyclerView {

    /**
     * Scratch sum used inside one offset computation and reset to 0 before returning.
     */
    private int offsetSum;
    private SparseIntArray itemHeights = new SparseIntArray();

    public OffsetRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OffsetRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void clearHeightCache() {
        itemHeights.clear();
    }

    // Scroll offset estimated from the cached heights of the items above the first visible one.
    private int computeLinearOffset() {
        if (getLayoutManager() instanceof StaggeredGridLayoutManager) {
            return computeStaggeredOffset();
        } else if (!(getLayoutManager() instanceof LinearLayoutManager)) {
            return 0;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        int position = layoutManager.findFirstVisibleItemPosition();
        View firstVisibleItem = layoutManager.findViewByPosition(position);
        if (firstVisibleItem == null) {
            return 0;
        }
        int itemHeight = firstVisibleItem.getHeight();
        itemHeights.put(position, itemHeight);
        int itemTop = firstVisibleItem.getTop();
        for (int i = 0; i < position; i++) {
            offsetSum += itemHeights.get(i);
        }

        // For example, with cached heights of 100 and 80 for positions 0 and 1, and first visible
        // item 2 with a top of -30, the offset is 180 - (-30) = 210.
        int offset = offsetSum - itemTop;
        offsetSum = 0;
        return offset;
    }

    private int computeStaggeredOffset() {
        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager)getLayoutManager();
        int[] positions = new int[layoutManager.getSpanCount()];
        positions = layoutManager.findFirstVisibleItemPositions(positions);

        // Only the position reported for the first span is used and cached.
        View firstVisibleItem = layoutManager.findViewByPosition(positions[0]);
        if (firstVisibleItem == null) {
            return 0;
        }
        int itemHeight = firstVisibleItem.getHeight();
        itemHeights.put(positions[0], itemHeight);
        int itemTop = firstVisibleItem.getTop();
        for (int i = 0; i < positions[0]; i++) {
            offsetSum += itemHeights.get(i);
        }

        int offset = offsetSum - itemTop;
        offsetSum = 0;
        return offset;
    }

    public int getOffset() {
        return computeLinearOffset();
    }
}
