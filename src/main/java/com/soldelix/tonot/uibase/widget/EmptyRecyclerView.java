/*
 * Extends the offset-tracking list so that an optional empty view replaces it whenever the adapter
 * has no items, and reports which item a finger drags over. setAdapter moves a data observer onto
 * the new adapter, and that observer calls updateEmptyState on each change that can alter the item
 * count. setEmptyView and setAdapter also refresh the state at once, so the two can be called in
 * either order. Touch tracking runs in dispatchTouchEvent only while a move listener is set, and
 * it never consumes the event.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecyclerView extends OffsetRecyclerView {

    private View emptyView;
    private OnMoveListener onMoveListener = null;
    private float downX = 0;
    private float downY = 0;
    /**
     * Tracks whether adapterDataObserver is attached to the current adapter, so setAdapter only
     * unregisters what it registered.
     */
    private boolean observerRegistered = false;

    /**
     * Only whole changes, insertions and removals re-run updateEmptyState; range changes and moves
     * keep the item count the same and so leave visibility alone.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyState();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyState();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyState();
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows exactly one of the list and the empty view when both an adapter and an empty view
     * exist: 0 items hides the list and shows the empty view, and 3 items does the reverse.
     * Without either one, the list is forced visible and the empty view is not touched.
     */
    protected void updateEmptyState() {
        if (getAdapter() != null && emptyView != null) {
            if (getAdapter().getItemCount() == 0) {
                setVisibility(GONE);
                emptyView.setVisibility(VISIBLE);
            } else {
                emptyView.setVisibility(GONE);
                setVisibility(VISIBLE);
            }
        } else {
            setVisibility(VISIBLE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (onMoveListener != null) {
            final int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each MOVE that is at least 5 pixels from the DOWN point on both axes reports
                    // again, so one drag can report the same position many times. For example, a
                    // down at (10,10) and a move to (16,12) report nothing, because y moved only
                    // 2.
                    float x = ev.getX();
                    float y = ev.getY();
                    // only report once the finger has moved on both axes
                    if (Math.abs(x - downX) >= 5.0f && Math.abs(y - downY) >= 5.0f) {
                        View childView = findChildViewUnder(x, y);
                        if (childView != null) {
                            int position = getChildAdapterPosition(childView);
                            if (position != NO_POSITION) {
                                onMoveListener.onMove(childView, position);
                            }
                        }
                    }
                    break;
            }
        }

        // The event always goes on to RecyclerView, so scrolling and item clicks keep working
        // while the listener is notified.
        return super.dispatchTouchEvent(ev);
    }

    public View getEmptyView() {
        return emptyView;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer is released from the previous adapter; a null adapter registers nothing
        // and just reaches super.
        try {
            if (observerRegistered && getAdapter() != null) {
                // This unregisters from the previous adapter, which also guards against adding the
                // observer twice to the same adapter. Any exception is caught and printed.
                getAdapter().unregisterAdapterDataObserver(adapterDataObserver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        observerRegistered = false;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
            observerRegistered = true;
        }
        // This must run after the unregister step, because until this call getAdapter() still
        // returns the previous adapter.
        super.setAdapter(adapter);
        // Without an empty view the visibility is left as it is; setEmptyView performs the first
        // update later.
        if (emptyView != null) {
            updateEmptyState();
        }
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyState();
    }

    /**
     * A null listener turns off the move tracking in dispatchTouchEvent.
     */
    public void setOnMoveListener(OnMoveListener onReorderListener) {
        this.onMoveListener = onReorderListener;
    }

    public interface OnMoveListener {
        void onMove(View child, int position);
    }

}
