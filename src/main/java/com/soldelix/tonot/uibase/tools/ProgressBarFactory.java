/*
 * Returns a new CircularProgressDrawable builder on each call, created with the application
 * context. It is already set to the app's progress color, a sweep speed of 1.0, a stroke width of
 * AppUtils.dpToPx(2f) and mode 1. Callers apply any further settings and build the drawable
 * themselves.
 */
package com.soldelix.tonot.uibase.tools;

import com.soldelix.memory.R;
import app.util.AppProperties;
import app.util.AppUtils;

import com.soldelix.tonot.circularprogressbar.CircularProgressDrawable;

public class ProgressBarFactory {
    public static CircularProgressDrawable.ProgressDrawableBuilder createProgressBar(){
        CircularProgressDrawable.ProgressDrawableBuilder progressDrawableBuilder = new CircularProgressDrawable.ProgressDrawableBuilder(AppProperties.getInstance().getContext());
        progressDrawableBuilder.setColorResource(R.color.progress_color);
        progressDrawableBuilder.setSweepSpeed(1.0f);

        progressDrawableBuilder.setStrokeWidth(AppUtils.dpToPx(2f));

        progressDrawableBuilder.setMode(1);

        return progressDrawableBuilder;
    }
}
