/*
 * Tells single taps from double taps for one finger, using 300 ms both as the longest press and as
 * the longest gap between releases. A short, nearly still release posts a delayed single-tap
 * report on the main thread. A release within 300 ms of the previous one reports a double tap at
 * once. Each report, and each release by another pointer or after too long a press, resets all tap
 * state and pending callbacks through clearTap.
 */
package com.soldelix.tonot.libmediaeffect.gesture;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

public class LQTapGestureDetector extends LQGestureDetector {
    private static final long DOUBLE_TAP_INV = 300;
    private int mPointID = INVALID_ID;
    private long mLastDownStamp = 0;
    private long mLastUpStamp = 0;

    private float mX = 0;
    private float mY = 0;

    private PointF mLastDownPos = new PointF(-100, -100);

    private WeakReference<LQDoubleTapGestureListener> mListener;

    private Type mType = Type.Unknown;
    private Runnable mSingleTap = null;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    public LQTapGestureDetector(final LQDoubleTapGestureListener listener) {
        mListener = new WeakReference<LQDoubleTapGestureListener>(listener);

        mSingleTap = new Runnable() {
            @Override
            public void run() {
                onActionListener();
            }
        };
    }

    private void clearTap() {
        mPointID = INVALID_ID;
        mLastUpStamp = 0;
        mLastDownStamp = 0;
        mX = 0;
        mY = 0;
        mType = Type.Unknown;
        mLastDownPos.x = -100;
        mLastDownPos.y = -100;
        mMainHandler.removeCallbacksAndMessages(null);
    }

    private void onActionDown(final MotionEvent event) {
        mType = Type.Unknown;
        // A new press cancels a pending single report so that this tap can still become a double,
        // and mLastUpStamp is kept for that check.
        mMainHandler.removeCallbacks(mSingleTap);
        mPointID = INVALID_ID;
        if (INVALID_ID == mPointID) {
            final int index = event.getActionIndex();
            mLastDownPos.x = event.getX(index);
            mLastDownPos.y = event.getY(index);
            mPointID = event.getPointerId(index);
            mLastDownStamp = SystemClock.elapsedRealtime();
        }
    }

    /**
     * The state is reset after the callback returns, so getType, getX and getY hold meaningful
     * values only inside onAction.
     */
    private void onActionListener() {
        LQDoubleTapGestureListener listener = mListener.get();
        if (null != listener) {
            listener.onAction(this);
        }

        clearTap();
    }

    private void onActionUp(final MotionEvent event) {
        final int index = event.getActionIndex();
        final int id = event.getPointerId(index);

        if (id != mPointID) {
            clearTap();
            return;
        }

        long down_distance = SystemClock.elapsedRealtime() - mLastDownStamp;
        if (DOUBLE_TAP_INV < down_distance) {
            clearTap();
            return;
        }

        float dx = mLastDownPos.x - event.getX(index);
        float dy = mLastDownPos.y - event.getY(index);
        // Both axes must move less than 10 px between down and up. The single report is posted 310
        // ms later, just after the double-tap window closes.
        if (10 > Math.abs(dx) && 10 > Math.abs(dy)) {
            mX = event.getX(index);
            mY = event.getY(index);
            mType = Type.Single;

            mMainHandler.postDelayed(mSingleTap, DOUBLE_TAP_INV + 10);
        }

        // Example: a first release at 1000 ms, a second press at 1100 and a second release at 1200
        // give a 200 ms gap, which is under 300, so Double is reported. clearTap then removes the
        // single report just posted. mLastUpStamp starts at 0, so a first tap never counts as a
        // double.
        if (DOUBLE_TAP_INV > SystemClock.elapsedRealtime() - mLastUpStamp) {
            mX = event.getX(index);
            mY = event.getY(index);
            mType = Type.Double;
            onActionListener();
        } else {
            mLastUpStamp = SystemClock.elapsedRealtime();
        }
    }

    public Type getType() {
        return mType;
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
            case MotionEvent.ACTION_UP: {
                onActionUp(event);
            }
            break;

            case MotionEvent.ACTION_DOWN: {
                onActionDown(event);
            }
            break;

            // A second finger going down abandons the tap.
            case MotionEvent.ACTION_POINTER_DOWN: {
                clearTap();
            }
            break;

            default: {
            }
            break;
        }

        return true;
    }

    public static enum Type {
        Unknown,
        Single,
        Double
    }

    public static interface LQDoubleTapGestureListener {
        public abstract void onAction(final LQTapGestureDetector detector);
    }
}
