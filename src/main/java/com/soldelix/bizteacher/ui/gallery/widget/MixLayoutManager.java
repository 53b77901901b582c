/*
 * Lays out every adapter item in a single vertical column at its measured width from the left
 * edge, and scrolls by shifting the attached children. onLayoutChildren binds and places all items
 * at once and records the total content height. scrollVerticallyBy keeps scrollOffset between 0
 * and content height minus usable height.
 */
package com.soldelix.bizteacher.ui.gallery.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.winom.olog.Logger2;

public class MixLayoutManager extends RecyclerView.LayoutManager {
    private int scrollOffset = 0;
    private int contentHeight = 0;

    private int getUsableHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Clamp the scroll so the content stays within its bounds
        int scrollBy = dy;
        // Example: with content 1500, usable height 1000 and offset 400, dy 300 is cut to 100 and
        // dy -600 to -400. The returned value is the distance actually moved.
        if (this.scrollOffset + dy < 0) {
            scrollBy = -this.scrollOffset;
        } else if (this.scrollOffset + dy > this.contentHeight - getUsableHeight()) {
            scrollBy = (this.contentHeight - getUsableHeight()) - this.scrollOffset;
        }
        this.scrollOffset += scrollBy;
        offsetChildrenVertical(-scrollBy);
        return scrollBy;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        return new RecyclerView.LayoutParams(-1, -2);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Logger2.debug("MixLayoutManager", "onLayoutChildren");
        // All attached views are scrapped and every item is rebound on each pass, including items
        // off screen.
        detachAndScrapAttachedViews(recycler);
        int offsetY = 0;
        for (int i = 0; i < getItemCount(); i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int measuredWidth = getDecoratedMeasuredWidth(view);
            int measuredHeight = getDecoratedMeasuredHeight(view);
            // Example: heights 200 and 300 give tops 0 and 200, for 500 in total, each moved up by
            // the scroll offset.
            layoutDecorated(view, 0, offsetY - this.scrollOffset, measuredWidth, offsetY - this.scrollOffset + measuredHeight);
            offsetY += measuredHeight;
        }
        // Content shorter than the usable area counts as exactly the usable height, so the largest
        // offset is 0 and scrolling stays put.
        this.contentHeight = Math.max(offsetY, getUsableHeight());
        // An offset past the new largest one is pulled back to it.
        scrollVerticallyBy(0, recycler, state);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }
}
