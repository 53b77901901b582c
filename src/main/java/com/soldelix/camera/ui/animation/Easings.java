/*
 * Shared cubic Bézier easing curves, plus a helper that runs an input forward through one curve
 * and maps the remaining fraction back through another curve's inverse.
 */
package com.soldelix.camera.ui.animation;

public class Easings {
    public static final Interpolator2 FAST_OUT_SLOW_IN = new CubicBezierInterpolator(
            0.40f, 0.00f, 0.20f, 1.00f);

    public static final Interpolator2 FAST_OUT_LINEAR_IN;

    static {
        // these two curves are created but not kept
        new CubicBezierInterpolator(
                0.00f, 0.00f, 0.20f, 1.00f);
        FAST_OUT_LINEAR_IN = new CubicBezierInterpolator(
                0.40f, 0.00f, 1.00f, 1.00f);
        new CubicBezierInterpolator(
                0.00f, 0.00f, 1.00f, 1.00f);
    }

    /**
     * If forward yields 0.3, the result is the reverse curve's inverse taken at 0.7.
     */
    public static float interpolateReversed(Interpolator2 forward,
                                            Interpolator2 reverse, float input) {
        return reverse.getInverse(1f - forward.getInterpolation(input));
    }
}
