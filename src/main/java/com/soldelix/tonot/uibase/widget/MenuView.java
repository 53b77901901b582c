/*
 * Draws a round button with a plus sign: a filled circle in a colour looked up from bgColor, and
 * two rounded 3dp strokes across its middle. The drawing always uses a fixed 49dp box from the
 * view's top-left corner, whatever size the view is laid out at.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.util.AppUtils;
import app.resource3.ColorIds;

public class MenuView extends View {

    /**
     * Holds an id from ColorIds that is resolved through AppUtils.getColor on each draw, so
     * setBgColor takes the same kind of id.
     */
    private int bgColor = ColorIds.theme_color;
    private float itemSize;

    private Paint paint;

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(AppUtils.dpToPx(3.0f));

        itemSize = AppUtils.dpToPx(49.0f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // filled circle with a plus sign on top
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(AppUtils.getColor(bgColor));
        canvas.drawCircle(itemSize / 2, itemSize / 2, itemSize / 2, paint);
        paint.setColor(AppUtils.getColor(ColorIds.menu_icon_color));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Each bar runs from a quarter to three quarters of itemSize, about 12dp to 37dp, so both
        // bars cross at the circle's centre.
        canvas.drawLine(itemSize / 4, itemSize / 2, itemSize * 0.75f, itemSize / 2, paint);
        canvas.drawLine(itemSize / 2, itemSize / 4, itemSize / 2, itemSize * 0.75f, paint);
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        invalidate();
    }
}
