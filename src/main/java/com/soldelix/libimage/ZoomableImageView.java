/*
 * A PhotoView that stops its parent from intercepting multi-finger touches; the other overrides
 * only delegate to PhotoView.
 */
package com.soldelix.libimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.chrisbanes.photoview.PhotoView;

public class ZoomableImageView extends PhotoView {

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // PhotoView handles the event first. From the moment a second pointer is down, the parent
        // may no longer intercept the gesture, so a scrolling container does not take a pinch.
        boolean r = super.dispatchTouchEvent(event);
        if (event.getPointerCount() > 1) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return r;
    }

    @Override
    public RectF getDisplayRect() {
        return super.getDisplayRect();
    }

    @Override
    public Drawable getDrawable() {
        return super.getDrawable();
    }

    @Override
    public float getScale() {
        return super.getScale();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void postInvalidate() {
        super.postInvalidate();
    }
}
