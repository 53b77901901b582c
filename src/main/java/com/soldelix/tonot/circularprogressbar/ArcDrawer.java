package com.soldelix.tonot.circularprogressbar;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws an arc.
 */
interface ArcDrawer {

    /**
     * draw arc
     *
     * @param canvas target canvas
     * @param paint  arc paint
     */
    void draw(Canvas canvas, Paint paint);

    /**
     * Begins animating the arc. Any callbacks scheduled here are cancelled by stop.
     */
    void start();

    void stop();
}
