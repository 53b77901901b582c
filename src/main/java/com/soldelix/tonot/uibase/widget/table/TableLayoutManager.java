/*
 * Lays out RecyclerView items as cells of a grid and scrolls it along one axis at a time. A
 * SpanLookup maps adapter positions to row/column pairs and back, and a VerticalScrollGate picks
 * the axis. A scroll call sets the orientation, refreshes cell sizes through computeOffsets, then
 * hands off to scrollBy. scrollBy prepares layoutState with updateLayoutState, runs fillLayout,
 * shifts the children and moves the origin in bounds through updateAnchor. onLayoutChildren
 * detaches every view, picks an anchor and fills forward, backward and forward again, then closes
 * edge gaps with fillAfter and fillBefore. setSpanLookup and setScrollPolicy must run before any
 * layout or scroll, since lookup and scrollPolicy are used without null checks.
 */
package com.soldelix.tonot.uibase.widget.table;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.OrientationHelper;

import java.util.HashMap;
import java.util.List;

/**
 * 表格布局
 */
public class TableLayoutManager extends RecyclerView.LayoutManager {
    /**
     * Both helpers are bound to this manager and measure decorated children along x and y.
     * horizontalHelper also supplies the padding edges used by onLayoutChildren in either
     * orientation.
     */
    private OrientationHelper horizontalHelper = OrientationHelper.createHorizontalHelper(this);
    private OrientationHelper verticalHelper = OrientationHelper.createVerticalHelper(this);

    /**
     * Created lazily by ensureLayoutState. It is the working cursor shared by the setup, fill and
     * recycle methods during one pass.
     */
    private LayoutState layoutState;
    HashMap<String, Integer[]> cellPositions;

    /**
     * Each array holds count + 2 entries: entry 0 is the start line, entries 1..count are
     * cumulative cell ends, and the last entry is the line after the content or 0.
     */
    private int[] columnOffsets;
    private int[] rowOffsets;

    /**
     * One cell's size along the axis being stepped. It is a rounded-up quotient: rowHeight is
     * derived from width / columnCount and columnWidth from height / rowCount.
     */
    private int columnWidth;
    private int rowHeight;

    /**
     * Size modulo count; a non-zero value means each derived cell was rounded up by one pixel.
     */
    private int columnRemainder;
    private int rowRemainder;

    /**
     * Either fixed, when the matching flag bit is set, or derived as the offsets array length
     * minus 2.
     */
    private int columnCount;
    private int rowCount;

    /**
     * Bit 1 keeps columnCount fixed and derives cell sizes from it; bit 0x10 does the same for
     * rowCount. When a bit is clear, the count is derived from a fixed stride instead.
     */
    private int flags;

    /**
     * Anything other than NO_POSITION makes onLayoutChildren reset the anchor, and with zero items
     * it also removes every view.
     */
    private int pendingPosition = RecyclerView.NO_POSITION;

    /**
     * Allocated by ensureViewCache with one slot more than columnCount in VERTICAL and rowCount
     * otherwise.
     */
    private View[] childViews;

    /**
     * Set by each scroll call and cleared only by resetPendingLayout. While it is set,
     * canScrollHorizontally and canScrollVertically refuse the axis opposite the current
     * orientation.
     */
    private boolean pendingLayout;

    /**
     * Set by the scroll methods, not by construction, so it starts at 0, which equals
     * RecyclerView.HORIZONTAL. It selects which helper, counts and recycle paths are used.
     */
    private int orientation;

    /**
     * Row and column of the first visible cell. updateAnchor moves them, and the fill setup reads
     * them as the starting cell.
     */
    private Bounds bounds;

    AnchorInfo anchorInfo;

    private SpanLookup lookup;

    private LayoutFullCallback callback;

    private VerticalScrollGate scrollPolicy;

    /**
     * Runs during pre-layout only. It records every attached child's cell span under a key built
     * from its position relative to the current origin; a repeated key replaces the earlier entry.
     */
    private void cachePositions() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            LayoutParams params = (LayoutParams) childView.getLayoutParams();
            // int + int is summed before the string is joined. For example, originRow 2, row 3,
            // originColumn 1 and column 4 give the key "5-5".
            String key = bounds.originRow +
                    params.row +
                    "-" +
                    (bounds.originColumn + params.column);
            cellPositions.put(key, new Integer[]{params.row, params.column, params.rowSpan, params.columnSpan});
        }
    }

    /**
     * Refreshes cell sizes for a content box of width by height. The first block sizes the axis
     * that orientation scrolls, and the second fills in the cross size. Whichever count a set flag
     * fixes must be positive, or the modulo and division throw ArithmeticException.
     */
    private void computeOffsets(int width, int height, int orientation) {
        if (orientation == RecyclerView.VERTICAL) {
            if ((flags & 1) != 0) {
                // Example: width 1000 and columnCount 3 give remainder 1, so rowHeight becomes
                // 334.
                columnOffsets = buildOffsets(width, columnCount, columnOffsets, layoutState.startOffset);
                columnRemainder = width % columnCount;
                if (columnRemainder != 0) {
                    rowHeight = (width / columnCount) + 1;
                } else {
                    rowHeight = width / columnCount;
                }
            } else {
                // No fixed column count here, so columns are cut at the current rowHeight stride
                // and the count is read back from the array length.
                columnOffsets = buildUniformOffsets(width, rowHeight, rowOffsets, layoutState.startOffset);
                columnCount = columnOffsets.length - 2;
            }

            if ((flags & 0x10) != 0) {
                rowRemainder = height % rowCount;
                if (rowRemainder != 0) {
                    columnWidth = (height / rowCount) + 1;
                } else {
                    columnWidth = height / rowCount;
                }
            }
        } else {
            if ((flags & 0x10) != 0) {
                // Mirrors the vertical branch, but anchors the rows at layoutState.endOffset
                // rather than startOffset.
                rowOffsets = buildOffsets(height, rowCount, rowOffsets, layoutState.endOffset);
                rowRemainder = height % rowCount;
                if (rowRemainder != 0) {
                    columnWidth = (height / rowCount) + 1;
                } else {
                    columnWidth = height / rowCount;
                }
            } else {
                rowOffsets = buildUniformOffsets(height, columnWidth, rowOffsets, layoutState.endOffset);
                rowCount = rowOffsets.length - 2;
            }

            if ((flags & 1) != 0) {
                columnRemainder = width % columnCount;
                if (columnRemainder != 0) {
                    rowHeight = (width / columnCount) + 1;
                } else {
                    rowHeight = width / columnCount;
                }
            }
        }
    }

    /**
     * Finds the first visible child and reads its row (horizontal) or column from lookup. It then
     * steps forward one cell for each whole cell the child has scrolled past the start. Example:
     * columnWidth 200 and start -450 pass the loop twice, leaving offset -50 and row + 2. Returns
     * early when there are no children.
     */
    private void updateAnchor(boolean isHorizontal, final int scrolled) {
        if (isHorizontal) {
            View child = findFirstVisibleChild();
            if (child == null) return;
            int offset = horizontalHelper.getDecoratedStart(child);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int row = lookup.getSpanOffsets(params.getViewAdapterPosition())[0];
            while (offset <= -columnWidth) {
                offset += columnWidth;
                row++;
            }
            layoutState.endOffset = offset;
            bounds.originRow = row;
        } else {
            View child = findFirstVisibleChild();
            if (child == null) return;
            int offset = verticalHelper.getDecoratedStart(child);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int col = lookup.getSpanOffsets(params.getViewAdapterPosition())[1];
            while (offset <= -rowHeight) {
                offset += rowHeight;
                col++;
            }
            layoutState.startOffset = offset;
            bounds.originColumn = col;
        }
    }

    /**
     * Reuses the array when its length is already count + 2. The stride is the rounded-up size /
     * count. Example: size 1000, count 3, startOffset -50 give stride 334 and offsets [-50, 284,
     * 618, 952, 1286]; the last entry is set because 952 < 1000.
     */
    private int[] buildOffsets(int size, int count, int[] offsets, int startOffset) {
        if (offsets == null || offsets.length != count + 2) {
            offsets = new int[count + 2];
        }

        // The second-to-last slot is overwritten by the loop whenever count is at least 1. Only
        // the last slot keeps its 0 when the content reaches size.
        offsets[offsets.length - 1] = 0;
        offsets[offsets.length - 2] = 0;

        // Entry 0 takes startOffset only when it is negative, yet the cumulative positions below
        // start from startOffset in both cases.
        if (startOffset < 0) {
            offsets[0] = startOffset;
        } else {
            offsets[0] = 0;
        }

        int stride;
        if (size % count == 0) {
            stride = size / count;
        } else {
            stride = (size / count) + 1;
        }

        int i = 1;
        int position = startOffset;
        while (i <= count) {
            position += stride;
            offsets[i] = position;
            i++;
        }

        if (position < size) {
            offsets[offsets.length - 1] = position + stride;
        } else {
            offsets[offsets.length - 1] = 0;
        }
        return offsets;
    }

    /**
     * The count is the rounded-up size / stride, and a new array is always built. A stride of 0
     * throws ArithmeticException. Example: size 1000, stride 300, startOffset 0 give count 4 and
     * [0, 300, 600, 900, 1200, 0]; the last entry stays 0 because 1200 >= 1000.
     */
    private int[] buildUniformOffsets(int size, int stride, int[] offsets, int startOffset) {
        int count = size / stride;
        if (size % stride != 0) {
            count = count + 1;
        }
        offsets = new int[count + 2];
        if (startOffset < 0) {
            offsets[0] = startOffset;
        } else {
            offsets[0] = 0;
        }
        int i = 1;
        int position = startOffset;
        while (i <= count) {
            position += stride;
            offsets[i] = position;
            i++;
        }
        if (position < size) {
            offsets[offsets.length - 1] = position + stride;
        } else {
            offsets[offsets.length - 1] = 0;
        }
        return offsets;
    }

    /**
     * Leaves (0, 0) untouched. Otherwise, while the anchor lies beyond the origin on both axes, it
     * steps back one row (VERTICAL) or one column until that axis meets the origin. Example: in
     * VERTICAL, anchor (5, 3) with origin (2, 1) ends at (2, 3).
     */
    private void clampAnchor(RecyclerView.Recycler recycler, RecyclerView.State state, AnchorInfo anchor) {
        if (anchor.row == 0 && anchor.column == 0) return;

        while (anchor.row > bounds.originRow && anchor.column > bounds.originColumn) {
            if (orientation == RecyclerView.VERTICAL) {
                anchor.row -= 1;
            } else {
                anchor.column -= 1;
            }
        }
    }

    /**
     * The lookup is copied only when the state is created, so a later setSpanLookup does not reach
     * layoutState.spanLookup.
     */
    private void ensureLayoutState() {
        if (layoutState == null) {
            layoutState = new LayoutState();
            layoutState.spanLookup = lookup;
        }
    }

    private void ensureViewCache() {
        if (orientation == RecyclerView.VERTICAL) {
            if (childViews == null || childViews.length != columnCount) {
                childViews = new View[columnCount + 1];
            }
        } else {
            if (childViews == null || childViews.length != rowCount) {
                childViews = new View[rowCount + 1];
            }
        }
    }

    /**
     * pendingScroll equal to Integer.MIN_VALUE marks a layout fill made by setupFillForward or
     * setupFillBackward; only scroll fills reach the recycle step. For scroll fills, a negative
     * remaining is first folded into pendingScroll, so recycling uses the distance actually
     * scrolled. Returns the space consumed, as the drop in remaining since entry.
     */
    private int fillLayout(RecyclerView.Recycler recycler, LayoutState layoutState, RecyclerView.State state, boolean canOverscroll) {
        final int originalAvailable = layoutState.remaining;
        if (layoutState.pendingScroll != Integer.MIN_VALUE) {
            if (layoutState.remaining < 0) {
                layoutState.pendingScroll += layoutState.remaining;
            }
            recycleByLayoutState(recycler, this.layoutState);
        }
        // Reads remaining and extraSpace from the field rather than the parameter; every caller
        // shown passes the field, so both are the same object.
        if ((layoutState.stopOnFull || (this.layoutState.remaining + this.layoutState.extraSpace > 0)) && hasMoreItems(state, layoutState, orientation, bounds)) {
            callback.onLayoutFull();
            throw null;
        }
        return originalAvailable - layoutState.remaining;
    }

    /**
     * Only a positive gap between horizontalHelper.getEndAfterPadding() and endLine triggers a scroll of -gap. With
     * canOverscroll, any gap still left is passed to horizontalHelper.offsetChildren and counted in
     * the returned size.
     */
    private int fillAfter(int endLine, RecyclerView.Recycler recycler, RecyclerView.State state, boolean canOverscroll) {
        // A positive value means the content ends before the end edge. Example: end after padding
        // 1000 and endLine 900 give 100, so the content is scrolled by -100 to pull it toward the
        // end.
        final int eos = horizontalHelper.getEndAfterPadding() - endLine;
        int fillSize = 0;
        if (eos > 0) {
            final int dt = -scrollBy(-eos, recycler, state);
            fillSize += dt;
            endLine += dt;
            if (canOverscroll) {
                final int gap = horizontalHelper.getEndAfterPadding() - endLine;
                if (gap > 0) {
                    horizontalHelper.offsetChildren(gap);
                    fillSize += gap;
                }
            }
        }
        return fillSize;
    }

    /**
     * Mirror of fillAfter for the start edge. It scrolls by the gap between startLine and the
     * start padding, then with canOverscroll shifts children back by any gap still left and
     * subtracts it from the result. Example: start after padding 0 and startLine 60 request
     * scrollBy(60).
     */
    private int fillBefore(int startLine, RecyclerView.Recycler recycler, RecyclerView.State state, boolean canOverscroll) {
        final int sos = startLine - horizontalHelper.getStartAfterPadding();
        int fillSize = 0;
        if (sos > 0) {
            final int dt = -scrollBy(sos, recycler, state);
            fillSize += dt;
            startLine += dt;
            if (canOverscroll) {
                final int gap = startLine - horizontalHelper.getStartAfterPadding();
                if (gap > 0) {
                    horizontalHelper.offsetChildren(-gap);
                    fillSize -= gap;
                }
            }
        }
        return fillSize;
    }

    /**
     * In VERTICAL orientation this is simply the last child. Otherwise it scans back over at most
     * columnCount + 1 children for the largest column, stopping at a new maximum whose decorated
     * end exceeds verticalHelper.getEndAfterPadding(). Children must be attached.
     */
    private View findLastVisibleChild() {
        if (orientation == RecyclerView.VERTICAL) {
            return getChildAt(getChildCount() - 1);
        } else {
            int col = Integer.MIN_VALUE;
            int visibleIndex = getChildCount() - 1;
            // The scan window starts at the last child and never goes below index 0.
            for (int i = getChildCount() - 1; i >= getChildCount() - 1 - columnCount && i >= 0; i--) {
                View child = getChildAt(i);
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                int[] rc = lookup.getSpanOffsets(params.getViewAdapterPosition());
                if (col < rc[1]) {
                    col = rc[1];
                    visibleIndex = i;
                    if (verticalHelper.getDecoratedEnd(child) > verticalHelper.getEndAfterPadding()) {
                        break;
                    }
                }
            }
            return getChildAt(visibleIndex);
        }
    }

    /**
     * Scans at most columnCount children for the smallest column, stopping at a new minimum whose
     * verticalHelper.getDecoratedStart is negative.
     */
    private View findFirstVisibleChild() {
        // getChildAt(0) is null when there are no children; updateAnchor checks for this before
        // use.
        if (orientation == RecyclerView.VERTICAL) {
            return getChildAt(0);
        } else {
            int col = Integer.MAX_VALUE;
            int visibleIndex = 0;
            for (int i = 0; i < columnCount && i < getChildCount(); i++) {
                View child = getChildAt(i);
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                int[] rc = lookup.getSpanOffsets(params.getViewAdapterPosition());
                if (rc[1] < col) {
                    col = rc[1];
                    visibleIndex = i;
                    if (verticalHelper.getDecoratedStart(child) < 0) {
                        break;
                    }
                }
            }
            return getChildAt(visibleIndex);
        }
    }

    /**
     * Counts as more only when the lookup finds a cell (not -1) whose index is below state.getItemCount().
     */
    private boolean hasMoreItems(RecyclerView.State state, LayoutState layoutState, int orientation, Bounds bounds) {
        int spanIndex;
        if (orientation == RecyclerView.VERTICAL) {
            spanIndex = lookup.findSpanIndex(layoutState.startColumn, bounds.originColumn);
        } else {
            spanIndex = lookup.findSpanIndex(bounds.originRow, layoutState.endColumn);
        }
        return spanIndex != -1 && spanIndex < state.getItemCount();
    }

    /**
     * Measurements are refreshed first. When state.getItemCount() is not positive or state.isPreLayout() is true, the
     * anchor is left as it is. If the child, its params or the lookup result is null, the previous
     * anchor values stay.
     */
    private void updateAnchorFromChildren(RecyclerView.Recycler recycler, RecyclerView.State state, AnchorInfo anchor, View referenceChild) {
        updateMeasurements();
        if (state.getItemCount() <= 0 || state.isPreLayout()) {
            ensureViewCache();
            return;
        }
        if (referenceChild != null) {
            final LayoutParams layoutParams = (LayoutParams) referenceChild.getLayoutParams();
            if (layoutParams != null) {
                final int[] columnRow = lookup.getSpanOffsets(layoutParams.getViewAdapterPosition());
                if (columnRow != null) {
                    anchor.row = columnRow[0];
                    anchor.column = columnRow[1];
                }
            }
        }

        // Clamping runs after the child's cell is read, so a focused child beyond the origin on
        // both axes is pulled back to the origin's row or column.
        clampAnchor(recycler, state, anchor);
        ensureViewCache();
    }

    /**
     * Does nothing when recycle is off, which onLayoutChildren sets, or when stopOnFull is set. In
     * VERTICAL, scrollBy shifts children with horizontalHelper, so recycling follows the
     * horizontal helper there and the vertical one otherwise.
     */
    private void recycleByLayoutState(RecyclerView.Recycler recycler, LayoutState layoutState) {
        if (!layoutState.recycle || layoutState.stopOnFull) {
            return;
        }
        if (layoutState.layoutDirection == -1) {
            if (orientation == RecyclerView.VERTICAL) {
                recycleHorizontalFromEnd(recycler, layoutState.pendingScroll);
            } else {
                recycleVerticalFromStart(recycler, layoutState.pendingScroll);
            }
        } else {
            if (orientation == RecyclerView.VERTICAL) {
                recycleHorizontalFromStart(recycler, layoutState.pendingScroll);
            } else {
                recycleVerticalFromEnd(recycler, layoutState.pendingScroll);
            }
        }
    }

    /**
     * Both directions visit from the higher index down, and the "to" index is excluded. Each
     * position is marked in layoutState before removeAndRecycleViewAt is called; equal indexes do
     * nothing.
     */
    private void recycleRange(RecyclerView.Recycler recycler, int from, int to) {
        if (from == to) {
            return;
        }
        if (to > from) {
            for (int i = to - 1; i >= from; i--) {
                LayoutParams params = (LayoutParams) getChildAt(i).getLayoutParams();
                // The position is marked before removal, because once the view is removed the
                // index no longer points at it.
                layoutState.markRecycled(params.getViewAdapterPosition());
                removeAndRecycleViewAt(i, recycler);
            }
        } else {
            for (int i = from; i > to; i--) {
                LayoutParams params = (LayoutParams) getChildAt(i).getLayoutParams();
                layoutState.markRecycled(params.getViewAdapterPosition());
                removeAndRecycleViewAt(i, recycler);
            }
        }
    }

    /**
     * Scans from the last child for the last one starting before limit and recycles every child
     * after it. Example: end after padding 1000 and scrolled 200 give limit 800, so trailing
     * children starting at 800 or later go. If no child qualifies, nothing is removed.
     */
    private void recycleHorizontalFromEnd(RecyclerView.Recycler recycler, int scrolled) {
        int childCount = getChildCount();
        if (scrolled < 0) return;

        final int limit = horizontalHelper.getEndAfterPadding() - scrolled;
        for (int i = childCount - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (horizontalHelper.getDecoratedStart(child) < limit || horizontalHelper.getTransformedStartWithDecoration(child) < limit) {
                recycleRange(recycler, childCount - 1, i);
                break;
            }
        }
    }

    /**
     * Removes each child whose decorated and transformed ends both lie at or before scrolled.
     * Walking from the highest index keeps the indexes not yet visited valid after each removal.
     */
    private void recycleVerticalFromEnd(RecyclerView.Recycler recycler, int scrolled) {
        int childCount = getChildCount();
        if (scrolled < 0) return;
        for (int i = childCount - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == null) continue;
            if (verticalHelper.getDecoratedEnd(child) <= scrolled && verticalHelper.getTransformedEndWithDecoration(child) <= scrolled) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                layoutState.markRecycled(params.getViewAdapterPosition());
            } else {
                continue;
            }
            removeAndRecycleViewAt(i, recycler);
        }
    }

    /**
     * Removes each child whose decorated start and transformed end both lie at or beyond the end
     * edge minus scrolled. It walks backward for the same index reason as recycleVerticalFromEnd.
     */
    private void recycleVerticalFromStart(RecyclerView.Recycler recycler, int scrolled) {
        int childCount = getChildCount();
        if (scrolled < 0) return;
        final int limit = verticalHelper.getEndAfterPadding() - scrolled;
        for (int i = childCount - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == null) continue;
            if (verticalHelper.getDecoratedStart(child) >= limit && verticalHelper.getTransformedEndWithDecoration(child) >= limit) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                layoutState.markRecycled(params.getViewAdapterPosition());
            } else {
                continue;
            }
            removeAndRecycleViewAt(i, recycler);
        }
    }

    /**
     * Finds the first child reaching past scrolled and recycles every child before it. With i at
     * 0, recycleRange does nothing.
     */
    private void recycleHorizontalFromStart(RecyclerView.Recycler recycler, int scrolled) {
        if (scrolled < 0) return;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (horizontalHelper.getDecoratedEnd(child) > scrolled || horizontalHelper.getTransformedEndWithDecoration(child) > scrolled) {
                recycleRange(recycler, 0, i);
                break;
            }
        }
    }

    /**
     * Returns 0 for a zero delta or an empty layout. Otherwise consumed is the space already past
     * the edge (pendingScroll) plus what the fill added, and the move is clamped to it with the
     * sign of delta. Example: delta -300 with consumed 120 scrolls -120. Children move opposite to
     * the scroll, and the origin is then re-derived from the new first child.
     */
    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (delta == 0 || getChildCount() == 0) {
            return 0;
        }

        layoutState.recycle = true;
        ensureLayoutState();
        final int layoutDirection = delta > 0 ? 1 : -1;
        final int absDelta = Math.abs(delta);
        updateLayoutState(layoutDirection, absDelta, true, state);
        final int consumed = layoutState.pendingScroll + fillLayout(recycler, layoutState, state, false);
        if (consumed <= 0) {
            return 0;
        }
        final int scrolled;
        if (absDelta > consumed) {
            scrolled = layoutDirection * consumed;
        } else {
            scrolled = delta;
        }
        if (orientation == RecyclerView.VERTICAL) {
            horizontalHelper.offsetChildren(-scrolled);
            updateAnchor(true, scrolled);
        } else {
            verticalHelper.offsetChildren(-scrolled);
            updateAnchor(false, scrolled);
        }
        layoutState.scrolled = scrolled;
        layoutState.scrollOrientation = orientation;
        return scrolled;
    }

    /**
     * The return value becomes pendingScroll and is subtracted from the remaining space. For a
     * multi-span last child, endColumn starts past its last spanned column and drops by one for
     * each rowHeight by which the decorated end reaches beyond getEndAfterPadding() + rowHeight.
     * Example: rowHeight 100, end after padding 1000, decorated end 1250, start column 4, span 3
     * gives endColumn 5, spanWidth 1050 and a return of 50.
     */
    private int computeColumnOffset(int layoutDirection) {
        int iOverscroll;
        if (layoutDirection == 1) {
            layoutState.extraSpace += verticalHelper.getEndPadding();
            layoutState.direction = 1;
            View child = findLastVisibleChild();
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int position = params.getViewAdapterPosition();
            int[] startRowColumn = lookup.getSpanOffsets(position);

            int startColumn, endColumn;
            int spanHeight, spanWidth;
            if (params.rowSpan != 1) {
                endColumn = startRowColumn[1] + params.rowSpan;
                spanWidth = verticalHelper.getDecoratedEnd(child);
                while (spanWidth >= (verticalHelper.getEndAfterPadding() + rowHeight)) {
                    spanWidth -= rowHeight;
                    endColumn--;
                }
                startColumn = bounds.originRow;
                spanHeight = verticalHelper.getEndAfterPadding();
                layoutState.endColumn = endColumn;
                layoutState.startColumn = startColumn;
                layoutState.spanWidth = spanWidth;
                iOverscroll = spanWidth - spanHeight;
            } else {
                endColumn = startRowColumn[1];
                layoutState.endColumn = endColumn;
                layoutState.endColumn += layoutState.direction;
                startColumn = bounds.originRow;
                layoutState.startColumn = startColumn;
                layoutState.cellIndex = lookup.findSpanIndex(layoutState.startColumn, layoutState.endColumn);

                spanWidth = verticalHelper.getDecoratedEnd(child);
                spanHeight = verticalHelper.getEndAfterPadding();
                layoutState.spanWidth = spanWidth;
                iOverscroll = spanWidth - spanHeight;
            }
        } else {
            // Backward fills start at the origin and step endColumn back by one, one column before
            // the first visible cell.
            layoutState.extraSpace += verticalHelper.getStartAfterPadding();
            layoutState.direction = -1;
            layoutState.startColumn = bounds.originRow;
            layoutState.endColumn = bounds.originColumn;
            layoutState.endColumn += layoutState.direction;
            layoutState.cellIndex = lookup.findSpanIndex(bounds.originRow, bounds.originColumn);

            View child = findFirstVisibleChild();
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int position = params.getViewAdapterPosition();
            int[] startRowColumn = lookup.getSpanOffsets(position);
            int rowOffset;
            if (params.rowSpan == 1) {
                layoutState.spanWidth = verticalHelper.getDecoratedStart(child);
                rowOffset = verticalHelper.getDecoratedStart(child);
                iOverscroll = -rowOffset + verticalHelper.getStartAfterPadding();
            } else {
                // Number of columns the first child extends before the origin. Example: rowHeight
                // 100, child start -30, origin column 6 and child column 4 give rowOffset 2,
                // spanWidth 170, and a return of the start padding minus 170.
                rowOffset = (bounds.originColumn) - startRowColumn[1];
                layoutState.spanWidth = verticalHelper.getDecoratedStart(child) + rowHeight * rowOffset;
                iOverscroll = -(verticalHelper.getDecoratedStart(child) + rowOffset * rowHeight) + verticalHelper.getStartAfterPadding();
            }
        }
        return iOverscroll;
    }

    /**
     * Mirror of computeColumnOffset on the horizontal helper, stepping by columnWidth with rows
     * and columns swapped. Forward example: columnWidth 200, end after padding 1000, decorated end
     * 1300, start row 2, span 3 give endRow 4, spanHeight 1100 and a return of 100. The
     * single-span case starts one row after the last child's row.
     */
    private int computeRowOffset(int layoutDirection) {
        int iOverscroll;
        if (layoutDirection == 1) {
            layoutState.extraSpace += horizontalHelper.getEndPadding();
            layoutState.direction = 1;
            View child = findLastVisibleChild();
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int position = params.getViewAdapterPosition();
            int[] startRowColumn = lookup.getSpanOffsets(position);

            int startRow, endRow;
            int spanHeight, spanWidth;
            // For a multi-span last child, the row count is cut back by one for every columnWidth
            // the child reaches beyond the end edge plus one cell.
            if (params.columnSpan != 1) {
                endRow = startRowColumn[0] + params.columnSpan;
                spanWidth = horizontalHelper.getDecoratedEnd(child);
                while (spanWidth >= (horizontalHelper.getEndAfterPadding() + columnWidth)) {
                    spanWidth -= columnWidth;
                    endRow--;
                }
                startRow = endRow;
                layoutState.startColumn = startRow;
                endRow = bounds.originColumn;
                layoutState.endColumn = endRow;
                spanHeight = horizontalHelper.getEndAfterPadding();
                layoutState.spanHeight = spanWidth;
                iOverscroll = spanWidth - spanHeight;
            } else {
                endRow = startRowColumn[0];
                layoutState.startColumn = endRow;
                layoutState.startColumn += layoutState.direction;
                endRow = bounds.originColumn;
                layoutState.endColumn = endRow;
                layoutState.cellIndex = lookup.findSpanIndex(layoutState.startColumn, layoutState.endColumn);

                spanWidth = horizontalHelper.getDecoratedEnd(child);
                spanHeight = horizontalHelper.getEndAfterPadding();
                layoutState.spanHeight = spanWidth;
                iOverscroll = spanWidth - spanHeight;
            }
        } else {
            layoutState.extraSpace += horizontalHelper.getStartAfterPadding();
            layoutState.direction = -1;
            layoutState.startColumn = bounds.originRow;
            layoutState.endColumn = bounds.originColumn;
            layoutState.startColumn += layoutState.direction;
            layoutState.cellIndex = lookup.findSpanIndex(bounds.originRow, bounds.originColumn);

            View child = findFirstVisibleChild();
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int position = params.getViewAdapterPosition();
            int[] startRowColumn = lookup.getSpanOffsets(position);
            int columnOffset;
            if (params.columnSpan == 1) {
                layoutState.spanHeight = horizontalHelper.getDecoratedStart(child);
                columnOffset = horizontalHelper.getDecoratedStart(child);
                iOverscroll = -columnOffset + horizontalHelper.getStartAfterPadding();
            } else {
                // Number of rows the first child extends before the origin row; it feeds
                // spanHeight and the amount already past the start.
                columnOffset = (bounds.originRow) - startRowColumn[0];
                layoutState.spanHeight = horizontalHelper.getDecoratedStart(child) + columnWidth * columnOffset;
                iOverscroll = -(horizontalHelper.getDecoratedStart(child) + columnOffset * columnWidth) + horizontalHelper.getStartAfterPadding();
            }
        }
        return iOverscroll;
    }

    /**
     * Resets stopOnFull and seeds extraSpace with getExtraLayoutSpace; the compute method then
     * adds the padding on its side. Example: available 300 with an offset of 50 and canScroll
     * leaves remaining 250 and pendingScroll 50. VERTICAL uses computeRowOffset.
     */
    private void updateLayoutState(int layoutDirection, int available, boolean canScroll, RecyclerView.State state) {
        layoutState.stopOnFull = false;
        layoutState.extraSpace = getExtraLayoutSpace(state);

        layoutState.layoutDirection = layoutDirection;
        final int scrollingOffset;
        if (orientation == RecyclerView.VERTICAL) {
            scrollingOffset = computeRowOffset(layoutDirection);
        } else {
            scrollingOffset = computeColumnOffset(layoutDirection);
        }
        layoutState.remaining = available;
        if (canScroll) {
            layoutState.remaining -= scrollingOffset;
        }
        layoutState.pendingScroll = scrollingOffset;
    }

    /**
     * pendingScroll gets the Integer.MIN_VALUE sentinel so fillLayout skips recycling. remaining
     * is the space from endLine to the end edge. The line is stored in spanHeight (VERTICAL) or
     * spanWidth, where onLayoutChildren reads it back.
     */
    private void setupFillForward(final int startColumn, final int endColumn, final int endLine) {
        layoutState.direction = 1;
        layoutState.layoutDirection = 1;
        layoutState.pendingScroll = Integer.MIN_VALUE;
        layoutState.startColumn = startColumn;
        layoutState.endColumn = endColumn;
        layoutState.cellIndex = lookup.findSpanIndex(startColumn, endColumn);
        if (orientation == RecyclerView.VERTICAL) {
            layoutState.remaining = horizontalHelper.getEndAfterPadding() - endLine;
            layoutState.spanHeight = endLine;
        } else {
            layoutState.remaining = verticalHelper.getEndAfterPadding() - endLine;
            layoutState.spanWidth = endLine;
        }
    }

    private void setupFillForwardFromAnchor(final AnchorInfo anchor) {
        setupFillForward(anchor.row, anchor.column, anchor.offset);
    }

    /**
     * remaining is the start padding minus startLine, which is negative or zero whenever startLine
     * is at or past the start edge.
     */
    private void setupFillBackward(final int startColumn, final int endColumn, final int startLine) {
        layoutState.startColumn = startColumn;
        layoutState.endColumn = endColumn;
        layoutState.direction = -1;
        layoutState.layoutDirection = -1;
        layoutState.cellIndex = lookup.findSpanIndex(startColumn, endColumn);
        layoutState.pendingScroll = Integer.MIN_VALUE;
        if (orientation == RecyclerView.VERTICAL) {
            layoutState.remaining = horizontalHelper.getStartAfterPadding() - startLine;
            layoutState.spanHeight = startLine;
        } else {
            layoutState.remaining = verticalHelper.getStartAfterPadding() - startLine;
            layoutState.spanWidth = startLine;
        }
    }

    private void setupFillBackwardFromAnchor(final AnchorInfo anchor) {
        setupFillBackward(anchor.row, anchor.column, anchor.offset);
    }

    /**
     * Passes the content box, size minus padding on each side, so cell sizes exclude padding.
     */
    private void updateMeasurements() {
        computeOffsets(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom(), orientation);
    }

    @Override
    public synchronized int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (scrollPolicy.allowsVerticalScroll()) {
            return 0;
        }
        pendingLayout = true;
        orientation = RecyclerView.HORIZONTAL;
        updateMeasurements();
        ensureViewCache();
        return scrollBy(dx, recycler, state);
    }

    @Override
    public synchronized int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (!scrollPolicy.allowsVerticalScroll()) {
            return 0;
        }

        pendingLayout = true;
        orientation = RecyclerView.VERTICAL;
        updateMeasurements();
        ensureViewCache();
        return scrollBy(dy, recycler, state);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) lp);
        } else {
            return new LayoutParams(lp);
        }
    }

    /**
     * After this call, canScrollHorizontally and canScrollVertically answer from the gate alone
     * again.
     */
    public void resetPendingLayout() {
        pendingLayout = false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Pre-layout records cell spans of the views still attached, before they are scrapped
        // below.
        if (state.isPreLayout()) {
            cachePositions();
        }

        if (pendingPosition != RecyclerView.NO_POSITION && state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
        }

        int startOffset;
        int iOverscroll;

        // Every view is scrapped before the fills, and the recycled set is emptied so it reflects
        // only this pass.
        detachAndScrapAttachedViews(recycler);
        if (layoutState != null) {
            layoutState.clearRecycled();
        }

        ensureLayoutState();
        // Fills during layout must not recycle; scrollBy turns recycling back on.
        layoutState.recycle = false;
        View referenceChild = getFocusedChild();
        // The anchor comes from a reset when it is invalid or a position is pending, or from the
        // focused child when that child sits wholly outside the horizontal padding edges.
        // Otherwise the first child and the origin clamp supply it.
        if (!anchorInfo.valid || pendingPosition != RecyclerView.NO_POSITION) {
            anchorInfo.reset();
        } else if (referenceChild != null && (horizontalHelper.getDecoratedEnd(referenceChild) <= horizontalHelper.getStartAfterPadding()
                || horizontalHelper.getDecoratedStart(referenceChild) >= horizontalHelper.getEndAfterPadding())) {
            anchorInfo.assignFromView(referenceChild, getPosition(referenceChild));
        } else {
            updateAnchorFromChildren(recycler, state, anchorInfo, referenceChild);
        }

        final int extraForStart;
        final int extraForEnd;
        // Extra space applies only when the last scroll was vertical: toward the end for a scroll
        // of zero or more, toward the start for a negative one.
        iOverscroll = getExtraLayoutSpace(state);
        if (layoutState.scrollOrientation == RecyclerView.VERTICAL) {
            if (layoutState.scrolled >= 0) {
                extraForEnd = iOverscroll;
                extraForStart = 0;
            } else {
                extraForStart = iOverscroll;
                extraForEnd = 0;
            }
        } else {
            extraForStart = 0;
            extraForEnd = 0;
        }
        startOffset = extraForStart + horizontalHelper.getStartAfterPadding();
        final int afterPadding = horizontalHelper.getEndPadding() + extraForEnd;

        final int startColumn;
        int endLine;

        // The first fill runs forward from the anchor, with the end padding plus the end extra as
        // its extra space.
        setupFillForwardFromAnchor(anchorInfo);
        layoutState.extraSpace = afterPadding;
        fillLayout(recycler, layoutState, state, false);

        endLine = orientation == RecyclerView.VERTICAL ? layoutState.spanHeight : layoutState.spanWidth;
        startColumn = layoutState.startColumn;
        // Space the forward fill could not use is added to the budget of the backward fill.
        if (layoutState.remaining > 0) {
            startOffset += layoutState.remaining;
        }

        setupFillBackwardFromAnchor(anchorInfo);
        layoutState.extraSpace = startOffset;
        // direction is -1 after setupFillBackward, so the backward fill starts one cell before the
        // anchor.
        layoutState.startColumn += layoutState.direction;
        fillLayout(recycler, layoutState, state, false);

        startOffset = orientation == RecyclerView.VERTICAL ? layoutState.spanHeight : layoutState.spanWidth;

        // space left after filling towards the start is filled towards the end again
        final int remainingAfterStart = layoutState.remaining;
        if (remainingAfterStart > 0) {
            layoutState.startColumn = startColumn;
            layoutState.endColumn = bounds.originColumn;
            layoutState.cellIndex = lookup.findSpanIndex(layoutState.startColumn, layoutState.endColumn);
            setupFillForward(startColumn, layoutState.endColumn, endLine);
            layoutState.extraSpace = remainingAfterStart;
            fillLayout(recycler, this.layoutState, state, false);
            endLine = orientation == RecyclerView.VERTICAL ? layoutState.spanHeight : layoutState.spanWidth;
        }

        // A gap between horizontalHelper.getEndAfterPadding() and the filled end line means the origin may now be
        // stale, so it is recomputed with no scroll.
        if (referenceChild != null) {
            iOverscroll = horizontalHelper.getEndAfterPadding() - endLine;
            if (iOverscroll != 0) {
                updateAnchor(true, 0);
            }
        }

        // Gap closing runs only when something was laid out. The start line passed to fillBefore
        // includes any scroll made by fillAfter.
        if (getChildCount() > 0) {
            iOverscroll = fillAfter(endLine, recycler, state, false);
            fillBefore(startOffset + iOverscroll, recycler, state, true);
        }
        // Outside pre-layout, the horizontal helper records this pass's total space for the next
        // comparison.
        if (state.isPreLayout()) {
            anchorInfo.reset();
        } else {
            horizontalHelper.onLayoutComplete();
        }
    }

    /**
     * check for any extra space required to layout item views.
     */
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // A pending target scroll asks for a full extra span of the horizontal content, whatever
        // the orientation.
        if (state.hasTargetScrollPosition()) {
            return horizontalHelper.getTotalSpace();
        }
        return 0;
    }

    @Override
    public boolean canScrollHorizontally() {
        // While a scroll pass is pending in the other orientation, this axis stays off even if the
        // gate would allow it.
        if (pendingLayout && orientation == RecyclerView.VERTICAL) {
            return false;
        }
        return !scrollPolicy.allowsVerticalScroll();
    }

    @Override
    public boolean canScrollVertically() {
        // Mirror of canScrollHorizontally for the vertical axis.
        if (pendingLayout && orientation == RecyclerView.HORIZONTAL) {
            return false;
        }
        return scrollPolicy.allowsVerticalScroll();
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    public void setSpanLookup(SpanLookup lookup) {
        this.lookup = lookup;
    }

    public void setScrollPolicy(VerticalScrollGate gate) {
        this.scrollPolicy = gate;
    }

    /**
     * Origin row and column of the first visible cell. The fields are private, but the outer class
     * reads and writes them directly.
     */
    public static class Bounds {
        private int originRow;
        private int originColumn;
    }

    /**
     * row and column start at -1 and both spans at 0 until they are assigned. cachePositions and
     * the offset computations read them from attached children.
     */
    public static class LayoutParams extends RecyclerView.LayoutParams {
        int row = -1;
        int column = -1;
        int rowSpan;
        int columnSpan;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams lp) {
            super(lp);
        }
    }

    /**
     * fillLayout notifies this when space is left and hasMoreItems finds another cell.
     */
    protected static class LayoutFullCallback {
        void onLayoutFull() {
            throw null;
        }
    }

    /**
     * Callers treat index 0 of getSpanOffsets as the row and index 1 as the column. hasMoreItems
     * treats -1 from findSpanIndex as no cell.
     */
    public interface SpanLookup {
        /**
         * get the row and column of the item view at the adapter position.
         */
        int[] getSpanOffsets(int adapterPosition);

        /**
         * get the adapter position of the cell at the given row and column, or -1.
         */
        int findSpanIndex(int origin, int available);
    }

    /**
     * Helper object for layout.
     */
    static class AnchorInfo {
        int row;
        int column;
        /**
         * offset becomes the start or end line for setupFillForward and setupFillBackward in
         * onLayoutChildren.
         */
        int offset;
        /**
         * When false, onLayoutChildren resets the anchor before filling.
         */
        boolean valid;

        void reset() {
            throw null;
        }

        void assignFromView(View view, int position) {
            throw null;
        }
    }

    /**
     * layout state class.
     */
    static class LayoutState {
        // 布局偏移
        int startOffset;
        /**
         * Position of the first visible cell relative to the start, kept in (-cell size, 0] by
         * updateAnchor; computeOffsets uses it to place rows.
         */
        int endOffset;

        // 布局位置
        int startColumn, endColumn;
        /**
         * Adapter position returned by findSpanIndex for the current startColumn/endColumn pair,
         * or -1.
         */
        int cellIndex;

        //layout span
        int spanWidth, spanHeight;

        //span recycle attributes.
        SparseBooleanArray recycledPositions = new SparseBooleanArray();

        List<RecyclerView.ViewHolder> scrapList = null;

        /**
         * onLayoutChildren turns this off and scrollBy turns it on; recycleByLayoutState does
         * nothing while it is off.
         */
        boolean recycle = true;
        /**
         * Space to lay out past the visible edge. It includes padding added by the compute methods
         * and the extra for pending scrolls.
         */
        int extraSpace = 0;
        /**
         * Signed distance of the last scrollBy; onLayoutChildren uses its sign to choose which
         * side gets extra space.
         */
        int scrolled;

        /**
         * Space still to fill. Negative means content already reaches past the edge.
         */
        int remaining;

        /**
         * Set to +1 or -1 and used as the step for startColumn or endColumn; layoutDirection
         * carries the same sign for recycling.
         */
        int direction;

        /**
         * Space already past the edge before a scroll fill, or the Integer.MIN_VALUE sentinel for
         * layout fills.
         */
        int pendingScroll;

        int layoutDirection;

        /**
         * Orientation of the last scroll, read by onLayoutChildren to decide whether extra space
         * applies.
         */
        int scrollOrientation;

        /**
         * When set, recycling is skipped and fillLayout checks for more items regardless of
         * remaining space.
         */
        boolean stopOnFull;

        TableLayoutManager.SpanLookup spanLookup;

        public LayoutState() {
        }

        void clearRecycled() {
            recycledPositions.clear();
        }

        /**
         * Duplicate positions just store true again, so each position appears once.
         */
        void markRecycled(int position) {
            recycledPositions.put(position, true);
        }

    }
}
