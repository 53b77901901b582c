/*
 * Inner vertical list that passes leftover scroll to the nearest enclosing ParentRecyclerView and
 * keeps a sibling preview list moving with it. The touch and fling overrides record the drag
 * direction and fling velocity, and the scroll listener tracks distance moved. When the view with
 * the gallery list id goes idle, it flings the parent with the velocity its unused fling distance
 * needs, or scrolls the parent by what a nested scroll could not consume. The gallery list also
 * forwards each scroll step to its album preview sibling, and the preview refreshes its scroll
 * badges. onMeasure caps height at the parent's height or maxHeight.
 */
package com.soldelix.bizteacher.ui.gallery.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resource.IdRes;

import com.soldelix.bizteacher.ui.gallery.binder.GroupItemBinder;
import com.soldelix.tonot.uibase.widget.FlingCalculator;
import com.soldelix.tonot.uibase.widget.OffsetRecyclerView;
import com.winom.olog.Logger2;

public class ChildRecyclerView extends OffsetRecyclerView {
    /**
     * Converts between fling velocity and spline fling distance for the parent handoff.
     */
    private FlingCalculator scrollHelper;
    /**
     * Velocity of the last successful vertical fling. It is 0 after a touch down, a failed fling,
     * or once passed to the parent, and its sign picks the direction canScrollFurther checks.
     */
    private int pendingScrollDy = 0;
    /**
     * Set by a fling so that the next scroll step restarts accumulatedScroll, which then measures
     * only distance covered since the fling began.
     */
    private boolean hasPendingReset = false;
    private int accumulatedScroll = 0;
    /**
     * Amount requested by scrollByNested. nestedScrolledAmount below is how much of it this list
     * actually moved.
     */
    private int nestedScrollAmount = 0;
    private boolean isNestedScrolling = false;
    private int nestedScrolledAmount = 0;
    /**
     * 1 when the finger last moved up, -1 when it moved down. Used when no fling velocity is
     * pending.
     */
    private int scrollDirection = 1;
    private float lastTouchY = 0;
    /**
     * 0 means no cap on measured height.
     */
    private int maxHeight = 0;

    public ChildRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChildRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Acts only when this list has hit its end in the fling's direction, a fling is pending and
     * the list is as tall as the parent. Example: a fling worth 1000 px that moved this list 400
     * px leaves 600 px, so the parent is flung at the velocity covering 600 px, with the fling's
     * sign. Both counters reset whether or not the parent flings.
     */
    private void scrollParentOnFling() {
        ParentRecyclerView parent = findParentRecyclerView();
        if (!canScrollFurther() && this.pendingScrollDy != 0 && parent.getHeight() == getHeight()) {
            double distance = scrollHelper.getSplineFlingDistance(this.pendingScrollDy);
            if (distance > Math.abs(accumulatedScroll)) {
                distance -= Math.abs(accumulatedScroll);
                int direction = this.pendingScrollDy > 0 ? 1 : -1;
                parent.fling(0, scrollHelper.getVelocityFromDistance(distance) * direction);
            }
            accumulatedScroll = 0;
            pendingScrollDy = 0;
        }
    }

    /**
     * After scrollByNested, gives the parent the part this list could not consume once it has
     * reached its end. For example, a 300 px request of which 120 px moved passes 180 px to
     * scrollByOffset.
     */
    private void scrollParentByRemaining() {
        ParentRecyclerView parent = findParentRecyclerView();
        if (!canScrollFurther() && isNestedScrolling && nestedScrollAmount != 0 && Math.abs(nestedScrollAmount) > Math.abs(nestedScrolledAmount)) {
            parent.scrollByOffset(nestedScrollAmount - nestedScrolledAmount);
            isNestedScrolling = false;
            nestedScrollAmount = 0;
            nestedScrolledAmount = 0;
        }
    }

    /**
     * Walks up the view tree to the nearest ParentRecyclerView and returns null when there is
     * none.
     */
    private ParentRecyclerView findParentRecyclerView() {
        ViewParent parentView = getParent();
        while (!(parentView instanceof ParentRecyclerView) && parentView != null) {
            parentView = parentView.getParent();
        }
        return (ParentRecyclerView)parentView;
    }

    /**
     * With framework nested scrolling off, coordination with the parent happens only through this
     * class's own handoff calls.
     */
    private void init(Context context) {
        scrollHelper = new FlingCalculator(context);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        addScrollListener();
        setNestedScrollingEnabled(false);
        setFocusable(false);
    }

    private void addScrollListener() {
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only the gallery list hands scroll to the parent, and the fling handoff runs
                // before the nested remainder.
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        getId() == IdRes.gallery_list) {
                    scrollParentOnFling();
                    scrollParentByRemaining();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The first step after a fling clears the total, so it holds only the distance
                // moved since that fling.
                if (hasPendingReset) {
                    accumulatedScroll = 0;
                    hasPendingReset = false;
                }
                accumulatedScroll += dy;
                if (isNestedScrolling) {
                    nestedScrolledAmount += dy;
                }
                // The gallery list drives the preview, and the preview updates its own badges, so
                // one scroll step does both.
                if (getId() == IdRes.gallery_list) {
                    scrollAlbumPreview(dy);
                }
                if (getId() == IdRes.album_preview) {
                    setAlbumPreviewScrollBadge(dy);
                }
            }
        });
    }

    /**
     * Moves the preview by the same dy only if it is visible, laid out with non-zero height and
     * not at its end in that direction. The preview is searched for inside this view's
     * LinearLayout parent.
     */
    private void scrollAlbumPreview(int dy) {
        if (dy == 0) return;
        ChildRecyclerView albumPreview = findAlbumPreview();
        if (albumPreview != null && albumPreview.getVisibility() == View.VISIBLE &&
                albumPreview.getHeight() > 0) {
            if (!albumPreview.canScrollInDirection(dy)) {
                return;
            }
            albumPreview.scrollBy(0, dy);
        }
    }

    /**
     * Looks up both badges in the ConstraintLayout parent and passes them with this list to
     * GroupItemBinder.updateScrollArrows. Nothing happens if either badge is missing.
     */
    private void setAlbumPreviewScrollBadge(int dy) {
        if (dy == 0) return;
        ViewParent parent = getParent();
        if (!(parent instanceof ConstraintLayout)) {
            return;
        }
        ConstraintLayout container = (ConstraintLayout) parent;
        View badgeUp = container.findViewById(IdRes.scroll_badge_up);
        View badgeDown = container.findViewById(IdRes.scroll_badge_down);
        if (badgeUp != null && badgeDown != null) {
            GroupItemBinder.updateScrollArrows(this, badgeUp, badgeDown);
        }
    }

    /**
     * The direction comes from the pending fling velocity when there is one, otherwise from the
     * last drag direction.
     */
    public boolean canScrollFurther() {
        if (pendingScrollDy > 0) {
            return canScrollVertically(1);
        } else if (pendingScrollDy < 0) {
            return canScrollVertically(-1);
        }
        return canScrollVertically(scrollDirection);
    }

    /**
     * A dy of 0 is treated as upward and checks -1.
     */
    public boolean canScrollInDirection(int dy) {
        if (dy > 0) {
            return canScrollVertically(1);
        }
        return canScrollVertically(-1);
    }

    public ChildRecyclerView findAlbumPreview() {
        ViewParent parent = getParent();
        if (parent instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) parent;
            return layout.findViewById(IdRes.album_preview);
        }
        return null;
    }

    /**
     * Records a nested scroll and always reports the full dy as used. Whatever this list fails to
     * move is passed on later by scrollParentByRemaining when the gallery list goes idle.
     */
    public int scrollByNested(int dy) {
        isNestedScrolling = true;
        nestedScrollAmount = dy;
        nestedScrolledAmount = 0;
        scrollBy(0, dy);
        return dy;
    }

    public void scrollToTop() {
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(0, 0);
        }
    }

    /**
     * Places the last adapter item at an offset from the top equal to the height of the first
     * attached child, so at least one child must be attached.
     */
    public void scrollToBottom() {
        if (getLayoutManager() instanceof LinearLayoutManager &&
                getAdapter() != null && getChildCount() > 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            View firstChild = getChildAt(0);
            if (firstChild != null) {
                int height = firstChild.getHeight();
                layoutManager.scrollToPositionWithOffset(getAdapter().getItemCount() - 1, height);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // ACTION_DOWN drops fling and nested-scroll requests left from earlier gestures.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                pendingScrollDy = 0;
                nestedScrollAmount = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                // lastTouchY changes only on ACTION_DOWN, so the direction is measured from where
                // the finger went down. Equal y keeps the previous direction.
                if (event.getY() - lastTouchY < 0) {
                    scrollDirection = 1;
                } else if (event.getY() - lastTouchY > 0) {
                    scrollDirection = -1;
                }
                // While this is the preview and the parent's header is collapsed, the parent is
                // asked not to intercept as long as the preview can still scroll the way the
                // finger moves.
                if (getId() == IdRes.album_preview &&
                        ParentRecyclerView.isHeaderCollapsed(this)) {
                    RecyclerView parentRecyclerView = findParentRecyclerView();
                    if (parentRecyclerView != null && canScrollInDirection(scrollDirection)) {
                        parentRecyclerView.requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // A detached view refuses flings. A successful vertical fling stores its velocity for the
        // idle handoff, and any other outcome clears it.
        if (!isAttachedToWindow()) {
            return false;
        }
        boolean result = super.fling(velocityX, velocityY);
        if (result && velocityY != 0) {
            hasPendingReset = true;
            pendingScrollDy = velocityY;
        } else {
            pendingScrollDy = 0;
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Height is measured AT_MOST the parent's laid-out or measured height, whichever is
        // larger, and further capped by maxHeight when set. For example, parent 1200 and maxHeight
        // 800 give AT_MOST 800. With no parent or a zero height, the given spec is kept.
        int newHeightSpec = heightSpec;
        ViewGroup parent = findParentRecyclerView();
        if (parent != null) {
            int parentHeight = Math.max(parent.getHeight(), parent.getMeasuredHeight());
            if (maxHeight > 0) {
                parentHeight = Math.min(parentHeight, maxHeight);
            }
            if (parentHeight > 0) {
                newHeightSpec = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST);
            }
        }
        // Measure passes longer than 16 ms are logged with their duration.
        long startTime = System.currentTimeMillis();
        super.onMeasure(widthSpec, newHeightSpec);
        long cost = System.currentTimeMillis() - startTime;
        if (cost > 16) {
            Logger2.warn("ChildRecyclerView", "onMeasure cost: " + cost);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setMaxHeight(int height) {
        maxHeight = height;
    }
}
