/*
 * Static helpers for the circular progress drawable: a power-save test that tolerates a missing
 * PowerManager, a read of the animator's fraction, and argument checks that throw
 * IllegalArgumentException before a bad value reaches the drawable.
 */
package com.soldelix.tonot.circularprogressbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.PowerManager;

/**
 * Argument checks of the progress drawable builder and helpers of its animations.
 */
final class CircularProgressUtils {
  private CircularProgressUtils() {
  }

  static PowerManager getPowerManager(Context context) {
    return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
  }

  /** Battery saver is on; the drawable then uses the cheaper spinner. */
  static boolean isPowerSaveMode(PowerManager powerManager) {
    // A null manager counts as power save being off.
    return powerManager != null && powerManager.isPowerSaveMode();
  }

  /** The animator's progress from 0 to 1, before interpolation. */
  static float getAnimatedFraction(ValueAnimator animator) {
    return animator.getAnimatedFraction();
  }

  static void checkResourceId(int resourceId) {
    if (resourceId == 0) {
      throw new IllegalArgumentException("Resource id must not be 0");
    }
  }

  static void checkColors(int[] colors) {
    // Null or an empty array throws, and one color is enough.
    if (colors == null || colors.length == 0) {
      throw new IllegalArgumentException("You must provide at least 1 color");
    }
  }

  /**
   * Zero passes and only negatives throw: 0 is accepted, -1 throws.
   */
  static void checkPositiveInt(int value) {
    if (value < 0) {
      throw new IllegalArgumentException("Value must not be negative: " + value);
    }
  }

  static void checkPositiveFloat(float value) {
    if (value < 0f) {
      throw new IllegalArgumentException("Value must not be negative: " + value);
    }
  }

  /**
   * The name leads the message: ("sweep", -1f) gives "sweep must not be negative: -1.0".
   */
  static void checkPositive(float value, String name) {
    if (value < 0f) {
      throw new IllegalArgumentException(name + " must not be negative: " + value);
    }
  }
}
