/*
 * Drives drag selection across nested photo lists. A long press fixes an anchor position. Each
 * later move is resolved to the row and inner photo under the finger, and a change of photo is
 * reported to the DragListener with the anchor, the new position and the previous one. While a
 * drag is active, move events are consumed here and reach neither the children nor this list's own
 * scrolling. Up or cancel ends the drag and lets the event through.
 */
package com.soldelix.bizteacher.ui.gallery.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;

/**
 * Outer list of the gallery: rows hold ChildRecyclerViews of photos. Shows an empty view, scrolls
 * by offset for its children, and reports drag selection as (row position, photo index) pairs.
 */
public class ParentRecyclerView extends EmptyRecyclerView {

    /**
     * A photo place: position is the row in this list, index the photo inside that row's list.
     */
    public static class ScrollPosition {
        public int position;
        public int index;

        public ScrollPosition(int position, int index) {
            this.position = position;
            this.index = index;
        }

        /**
         * Positions are ordered by row first, then by index: (2,0) is after (1,5), and (1,3) is
         * after (1,2). Equal positions are not after each other.
         */
        public boolean isAfter(ScrollPosition other) {
            return position > other.position || (position == other.position && index > other.index);
        }

        public boolean isSameAs(ScrollPosition other) {
            return other != null && position == other.position && index == other.index;
        }
    }

    public interface DragListener {
        void onDragChanged(ScrollPosition fixed, ScrollPosition dragging, ScrollPosition oldPos);
    }

    private DragListener dragListener;
    private GestureDetector gestureDetector;
    private ScrollPosition fixedPosition;
    private ScrollPosition draggingPosition;

    public ParentRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ParentRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // Without a listener no drag starts, which keeps onDragChanged from being called
                // on null later. A press off any photo leaves fixedPosition null, so no drag
                // begins.
                if (dragListener != null) {
                    fixedPosition = findPosition(e.getX(), e.getY());
                    draggingPosition = fixedPosition;
                }
            }
        });
    }

    public void setupLayoutManager(Context context) {
        setLayoutManager(new LinearLayoutManager(context));
    }

    public void setDragListener(DragListener listener) {
        this.dragListener = listener;
    }

    public void stopScrolling() {
        stopScroll();
    }

    public void scrollByOffset(int dy) {
        scrollBy(0, dy);
    }

    /**
     * True when the row holding the given view has its top at or above this list's top, so the
     * row header is scrolled away.
     */
    public static boolean isHeaderCollapsed(View view) {
        View row = view;
        ViewParent parent = view.getParent();
        // This climbs to the direct child of the enclosing ParentRecyclerView, and that child's
        // top decides collapse. The result is false if no ParentRecyclerView encloses the view or
        // if a parent that is not a View is hit first.
        while (parent != null && !(parent instanceof ParentRecyclerView)) {
            if (!(parent instanceof View)) {
                return false;
            }
            row = (View) parent;
            parent = parent.getParent();
        }
        return parent != null && row.getTop() <= 0;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event reaches the detector first so it can time the long press; its return value
        // is ignored.
        gestureDetector.onTouchEvent(ev);
        if (fixedPosition != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    ScrollPosition pos = findPosition(ev.getX(), ev.getY());
                    if (pos != null && !pos.isSameAs(draggingPosition)) {
                        ScrollPosition old = draggingPosition;
                        draggingPosition = pos;
                        dragListener.onDragChanged(fixedPosition, pos, old);
                    }
                    // The move is consumed even when the photo did not change, so during a drag
                    // the list does not scroll and its children get no moves.
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    fixedPosition = null;
                    draggingPosition = null;
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The row under the point and the photo under it in the row's inner list; null off any photo.
     */
    private ScrollPosition findPosition(float x, float y) {
        View row = findChildViewUnder(x, y);
        if (row == null) {
            return null;
        }
        int position = getChildAdapterPosition(row);
        if (position == NO_POSITION) {
            return null;
        }
        RecyclerView inner = findInnerList(row, x - row.getLeft(), y - row.getTop());
        if (inner == null) {
            return null;
        }
        int[] rowLoc = new int[2];
        int[] innerLoc = new int[2];
        getLocationInWindow(rowLoc);
        inner.getLocationInWindow(innerLoc);
        // The point is in this list's coordinates; adding this list's window location and
        // subtracting the inner list's converts it. For example, point (100,300) with this list at
        // (0,200) and the inner list at (20,450) gives (80,50).
        View photo = inner.findChildViewUnder(x + rowLoc[0] - innerLoc[0], y + rowLoc[1] - innerLoc[1]);
        if (photo == null) {
            return null;
        }
        int index = inner.getChildAdapterPosition(photo);
        return index == NO_POSITION ? null : new ScrollPosition(position, index);
    }

    private static RecyclerView findInnerList(View view, float x, float y) {
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        // Children are checked last to first, so the topmost drawn child under the point wins.
        // Each level shifts the point into the child's coordinates before recursing.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != VISIBLE || x < child.getLeft() || x >= child.getRight()
                    || y < child.getTop() || y >= child.getBottom()) {
                continue;
            }
            if (child instanceof RecyclerView) {
                return (RecyclerView) child;
            }
            RecyclerView found = findInnerList(child, x - child.getLeft(), y - child.getTop());
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
