/*
 * Shows one photo scaled to fill the view along one axis and pans it across the other for two
 * seconds by rewriting the image matrix, then reports completion through FinishListener. showPhoto
 * stores the item, copies its face rectangle and asks the ImageLoader to display the thumbnail
 * into this view. Every setFrame call then runs refreshLayout, which stops the previous animator
 * without notifying and picks fitCropImage when a face is known or fitImageToView otherwise. Those
 * set the starting scale and start one of four animate methods, whose update callbacks rebuild the
 * matrix on every frame through the scroll methods. When the animator ends, onAnimationEnd calls
 * the listener, which release and onDetachedFromWindow clear first.
 */
package com.soldelix.bizgroup.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.libimage.BaseImageView;

import app.imageutil.BitmapUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

public class EditRecentMemoryView extends BaseImageView implements Animator.AnimatorListener {

    /**
     * Runs from onAnimationEnd when a pan animator finishes by itself; it does not run for
     * animators stopped by refreshLayout, release or detach, since those remove this view as a
     * listener before ending them.
     */
    public interface FinishListener {
        void onFinish();
    }

    public EditRecentMemoryView(Context context) {
        super(context);
    }

    public EditRecentMemoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditRecentMemoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The running pan animator; each animate method replaces it, and refreshLayout, release and
     * onDetachedFromWindow end it.
     */
    private ValueAnimator animator;

    /**
     * Rebuilds the matrix from scratch on each frame: a uniform scale about the origin, then a
     * leftward shift by the animated value, so a value of 300 shows the scaled image from 300 px
     * in from its left edge.
     */
    private void scrollHorizontal(float scale, ValueAnimator animator) {
        Matrix imageMatrix = getImageMatrix();
        imageMatrix.reset();
        imageMatrix.postScale(scale, scale, 0, 0);
        // animate translation X
        imageMatrix.postTranslate(
                -(Float) animator.getAnimatedValue(),
                0);
        setImageMatrix(imageMatrix);
        invalidate();
    }

    /**
     * The same per-frame rebuild as scrollHorizontal, scaling about the origin and then shifting
     * left by the animated value; animateHorizontalFit drives it.
     */
    private void scrollHorizontalReverse(float scale, ValueAnimator animator) {
        Matrix imageMatrix = getImageMatrix();
        imageMatrix.reset();
        imageMatrix.postScale(scale, scale, 0, 0);
        // animate translation X
        float translateY = -(Float) animator.getAnimatedValue();
        imageMatrix.postTranslate(
                translateY,
                0);

        setImageMatrix(imageMatrix);
        invalidate();
    }

    /**
     * Per-frame rebuild for vertical panning: scale about the origin, then shift up by the
     * animated value, so that value is the scaled image row shown at the top of the view.
     */
    private void scrollVertical(float scale, ValueAnimator animator) {
        Matrix imageMatrix = getImageMatrix();
        imageMatrix.reset();
        imageMatrix.postScale(scale, scale, 0, 0);
        // animate translation Y
        float translateX = -(Float) animator.getAnimatedValue();
        imageMatrix.postTranslate(
                0,
                translateX);
        setImageMatrix(imageMatrix);
        invalidate();
    }

    /**
     * The same matrix rebuild as scrollVertical, driven by animateVerticalPan; the animated value
     * is the top offset into the scaled image.
     */
    private void scrollVerticalReverse(float scale, ValueAnimator animator) {
        Matrix imageMatrix = getImageMatrix();
        imageMatrix.reset();
        imageMatrix.postScale(scale, scale, 0, 0);
        // animate translation Y
        float translateX = -(Float) animator.getAnimatedValue();
        imageMatrix.postTranslate(
                0,
                translateX);
        setImageMatrix(imageMatrix);
        invalidate();
    }

    /**
     * Pans the height-fitted image toward the face. From the left it runs from offset 0 until the
     * face's right edge meets the view's right edge; otherwise it starts at the right-most offset,
     * scaled width minus view width, and moves until the face's left edge meets the view's left
     * edge. faceRect must already be in scaled pixels, as fitCropImage leaves it.
     */
    private void animateHorizontalPan(boolean fromLeft) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        float drawableWidth = getDrawable().getIntrinsicWidth();
        float drawableHeight = getDrawable().getIntrinsicHeight();
        // This equals the scaleY used by fitCropImage, so the animated offsets are in scaled image
        // pixels.
        float factor = viewHeight / drawableHeight;

        // animate toward face
        if (fromLeft) {
            animator = ValueAnimator.ofFloat(0, faceRect.right - viewWidth);
        } else {
            // Example: a 2400x900 drawable in a 1080x600 view gives factor 0.667 and a scaled
            // width of 1600, so with the face left at 200 the offset runs from 520 down to 200.
            animator = ValueAnimator.ofFloat(
                    (drawableWidth * factor) - viewWidth, faceRect.left);
        }
        animator.setDuration(2000);
        animator.addUpdateListener(animation -> scrollHorizontal(factor, animation));
        animator.addListener(this);

        animator.start();
    }

    /**
     * With no face, pans the height-fitted image left from offset 0 to its full overflow, scaled
     * width minus view width.
     */
    private void animateHorizontalFit() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        float drawableWidth = getDrawable().getIntrinsicWidth();
        float drawableHeight = getDrawable().getIntrinsicHeight();
        float factor = viewHeight / drawableHeight;

        animator = ValueAnimator
                .ofFloat(0, (drawableWidth * factor) - viewWidth)
                .setDuration(2000);
        animator.addUpdateListener(animation ->
                scrollHorizontalReverse(factor, animation));
        animator.addListener(this);

        animator.start();
    }

    /**
     * With no face, pans the width-fitted image up from offset 0 to scaled height minus view
     * height. Example: an 800x1200 drawable in a 1080x600 view gives factor 1.35 and a scaled
     * height of 1620, so the offset runs from 0 to 1020.
     */
    private void animateVerticalFit() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        float drawableWidth = getDrawable().getIntrinsicWidth();
        float drawableHeight = getDrawable().getIntrinsicHeight();
        float factor = viewWidth / drawableWidth;

        animator = ValueAnimator
                .ofFloat(0, (drawableHeight * factor) - viewHeight)
                .setDuration(2000);
        animator.addUpdateListener(animation -> scrollVertical(factor, animation));
        animator.addListener(this);

        animator.start();
    }

    /**
     * Vertical counterpart of animateHorizontalPan for a width-fitted image: from the top it runs
     * from 0 until the face bottom meets the view bottom, otherwise from the bottom-most offset up
     * until the face top meets the view top.
     */
    private void animateVerticalPan(boolean fromTop) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        float drawableWidth = getDrawable().getIntrinsicWidth();
        float drawableHeight = getDrawable().getIntrinsicHeight();
        float factor = viewWidth / drawableWidth;

        // animate toward face
        if (fromTop) {
            animator = ValueAnimator.ofFloat(0, faceRect.bottom - viewHeight);
        } else {
            animator = ValueAnimator.ofFloat(
                    (drawableHeight * factor) - viewHeight, faceRect.top);
        }
        animator.setDuration(2000);
        animator.addUpdateListener(animation ->
                scrollVerticalReverse(factor, animation));
        animator.addListener(this);

        animator.start();
    }

    /**
     * Runs on every setFrame call, so each frame change restarts the pan from its start.
     */
    private void refreshLayout() {
        if (animator != null) {
            // The listener is removed before end() so that ending a replaced animation does not
            // call onFinish and advance the owner.
            animator.removeListener(this);
            animator.end();
        }
        // Nothing is measured and no animation starts until the loader has set a drawable and
        // showPhoto has set an item.
        if (getDrawable() == null) {
            return;
        }
        if (photoItem == null) {
            return;
        }
        // faceRect is null exactly when showPhoto found no face rectangle on the item.
        if (faceRect == null) {
            fitImageToView();
        } else {
            fitCropImage();
        }
    }

    /**
     * Picks the pan axis, maps the face into scaled image pixels, sets the starting matrix and
     * starts a face pan. Portrait images, and images narrower in aspect than the view, are scaled
     * to the view width and panned vertically; the rest are scaled to the view height and panned
     * horizontally.
     */
    private void fitCropImage() {
        Matrix imageMatrix = getImageMatrix();
        imageMatrix.reset();

        float viewWidth = getWidth();
        float viewHeight = getHeight();

        float drawableWidth = getDrawable().getIntrinsicWidth();
        float drawableHeight = getDrawable().getIntrinsicHeight();
        float scaleX = viewWidth / drawableWidth;
        float scaleY = viewHeight / drawableHeight;
        // The item's rect is the source of the mapping and faceRect, the private copy made in
        // showPhoto, is the destination, so the PhotoFeatureItem's own rect is never changed here.
        if ((drawableWidth < drawableHeight) || (viewWidth / viewHeight) > (drawableWidth / drawableHeight)) {
            // calc scaled height
            float scaledHeight = drawableHeight * scaleX;

            // map face rect to scaled size
            BitmapUtils.mapRectToScaled(photoItem.getFaceInfo().faceRect, faceRect,
                    photoItem.getPhotoInfo().getCropWidth(), photoItem.getPhotoInfo().getCropHeight(),
                    viewWidth, scaledHeight);
            imageMatrix.postScale(scaleX, scaleX, 0, 0);
            // The pan starts at the end farther from the face: if more image lies above the face
            // than below it, start at the top. Example: scaled height 1620 with the face from 1200
            // to 1400 gives 1200 > 220, so a 600 px view pans from 0 to 800.
            boolean isFromTop = faceRect.top > scaledHeight - faceRect.bottom;
            if (!isFromTop) {
                // When starting from the bottom, the first matrix already shows the last
                // view-height of the scaled image, matching the animator's first value.
                imageMatrix.postTranslate(0, -(scaledHeight - viewHeight));
            }
            animateVerticalPan(isFromTop);
        } else {
            // calc scaled width
            float scaledWidth = drawableWidth * scaleY;

            // map face rect to scaled size
            BitmapUtils.mapRectToScaled(photoItem.getFaceInfo().faceRect, faceRect,
                    photoItem.getPhotoInfo().getCropWidth(), photoItem.getPhotoInfo().getCropHeight(),
                    scaledWidth, viewHeight);

            imageMatrix.postScale(scaleY, scaleY, 0, 0);
            // The same choice sideways: the pan starts on the side with more image beyond the
            // face.
            boolean isFromLeft = faceRect.left > scaledWidth - faceRect.right;
            if (!isFromLeft) {
                // Adjust horizontal position if necessary
                imageMatrix.postTranslate(-(drawableWidth * scaleY - viewWidth), 0);
            }
            animateHorizontalPan(isFromLeft);
        }
        // Set after the animator has started; each update callback then replaces this matrix with
        // its own.
        setImageMatrix(imageMatrix);
    }

    /**
     * With no face, uses the same axis rule as fitCropImage and pans over the whole overflow
     * starting from the top or left edge.
     */
    private void fitImageToView() {
        Matrix imageMatrix = getImageMatrix();
        imageMatrix.reset();

        float viewWidth = getWidth();
        float viewHeight = getHeight();

        float drawableWidth = getDrawable().getIntrinsicWidth();
        float drawableHeight = getDrawable().getIntrinsicHeight();
        float scaleX = viewWidth / drawableWidth;
        float scaleY = viewHeight / drawableHeight;

        // Portrait images pan vertically; the next branch adds landscape images whose aspect is
        // narrower than the view's.
        if (drawableWidth < drawableHeight) {
            imageMatrix.postScale(scaleX, scaleX, 0, 0);
            animateVerticalFit();
        } else if ((viewWidth / viewHeight) > (drawableWidth / drawableHeight)) {
            imageMatrix.postScale(scaleX, scaleX, 0, 0);
            animateVerticalFit();
        } else {
            imageMatrix.postScale(scaleY, scaleY, 0, 0);
            animateHorizontalFit();
        }

        setImageMatrix(imageMatrix);
    }

    /**
     * The item being shown; its photo info gives the thumbnail tag and the crop size that the face
     * is mapped from.
     */
    private PhotoFeatureItem photoItem;

    /**
     * Copy of the item's face rectangle, overwritten in fitCropImage with the face in scaled image
     * pixels; null when the item has none.
     */
    private Rect faceRect;

    /**
     * Receives onFinish; release and onDetachedFromWindow clear it so a stopped view no longer
     * advances its owner.
     */
    private FinishListener listener;

    /**
     * Clears the listener and ends the current pan without firing onAnimationEnd;
     * onDetachedFromWindow repeats these steps.
     */
    public void release() {
        listener = null;
        if (animator != null) {
            animator.removeListener(this);
            animator.end();
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (listener != null) {
            listener.onFinish();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        listener = null;
        if (animator != null) {
            animator.removeListener(this);
            animator.end();
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    /**
     * Sets the item and the face copy before the load request, so both are ready when a later
     * setFrame runs refreshLayout; the listener is stored last.
     */
    public void showPhoto(PhotoFeatureItem photoItem, FinishListener listener) {
        this.photoItem = photoItem;
        if (photoItem.getFaceInfo() != null && photoItem.getFaceInfo().faceRect != null) {
            Rect r = photoItem.getFaceInfo().faceRect;
            faceRect = new Rect();
            faceRect.set(r);
        } else {
            faceRect = null;
        }
        // The thumbnail is the load tag, with FIT_CENTER, no placeholder and this view as the
        // target.
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(photoItem.getPhotoInfo().getThumb());
        builder.setScaleType(ImageView.ScaleType.FIT_CENTER);
        builder.setPlaceholder(null);
        builder.setTarget(this);
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        imageLoader.display(builder.build());
        this.listener = listener;
    }

    /**
     * Every frame change lays out the pan again, since all scales depend on the view's current
     * width and height.
     */
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        refreshLayout();
        return changed;
    }
}
