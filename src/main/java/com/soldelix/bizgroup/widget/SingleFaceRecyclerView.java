/*
 * Keeps the RecyclerView from taking over a touch stream while two or more fingers are down or a
 * pinch is under way, leaving those events to its children. dispatchTouchEvent feeds each event to
 * a ScaleGestureDetector and updates the multi-touch flag before calling super, whose dispatch
 * consults onInterceptTouchEvent. The listener sets isScaling during a pinch and clears it when
 * the pinch ends.
 */
package com.soldelix.bizgroup.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 单人页recyclerview
 */
public class SingleFaceRecyclerView extends RecyclerView {
    // 缩放手势探测器
    private ScaleGestureDetector scaleDetector;

    // 缩放状态
    private boolean isScaling;

    // 是否正在多指触摸
    private boolean isMultiTouch;

    public SingleFaceRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 初始化缩放手势探测器
        initScaleDetector(context);
    }

    public SingleFaceRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        // 初始化缩放手势探测器
        initScaleDetector(context);
    }

    private void initScaleDetector(Context context) {
        // 创建缩放手势探测器
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * The detector and the flag are updated first because super.dispatchTouchEvent calls
     * onInterceptTouchEvent, which reads both.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 交给缩放手势探测器检测缩放
        scaleDetector.onTouchEvent(ev);
        // 检测多指触摸
        if (ev.getPointerCount() > 1) {
            // Recomputed on every event, so going back to one finger clears it at once.
            isMultiTouch = true;
        } else {
            isMultiTouch = false;
        }
        return  super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 如果正在缩放或多指触摸，则不拦截事件
        if (isScaling || isMultiTouch) {
            // Returning false leaves the event to the child under the fingers; single-finger
            // scrolls still reach super.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    // 缩放手势监听器
    class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        /**
         * Only marks the pinch; returning false tells the detector the event was not handled, so
         * it keeps accumulating from the last handled event.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            isScaling = true;
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Intercepting is allowed again once the pinch ends and only one finger is down.
            isScaling = false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // 接收此次缩放手势
            return true;
        }
    }
}
