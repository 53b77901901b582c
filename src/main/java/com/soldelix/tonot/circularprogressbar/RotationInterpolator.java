package com.soldelix.tonot.circularprogressbar;

/**
 * Interpolator of the spinner's rotation: a constant speed over the whole turn.
 */
class RotationInterpolator extends PiecewiseInterpolator {
  RotationInterpolator() {
    super(new float[] {0f, 1f});
  }
}
