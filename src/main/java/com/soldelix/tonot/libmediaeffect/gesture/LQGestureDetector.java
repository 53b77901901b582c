/*
 * Base for the touch detectors. It holds the recognition state, which starts at Possible, and a
 * sentinel pointer id meaning no finger is tracked. The pan, pinch and tap subclasses call this
 * onTouchEvent first, and it returns true for every event.
 */
package com.soldelix.tonot.libmediaeffect.gesture;

import android.view.MotionEvent;

public class LQGestureDetector {
    protected static final int INVALID_ID = -1234567;

    protected State mState = State.Possible;

    public State getState() {
        return mState;
    }

    public boolean onTouchEvent(final MotionEvent event) {
        return true;
    }

    /**
     * 定义手势识别的状态
     */
    public static enum State {
        /**
         * 还处于未知状态
         */
        Possible(-1),

        /**
         * 手势识别开始
         */
        Began(0),

        /**
         * 手势识别中
         */
        Changed(1),

        /**
         * 手势识别结束
         */
        End(2);

        private final int value;

        private State(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }
    }
}
