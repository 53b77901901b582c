/*
 * The listener stays idle until startDragSelect arms it. While armed, it intercepts every touch so
 * the RecyclerView stops scrolling, maps the finger to an adapter position, and passes that
 * position to dragTo. dragTo compares the new range with the previous one and reports only the
 * difference. Up or cancel disarms it, so each drag needs a fresh startDragSelect.
 */
package app.events;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag selection over a RecyclerView: after startDragSelect(position), moving the finger reports
 * the positions that enter the range [start, finger] as selected and those that leave it as
 * deselected, each as an inclusive range. Lifting the finger ends the drag.
 */
public class DragSelectTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnDragSelectListener {
        void onDragSelect(int start, int end, boolean selected);
    }

    private OnDragSelectListener listener;
    private boolean active;
    /**
     * NO_POSITION in lastStart marks that no range has been reported yet in this drag.
     */
    private int start = RecyclerView.NO_POSITION;
    private int lastStart = RecyclerView.NO_POSITION;
    private int lastEnd = RecyclerView.NO_POSITION;

    public void setOnDragSelectListener(OnDragSelectListener listener) {
        this.listener = listener;
    }

    public void startDragSelect(int position) {
        active = true;
        start = position;
        lastStart = RecyclerView.NO_POSITION;
        lastEnd = RecyclerView.NO_POSITION;
    }

    public void stopDragSelection() {
        active = false;
        start = RecyclerView.NO_POSITION;
        lastStart = RecyclerView.NO_POSITION;
        lastEnd = RecyclerView.NO_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!active) {
            return false;
        }
        // The current event is handled here as well, so the item under the finger counts right
        // away.
        onTouchEvent(rv, e);
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!active) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
            // DOWN is handled like MOVE, so the item first touched is selected too.
            case MotionEvent.ACTION_DOWN:
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    int position = rv.getChildAdapterPosition(child);
                    // Touches over gaps or over items without an adapter position are ignored, and
                    // the last range is kept.
                    if (position != RecyclerView.NO_POSITION) {
                        dragTo(position);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDragSelection();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /** Reports only the change from the previous range; the first move reports the whole range. */
    void dragTo(int position) {
        if (listener == null || start == RecyclerView.NO_POSITION) {
            return;
        }
        // Example with start 5: a first move to 8 reports (5,8,true). A move back to 6 reports
        // (7,8,false). A move to 3 reports (3,4,true) and then (6,6,false).
        int newStart = Math.min(start, position);
        int newEnd = Math.max(start, position);
        if (lastStart == RecyclerView.NO_POSITION) {
            listener.onDragSelect(newStart, newEnd, true);
        } else {
            // Start and end edges are compared separately, because crossing start changes both
            // edges in one move.
            if (newStart < lastStart) {
                listener.onDragSelect(newStart, lastStart - 1, true);
            } else if (newStart > lastStart) {
                listener.onDragSelect(lastStart, newStart - 1, false);
            }
            if (newEnd > lastEnd) {
                listener.onDragSelect(lastEnd + 1, newEnd, true);
            } else if (newEnd < lastEnd) {
                listener.onDragSelect(newEnd + 1, lastEnd, false);
            }
        }
        lastStart = newStart;
        lastEnd = newEnd;
    }
}
