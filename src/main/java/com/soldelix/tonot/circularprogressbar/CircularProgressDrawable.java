/*
 * An Animatable drawable that hands drawing of an indeterminate arc to an ArcDrawer. Its private
 * constructor, reached through ProgressDrawableBuilder.build(), sets up a stroked, anti-aliased
 * Paint from the spec and picks a drawer. start() picks the drawer again according to power save
 * mode, starts it and sets running. draw paints only while running, and stop() clears running and
 * stops the drawer. The drawer calls back into getPaint, getArcBounds and refresh, and refresh
 * stops the animation once no Drawable.Callback is set.
 */
package com.soldelix.tonot.circularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import app.util.AppProperties;

public class CircularProgressDrawable extends Drawable implements Animatable {

  private final ArcAnimationSpec spec;
  private final PowerManager powerManager;

  private boolean running;

  private final Paint paint;

  // chosen by updateSpinner: an ArcSpinner in power save mode, else an ArcAnimationDelegate
  private ArcDrawer spinner;

  // bounds of the arc, updated in onBoundsChange
  private final RectF arcBounds = new RectF();

  /**
   * The drawer is replaced only when its type no longer matches the power save state, and the old
   * one is stopped first. A matching drawer is kept, so repeated start() calls reuse it and its
   * state.
   */
  private void updateSpinner() {
    if (CircularProgressUtils.isPowerSaveMode(powerManager)) {
      if ((spinner == null) || !(spinner instanceof ArcSpinner)) {
        if (spinner != null) {
          spinner.stop();
        }
        spinner = new ArcSpinner(this);
      }
    } else {
      if ((spinner == null) || (spinner instanceof ArcSpinner)) {
        if (spinner != null) {
          spinner.stop();
        }
        spinner = new ArcAnimationDelegate(this, spec);
      }
    }
  }

  Paint getPaint() {
    return paint;
  }

  RectF getArcBounds() {
    return arcBounds;
  }

  void refresh() {
    // Without a callback no view will redraw this drawable, so the animators are stopped rather
    // than left running.
    if (getCallback() == null) {
      stop();
    }
    invalidateSelf();
  }

  @Override
  public void draw(Canvas canvas) {
    // spinner is non-null from the constructor on, so only the running flag needs checking.
    if (isRunning()) {
      spinner.draw(canvas, paint);
    }
  }

  @Override
  public boolean isRunning() {
    return running;
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    // The inset uses the same spec.minSweepAngle value that the paint uses as its stroke width. A
    // stroke centred on the arc then stays inside the bounds. Example: bounds 0 to 100 with a
    // value of 8 give arc edges at 4.5 and 95.5.
    float barWidth = spec.minSweepAngle;
    arcBounds.left = bounds.left + barWidth / 2.0f + 0.5f;
    arcBounds.right = bounds.right - barWidth / 2.0f - 0.5f;
    arcBounds.top = bounds.top + barWidth / 2.0f + 0.5f;
    arcBounds.bottom = bounds.bottom - barWidth / 2.0f - 0.5f;
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    paint.setColorFilter(cf);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void start() {
    // Power save mode is checked again on every start, so a change since construction takes effect
    // here.
    updateSpinner();
    spinner.start();
    running = true;
    invalidateSelf();
  }

  @Override
  public void stop() {
    running = false;
    spinner.stop();
    invalidateSelf();
  }

  private CircularProgressDrawable(final PowerManager powerManager, final ArcAnimationSpec spec) {
    this.spec = spec;
    this.powerManager = powerManager;

    this.paint = new Paint();
    paint.setAntiAlias(true);
    // spec.colors must not be empty, because its first entry sets the initial paint color.
    paint.setColor(spec.colors[0]);
    paint.setStyle(Style.STROKE);
    paint.setStrokeWidth(spec.minSweepAngle);
    // Caps are round only when spec.repeatCount is 1, and square-ended otherwise.
    paint.setStrokeCap(spec.repeatCount == 1 ? Cap.ROUND : Cap.BUTT);

    updateSpinner();
  }

  /**
   * Collects drawable settings, filled first by initDefaults. Each validating setter checks its
   * value with CircularProgressUtils before storing it and returns the builder for chaining.
   * build() packs the current values into an ArcAnimationSpec.
   */
  public static class ProgressDrawableBuilder {
    private static final Interpolator DEFAULT_SWEEP_INTERPOLATOR = new LinearInterpolator();
    private static final Interpolator DEFAULT_ROTATION_INTERPOLATOR = new RotationInterpolator();

    private PowerManager powerManager;
    private float strokeWidth;
    private float sweepSpeed;
    private float rotationSpeed;
    int mode;
    private int[] colors;
    private int[] colorResIds;
    private int minSweep;
    private int strokeCap;
    private Interpolator sweepInterpolator = DEFAULT_SWEEP_INTERPOLATOR;
    private Interpolator rotationInterpolator = DEFAULT_ROTATION_INTERPOLATOR;

    public ProgressDrawableBuilder(Context context) {
      this(context, false);
    }

    public ProgressDrawableBuilder(Context context, boolean isInEditMode) {
      initDefaults(context, isInEditMode);
    }

    public CircularProgressDrawable build() {
      return new CircularProgressDrawable(powerManager, new ArcAnimationSpec(sweepInterpolator,
          rotationInterpolator, strokeWidth, colors, colorResIds, sweepSpeed, rotationSpeed,
          minSweep, strokeCap, mode));
    }

    private void initDefaults(Context context, boolean isInEditMode) {
      strokeWidth = context.getResources().getDimension(DimenIds.dimenId);
      sweepSpeed = 1.0f;
      rotationSpeed = 1.0f;

      // Edit mode uses fixed colors and sweep values so the preview needs no color or integer
      // resources; the stroke width still comes from a dimension resource.
      if (isInEditMode) {
        colors = new int[] { Color.BLUE };
        minSweep = 20;
        strokeCap = 300;
      } else {
        colors = new int[] {
            context.getResources().getColor(ColorIds.colorId),
        };
        minSweep = context.getResources().getInteger(ViewIds.viewIdSecond);
        strokeCap = context.getResources().getInteger(ViewIds.viewIdFirst);
      }

      mode = 1;
      powerManager = CircularProgressUtils.getPowerManager(context);
    }

    /**
     * The color is resolved through the AppProperties application context and its resource id is
     * kept too. This replaces any colors set earlier.
     */
    public ProgressDrawableBuilder setColorResource(int resource) {
      CircularProgressUtils.checkResourceId(resource);
      colors = new int[] {
          AppProperties.getInstance().getContext().getResources().getColor(resource)
      };
      colorResIds = new int[] { resource };
      return this;
    }

    public ProgressDrawableBuilder setColors(int[] colors) {
      CircularProgressUtils.checkColors(colors);
      // The caller's array itself is stored, not a copy.
      this.colors = colors;
      return this;
    }

    public ProgressDrawableBuilder setStrokeCap(int strokeCap) {
      CircularProgressUtils.checkPositiveInt(strokeCap);
      this.strokeCap = strokeCap;
      return this;
    }

    public ProgressDrawableBuilder setMinSweep(int minSweep) {
      CircularProgressUtils.checkPositiveInt(minSweep);
      this.minSweep = minSweep;
      return this;
    }

    public ProgressDrawableBuilder setRotationSpeed(float rotationSpeed) {
      CircularProgressUtils.checkPositiveFloat(rotationSpeed);
      this.rotationSpeed = rotationSpeed;
      return this;
    }

    public ProgressDrawableBuilder setStrokeWidth(float strokeWidth) {
      CircularProgressUtils.checkPositive(strokeWidth, "StrokeWidth");
      this.strokeWidth = strokeWidth;
      return this;
    }

    public ProgressDrawableBuilder setMode(int mode) {
      // The mode is stored without any check.
      this.mode = mode;
      return this;
    }

    public ProgressDrawableBuilder setSweepSpeed(float sweepSpeed) {
      CircularProgressUtils.checkPositiveFloat(sweepSpeed);
      this.sweepSpeed = sweepSpeed;
      return this;
    }
  }
}
