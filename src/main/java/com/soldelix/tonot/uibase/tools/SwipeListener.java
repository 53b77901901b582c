/*
 * Installs a touch listener on a view, replacing any touch listener set before, and reports
 * horizontal swipes to an OnSwipeListener. Down records the start point, each move records the
 * latest point, and up measures the distance between them. A distance over 60 pixels along a
 * mostly horizontal line calls onSwipeRight when positive and onSwipeLeft otherwise.
 */
package com.soldelix.tonot.uibase.tools;

import android.view.MotionEvent;
import android.view.View;

/**
 * Swipe Listener
 */
public class SwipeListener {
    public interface OnSwipeListener{
        void onSwipeLeft(View view);

        void onSwipeRight(View view);
    }

    public static void setOnSwipeListener(View view, OnSwipeListener listener){
        view.setOnTouchListener(new View.OnTouchListener() {
            float beginX, beginY, endX, endY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        beginX = event.getX();
                        beginY = event.getY();
                        // Resetting the end point means a tap with no move measures zero and never
                        // counts as a swipe.
                        endX = beginX;
                        endY = beginY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        endX = event.getX();
                        endY = event.getY();
                        // Returns true, consuming the move, while the path from the start is still
                        // mostly horizontal; otherwise the move is left to the view.
                        return checkSwipe(event);
                    case MotionEvent.ACTION_UP:
                        float offsetX = endX - beginX;
                        float offsetY = endY - beginY;
                        // Uses the last move position, not the up event's. From (100, 200) to (30,
                        // 220), offsetX is -70 and offsetY is 20, so 70 > 60 and 35 >= 20, and
                        // onSwipeLeft fires.
                        if (Math.abs(offsetX) > 60
                                && isHorizontal(offsetX, offsetY)) {
                            if (offsetX > 0) {
                                listener.onSwipeRight(v);
                            } else {
                                listener.onSwipeLeft(v);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Down and up are never consumed here, so the view itself must take the down for
                // the later moves and the up to reach this listener.
                return false;
            }

            private boolean checkSwipe(MotionEvent event) {
                return isHorizontal(event.getX() - beginX, event.getY() - beginY);
            }

            private boolean isHorizontal(float offsetX, float offsetY) {
                // Horizontal means the x distance is at least twice the y distance.
                return Math.abs(offsetX) / 2 >= Math.abs(offsetY);
            }
        });
    }
}
