/*
 * Shows a photo in a matrix-scaled image view that fills the view and, when the item has a face
 * rectangle, shifts the visible part so the face stays in frame. setFeatureItem and setFrame both
 * call updateFaceMatrix, which picks applyFaceCrop or the centered applyDefaultMatrix, and each of
 * those sets the image matrix and invalidates. applyFaceCrop also leaves the face position in view
 * coordinates in cropRect, which onDraw outlines while faceRectVisible is true.
 */
package com.soldelix.bizgroup.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.soldelix.bizgroup.BizColors;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.libimage.BaseImageView;

import app.imageutil.BitmapUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.util.AppUtils;

public class DrawAvatarImageView extends BaseImageView {

    /**
     * Stroke-only paint in the face border color, 3dp wide, set up the same way by both
     * constructors.
     */
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on each pass: filled with the mapped face rectangle, then shifted by the same
     * translation as the matrix so onDraw can outline the face.
     */
    private Rect cropRect;
    private boolean faceRectVisible;
    private PhotoFeatureItem featureItem;

    private ImageLoader sharedService = ServiceManager.getInstance().getService(ImageLoader.class);

    public DrawAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        borderPaint.setColor(AppUtils.getColor(BizColors.FACE_BORDER));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(AppUtils.dpToPx(3f));

        cropRect = new Rect();
        // The MATRIX scale type makes the view draw with the matrix given to setImageMatrix; other
        // scale types would ignore it.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    public DrawAvatarImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderPaint.setColor(AppUtils.getColor(BizColors.FACE_BORDER));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(AppUtils.dpToPx(3f));

        cropRect = new Rect();
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * Scales the drawable so its height equals the view height and centers it horizontally.
     * Example: a 300x200 view and a 600x200 drawable give scale 1, scaled width 600 and left1
     * -150, cutting 150px from each side.
     */
    private void scaleToFitHeight() {
        float origWidth = getWidth();
        float origHeight = getHeight();
        float intrinsicWidth = getDrawable().getIntrinsicWidth();
        float intrinsicHeight = getDrawable().getIntrinsicHeight();

        float scale = origHeight / intrinsicHeight;

        Matrix matrix = getImageMatrix();
        matrix.reset();

        matrix.postScale(scale, scale, 0, 0);
        float scaledWidth = intrinsicWidth * scale;
        float left1 = -((scaledWidth - origWidth) / 2);
        matrix.postTranslate(left1, 0);

        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * Same as scaleToFitHeight with the axes swapped: width matches the view and the extra height
     * is split evenly above and below.
     */
    private void scaleToFitWidth() {
        float origWidth = getWidth();
        float origHeight = getHeight();
        float intrinsicWidth = getDrawable().getIntrinsicWidth();
        float intrinsicHeight = getDrawable().getIntrinsicHeight();

        float scale = origWidth / intrinsicWidth;

        Matrix matrix = getImageMatrix();
        matrix.reset();

        matrix.postScale(scale, scale, 0, 0);
        float scaledHeight = intrinsicHeight * scale;
        float top1 = -((scaledHeight - origHeight) / 2);
        matrix.postTranslate(0, top1);

        setImageMatrix(matrix);
        invalidate();
    }


    /**
     * With no drawable or no item the current matrix is left as it is; an item without face data
     * falls back to a centered fill.
     */
    private void updateFaceMatrix() {
        if (getDrawable() == null) {
            return;
        }

        if (featureItem == null) {
            return;
        }

        if (featureItem.getFaceInfo() == null || featureItem.getFaceInfo().faceRect == null) {
            applyDefaultMatrix();
            return;
        }

        applyFaceCrop();
    }

    private void applyFaceCrop() {
        Matrix matrix = getImageMatrix();
        matrix.reset();
        float origWidth = getWidth();
        float origHeight = getHeight();
        float intrinsicWidth = getDrawable().getIntrinsicWidth();
        float intrinsicHeight = getDrawable().getIntrinsicHeight();

        float scaleX = origWidth / intrinsicWidth;
        float scaleY = origHeight / intrinsicHeight;

        Rect faceRect = featureItem.getFaceInfo().faceRect;
        PhotoInfo photoInfo = featureItem.getPhotoInfo();

        // Portrait images, and views wider in aspect than the image, scale by width and slide
        // vertically; the last branch scales by height and slides horizontally.
        if (intrinsicWidth < intrinsicHeight) {
            // 竖图
            float scaledHeight = intrinsicHeight * scaleX;
            // The code below compares cropRect with scaledHeight, so it treats cropRect as pixels
            // of the scaled image, measured from its top-left.
            BitmapUtils.mapRectToScaled(faceRect,
                    cropRect,
                    photoInfo.getCropWidth(),
                    photoInfo.getCropHeight(),
                    origWidth,
                    scaledHeight);
            matrix.postScale(scaleX, scaleX, 0, 0);

            float translateY = 0;

            // A face taller than the view is aligned to the view top. Otherwise the face is
            // centered unless that would show past the image: view height 300, face 250..350 and
            // scaled height 600 give margin 100 and translateY 150; a face at top 50 gives 0, one
            // ending at 550 gives 300.
            if (cropRect.height() >= origHeight) {
                translateY = cropRect.top;
            } else {
                float protectMarginY = (origHeight - cropRect.height()) / 2;
                if (cropRect.top < protectMarginY) {
                    translateY = 0;
                } else if (scaledHeight - cropRect.bottom < protectMarginY) {
                    translateY = scaledHeight - origHeight;
                } else {
                    translateY = cropRect.top - protectMarginY;
                }
            }

            // Shifting cropRect by the matrix translation keeps the outline on the face; the int
            // cast drops the fraction, so it can sit up to a pixel off.
            cropRect.offset(0, (int) -translateY);
            matrix.postTranslate(0, -translateY);
        } else if (origWidth / origHeight > intrinsicWidth / intrinsicHeight) {
            // 按宽度缩放,上下裁剪
            float scaledHeight = intrinsicHeight * scaleX;
            BitmapUtils.mapRectToScaled(faceRect,
                    cropRect,
                    photoInfo.getCropWidth(),
                    photoInfo.getCropHeight(),
                    origWidth,
                    scaledHeight);
            matrix.postScale(scaleX, scaleX, 0, 0);

            float translateY = 0;
            if (cropRect.height() >= origHeight) {
                translateY = cropRect.top;
            } else {
                float protectMarginY = (origHeight - cropRect.height()) / 2;
                if (cropRect.top < protectMarginY) {
                    translateY = 0;
                } else if (scaledHeight - cropRect.bottom < protectMarginY) {
                    translateY = scaledHeight - origHeight;
                } else {
                    translateY = cropRect.top - protectMarginY;
                }
            }
            cropRect.offset(0, (int) -translateY);
            matrix.postTranslate(0, -translateY);
        } else {
            // 按高度缩放,左右裁剪
            float scaledWidth = intrinsicWidth * scaleY;
            BitmapUtils.mapRectToScaled(faceRect,
                    cropRect,
                    photoInfo.getCropWidth(),
                    photoInfo.getCropHeight(),
                    scaledWidth,
                    origHeight);
            matrix.postScale(scaleY, scaleY, 0, 0);

            // Same centering rule as the vertical branches, applied to x against the scaled width.
            float translateX = 0;
            if (cropRect.width() >= origWidth) {
                translateX = cropRect.left;
            } else {
                float protectMarginX = (origWidth - cropRect.width()) / 2;
                if (cropRect.left < protectMarginX) {
                    translateX = 0;
                } else if (scaledWidth - cropRect.right < protectMarginX) {
                    translateX = scaledWidth - origWidth;
                } else {
                    translateX = cropRect.left - protectMarginX;
                }
            }
            cropRect.offset((int) -translateX, 0);
            matrix.postTranslate(-translateX, 0);
        }

        setImageMatrix(matrix);
        invalidate();
    }

    private void applyDefaultMatrix() {
        Matrix matrix = getImageMatrix();
        matrix.reset();
        float origWidth = getWidth();
        float origHeight = getHeight();
        float intrinsicWidth = getDrawable().getIntrinsicWidth();
        float intrinsicHeight = getDrawable().getIntrinsicHeight();

        float scaleX = origWidth / intrinsicWidth;
        float scaleY = origHeight / intrinsicHeight;

        // Each fit call resets the matrix set just before and rebuilds it, so the result is a
        // centered fill by width or by height.
        if (intrinsicWidth < intrinsicHeight) {
            matrix.postScale(scaleX, scaleX, 0, 0);
            setImageMatrix(matrix);
            scaleToFitWidth();
        } else if (origWidth / origHeight > intrinsicWidth / intrinsicHeight) {
            matrix.postScale(scaleX, scaleX, 0, 0);
            setImageMatrix(matrix);
            scaleToFitWidth();
        } else {
            matrix.postScale(scaleY, scaleY, 0, 0);
            setImageMatrix(matrix);
            scaleToFitHeight();
        }
    }

    /**
     * Before layout the view size is 0, which gives scale 0; setFrame recomputes once the real
     * size is known.
     */
    public void setFeatureItem(PhotoFeatureItem featureItem) {
        this.featureItem = featureItem;
        updateFaceMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The face outline is drawn over the image only while faceRectVisible is set.
        if (!faceRectVisible) {
            return;
        }
        canvas.drawRect(cropRect, borderPaint);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean result = super.setFrame(l, t, r, b);
        // Recomputed on every frame change because each matrix depends on getWidth and getHeight.
        updateFaceMatrix();
        return result;
    }
}
