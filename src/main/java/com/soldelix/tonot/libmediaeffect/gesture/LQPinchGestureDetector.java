/*
 * Tracks two fingers and reports the pinch to a listener with both positions and a scale factor.
 * Two id slots fill as fingers go down, and Began fires once both are set. Each move with both
 * fingers present updates the positions and scale and fires Changed. End fires once both slots are
 * empty again.
 */
package com.soldelix.tonot.libmediaeffect.gesture;

import android.view.MotionEvent;

import java.lang.ref.WeakReference;

public class LQPinchGestureDetector extends LQGestureDetector {
    private int mPointID1 = INVALID_ID;
    private int mPointID2 = INVALID_ID;

    private float mX1 = 0;
    private float mY1 = 0;
    private float mX2 = 0;
    private float mY2 = 0;

    private float mScale = 1.0f;
    /**
     * Holds the squared finger distance from the previous move. A value of -1 means no move has
     * been seen since Began.
     */
    private float mLastDistance = -1.0f;

    private WeakReference<LQPinchGestureListener> mListener;

    public LQPinchGestureDetector(final LQPinchGestureListener listener) {
        mListener = new WeakReference<LQPinchGestureListener>(listener);
    }

    private void onActionListener() {
        LQPinchGestureListener listener = mListener.get();
        if (null != listener) {
            listener.onAction(this);
        }
    }

    private void onPinchBegan(final MotionEvent event) {
        // A third finger is ignored while two are already tracked.
        if (INVALID_ID != mPointID1 && INVALID_ID != mPointID2) {
            return;
        }

        final int index = event.getActionIndex();
        final int id = event.getPointerId(index);
        if (INVALID_ID == mPointID1) {
            mPointID1 = id;
            mX1 = event.getX(index);
            mY1 = event.getY(index);
        } else if (INVALID_ID == mPointID2 && id != mPointID1) {
            mPointID2 = id;
            mX2 = event.getX(index);
            mY2 = event.getY(index);
        }

        if (INVALID_ID != mPointID1 && INVALID_ID != mPointID2) {
            // Refilling a freed slot in the middle of a pinch fires Began again, with the scale
            // reset to 1, unless the state is already Began.
            if (State.Began != mState) {
                mState = State.Began;
                mLastDistance = -1.0f;
                mScale = 1.0f;
                onActionListener();
            }
        }
    }

    private void onPinchEnd(final MotionEvent event) {
        if (INVALID_ID == mPointID1 && INVALID_ID == mPointID2) {
            return;
        }

        final int index = event.getActionIndex();
        final int id = event.getPointerId(index);
        // Cancel frees both slots at once. Otherwise only the lifted finger's slot is freed and
        // its final position kept, so lifting one of two fingers sends no callback, and moves stop
        // until a slot is refilled.
        if (MotionEvent.ACTION_CANCEL == event.getActionMasked()) {
            mPointID1 = INVALID_ID;
            mPointID2 = INVALID_ID;
        } else if (id == mPointID1) {
            mPointID1 = INVALID_ID;
            mX1 = event.getX(index);
            mY1 = event.getY(index);
        } else if (id == mPointID2) {
            mPointID2 = INVALID_ID;
            mX2 = event.getX(index);
            mY2 = event.getY(index);
        }

        if (INVALID_ID == mPointID1 && INVALID_ID == mPointID2 && State.End != mState) {
            mState = State.End;
            onActionListener();
        }
    }

    private void onPinchMove(final MotionEvent event) {
        if (INVALID_ID == mPointID1 || INVALID_ID == mPointID2) {
            return;
        }

        final int index = event.getActionIndex();
        final int id = event.getPointerId(index);
        // For ACTION_MOVE the action index is 0, so the pointer at index 0 must be one of the two
        // tracked fingers.
        if (id != mPointID1 && id != mPointID2) {
            return;
        }

        int moveIndex1 = event.findPointerIndex(mPointID1);
        int moveIndex2 = event.findPointerIndex(mPointID2);
        if (-1 != moveIndex1 && -1 != moveIndex2) {
            mX1 = event.getX(moveIndex1);
            mY1 = event.getY(moveIndex1);
            mX2 = event.getX(moveIndex2);
            mY2 = event.getY(moveIndex2);

            mState = State.Changed;

            // 计算缩放系数
            final float distance = (mX1 - mX2) * (mX1 - mX2) + (mY1 - mY2) * (mY1 - mY2);
            // When the fingers coincide, the step returns before the listener is called, but the
            // positions and the Changed state are already updated.
            if (0 == distance) { // 防止除零问题
                return;
            }

            // Scale is relative to the previous move, not to Began. Example: fingers 100 px apart,
            // then 120 px apart, give 10000 and 14400, so the scale is sqrt(1.44) = 1.2. The first
            // move after Began only stores the distance and reports scale 1.
            if (0 < mLastDistance) {
                mScale = (float) Math.sqrt(distance / mLastDistance);
                mLastDistance = distance;
            } else {
                mLastDistance = distance;
            }
            onActionListener();
        }
    }

    public float getScale() {
        return mScale;
    }

    public float getX1() {
        return mX1;
    }

    public float getX2() {
        return mX2;
    }

    public float getY1() {
        return mY1;
    }

    public float getY2() {
        return mY2;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        super.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL: {
                onPinchEnd(event);
            }
            break;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                onPinchBegan(event);
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                onPinchMove(event);
            }
            break;
        }

        return true;
    }

    public static interface LQPinchGestureListener {
        public abstract void onAction(final LQPinchGestureDetector detector);
    }
}
