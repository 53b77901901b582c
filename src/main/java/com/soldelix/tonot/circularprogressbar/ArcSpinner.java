/*
 * Draws a fixed 300-degree arc whose start angle moves 50 degrees on a task the drawable schedules
 * once per second. start begins the ticks and stop removes the pending one.
 */
package com.soldelix.tonot.circularprogressbar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/**
 * Draw a spinner Arc.
 */
class ArcSpinner implements ArcDrawer{

    private final static long FRAME_INTERVAL = TimeUnit.SECONDS.toMillis(1);

    private final CircularProgressDrawable drawable;
    private int rotation;

    /***
     * Reference an circle arc.
     *
     * @param drawable the {@code CircularProgressDrawable}
     */
    ArcSpinner(final CircularProgressDrawable drawable) {
        this.drawable = drawable;
    }

    private final Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            // The sum wraps into 0 to 359: from 350 it reaches 400, which is stored as 40.
            rotation += 50;
            rotation %= 360;
            // The task reschedules itself only while the drawable runs, but it still refreshes on
            // this final tick.
            if (drawable.isRunning()) {
                drawable.scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_INTERVAL);
            }
            drawable.refresh();
        }
    };

    @Override
    public void draw(Canvas canvas, Paint paint) {
        canvas.drawArc(drawable.getArcBounds(), rotation, 300, false, paint);
    }

    @Override
    public void start() {
        // The current angle is drawn at once, and the first step comes one interval later.
        drawable.refresh();
        drawable.scheduleSelf(rotateTask, SystemClock.uptimeMillis() + FRAME_INTERVAL);
    }

    @Override
    public void stop() {
        drawable.unscheduleSelf(rotateTask);
    }
}
