/*
 * Draws a small black progress indicator: a stroked circle outline plus a filled pie wedge that
 * starts at the top and grows clockwise as setProgress raises the value. The constructor fixes the
 * bounds to a 12dp square and precomputes the wedge rectangle. draw reuses one Paint, switching it
 * from stroke to fill between the two shapes.
 */
package com.soldelix.bizalbum.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.util.AppUtils;

// Circle outline with a pie slice filled by progress out of 100.
public final class CircleProgressDrawable extends Drawable {
    private final RectF arcBounds;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the edges of the circle and the wedge.
     */
    private final Paint paint = new Paint(1);
    private int progress;
    private final int strokeWidth;

    public CircleProgressDrawable() {
        int strokePx = AppUtils.dpToPx(1.0f);
        this.strokeWidth = strokePx;
        this.arcBounds = new RectF(0.0f, 0.0f, 0.0f, 1.0f);
        int sizePx = AppUtils.dpToPx(12.0f);
        setBounds(0, 0, sizePx, sizePx);
        float stroke = (float) strokePx;
        // The inset is two stroke widths, so the wedge sits inside the outline with a gap; e.g.
        // with 1dp = 3px the size is 36, the inset is 6 and the wedge rectangle spans 6 to 30.
        float inset = (((float) 2) * stroke) + 0.0f;
        this.arcBounds.set(inset, inset, ((float) sizePx) - inset, ((float) sizePx) - inset);
    }

    public final void setProgress(int progress) {
        this.progress = progress;
        invalidateSelf();
    }

    @Override // android.graphics.drawable.Drawable
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override // android.graphics.drawable.Drawable
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

    @Override // android.graphics.drawable.Drawable
    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, since only part of the bounds is painted.
        return -3;
    }

    @Override // android.graphics.drawable.Drawable
    public void draw(Canvas canvas) {
        float width = ((float) getBounds().width()) / 2.0f;
        float height = ((float) getBounds().height()) / 2.0f;
        this.paint.setColor(-16777216);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth((float) this.strokeWidth);
        int stroke = this.strokeWidth;
        // The radius is pulled in by one stroke width so the outline stays inside the bounds; with
        // 36px bounds the center is (18, 18) and the radius is 15.
        canvas.drawCircle(width, height, Math.min(width - ((float) stroke), height - ((float) stroke)), this.paint);
        // Float division: a progress of 25 gives 0.25, a 90-degree sweep clockwise from -90, which
        // is the top.
        float fraction = ((float) this.progress) / ((float) 100);
        this.paint.setStyle(Paint.Style.FILL);
        // useCenter true closes the arc through the center, which fills a pie slice instead of
        // drawing an open arc.
        canvas.drawArc(this.arcBounds, -90.0f, fraction * 360.0f, true, this.paint);
    }
}
