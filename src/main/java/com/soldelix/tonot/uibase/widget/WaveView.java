/*
 * Draws concentric circles that grow from the view's center and fade out. While the view is
 * attached, a self-reposting runnable adds a Ripple about every speed ms. Each Ripple computes its
 * radius and alpha from the time since its creation. onDraw removes ripples older than duration
 * and asks for another frame 30ms later while any remain. maxRadius comes from setMaxRadius or,
 * when that was never called, from maxRadiusRate of the smaller side.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.soldelix.memory.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ripple effect view.
 */
public class WaveView extends View {
    /**
     * 波纹消失时长
     */
    private long duration = 2000;
    /**
     * spawning speed in milliseconds
     * 波纹扩散频率
     */
    private int speed = 500;
    /**
     * 初始半径
     */
    private float initialRadius;
    /**
     * 最大半径
     */
    private float maxRadius;
    /**
     * With a 400x300 view, maxRadius becomes 300 * 0.8 / 2 = 120.
     */
    private float maxRadiusRate = 0.8f;
    /**
     * Once setMaxRadius has run, onSizeChanged stops overwriting maxRadius.
     */
    private boolean maxRadiusSet;
    private boolean running;
    private long lastSpawnTime;

    private Paint wavePaint;

    private List<Ripple> waves = new ArrayList<>();
    private Interpolator interpolator;

    private Runnable spawnRunnable = new Runnable() {
        @Override
        public void run() {
            if (running) {
                trySpawnRipple();
                postDelayed(spawnRunnable, speed);
            }
        }
    };

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        interpolator = new LinearInterpolator();
        wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WaveView, 0, 0);
        try {
            int waveColorRes = ta.getResourceId(R.styleable.WaveView_waveColor, 0);
            // The waveColor attribute is required: without it the fallback id 0 reaches getColor,
            // which finds no resource and throws.
            wavePaint.setColor(context.getResources().getColor(waveColorRes));
        } finally {
            ta.recycle();
        }
    }

    private void trySpawnRipple() {
        long now = System.currentTimeMillis();
        // Skips a tick if less than speed ms have passed since the last spawn.
        if (now - lastSpawnTime < speed) {
            return;
        }
        Ripple wave = new Ripple();
        waves.add(wave);
        // Starts the draw loop, which onDraw then keeps going on its own.
        invalidate();
        lastSpawnTime = now;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Iterator<Ripple> it = waves.iterator();
        while (it.hasNext()) {
            Ripple wave = it.next();
            float radius = wave.getRadius();
            // Expiry is judged by elapsed time, not by radius.
            if (System.currentTimeMillis() - wave.startTime >= duration) {
                it.remove();
            } else {
                wavePaint.setAlpha(wave.getAlpha());
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, wavePaint);
            }
        }
        if (waves.size() > 0) {
            // Redraws about every 30ms only while ripples exist; an empty list ends the loop.
            postInvalidateDelayed(30);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (!maxRadiusSet) {
            maxRadius = (Math.min(w, h) * maxRadiusRate) / 2;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Ripples spawn while the view is attached.
        running = true;
        post(spawnRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        // Stops spawning; ripples already in the list are not cleared.
        removeCallbacks(spawnRunnable);
        super.onDetachedFromWindow();
    }

    public void setColor(int color) {
        wavePaint.setColor(color);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setInitialRadius(float initialRadius) {
        this.initialRadius = initialRadius;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        // Null falls back to linear, so Ripple never calls a null interpolator.
        if (interpolator == null) {
            this.interpolator = new LinearInterpolator();
        }
    }

    public void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;
        this.maxRadiusSet = true;
    }

    /**
     * Only read in onSizeChanged, so a change takes effect at the next size change.
     */
    public void setMaxRadiusRate(float maxRadiusRate) {
        this.maxRadiusRate = maxRadiusRate;
    }

    /**
     * Used both as the repost delay and as the minimum gap between spawns.
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setStrokeWidth(float width) {
        wavePaint.setStrokeWidth(width);
    }

    public void setStyle(Paint.Style style) {
        wavePaint.setStyle(style);
    }

    private class Ripple {
        private long startTime = System.currentTimeMillis();

        /**
         * Alpha runs the interpolator over the radius progress; with the linear default, half of
         * duration gives 255 - 127.5, which is cast to 127.
         */
        int getAlpha() {
            float normalized = (getRadius() - initialRadius)
                    / (maxRadius - initialRadius);
            float transformed = interpolator.getInterpolation(normalized);
            return (int) (255 - transformed * 255);
        }

        /**
         * With duration 2000, initialRadius 0 and maxRadius 120, 500ms elapsed gives 0.25 and a
         * radius of 30 under a linear interpolator.
         */
        float getRadius() {
            float normalizedTime = (System.currentTimeMillis() - startTime) * 1.0f
                    / duration;
            float transformed = interpolator.getInterpolation(normalizedTime);
            float deltaRadius = maxRadius - initialRadius;
            return initialRadius + transformed * deltaRadius;
        }
    }
}
