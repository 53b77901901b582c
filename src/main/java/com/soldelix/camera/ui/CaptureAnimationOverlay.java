/*
 * startCaptureAnimation records a start time and invalidates the view. Each onDraw then paints
 * white, with alpha falling linearly from 255 to 0 over 200 ms, and asks for another frame. Once
 * the time runs out, startTime goes back to -1 and drawing stops. The flash covers previewRect
 * when one is set, otherwise the whole view.
 */
package com.soldelix.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Flashes the preview area white when a picture is taken, fading out over a short time.
 */
public class CaptureAnimationOverlay extends View {
    private static final long FLASH_DURATION = 200L;
    private final Paint paint = new Paint();
    private RectF previewRect;
    /**
     * A value of -1 means no flash is running, and onDraw returns early.
     */
    private long startTime = -1;

    public CaptureAnimationOverlay(Context context) {
        this(context, null);
    }

    public CaptureAnimationOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void setPreviewRect(RectF rect) {
        this.previewRect = rect;
    }

    public void startCaptureAnimation(boolean flash) {
        if (!flash) {
            return;
        }
        startTime = System.currentTimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (startTime < 0) {
            return;
        }
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed >= FLASH_DURATION) {
            startTime = -1;
            return;
        }
        // The fade is linear. At 50 ms the alpha is 255 * (1 - 50/200) = 191.25, cast to 191; at
        // 150 ms it is 63.
        paint.setAlpha((int) (255 * (1f - (float) elapsed / FLASH_DURATION)));
        if (previewRect != null) {
            canvas.drawRect(previewRect, paint);
        } else {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
        // Keeps redrawing on each animation frame until elapsed reaches FLASH_DURATION.
        postInvalidateOnAnimation();
    }
}
