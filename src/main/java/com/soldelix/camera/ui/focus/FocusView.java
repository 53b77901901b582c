/*
 * Draws a white circle outline, 2 dp wide with a 36 dp radius, centred on the point passed to
 * showAt until hide is called. showAt and hide only change state and invalidate the view, and
 * onDraw paints from that state.
 */
package com.soldelix.camera.ui.focus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the focus ring around the last tapped point until it is hidden.
 */
public class FocusView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX;
    private float centerY;
    private boolean showing;

    public FocusView(Context context) {
        this(context, null);
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void showAt(float x, float y) {
        centerX = x;
        centerY = y;
        showing = true;
        invalidate();
    }

    public void hide() {
        showing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showing) {
            // The radius scales with density: at density 3 it is 108 px, with a 6 px stroke.
            canvas.drawCircle(centerX, centerY, 36 * getResources().getDisplayMetrics().density, paint);
        }
    }
}
