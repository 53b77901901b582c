package com.soldelix.tonot.uibase.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridDividerDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private Paint dividerPaint;

    public GridDividerDecoration(int spacing) {
        this(spacing, 0);
    }

    /**
     * A color of 0 is fully transparent, so the one-argument constructor leaves only empty
     * spacing.
     */
    public GridDividerDecoration(int spacing, int dividerColor) {
        this.spacing = spacing;
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStyle(Paint.Style.FILL);
    }

    private void drawDividers(Canvas c, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        int spanCount = getSpanCount(parent);
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) child.getLayoutParams();
            int left = child.getLeft();
            int right = child.getRight();
            // The bottom strip starts below the bottom margin, is spacing px tall and as wide as
            // the child.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + spacing;
            if (dividerPaint != null) {
                c.drawRect(left, top, right, bottom, dividerPaint);
            }
            if (params.getSpanIndex() != spanCount - 1) {
                // 画右边
                top = child.getTop();
                // The right strip reaches spacing below the child so it meets the bottom strip at
                // the corner.
                bottom = child.getBottom() + spacing;
                left = child.getRight() + params.rightMargin;
                right = left + spacing;
                if (dividerPaint != null) {
                    c.drawRect(left, top, right, bottom, dividerPaint);
                }
            }

        }
    }

    /**
     * Determines the number of spans for the given RecylerView.
     *
     * @param parent The RecyclerView whose layout is being customized.
     * @return the span count of this RecyclerView's LayoutManager.
     */
    private int getSpanCount(RecyclerView parent) {
        // The layout manager must be a GridLayoutManager, otherwise this cast throws
        // ClassCastException.
        return ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int spanCount = getSpanCount(parent);
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        // Uses the same test as drawDividers. When getSpanIndex() differs from spanCount - 1, outRect gets
        // spacing on the right and bottom; otherwise only the bottom, so the insets match the
        // drawn strips.
        if (params.getSpanIndex() != spanCount - 1) {
            outRect.set(0, 0, spacing, spacing);
        } else {
            outRect.set(0, 0, 0, spacing);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        drawDividers(c, parent);
    }
}
