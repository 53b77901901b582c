package com.soldelix.tonot.circularprogressbar;

import com.soldelix.memory.R;

/**
 * Exposes the CircularProgressBar styleable and its attribute indexes from R as public constants.
 */
public final class StyleableIds {

    public static final int[] styleable = R.styleable.CircularProgressBar;
    public static final int colorAttr = R.styleable.CircularProgressBar_cpb_color;
    public static final int colorsAttr = R.styleable.CircularProgressBar_cpb_colors;
    public static final int strokeWidthAttr = R.styleable.CircularProgressBar_cpb_stroke_width;
    public static final int sweepSpeedAttr = R.styleable.CircularProgressBar_cpb_sweep_speed;
    public static final int rotationSpeedAttr = R.styleable.CircularProgressBar_cpb_rotation_speed;
    public static final int minSweepAttr = R.styleable.CircularProgressBar_cpb_min_sweep_angle;
    /** Read by CircularProgressBar as the maximum sweep angle. */
    public static final int strokeCapAttr = R.styleable.CircularProgressBar_cpb_max_sweep_angle;

    private StyleableIds() {
    }
}
