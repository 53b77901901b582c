package com.soldelix.bizgroup.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Sticky group headers for a vertical list. Items with the same header text form a group; the
 * first item of each group gets room above it for a header view built by the HeaderViewCreator,
 * and the header of the group at the top stays pinned until the next group pushes it up.
 */
public abstract class GroupHeaderDecoration extends RecyclerView.ItemDecoration {

    public interface HeaderViewCreator {
        View createHeaderView(int position);
    }

    private HeaderViewCreator headerViewCreator;

    /**
     * The group key of the item at this position.
     */
    public abstract String getHeaderText(int position);

    public void setHeaderViewCreator(HeaderViewCreator creator) {
        this.headerViewCreator = creator;
    }

    private boolean isFirstInGroup(int position) {
        return position == 0 || !TextUtils.equals(getHeaderText(position - 1), getHeaderText(position));
    }

    private View buildHeader(RecyclerView parent, int position) {
        View header = headerViewCreator.createHeaderView(position);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        header.measure(widthSpec, heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (headerViewCreator == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        if (isFirstInGroup(position)) {
            outRect.top = buildHeader(parent, position).getMeasuredHeight();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (headerViewCreator == null || parent.getAdapter() == null) {
            return;
        }
        int count = parent.getAdapter().getItemCount();
        int left = parent.getPaddingLeft();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            boolean pinned = i == 0;
            if (!pinned && !isFirstInGroup(position)) {
                continue;
            }
            View header = buildHeader(parent, position);
            int height = header.getMeasuredHeight();
            int top = pinned ? Math.max(parent.getPaddingTop(), child.getTop() - height) : child.getTop() - height;
            // The pinned header is pushed up by the header of the next group.
            if (pinned && position + 1 < count && isFirstInGroup(position + 1) && child.getBottom() < top + height) {
                top = child.getBottom() - height;
            }
            c.save();
            c.translate(left, top);
            header.draw(c);
            c.restore();
        }
    }
}
