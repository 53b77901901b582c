/*
 * Round view that draws a filled circle with a ring around it: either a static one-colour ring or
 * a gradient ring that keeps turning. startSpin and stopSpin set the mode and request a redraw.
 * While spinning, each draw rotates the canvas 6 degrees further and schedules the next draw 20 ms
 * later, so the loop runs until stopSpin. The ring's geometry is fixed on the first layout.
 */
package com.soldelix.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import app.ids.ColorIds;
import app.util.AppProperties;
import app.util.AppUtils;

public class CircleView extends View {

    /**
     * Start and end colours of the sweep gradient; the first one also colours the static ring.
     */
    private int[] gradientColors = new int[2];

    private Paint fillPaint;
    private Paint ringPaint;
    private Paint sweepPaint;
    private RectF bounds;

    private float centerX;
    private float centerY;
    private float radius;
    private float strokeWidth;

    private boolean stopped = true;

    /**
     * Canvas rotation in degrees, starting at -90 and growing by 6 on every spinning frame without
     * wrapping.
     */
    private int rotationAngle = -90;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void drawSpinning(Canvas canvas) {
        canvas.rotate(rotationAngle, centerX, centerY);
        rotationAngle += 6;

        // The sweep covers the full circle; the rotation comes from the canvas, so the gradient
        // appears to turn.
        canvas.drawArc(bounds, 360, 360, false, sweepPaint);

        // Schedules the next frame; a stop request takes effect at the next draw, which then takes
        // the static path and stops scheduling.
        postInvalidateDelayed(20);
    }

    private void drawStatic(Canvas canvas) {
        canvas.drawArc(bounds, 360, 360, false, ringPaint);
    }

    private void initPaints() {
        // A 65 dp diameter converted to pixels, then halved into the radius.
        radius = dpToPx(65) / 2f;
        strokeWidth = AppUtils.dpToPx(4);

        int fill = AppUtils.getColor(ColorIds.fill);
        gradientColors[0] = AppUtils.getColor(ColorIds.gradientStart);
        gradientColors[1] = AppUtils.getColor(ColorIds.gradientEnd);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fill);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(gradientColors[0]);

        sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sweepPaint.setAntiAlias(true);
        sweepPaint.setStyle(Paint.Style.STROKE);
        sweepPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Adds 0.5 so that truncating the result would round to the nearest pixel.
     */
    public float dpToPx(float dp) {
        return dp * AppProperties.getInstance().getDensity() + 0.5f;
    }

    public void stopSpin() {
        stopped = true;
        invalidate();
    }

    public void startSpin() {
        stopped = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(centerX, centerY, radius, fillPaint);

        if (stopped) {
            drawStatic(canvas);
        } else {
            drawSpinning(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        centerX = w / 2f;
        centerY = h / 2f;

        // Bounds and shader are built only once, from the first layout's centre, so later size
        // changes do not move the ring.
        if (bounds == null) {
            // Grows the rectangle by half the stroke width so the stroke's inner edge lies on the
            // filled circle's edge.
            bounds = new RectF((centerX - radius - strokeWidth / 2), centerY - radius - strokeWidth / 2,
                    centerX + radius + strokeWidth / 2, centerY + radius + strokeWidth / 2);
            sweepPaint.setShader(new SweepGradient (centerX, centerY, gradientColors, null));
        }
    }
}
