/*
 * Draws an indeterminate arc for CircularProgressDrawable using four ValueAnimators: a repeating
 * rotation, a sweep that grows the arc, a shrink that pulls it back, and a fade. The sweep and
 * shrink animators chain each other from their end listeners, so one is always the active phase
 * while running. Each phase change moves rotationOffset, which keeps the drawn arc continuous when
 * the phase flips. The shrink also blends the paint towards the next color. Every value setter
 * stores its value and calls owner.refresh() to trigger a redraw.
 */
package com.soldelix.tonot.circularprogressbar;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Animated arc indeterminate spinner that grows and shrinks while rotating.
 */
class ArcAnimationDelegate implements ArcDrawer {

  private static final ArgbEvaluator ARGB_EVALUATOR = new ArgbEvaluator();

  /**
   * The fraction of the shrink animation at which the color transition starts.
   */
  private static final float COLOR_START_DELAY_OFFSET = 0.7f;

  private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

  private final CircularProgressDrawable owner;
  private final Interpolator rotationInterpolator;
  private final Interpolator sweepInterpolator;

  /**
   * Index into colors of the color the arc settles on; it advances after each shrink and wraps
   * around.
   */
  private int colorIndex;
  private final int[] colors;
  private int currentColor;

  private final float sweepSpeed;
  private final float rotationSpeed;
  private final int minSweep;
  private final int maxSweep;

  private ValueAnimator rotateAnimator;
  private ValueAnimator sweepAnimator;
  private ValueAnimator shrinkAnimator;
  private ValueAnimator fadeAnimator;

  /**
   * True while the arc grows; draw uses it to decide whether the start angle is shifted forward.
   */
  private boolean inSweepPhase;
  private float currentSweep;

  /**
   * The current offset in degrees of the rotation.
   */
  private float rotationOffset = 0.0f;

  /**
   * Whether the first sweep after start() is running, which grows the arc from zero.
   */
  private boolean resetting;

  /**
   * The current rotation in degrees driven by the rotate animator.
   */
  private float baseRotation = 0.0f;

  /**
   * The fraction of the arc that is drawn while fading out.
   */
  private float fadeAlpha = 1.0f;

  /**
   * The spec must hold at least one color, since index 0 is read here. The animators are built
   * once, from the values copied here.
   */
  ArcAnimationDelegate(CircularProgressDrawable owner, ArcAnimationSpec spec) {
    this.owner = owner;
    this.sweepInterpolator = spec.angleInterpolator;
    this.rotationInterpolator = spec.sweepInterpolator;
    this.colorIndex = 0;
    this.colors = spec.colors;
    this.currentColor = spec.colors[colorIndex];
    this.sweepSpeed = spec.maxSweepAngle;
    this.rotationSpeed = spec.strokeWidth;
    this.minSweep = spec.duration;
    this.maxSweep = spec.startDelay;

    createAnimators();
  }

  private void createAnimators() {
    rotateAnimator = ValueAnimator.ofFloat(0.0f, 360.0f);
    rotateAnimator.setInterpolator(rotationInterpolator);
    // Example: a rotation speed of 1 gives one full turn every 2000 ms, and a speed of 2 gives one
    // every 1000 ms.
    rotateAnimator.setDuration((long) (2000 / rotationSpeed));
    rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        // Only the animated fraction is used, not the animator's own float value.
        final float fraction = CircularProgressUtils.getAnimatedFraction(animator);
        final float degrees = fraction * 360;
        setBaseRotation(degrees);
      }
    });
    rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
    rotateAnimator.setRepeatMode(ValueAnimator.RESTART);

    sweepAnimator = ValueAnimator.ofFloat(minSweep, maxSweep);
    sweepAnimator.setInterpolator(sweepInterpolator);
    // The sweep and shrink phases both last 600 / sweepSpeed ms, which is 600 ms at a speed of 1.
    sweepAnimator.setDuration((long) (600 / sweepSpeed));
    sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        final float fraction = CircularProgressUtils.getAnimatedFraction(animator);
        float sweep;
        // Example with minSweep 20 and maxSweep 300 at fraction 0.5: a normal sweep gives 160
        // degrees, and the first sweep after start() gives 150.
        if (resetting) {
          sweep = maxSweep * fraction;
        } else {
          sweep = minSweep + (maxSweep - minSweep) * fraction;
        }

        setCurrentSweep(sweep);
      }
    });
    sweepAnimator.addListener(new AnimatorStateListener() {
      @Override
      protected void onEnd(Animator animation) {
        // Leaving the growth phase: clearing resetting makes later sweeps start from minSweep.
        // endSweepPhase adds 360 - maxSweep to the offset so the arc does not jump when draw
        // switches formulas.
        if (isRunning()) {
          resetting = false;
          endSweepPhase();
          shrinkAnimator.start();
        }
      }
      @Override
      public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        inSweepPhase = true;
      }
    });

    shrinkAnimator = ValueAnimator.ofFloat(maxSweep, minSweep);
    shrinkAnimator.setInterpolator(sweepInterpolator);
    shrinkAnimator.setDuration((long) (600 / sweepSpeed));
    shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        final float fraction = CircularProgressUtils.getAnimatedFraction(animator);
        final float sweep = maxSweep - (maxSweep - minSweep) * fraction;
        setCurrentSweep(sweep);
        final long playDuration = animator.getDuration();
        // The play fraction comes from raw elapsed time, not the interpolated fraction, so the
        // blend timing does not depend on the sweep interpolator.
        final float playFraction = (float) animator.getCurrentPlayTime() / playDuration;

        // Blend towards the next color near the end of the shrink when there is more than one color
        if (colors.length > 1 && playFraction > COLOR_START_DELAY_OFFSET) {
          int thisColor = currentColor;
          int nextColor = colors[(colorIndex + 1) % colors.length];
          // Example: at a play fraction of 0.85 the color fraction is (0.85 - 0.7) / 0.3 = 0.5,
          // halfway between the two colors.
          final float colorFraction = (playFraction - COLOR_START_DELAY_OFFSET) / (1 - COLOR_START_DELAY_OFFSET);
          int interpolatedColor = (int) ARGB_EVALUATOR.evaluate(colorFraction, thisColor, nextColor);
          owner.getPaint().setColor(interpolatedColor);
        }
      }
    });
    shrinkAnimator.addListener(new AnimatorStateListener() {
      @Override
      protected void onEnd(Animator animation) {
        if (isRunning()) {
          // beginSweepPhase adds minSweep to the offset. Over one shrink and sweep cycle the
          // offset therefore grows by 360 - maxSweep + minSweep, which is 80 degrees for 20 and
          // 300.
          beginSweepPhase();
          colorIndex = (colorIndex + 1) % colors.length;
          currentColor = colors[colorIndex];
          // The exact next color replaces the blended value, so each sweep runs in a solid color.
          // Example with three colors: index 2 wraps to 0.
          owner.getPaint().setColor(currentColor);
          sweepAnimator.start();
        }
      }
    });

    fadeAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
    fadeAnimator.setInterpolator(LINEAR_INTERPOLATOR);
    fadeAnimator.setDuration(200);
    fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        setFadeAlpha(1.0f - CircularProgressUtils.getAnimatedFraction(animator));
      }
    });
  }

  private void cancelAnimators() {
    rotateAnimator.cancel();
    sweepAnimator.cancel();
    shrinkAnimator.cancel();
    fadeAnimator.cancel();
  }

  /**
   * The color index is not reset, so a restarted spinner continues with the color it last used.
   */
  private void resetArc() {
    resetting = true;
    fadeAlpha = 1.0f;
    owner.getPaint().setColor(currentColor);
  }

  private void beginSweepPhase() {
    inSweepPhase = true;
    rotationOffset += (float) minSweep;
  }

  private void setBaseRotation(float rotation) {
    baseRotation = rotation;
    owner.refresh();
  }

  private void setCurrentSweep(float sweep) {
    currentSweep = sweep;
    owner.refresh();
  }

  private void endSweepPhase() {
    inSweepPhase = false;
    rotationOffset += (float) (360 - maxSweep);
  }

  private void setFadeAlpha(float fadeAlpha) {
    this.fadeAlpha = fadeAlpha;
    owner.refresh();
  }

  @Override
  public void draw(Canvas c, Paint paint) {

    // Start from the current rotation, minus the offset that the
    // sweep phases have accumulated.
    float startAngle = baseRotation - rotationOffset;

    // While the arc is shrinking, its start is moved forward by the
    // part of the circle that is not swept.
    final float sweepAngle;
    sweepAngle = currentSweep;
    if (!inSweepPhase) {
      startAngle += 360.0f - sweepAngle;
    }
    // Java's % keeps the sign, so the angle may be negative; drawArc draws it the same as its
    // positive equivalent.
    startAngle = startAngle % 360.0f;

    // While fading out, draw only a fraction of the arc and keep its
    // end in place.
    float sweepAngleDrawn = sweepAngle;
    if (fadeAlpha < 1.0f) {
      sweepAngleDrawn *= fadeAlpha;
      startAngle = (startAngle + (sweepAngle - sweepAngleDrawn)) % 360.0f;
    }

    c.drawArc(owner.getArcBounds(), startAngle, sweepAngleDrawn, false, paint);
  }

  @Override
  public void start() {
    // A pending fade is cancelled so that resetArc's fadeAlpha of 1 is not overwritten by a
    // running fade.
    fadeAnimator.cancel();
    resetArc();

    rotateAnimator.start();
    // The sweep animator's start listener sets inSweepPhase before the first frame is drawn.
    sweepAnimator.start();
  }

  @Override
  public void stop() {
    // All four animators are cancelled; the phase end listeners restart the next phase only when
    // their isRunning() check holds.
    cancelAnimators();
  }
}
