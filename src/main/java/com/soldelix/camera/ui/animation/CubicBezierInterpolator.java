/*
 * Maps an input through a cubic Bézier timing curve whose endpoints are fixed at (0,0) and (1,1)
 * and whose two control points are given. Each axis is a separate polynomial in the curve
 * parameter t. getInterpolation solves the x polynomial for t and then evaluates y at t;
 * getInverse does the same with the axes swapped.
 */
package com.soldelix.camera.ui.animation;

public class CubicBezierInterpolator implements Interpolator2 {
    private final CurveFunction mXCurve;
    private final CurveFunction mYCurve;
    public CubicBezierInterpolator(float x1, float y1, float x2, float y2) {
        mXCurve = new BezierCurve(x1, x2);
        mYCurve = new BezierCurve(y1, y2);
    }

    /**
     * Finds t with curve(t) equal to input. It first tries up to eight Newton steps from t = input
     * and returns once the error is under 1e-6. If the slope is near zero or Newton has not
     * converged, it bisects on [0,1], and input outside that interval is clamped to 0 or 1.
     */
    private float solveForT(float input, CurveFunction curve) {
        float t = input;
        for (int i = 0; i < 8; i++) {
            float currentX = curve.evaluate(t) - input;
            if (Math.abs(currentX) < 0.000001f) {
                return t;
            }
            float currentSlope = curve.derivative(t);
            if (Math.abs(currentSlope) < 0.000001f) {
                break;
            }
            t -= currentX / currentSlope;
        }
        float low = 0f, high = 1f;
        if (input < low)  {
            t = low;
        } else if (input > high) {
            t = high;
        } else {
            t = input;
            while (low < high) {
                final float value = curve.evaluate(t);
                if (Math.abs(value - input) < 0.000001f) {
                    return t;
                }
                if (input > value) {
                    low = t;
                } else {
                    high = t;
                }
                t = (high - low) * .5f + low;
            }
        }
        return t;
    }

    @Override
    public float getInverse(float input) {
        final float t = solveForT(input, mYCurve);
        return mXCurve.evaluate(t);
    }

    @Override
    public float getInterpolation(float input) {
        final float t = solveForT(input, mXCurve);
        return mYCurve.evaluate(t);
    }

    private static class BezierCurve implements CurveFunction {
        private final float mA, mB, mC;

        /**
         * Power-basis coefficients of the Bézier with P0 = 0 and P3 = 1, so evaluate computes c·t³
         * + b·t² + a·t. For p1 = 0.4 and p2 = 0.2: a = 1.2, b = -1.8, c = 1.6, and evaluate(1) =
         * 1.
         */
        public BezierCurve(float p1, float p2) {
            mA = p1 * 3f;
            mB = (p2 - p1) * 3f - mA;
            mC = 1f - mA - mB;
        }

        @Override
        public float evaluate(float t) {
            return ((mC * t + mB) * t + mA) * t;
        }

        @Override
        public float derivative(float t) {
            return (3f * mC * t + 2f * mB) * t + mA;
        }
    }

    private interface CurveFunction {
        float evaluate(float t);

        float derivative(float t);
    }
}
