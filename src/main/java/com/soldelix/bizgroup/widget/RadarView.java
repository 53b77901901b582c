/*
 * Draws a circle filled with a white-to-radar-color sweep gradient and turns it 6 degrees per
 * frame about its center; onDraw schedules the next draw 10 ms later, so it keeps spinning while
 * drawn.
 */
package com.soldelix.bizgroup.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.soldelix.bizgroup.BizColors;

import app.util.AppUtils;

public class RadarView extends View {

    private float radius;

    //角度
    private int sweepAngle = 0;

    private Paint paint;

    private Matrix matrix;

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The circle is centered at (radius, radius), filling a 30dp box at the top-left, and is
        // drawn 1dp inside that radius.
        radius = AppUtils.dpToPx(30) / 2;

        paint = new Paint();
        paint.setAntiAlias(true);// 抗锯齿

        SweepGradient sweepGradient = new SweepGradient(radius, radius, Color.WHITE, AppUtils.getColor(BizColors.radarSweep));
        paint.setShader(sweepGradient); // 设置一个扫描渐变

        matrix = new Matrix(); // 记录旋转角度的矩阵

        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Applies the rotation computed at the end of the previous draw; the first frame is
        // unrotated.
        canvas.concat(matrix);
        canvas.drawCircle(radius, radius, radius - AppUtils.dpToPx(1), paint);

        // Wraps before adding, so the angle runs from 6 to 360.
        if (sweepAngle >= 360) {
            sweepAngle = 0;
        }
        sweepAngle += 6; // 旋转角度值，让其在每次重绘时都有所改变
        matrix.reset(); // 重置
        matrix.preRotate(sweepAngle, radius, radius); // 设置要旋转的角度和旋转的中心点
        postInvalidateDelayed(10);
    }
}
