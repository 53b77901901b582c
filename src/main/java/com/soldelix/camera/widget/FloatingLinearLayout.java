/*
 * Horizontal strip of children that centres one chosen child by giving every child the same
 * translation, and shrinks the other children in proportion to their distance from the strip's
 * centre. Clicks go through setCenterView, which waits until the view has a size before centring.
 * Touch listeners attached to the children on the first centring let the user drag the strip and
 * snap to the nearest child on release, but only while draggable is true. maxDistance is measured
 * once and reused for all scaling.
 */
package com.soldelix.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class FloatingLinearLayout extends LinearLayoutCompat
        implements View.OnClickListener, View.OnTouchListener {

    private boolean draggable = false;
    private int centerChildId = -1;

    private float touchDownX = -1;
    private float touchDownViewX = -1;
    /**
     * Scale given to children at or beyond maxDistance from the centre.
     */
    private float edgeScale = 0.83f;
    /**
     * Distance between the centres of the first and last child, measured once; -1 means not yet
     * measured.
     */
    private float maxDistance = -1;

    public FloatingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private float computeScale(View v) {
        //子项按距离中心的距离比例缩放
        computeMaxDistance();
        // A zero spread, as with a single child, leaves every child at full size.
        if (maxDistance <= 0) {
            return 1;
        }
        float distance = Math.abs((v.getX() + v.getWidth() / 2f) - getWidth() / 2f);

        if (distance >= maxDistance) {
            return edgeScale;
        }
        // Falls linearly from 1 at the centre to edgeScale at maxDistance. For maxDistance 300 and
        // distance 150 the result is 1 - 0.17 × 0.5 = 0.915.
        return (float) (1.0 - (1 - edgeScale) * (distance / maxDistance));
    }

    private void centerOn(int childCenterId) {
        if (getChildCount() <= 0) {
            return;
        }

        View child = findViewById(childCenterId);
        if (child == null) {
            return;
        }

        float viewMid = getWidth() / 2f;
        // Subtracting the current translation gives the child's laid-out centre, so the offset is
        // absolute and repeated calls do not add up.
        float childMid = (child.getX() + child.getWidth() / 2f) - child.getTranslationX();

        float offset = viewMid - childMid;
        computeMaxDistance();
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            childView.setTranslationX(offset);

            if (childView == child) {
                childView.setScaleX(1);
                childView.setScaleY(1);
                childView.setSelected(true);
            } else {
                // The scale is computed after the new translation is set, because getX already
                // includes it.
                childView.setScaleX(computeScale(childView));
                childView.setScaleY(computeScale(childView));
                childView.setSelected(false);
            }

            // Listeners are attached only while no child has yet been centred, which means only
            // during the first centring.
            if (!hasCenterChild()) {
                childView.setOnTouchListener(this);
            }
        }

        centerChildId = childCenterId;
    }

    /**
     * Centres the child whose current centre, translation included, is closest to the strip's
     * centre; on a tie the earlier child wins.
     */
    private void snapToNearest() {
        float currentMidX = getWidth() / 2f;
        float minDist = -1;
        int nearestId = -1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childMid = Math.abs(child.getX() + child.getWidth() / 2f - currentMidX);

            if (minDist < 0 || minDist > childMid) {
                nearestId = child.getId();
                minDist = childMid;
            }
        }
        setCenterView(nearestId);
    }

    /**
     * Caches the absolute distance on X between the centers of the leftmost and rightmost view.
     */
    private void computeMaxDistance() {
        // Measured from the positions at the first call, including any translation already in
        // place; later layout changes are not measured again.
        if (maxDistance < 0) {
            View leftmost = getChildAt(0);
            View rightmost = getChildAt(getChildCount() - 1);
            maxDistance = Math.abs((rightmost.getX() + rightmost.getWidth() / 2f) - (leftmost.getX() + leftmost.getWidth() / 2f));
        }
    }

    private boolean hasCenterChild() {
        return centerChildId != -1;
    }

    private void centerOnDeferred(int childCenterId) {
        centerOn(childCenterId);
    }

    /**
     * Adds the offset to each child's existing translation, then rescales each child for its new
     * position.
     */
    private void setOffset(float offset) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationX(child.getTranslationX() + offset);
            float scale = computeScale(child);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        setCenterView(v.getId());
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!draggable) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownViewX = v.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // The finger's x relative to the down point, in the touched child's own
                // coordinates; setOffset adds it on top of the existing translation at every move
                // event.
                final float offset = event.getX() - touchDownX;

                // Don't bother applying small movements.
                if (Math.abs(offset) > 0.3f) {
                    setOffset(offset);
                }
                break;
            case MotionEvent.ACTION_UP:
                final float currentDown = v.getX();
                // Snaps whenever the touched child moved at all during the gesture.
                if (currentDown != touchDownViewX) {
                    snapToNearest();
                }
                // A movement under 16 px falls through to return false, leaving the event to the
                // child's own handling; larger drags are consumed.
                if (Math.abs(currentDown - touchDownViewX) < 16) {
                    break;
                }
                return true;
        }
        return false;
    }

    /**
     * Center the view of the specified id.
     */
    public void setCenterView(final int childCenterId) {
        // Before layout the size is zero, so centring is deferred with post to run later on the UI
        // thread.
        if (getWidth() != 0 && getHeight() != 0) {
            centerOn(childCenterId);
        } else {
            post(() -> centerOnDeferred(childCenterId));
        }
    }
}
