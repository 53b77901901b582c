/*
 * Text label that turns to a new orientation by fading out, jumping to a position and rotation
 * chosen for that angle inside its parent, and fading back in. setViewOrientation does nothing
 * until the view is laid out and setParentSize has been given a positive width. At 0, 180 and 360
 * degrees the label returns to its first recorded centre. At 90 its centre sits offsetPx plus half
 * its height from the parent's right edge, at any other angle the same distance from the left
 * edge, vertically centred.
 */
package com.soldelix.camera.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.AppUtils;

public class RotateTextView extends AppCompatTextView {
    /**
     * Last requested angle in degrees; it is set when the fade-out starts, so repeating the same
     * request during the fade is ignored.
     */
    private int orientation = 0;
    private int parentWidth = 0;
    private int parentHeight = 0;
    /**
     * The view's centre, recorded on the first orientation change and used as the home position
     * for 0, 180 and 360 degrees.
     */
    private float pivotX = -1;
    private float pivotY = -1;

    private int offsetPx = AppUtils.dpToPx(30);

    private ObjectAnimator runningAnimator;

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private float computeTranslationX(int newOrientation) {
        if (newOrientation == 0 || newOrientation == 360
                || newOrientation == 180) {
            return pivotX;
        } else if (newOrientation == 90) {
            // Half the height is used because, once turned by 90 degrees, the label's horizontal
            // extent is its height.
            return parentWidth - offsetPx - this.getHeight() / 2f;
        } else {
            return offsetPx + this.getHeight() / 2f;
        }
    }

    private float computeTranslationY(int newOrientation) {
        if (newOrientation == 0 || newOrientation == 360
                || newOrientation == 180) {
            return pivotY;
        } else {
            return parentHeight / 2f;
        }
    }

    public void setParentSize(int parentWidth, int parentHeight) {
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;
    }

    public void setViewOrientation(final int newOrientation) {
        if (getWidth() <= 0 || parentWidth <= 0) {
            return;
        }
        if (newOrientation == orientation) {
            return;
        }
        // Android calls onAnimationEnd after cancel, so the earlier fade's repositioning runs at
        // once, before the new fade starts.
        if (runningAnimator != null) {
            runningAnimator.cancel();
            runningAnimator = null;
        }
        if (pivotX < 0) {
            pivotX = getX() + getWidth() / 2f;
            pivotY = getY() + getHeight() / 2f;
        }

        // Centre captured before the fade; the end listener moves the view by the difference
        // between the target centre and this point.
        final float oldX = getX() + getWidth() / 2f;
        final float oldY = getY() + getHeight() / 2f;
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(RotateTextView.this, "Alpha", 1, 0f);
        alphaAnimator.setDuration(250);
        alphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                runningAnimator = null;
                // Adding the difference to the current translation puts the centre on the target;
                // with parentWidth 1080, offsetPx 90 and height 60, a 90-degree turn targets x =
                // 960.
                setTranslationX(getTranslationX() + computeTranslationX(newOrientation) - oldX);
                setTranslationY(getTranslationY() + computeTranslationY(newOrientation) - oldY);
                setRotation(newOrientation);
                ObjectAnimator.ofFloat(RotateTextView.this, "Alpha", 0, 1f)
                        .setDuration(250)
                        .start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        alphaAnimator.start();
        // Kept so a later change can cancel this fade; the fade-in started in the listener is not
        // tracked.
        runningAnimator = alphaAnimator;
        orientation = newOrientation;
    }
}
