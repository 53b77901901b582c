/*
 * Draws a circular progress indicator: a 1dp teal ring and, inside it, a filled pie that starts at
 * the top and sweeps clockwise by current/max of a full turn. setCurrent and setMax each store a
 * value and request a redraw.
 */
package com.soldelix.bizgroup.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.util.AppUtils;

public class EffectDownloadView extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF arcRect = new RectF();

    private long max;
    private long current;

    private int strokeWidth = AppUtils.dpToPx(1);
    private int inset = AppUtils.dpToPx(3);

    public EffectDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EffectDownloadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getWidth() / 2 is integer division, so an odd width of 45 gives a center of 22.
        float cx = getWidth() / 2;
        float cy = getHeight() / 2;

        paint.setColor(Color.parseColor("#00CAC4"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // Fits the ring within the smaller dimension, pulled in by the stroke width.
        float radius = Math.min(cx - strokeWidth, cy - strokeWidth);
        canvas.drawCircle(cx, cy, radius, paint);

        // A max of zero or less draws no pie. Example: current 30 and max 120 give 0.25, a
        // 90-degree sweep.
        float sweep = max > 0 ? (float)current / max : 0f;
        paint.setStyle(Paint.Style.FILL);
        // -90 degrees is 12 o'clock; the arc rect is inset by 3dp so the pie sits inside the ring.
        canvas.drawArc(arcRect, -90, 360 * sweep, true, paint);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputed only when the bounds change.
        if (changed) {
            arcRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        }
    }

    public void setCurrent(long current) {
        this.current = current;
        invalidate();
    }

    public void setMax(long max) {
        this.max = max;
        invalidate();
    }
}
