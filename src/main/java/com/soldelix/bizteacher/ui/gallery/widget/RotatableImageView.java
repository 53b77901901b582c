/*
 * Spins the image a full turn each second around the view's centre, repeating until stopped.
 * startRotation and stopRotation share the rotation field, which is set from a start until the
 * next stop, so a repeated start or stop does nothing.
 */
package com.soldelix.bizteacher.ui.gallery.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that can spin its image around its centre (a busy indicator) until stopped.
 */
public class RotatableImageView extends AppCompatImageView {

    /**
     * Set by startRotation and cleared by stopRotation. A second start while it is set is ignored,
     * so a running spin is not restarted from 0 degrees.
     */
    private RotateAnimation rotation;

    public RotatableImageView(Context context) {
        super(context);
    }

    public RotatableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotatableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startRotation() {
        if (rotation != null) {
            return;
        }
        // The pivot is 0.5 of the view's own width and height, which is the centre. Going from 0
        // to 360 degrees over 1000 ms with a linear interpolator gives a steady one turn per
        // second.
        rotation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        startAnimation(rotation);
    }

    public void stopRotation() {
        if (rotation == null) {
            return;
        }
        clearAnimation();
        rotation = null;
    }
}
