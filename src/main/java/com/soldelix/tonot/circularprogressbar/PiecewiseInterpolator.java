package com.soldelix.tonot.circularprogressbar;

import android.view.animation.Interpolator;

/**
 * Linear interpolation between evenly spaced keyframes. At least two keyframes are needed for step
 * to be finite.
 */
abstract class PiecewiseInterpolator implements Interpolator {

  private final float[] keyframeValues;
  private final float step;

  PiecewiseInterpolator(float[] keyframeValues) {
    this.keyframeValues = keyframeValues;
    this.step = 1f / (keyframeValues.length - 1);
  }

  /**
   * With 5 keyframes, step is 0.25. x = 0.6 gives kf 2 and 0.4 of the way from value 2 to value 3.
   */
  @Override
  public float getInterpolation(float x) {
    // The ends return 0 and 1 directly, not the first or last keyframe values.
    if (x >= 1f) {
      return 1f;
    }
    if (x <= 0f) {
      return 0f;
    }
    // Get from and to keyframes, capping the index so that kf + 1 stays in range
    int kf = Math.min((int) (x * (keyframeValues.length - 1)), keyframeValues.length - 2);
    // Calculate the interpolation between the keyframes provided
    float keyframeInterpolation = (x - kf * step) / step;

    // Use a linear interpolation between the two keyframes
    return keyframeValues[kf] + keyframeInterpolation * (keyframeValues[kf + 1] - keyframeValues[kf]);
  }
}
