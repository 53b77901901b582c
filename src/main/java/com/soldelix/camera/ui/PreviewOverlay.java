/*
 * Turns touches on the preview into taps and zoom changes. Every event goes to the
 * ScaleGestureDetector, but the tap GestureDetector only sees events while no pinch is in
 * progress, so a pinch does not also fire taps. Each pinch scale factor multiplies the current
 * zoom, which setZoom clamps to the range from setupZoom. The ZoomListener hears about the zoom
 * only when the clamped value changes. Until setupZoom supplies a listener, pinches are declined
 * and do nothing.
 */
package com.soldelix.camera.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Transparent layer over the preview: taps go to the gesture listener, pinches change the zoom
 * between the minimum and maximum given to setupZoom.
 */
public class PreviewOverlay extends View {
    private GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private ZoomListener zoomListener;
    private float maxZoom = 1.0f;
    private float minZoom = 1.0f;
    private float zoom = 1.0f;

    public PreviewOverlay(Context context) {
        this(context, null);
    }

    public PreviewOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (zoomListener != null) {
                    zoomListener.onZoomStart();
                }
                // Returning false declines the gesture, so with no listener onScale is never
                // called and the zoom stays put.
                return zoomListener != null;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is relative to the previous event, so multiplying accumulates.
                // For example, zoom 2.0 times factor 1.1 gives 2.2, before clamping.
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (zoomListener != null) {
                    zoomListener.onZoomEnd();
                }
            }
        });
    }

    public void setGestureListener(GestureDetector.OnGestureListener listener) {
        gestureDetector = listener == null ? null : new GestureDetector(getContext(), listener);
    }

    public void setupZoom(float maxZoom, float minZoom, ZoomListener listener) {
        // If the maximum is below the minimum, the range collapses to the minimum. setupZoom(1, 4,
        // l) makes both limits 4.
        this.maxZoom = Math.max(maxZoom, minZoom);
        this.minZoom = minZoom;
        // The zoom restarts at the minimum without a change callback.
        this.zoom = minZoom;
        this.zoomListener = listener;
    }

    private void setZoom(float value) {
        float clamped = Math.max(minZoom, Math.min(maxZoom, value));
        // Pinching past a limit keeps producing the same clamped value, and this check stops the
        // listener from receiving those repeats.
        if (clamped == zoom) {
            return;
        }
        zoom = clamped;
        if (zoomListener != null) {
            zoomListener.onZoomChanged(zoom);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (gestureDetector != null && !scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Always consumes the event, so the overlay keeps receiving the rest of each gesture.
        return true;
    }

    public interface ZoomListener {
        void onZoomStart();

        void onZoomEnd();

        void onZoomChanged(float scale);
    }
}
