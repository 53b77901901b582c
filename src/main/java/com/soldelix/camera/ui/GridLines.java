/*
 * Rule-of-thirds overlay that draws two vertical and two horizontal lines across drawBounds,
 * making a 3 by 3 grid, and draws nothing until setDrawBounds is called.
 */
package com.soldelix.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import lib.common.camera.CameraColors;
import lib.common.camera.CameraDimens;

public class GridLines extends View {
    private RectF drawBounds;
    Paint gridPaint;

    public GridLines(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.gridPaint = new Paint();
        this.gridPaint.setStrokeWidth((float) getResources().getDimensionPixelSize(CameraDimens.gridLine));
        this.gridPaint.setColor(getResources().getColor(CameraColors.gridLine));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.drawBounds != null) {
            // Each cell is a third of the bounds; for bounds 900 wide and 600 tall starting at 0,
            // vertical lines fall at x 300 and 600 and horizontal lines at y 200 and 400.
            float width = this.drawBounds.width() / 3.0f;
            float height = this.drawBounds.height() / 3.0f;
            // i takes only 1 and 2, so the outer edges are not drawn.
            for (int i = 1; i < 3; i++) {
                float f = (float) i;
                canvas.drawLine(this.drawBounds.left + (width * f), this.drawBounds.top, this.drawBounds.left + (f * width), this.drawBounds.bottom, this.gridPaint);
                float f2 = f * height;
                canvas.drawLine(this.drawBounds.left, this.drawBounds.top + f2, this.drawBounds.right, this.drawBounds.top + f2, this.gridPaint);
            }
        }
    }

    public void setDrawBounds(RectF rectF) {
        // The rect is copied, so later changes to the caller's object don't move the grid;
        // invalidate then redraws it.
        this.drawBounds = new RectF(rectF);
        invalidate();
    }
}
