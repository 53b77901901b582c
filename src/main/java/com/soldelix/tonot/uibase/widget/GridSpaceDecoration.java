/*
 * Pads single-span cells of a GridLayoutManager with horizontal insets built from a 10dp unit;
 * cells spanning several columns, and views under other layout managers, get no inset from here.
 */
package com.soldelix.tonot.uibase.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

public class GridSpaceDecoration extends RecyclerView.ItemDecoration {
    private int spacing = AppUtils.dpToPx(10);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The type check lets this decoration sit on a list with another layout manager without a
        // ClassCastException.
        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            int spanSize = params.getSpanSize();
            if (spanSize == 1) {
                int index = params.getSpanIndex();

                // For span indexes 0, 1 and 2 each inset pair sums to 2*spacing (20dp left, 10+10,
                // 20dp right), so three columns keep equal widths. Other values get no inset.
                switch (index) {
                    case 0:
                        // Top and bottom stay 0 in every branch, so rows get no vertical gap from
                        // this decoration.
                        outRect.set(spacing * 2, 0, 0, 0);
                        break;
                    case 1:
                        outRect.set(spacing, 0, spacing, 0);
                        break;
                    case 2:
                        outRect.set(0, 0, spacing * 2, 0);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
