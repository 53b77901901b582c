/*
 * Converts between fling start velocity v and travel distance with distance =
 * F*C*(|v|*0.35/(F*C))^(D/(D-1)), where F is scroll friction, C is physicalCoeff and D is
 * decelerationRate; getVelocityFromDistance solves the same formula for v.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.view.ViewConfiguration;

/**
 * 关于scroller的操作，滑动距离的计算
 *
 */

public class FlingCalculator {

    /**
     * Static and set by each constructor call, so every instance uses the density from the latest
     * Context passed in.
     */
    private static float physicalCoeff;

    private static float decelerationRate = (float) (Math.log(0.78D) / Math.log(0.9D));

    private static float friction = ViewConfiguration.getScrollFriction();

    public FlingCalculator(Context context) {
        physicalCoeff = context.getResources().getDisplayMetrics().density * 160.0F * 386.0878F * 0.84F;
    }

    /**
     * 得到滑动的多少
     */
    private double getSplineDeceleration(int velocity) {
        return Math.log(Math.abs(velocity) * 0.35f / (friction * physicalCoeff));
    }

    /**
     * 得到指定距离的初始速度
     */
    private double getInverseDeceleration(double distance) {
        return ((double) decelerationRate - 1.0) * Math.log(distance / (double)(friction * physicalCoeff)) / (double)decelerationRate;
    }

    /**
     * 根据初始速度得到滑动距离
     */
    public double getSplineFlingDistance(int velocity) {
        double l = getSplineDeceleration(velocity);
        double decelMinusOne = decelerationRate - 1.0;
        return friction * physicalCoeff * Math.exp(decelerationRate / decelMinusOne * l);
    }

    /**
     * 根据距离得到初始速度
     */
    public int getVelocityFromDistance(double distance) {
        double d = getInverseDeceleration(distance);
        // The divisor is 0.35f widened to double, which undoes getSplineDeceleration's factor; a
        // distance of 0 makes the log negative infinity, so the result is velocity 0.
        return Math.abs((int) (Math.exp(d) * friction * physicalCoeff / (double)0.3499999940395355));
    }
}
