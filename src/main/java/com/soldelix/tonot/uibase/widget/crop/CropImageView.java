/*
 * Displays a picture scaled with FIT_CENTER and keeps the loaded bitmap in source, plus a rotation
 * and a horizontal flip as separate state. Rotating, flipping or resetting changes only that
 * state; applyTransform then rebuilds the shown bitmap from source through getCroppedImage and
 * notifies the window-change listener. Cropping returns the whole picture with the same transform.
 * Decoding and async cropping run on new threads and post their results back to the UI thread.
 * While the overlay is on, onDraw outlines the shown picture.
 */
package com.soldelix.tonot.uibase.widget.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Shows a picture inside a crop window (the whole picture) and crops it with the rotation and
 * horizontal flip applied; the overlay frames the picture while shown.
 */
public class CropImageView extends ImageView {

    public interface OnSetCropWindowChangeListener {
        void onCropWindowChanged();
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** The outcome of getCroppedImageAsync: the cropped bitmap, or null when there was nothing to crop. */
    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Skips a null or already recycled bitmap, so calling it twice is harmless.
         */
        public void recycleBitmap() {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        @Override
        public String toString() {
            return "CropResult{bitmap=" + bitmap + "}";
        }
    }

    /**
     * The picture as set, untransformed; every transform is computed from it, so steps never
     * compound on an already rotated copy.
     */
    private Bitmap source;
    /**
     * Kept within 0 to 359 degrees by rotateImage.
     */
    private int rotation;
    private boolean flipped;
    private boolean showCropOverlay = true;
    private OnSetCropWindowChangeListener cropWindowChangeListener;
    private OnCropImageCompleteListener cropImageCompleteListener;
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        overlayPaint.setStyle(Paint.Style.STROKE);
        overlayPaint.setColor(0xFFFFFFFF);
        // The stroke is 2 dp, so a density of 3 gives 6 px.
        overlayPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setOnCropWindowChangedListener(OnSetCropWindowChangeListener listener) {
        cropWindowChangeListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropImageCompleteListener = listener;
    }

    /** A new picture starts unrotated and unflipped. */
    @Override
    public void setImageBitmap(Bitmap bm) {
        // Only a new picture passes through here; applyTransform calls the superclass directly so
        // that the transform state is not reset.
        source = bm;
        rotation = 0;
        flipped = false;
        super.setImageBitmap(bm);
    }

    /** Decodes the picture off the UI thread and shows it when done. */
    public void setImageUriAsync(final Uri uri) {
        new Thread(() -> {
            Bitmap bitmap = null;
            // A file URI is read by path; any other scheme goes through the content resolver, and
            // a failed open or decode leaves the bitmap null.
            if ("file".equals(uri.getScheme())) {
                bitmap = BitmapFactory.decodeFile(uri.getPath());
            } else {
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception ignored) {
                }
            }
            final Bitmap decoded = bitmap;
            // Posting back is needed because setImageBitmap touches the view, which must happen on
            // the UI thread; a null bitmap shows no picture.
            post(() -> setImageBitmap(decoded));
        }).start();
    }

    public boolean isShowCropOverlay() {
        return showCropOverlay;
    }

    public void setShowCropOverlay(boolean show) {
        showCropOverlay = show;
        invalidate();
    }

    public void rotateImage(int degrees) {
        // Adding 360 before the second modulo keeps negative turns in range: rotation 90 with
        // degrees -180 gives -90, then 270.
        rotation = ((rotation + degrees) % 360 + 360) % 360;
        applyTransform();
    }

    public void flipImageHorizontally() {
        flipped = !flipped;
        applyTransform();
    }

    /** Back to the picture as it was set: no rotation, no flip. */
    public void resetCropRect() {
        rotation = 0;
        flipped = false;
        applyTransform();
    }

    /** The picture with rotation and flip applied, or null without a picture. */
    public Bitmap getCroppedImage() {
        if (source == null || source.isRecycled()) {
            return null;
        }
        // With no transform the result is a mutable copy, falling back to ARGB_8888 when the
        // source reports no config.
        if (rotation == 0 && !flipped) {
            return source.copy(source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888, true);
        }
        // The flip is post-concatenated after the rotation, so it mirrors the already rotated
        // picture.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        if (flipped) {
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /** Crops off the UI thread; the result goes to the complete listener on the UI thread. */
    public void getCroppedImageAsync() {
        // The listener gets a CropResult even when there is no picture; its bitmap is then null.
        new Thread(() -> {
            final Bitmap cropped = getCroppedImage();
            post(() -> {
                if (cropImageCompleteListener != null) {
                    cropImageCompleteListener.onCropImageComplete(this, new CropResult(cropped));
                }
            });
        }).start();
    }

    private void applyTransform() {
        if (source != null && !source.isRecycled()) {
            super.setImageBitmap(getCroppedImage());
        }
        if (cropWindowChangeListener != null) {
            cropWindowChangeListener.onCropWindowChanged();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showCropOverlay && getDrawable() != null) {
            // The drawable's own bounds are mapped by the image matrix, which excludes padding, so
            // the padding offset puts the frame on the drawn picture.
            RectF bounds = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            getImageMatrix().mapRect(bounds);
            bounds.offset(getPaddingLeft(), getPaddingTop());
            canvas.drawRect(bounds, overlayPaint);
        }
    }
}
