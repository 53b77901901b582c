/*
 * A text view that the user drags around inside its parent; a touch that never counts as a drag is
 * reported as a tap to an OnExitClickListener. ACTION_DOWN records the raw touch point and the
 * parent's size and window top. ACTION_MOVE shifts the view by the raw-coordinate delta, clamped
 * so it stays within the parent width and at least 60dp above the parent's bottom. ACTION_UP calls
 * the listener only when no drag was detected.
 */
package com.soldelix.memory.teacher.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.AppUtils;

public class DragTrialView extends AppCompatTextView {

    //记录上次移动的位置
    private Float lastX = 0f;
    private Float lastY = 0f;
    //是否拖动
    private boolean dragged = false;
    //父控件宽度
    private int parentWidth = 0;
    //下限
    private int bottomLimit = 0;

    /**
     * Window y of the parent's top, captured at ACTION_DOWN along with parentWidth and
     * bottomLimit.
     */
    private int parentTop = 0;

    public interface OnExitClickListener {
        void onExitClick();
    }

    private OnExitClickListener exitClickListener;

    public DragTrialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragTrialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning true whatever super reports keeps this view as the target for the rest of the
        // gesture, including the move and up events.
        super.dispatchTouchEvent(event);
        //消费触摸事件
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                lastX = x;
                lastY = y;

                // Without a parent the limits keep their previous values, which are 0 before the
                // first touch.
                ViewGroup parent = (ViewGroup)getParent();
                if (null != parent) {
                    int[] lct = new int[2];
                    parent.getLocationInWindow(lct);

                    bottomLimit = parent.getMeasuredHeight() - AppUtils.dpToPx(60.0f);
                    parentWidth = parent.getMeasuredWidth();
                    parentTop = lct[1];
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //这里屏蔽掉了不在父控件内滑动的情况
                if (x < 0.0 || x > parentWidth || y < parentTop || y > parentTop + bottomLimit) {
                    break;
                }
                //否则算作拖动
                float newX = x - lastX;
                float newY = y - lastY;

                if (!dragged) {
                    // The threshold is checked on each single move delta, not on the distance from
                    // the down point. Example: a delta of (1, 1) gives about 1.41 and is no drag;
                    // (3, 4) gives 5 and marks a drag, which lasts until the next ACTION_DOWN.
                    double distance = Math.sqrt((double) (newX * newX + newY * newY));
                    if (distance < 2.0) {
                        dragged = false;
                    } else {
                        dragged = true;
                    }
                }

                // The view moves even while dragged is still false; only the tap decision depends
                // on the threshold.
                float saveX = getX();
                float saveY = getY();
                float xx = saveX + newX;
                float yy = saveY + newY;
                // These are the largest x and y at which the view's right and bottom edges stay
                // inside parentWidth and bottomLimit.
                float overRight = parentWidth - getWidth();
                float overBottom = bottomLimit - getHeight();



                float xxx = 0.0f;
                float yyy = 0.0f;
                if (xx < 0.0f) {
                    xxx = 0.0f;
                } else {
                    xxx = Math.min(xx, overRight);
                }

                if (yy < 0.0f) {
                    yyy = 0.0f;
                } else {
                    yyy = Math.min(yy, overBottom);
                }
                setX(xxx);
                setY(yyy);

                // The reference point advances on each accepted move, so each later delta is
                // measured from the previous event.
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                // A gesture whose moves all stayed under 2 pixels counts as a tap and fires the
                // exit listener.
                if (!dragged) {
                    if (null != exitClickListener) {
                        exitClickListener.onExitClick();
                    }
                }
                break;
        }
        // During a drag the event is reported as consumed without calling super, so a drag does
        // not also trigger the text view's own click handling.
        return dragged || super.onTouchEvent(event);
    }

    public void setOnExitClickListener(OnExitClickListener listener) {
        exitClickListener = listener;
    }
}
