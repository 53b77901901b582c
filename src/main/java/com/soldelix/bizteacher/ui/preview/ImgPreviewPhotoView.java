/*
 * Shows a zoomable photo and, unless full mode is on, draws a face frame over it: corner brackets
 * in the link colour, plus a second set in black pushed outward. setSingleImageItem stores the
 * item, clears faceRect and asks the image loader to fill this view. The load callback then copies
 * the item's face rectangle into faceRect and asks for a redraw. onDraw maps faceRect from the
 * photo's crop size onto the image's current display bounds, so the frame follows pan and zoom.
 * paint, path and drawRect are shared by all draws and are reset or overwritten on each frame.
 */
package com.soldelix.bizteacher.ui.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.PhotoView;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;

import app.imageutil.BitmapUtils;
import com.app.teacher.Colors;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.LoadCallback;
import app.util.AppUtils;

public class ImgPreviewPhotoView extends PhotoView {
    /**
     * Item whose photo and face info are shown; while it is null, onDraw draws no frame.
     */
    private PhotoFeatureItem singleImageItem;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Face box in the photo's crop-size coordinates, as passed to mapRectToScaled; null hides the
     * frame.
     */
    private Rect faceRect;
    /**
     * Reused output of the mapping in onDraw, in view coordinates; it is overwritten on every
     * frame, so it carries nothing between draws.
     */
    private Rect drawRect;
    /**
     * One callback instance serves every load started from setSingleImageItem; it reads
     * singleImageItem when it fires, so it uses whichever item is set at that moment.
     */
    private LoadCallback imageLoadCallback;
    /**
     * When true, onDraw returns after the superclass draw and no frame appears.
     */
    private boolean full;
    /**
     * One path is reused for both the inner and the outer bracket shapes and is reset before each.
     */
    private Path path;

    public ImgPreviewPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setColor(AppUtils.getColor(Colors.protocol_text_link));
        paint.setStyle(Paint.Style.STROKE);//空心
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        drawRect = new Rect();
        // faceRect is refreshed only when a load succeeds. Until then it stays cleared, so no
        // frame shows.
        imageLoadCallback = new LoadCallback() {
            @Override
            public void onSuccess(Bitmap result) {
                // Face info comes from the item current at callback time, not from the loaded
                // bitmap.
                if (singleImageItem != null && singleImageItem.getFaceInfo() != null) {
                    faceRect = singleImageItem.getFaceInfo().faceRect;
                } else {
                    faceRect = null;
                }
                // postInvalidate is used here because it may be called from any thread, not only
                // the UI thread.
                postInvalidate();
            }

            @Override
            public void onStart() {

            }
        };
        path = new Path();
    }

    /**
     * Same setup as the three-argument constructor; each constructor builds its own callback.
     */
    public ImgPreviewPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(AppUtils.getColor(Colors.protocol_text_link));
        paint.setStyle(Paint.Style.STROKE);//空心
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        drawRect = new Rect();
        imageLoadCallback = new LoadCallback() {
            @Override
            public void onSuccess(Bitmap result) {
                if (singleImageItem != null && singleImageItem.getFaceInfo() != null) {
                    faceRect = singleImageItem.getFaceInfo().faceRect;
                } else {
                    faceRect = null;
                }
                postInvalidate();
            }

            @Override
            public void onStart() {

            }
        };
        path = new Path();
    }

    /**
     * Same setup as the other constructors, so the view behaves the same whichever one inflation
     * uses.
     */
    public ImgPreviewPhotoView(Context context) {
        super(context);
        paint.setColor(AppUtils.getColor(Colors.protocol_text_link));
        paint.setStyle(Paint.Style.STROKE);//空心
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        drawRect = new Rect();
        imageLoadCallback = new LoadCallback() {
            @Override
            public void onSuccess(Bitmap result) {
                if (singleImageItem != null && singleImageItem.getFaceInfo() != null) {
                    faceRect = singleImageItem.getFaceInfo().faceRect;
                } else {
                    faceRect = null;
                }
                postInvalidate();
            }

            @Override
            public void onStart() {

            }
        };
        path = new Path();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass draws the photo first, so the frame sits on top of it.
        super.onDraw(canvas);
        // Without display bounds there is nothing to map the face box onto.
        if (getDisplayRect() == null) {
            return;
        }
        if (singleImageItem == null) {
            return;
        }
        if (full) {
            return;
        }
        if (singleImageItem.getPhotoInfo() == null) {
            return;
        }
        if (faceRect == null) {
            return;
        }
        PhotoInfo image = singleImageItem.getPhotoInfo();
        // mapRectToScaled writes drawRect sized against the displayed image, which is measured
        // from the image's own top-left corner rather than the view's.
        BitmapUtils.mapRectToScaled(faceRect, drawRect, image.getCropWidth(), image.getCropHeight(), getDisplayRect().width(), getDisplayRect().height());
        // The display rect's offset is added to move the box into view coordinates, which also
        // follows panning; e.g. a display rect at left 40, top 120 turns a mapped left of 100 into
        // 140 and a mapped top of 30 into 150.
        drawRect.top += getDisplayRect().top;
        drawRect.left += getDisplayRect().left;
        drawRect.right += getDisplayRect().left;
        drawRect.bottom += getDisplayRect().top;
        // 绘制人脸框
        int lineLen = (int) (drawRect.width() / 4.0f);
        // Zoom is capped at 2, so stroke width and gap stop growing past 2x; at 1.5x the 3dp
        // stroke becomes 4.5dp, and at 4x it stays 6dp.
        float scale = getScale() > 2.0f ? 2.0f : getScale();
        paint.setStrokeWidth(AppUtils.dpToPx(3.0f) * scale);
        // The colour is set again on every draw because the second pass below switches the paint
        // to black.
        paint.setColor(AppUtils.getColor(Colors.protocol_text_link));
        path.reset();
        // Each edge keeps only its outer quarters. lineLen is a quarter of the width, so the top
        // edge runs from left to left+lineLen and from left+3*lineLen to right, leaving the middle
        // half open; e.g. a width of 200 gives lineLen 50, with segments 0–50 and 150–200. The
        // vertical arms also use this width-based length.
        path.moveTo(drawRect.left, drawRect.top);
        path.lineTo(drawRect.left + lineLen, drawRect.top);
        path.moveTo(drawRect.left + 3 * lineLen, drawRect.top);
        path.lineTo(drawRect.right, drawRect.top);
        path.lineTo(drawRect.right, drawRect.top + lineLen);
        path.moveTo(drawRect.right, drawRect.bottom - lineLen);
        path.lineTo(drawRect.right, drawRect.bottom);
        path.lineTo(drawRect.right - lineLen, drawRect.bottom);
        path.moveTo(drawRect.left + lineLen, drawRect.bottom);
        path.lineTo(drawRect.left, drawRect.bottom);
        path.lineTo(drawRect.left, drawRect.bottom - lineLen);
        path.moveTo(drawRect.left, drawRect.top + lineLen);
        path.lineTo(drawRect.left, drawRect.top);
        canvas.drawPath(path, paint);
        // Second pass: the same bracket layout drawn in black, with every corner pushed outward by
        // offset.
        path.reset();
        paint.setColor(AppUtils.getColor(Colors.black));
        // Frames wider than a third of the screen width (an integer division) get a 7dp gap and
        // others get 5dp; the gap is scaled by the same capped zoom as the stroke.
        float offset = (drawRect.width() > AppUtils.getScreenWidth() / 3) ? AppUtils.dpToPx(7.0f) : AppUtils.dpToPx(5.0f);
        offset *= scale;
        // Left and top subtract offset while right and bottom add it; arm endpoints move with
        // their corner, so each arm keeps the length lineLen.
        path.moveTo(drawRect.left - offset, drawRect.top - offset);
        path.lineTo(drawRect.left + lineLen - offset, drawRect.top - offset);
        path.moveTo(drawRect.left + 3 * lineLen + offset, drawRect.top - offset);
        path.lineTo(drawRect.right + offset, drawRect.top - offset);
        path.lineTo(drawRect.right + offset, drawRect.top + lineLen - offset);
        path.moveTo(drawRect.right + offset, drawRect.bottom - lineLen + offset);
        path.lineTo(drawRect.right + offset, drawRect.bottom + offset);
        path.lineTo(drawRect.right - lineLen + offset, drawRect.bottom + offset);
        path.moveTo(drawRect.left + lineLen - offset, drawRect.bottom + offset);
        path.lineTo(drawRect.left - offset, drawRect.bottom + offset);
        path.lineTo(drawRect.left - offset, drawRect.bottom - lineLen + offset);
        path.moveTo(drawRect.left - offset, drawRect.top + lineLen - offset);
        path.lineTo(drawRect.left - offset, drawRect.top - offset);
        canvas.drawPath(path, paint);
    }

    public void setFull(boolean full) {
        // Redraw so the frame appears or disappears at once.
        this.full = full;
        postInvalidate();
    }

    public void setSingleImageItem(PhotoFeatureItem photoFeatureItem) {
        singleImageItem = photoFeatureItem;
        // The previous item's face box is dropped right away, so it can't be drawn over the new
        // image before that image finishes loading.
        faceRect = null;
        if (singleImageItem != null && singleImageItem.getPhotoInfo() != null) {
            final PhotoInfo photoInfo = singleImageItem.getPhotoInfo();
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(photoInfo.getThumb());
            // The current drawable serves as the placeholder, so the old image stays visible while
            // the new one loads.
            builder.setPlaceholder(this.getDrawable());
            builder.setScaleType(ImageView.ScaleType.FIT_CENTER);
            builder.setCallback(imageLoadCallback);
            builder.setCenterCrop();
            // The loader draws into this view directly. No load starts when the item or its photo
            // info is null, which leaves faceRect null and no frame.
            builder.setTarget(this);
            imageLoader.load(builder.build());
        }
    }
}
