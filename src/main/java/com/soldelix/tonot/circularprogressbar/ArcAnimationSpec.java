package com.soldelix.tonot.circularprogressbar;

import android.view.animation.Interpolator;

/**
 * Configuration about the arc animation
 */
class ArcAnimationSpec {

    /**
     * The property that defines the arc's sweep angle interpolator.
     */
    final Interpolator sweepInterpolator;

    /**
     * The property that defines the arc's start angle interpolator.
     */
    final Interpolator angleInterpolator;

    /**
     * The property that defines the arc's sweep minSweepAngle.
     */
    final float minSweepAngle;

    /**
     * Counterpart of minSweepAngle. The two are stored as given, with no check that min stays
     * below max.
     */
    final float maxSweepAngle;

    /**
     * The property that defines the arc's stroke width.
     */
    final float strokeWidth;

    /**
     * The property that defines the arc's stroke color as int[] array.
     */
    int[] colors;

    /**
     * The property that defines the arc's animation duration.
     */
    final int duration;

    /**
     * The property that defines the arc's animation delay before start.
     */
    final int startDelay;

    /**
     * The property that defines the arc's animation repeat.
     */
    final int repeatCount;

    /**
     * Stores the arguments as given, without validation or copying. colors keeps the caller's
     * array, so later changes to that array show through here.
     */
    ArcAnimationSpec(Interpolator sweepInterpolator, Interpolator angleInterpolator, float minSweepAngle, int[] colors, int[] colors2, float maxSweepAngle, float strokeWidth, int duration, int startDelay, int repeatCount) {
        this.sweepInterpolator = sweepInterpolator;
        this.angleInterpolator = angleInterpolator;
        this.minSweepAngle = minSweepAngle;
        this.colors = colors;
        this.maxSweepAngle = maxSweepAngle;
        this.strokeWidth = strokeWidth;
        this.duration = duration;
        this.startDelay = startDelay;
        this.repeatCount = repeatCount;
    }
}
