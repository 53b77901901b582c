/*
 * Animates 25 vertical bars, mirrored about a centre line, as a volume meter. setSoundVolume picks
 * a random target height for each bar scaled by the volume and sets a per-bar speed toward it.
 * dispatchDraw draws the current heights, advances them by speed times elapsed milliseconds,
 * bounces them between zero and half of maxHeight, and invalidates itself so frames keep coming.
 * Nothing is drawn until barHeights exists, through reset or the first setSoundVolume.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.util.AppUtils;
import app.resource3.ColorIds;

import java.util.Random;

public class SoundWaveView extends View {
    private float[] barHeights;
    private float[] targetHeights = new float[25];
    private float[] speeds = new float[25];

    private final int barSpacing = AppUtils.dpToPx(2);

    private int maxHeight;

    private Paint paint;

    public SoundWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public SoundWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(AppUtils.getColor(ColorIds.highlight));
        paint.setStrokeWidth(AppUtils.dpToPx(1));
        maxHeight = AppUtils.dpToPx(15);
    }

    public void reset() {
        barHeights = new float[25];
        // Zeroes all bars and restarts the frame clock so the first frame after a reset does not
        // jump.
        animStartTime = System.currentTimeMillis();
    }

    private long lastUpdateTime;
    private long animStartTime;

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int halfMax = maxHeight >> 1;
        int barRealSpace = AppUtils.dpToPx(1);
        int maxHeight = halfMax;
        int barWidthAndSpace = barSpacing + barRealSpace;
        // Subtraction binds before the shift, so this halves the leftover width: at 3 px per dp,
        // width 300 gives (300 - 225 - 6) >> 1 = 34.
        int padding = getWidth() - 25 * barWidthAndSpace - barSpacing >> 1;
        if (animStartTime == 0) {
            animStartTime = System.currentTimeMillis();
        }
        // Milliseconds since the previous frame, because animStartTime is reset at the end of each
        // draw.
        long anim = System.currentTimeMillis() - animStartTime;
        for (int i = 0; i < 25; i++) {
            int start = padding + i * barWidthAndSpace;
            if (barHeights == null) break;
            float currentHeight = barHeights[i];
            if (currentHeight < 0) {
                currentHeight = 0;
            }
            canvas.drawLine((float) start, (float) maxHeight - currentHeight, (float) start, (float) maxHeight + currentHeight, paint);

            // A bar does not stop at its target; it keeps moving and reverses at 0 or the half
            // height until the next volume update sets new speeds.
            currentHeight += speeds[i] * (float) anim;
            if (currentHeight < 0) {
                currentHeight = 0;
                speeds[i] = -speeds[i];
            } else if (currentHeight > (float) maxHeight) {
                currentHeight = (float) maxHeight;
                speeds[i] = -speeds[i];
            }
            barHeights[i] = currentHeight;
        }
        invalidate();
        animStartTime = System.currentTimeMillis();
    }

    public void setSoundVolume(int soundVolume) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastUpdateTime < 20) return;
        int maxHeight = this.maxHeight >> 1;
        Random random = new Random();
        // 从0，到0+n， 0+n+m, 0+n+m+l, 0+n+m+l+k
        int currentIndex = 0;
        float lastHeight = 0;
        int barNum = 25;
        do {
            int num = random.nextInt(2) + 1;
            int totalNum = currentIndex + num;
            // Volume is scaled against 15: with a half height of 22 px, volume 15 gives 22 * 15.2
            // / 15 ≈ 22.3, and volume 0 still allows about 0.3.
            float totalHeight = maxHeight * (soundVolume + .2f) / 15f;

            float rand = random.nextFloat();
            float thisHeight = 0f;
            // Bars come in groups of one or two; a group ending at a multiple of 8 stays in the
            // lowest quarter, one ending at a multiple of 5 in the upper half, others anywhere up
            // to the total.
            if (totalNum % 8 == 0) {
                thisHeight = (rand * totalHeight / 4);
            }
            else if (totalNum % 5 == 0) {
                thisHeight = totalHeight / 2 + (rand * totalHeight / 2);
            }
            else {
                thisHeight = (rand * totalHeight);
            }

            float diffHeight = thisHeight - lastHeight;

            float perIncreaseHeight = diffHeight / num;
            for (int k = 0; k < num; k++) {
                int thisIndex = k + currentIndex;
                if (thisIndex >= barNum) break;
                // Ramps from the previous group's height with k starting at 0: a two-bar group
                // going from 0 to 10 gets targets 0 and 5.
                targetHeights[thisIndex] = lastHeight + perIncreaseHeight * k;
            }
            lastHeight = thisHeight;
            currentIndex = totalNum;
        } while (currentIndex < barNum);
        if (barHeights == null) {
            barHeights = new float[barNum];
        }
        for (int i = 0; i < barNum; i++) {
            float diff = targetHeights[i] - barHeights[i];
            // Dividing by 180 to 229 ms lets each bar reach its target in roughly that time.
            speeds[i] = diff / (180 + random.nextInt(50));
        }
        lastUpdateTime = currentTime;
    }
}
