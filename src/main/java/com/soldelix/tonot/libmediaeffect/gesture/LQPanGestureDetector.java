/*
 * Follows one finger from ACTION_DOWN until it lifts or the gesture is cancelled, reporting its
 * latest position to a listener as Began, Changed and End. onTouchEvent sends each action to a
 * begin, move or end step. All three steps share the tracked pointer id, which is INVALID_ID
 * between gestures, and the move and end steps return early while it is. Extra fingers going down
 * are ignored.
 */
package com.soldelix.tonot.libmediaeffect.gesture;

import android.view.MotionEvent;

import java.lang.ref.WeakReference;

public class LQPanGestureDetector extends LQGestureDetector {

    private int mPointID = INVALID_ID;

    private float mX = 0;
    private float mY = 0;

    /**
     * The listener is held weakly, so the detector does not keep it alive; once it has been
     * collected, notifications are skipped.
     */
    private WeakReference<LQPanGestureListener> mListener;

    public LQPanGestureDetector(final LQPanGestureListener listener) {
        mListener = new WeakReference<LQPanGestureListener>(listener);
    }

    private void onActionListener() {
        LQPanGestureListener listener = mListener.get();
        if (null != listener) {
            listener.onAction(this);
        }
    }

    private void onPanBegan(final MotionEvent event) {
        // A new ACTION_DOWN while a pointer is still tracked leaves the running pan untouched.
        if (INVALID_ID == mPointID) {
            final int index = event.getActionIndex();
            mPointID = event.getPointerId(index);
            mX = event.getX(index);
            mY = event.getY(index);
            mState = State.Began;
            onActionListener();
        }
    }

    private void onPanEnd(final MotionEvent event) {
        if (INVALID_ID == mPointID) {
            return;
        }

        final int index = event.getActionIndex();
        final int id = event.getPointerId(index);
        // Only the tracked finger ends the pan, and lifting any other finger is ignored.
        if (id == mPointID) {
            mPointID = INVALID_ID;
            mX = event.getX(index);
            mY = event.getY(index);
            mState = State.End;
            onActionListener();
        }
    }

    private void onPanMove(final MotionEvent event) {
        if (INVALID_ID == mPointID) {
            return;
        }

        // For ACTION_MOVE the action index is 0, so a move is applied only while the tracked
        // pointer is first in the event. Its coordinates are then read by id through
        // findPointerIndex.
        final int index = event.getActionIndex();
        final int id = event.getPointerId(index);
        if (id != mPointID) {
            return;
        }

        int moveIndex = event.findPointerIndex(mPointID);
        if (-1 != moveIndex) {
            mX = event.getX(moveIndex);
            mY = event.getY(moveIndex);
            mState = State.Changed;
            onActionListener();
        }
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        super.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL: {
                onPanEnd(event);
            }
            break;

            case MotionEvent.ACTION_DOWN: {
                onPanBegan(event);
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                onPanMove(event);
            }
            break;

            default: {
            }
            break;
        }

        return true;
    }

    public static interface LQPanGestureListener {
        public abstract void onAction(final LQPanGestureDetector detector);
    }
}
