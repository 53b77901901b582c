/*
 * Overlay that draws corner-bracket frames around camera-reported faces on top of the preview.
 * updateFaces takes each new face array: a switch between no faces and some faces is deferred 70
 * ms through updateHandler, while other updates replace the faces at once and cancel any deferred
 * one. onDraw rotates the canvas, then draws each face whose score is at least 50 and whose rect
 * is large enough, offset by the preview's top-left, in the focused or normal colors. pause stops
 * new faces from being taken, and setBlockDraw suppresses drawing without clearing the faces.
 */
package com.soldelix.camera.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import lib.common.camera.CameraColors;
import lib.common.camera.CameraDimens;
import app.exif2.MatrixUtils;
import app.util.AppUtils;

public class FaceView extends View {
    private int cornerSize;
    private int displayOrientation;
    private int focusedColor;
    private boolean focused = false;
    /**
     * Faces being drawn; replaced either directly by updateFaces or by the handler when a deferred
     * update fires.
     */
    private Camera.Face[] faces;
    private int normalColor;
    private int normalShadowColor;
    private int focusedShadowColor;
    private boolean paused;
    private Paint paint;
    private Path path;
    /**
     * Latest deferred array; a newer deferred update within the 70 ms replaces it without
     * rescheduling, and the handler applies whichever is here when it fires.
     */
    private Camera.Face[] pendingFaces;
    private final RectF previewRect = new RectF();
    private float shadowRadius;
    /**
     * volatile, so a write from another thread is seen by the next onDraw.
     */
    private volatile boolean blockDraw;
    @SuppressLint({"HandlerLeak"})
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Message 1 is the deferred face update; clearing updatePending lets the next switch
            // schedule again.
            if (message.what == 1) {
                FaceView.this.updatePending = false;
                FaceView.this.faces = FaceView.this.pendingFaces;
                FaceView.this.invalidate();
            }
        }
    };
    /**
     * True while a message 1 is queued, so only one is ever queued.
     */
    private boolean updatePending = false;
    private Matrix matrix = new Matrix();
    private boolean mirror;
    private int rotation;
    private RectF tempRect = new RectF();

    public FaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Resources resources = getResources();
        this.normalColor = resources.getColor(CameraColors.faceNormal);
        this.normalShadowColor = resources.getColor(CameraColors.faceNormalShadow);
        this.focusedColor = resources.getColor(CameraColors.faceFocused);
        this.focusedShadowColor = resources.getColor(CameraColors.faceFocusedShadow);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(resources.getDimension(CameraDimens.faceStroke));
        this.path = new Path();
        // Corner arc radius in pixels; a face rect must be more than four times this in both width
        // and height to be drawn.
        this.cornerSize = AppUtils.dpToPx(4.0f);
        this.shadowRadius = AppUtils.dpToPx(2.0f);
    }

    /**
     * RectF.set copies the values, so later changes to the caller's rect have no effect; no redraw
     * is requested.
     */
    public void setPreviewRect(RectF rectF) {
        this.previewRect.set(rectF);
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    public void updateFaces(Camera.Face[] faceArr, boolean focused) {
        // While paused, incoming faces are ignored and the last faces stay drawn.
        if (!this.paused) {
            this.focused = focused;
            // Applied at once when no faces are stored yet, or when old and new are both empty or
            // both non-empty; for example, old 0 and new 2 takes the deferred path, while old 1
            // and new 3 applies now. faceArr's length is read whenever faces is non-null.
            if (this.faces == null || (faceArr.length <= 0 || this.faces.length != 0) && (faceArr.length != 0 || this.faces.length <= 0)) {
                // Cancelling the queued message keeps older deferred faces from overwriting these
                // 70 ms later.
                if (this.updatePending) {
                    this.updatePending = false;
                    this.updateHandler.removeMessages(1);
                }
                this.faces = faceArr;
                invalidate();
                return;
            }
            // Faces appearing or vanishing are applied with a short delay.
            this.pendingFaces = faceArr;
            // Only the first switch schedules the message, so the delay counts from the first one.
            if (!this.updatePending) {
                this.updatePending = true;
                this.updateHandler.sendEmptyMessageDelayed(1, 70);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With drawing blocked or no faces, nothing is drawn here, but super.onDraw still runs.
        if (!this.blockDraw && this.faces != null && this.faces.length > 0) {
            int width = (int) this.previewRect.width();
            int height = (int) this.previewRect.height();
            // Swap the dimensions when the preview rect's shape doesn't match the display orientation.
            if ((height > width && (this.displayOrientation == 0 || this.displayOrientation == 180))
                    || (width > height && (this.displayOrientation == 90 || this.displayOrientation == 270))) {
                // For example, a 1080 by 1920 rect at orientation 0 becomes width 1920 and height
                // 1080.
                int temp = width;
                width = height;
                height = temp;
            }
            MatrixUtils.applyTransform(this.matrix, this.mirror, this.displayOrientation, width, height);
            // save and restore bracket the rotation, so super.onDraw draws on the unrotated
            // canvas.
            canvas.save();
            this.matrix.postRotate((float) this.rotation);
            canvas.rotate((float) (-this.rotation));
            int faceIndex = 0;
            while (faceIndex < this.faces.length) {
                // Score is the camera's confidence, from 1 to 100; faces under 50 or too small for
                // the corner arcs are skipped.
                if (this.faces[faceIndex].score >= 50 && this.faces[faceIndex].rect.width() > ((float) (this.cornerSize * 4)) && this.faces[faceIndex].rect.height() > ((float) (this.cornerSize * 4))) {
                    this.tempRect.set(this.faces[faceIndex].rect);
                    if (this.focused) {
                        this.paint.setColor(this.focusedColor);
                        this.paint.setShadowLayer(this.shadowRadius, 0.0f, 0.0f, this.focusedShadowColor);
                    } else {
                        this.paint.setColor(this.normalColor);
                        this.paint.setShadowLayer(this.shadowRadius, 0.0f, 0.0f, this.normalShadowColor);
                    }
                    // The rect is copied into tempRect first so the face's own rect is not
                    // shifted.
                    this.tempRect.offset(this.previewRect.left, this.previewRect.top);
                    this.path.reset();
                    // Corner brackets: each side draws a quarter from each end, joined by rounded corners.
                    int i = ((int) this.tempRect.width()) / 4;
                    // For a 100 px wide rect i is 25: the top edge runs from left plus cornerSize
                    // to left plus 25, and from left plus 75 to the corner arc, leaving the middle
                    // half open. The sides also use i from the width, so on a tall rect the side
                    // gaps follow the width.
                    this.path.moveTo(this.tempRect.left + ((float) this.cornerSize), this.tempRect.top);
                    this.path.lineTo(this.tempRect.left + ((float) i), this.tempRect.top);
                    this.path.moveTo(this.tempRect.left + ((float) (i * 3)), this.tempRect.top);
                    this.path.lineTo(this.tempRect.right - ((float) this.cornerSize), this.tempRect.top);
                    // Each arcTo sweeps 90 degrees inside a square of twice cornerSize; with
                    // forceMoveTo false it joins the current point with a line.
                    this.path.arcTo(this.tempRect.right - ((float) (this.cornerSize * 2)), this.tempRect.top, this.tempRect.right, this.tempRect.top + ((float) (this.cornerSize * 2)), -90.0f, 90.0f, false);
                    this.path.lineTo(this.tempRect.right, this.tempRect.top + ((float) i));
                    this.path.moveTo(this.tempRect.right, this.tempRect.bottom - ((float) i));
                    this.path.lineTo(this.tempRect.right, this.tempRect.bottom - ((float) this.cornerSize));
                    this.path.arcTo(this.tempRect.right - ((float) (this.cornerSize * 2)), this.tempRect.bottom - ((float) (this.cornerSize * 2)), this.tempRect.right, this.tempRect.bottom, 0.0f, 90.0f, false);
                    this.path.lineTo(this.tempRect.right - ((float) i), this.tempRect.bottom);
                    this.path.moveTo((this.tempRect.left + ((float) i)) * 1.0f, this.tempRect.bottom);
                    this.path.lineTo(this.tempRect.left + ((float) this.cornerSize), this.tempRect.bottom);
                    this.path.arcTo(this.tempRect.left, this.tempRect.bottom - ((float) (this.cornerSize * 2)), ((float) (this.cornerSize * 2)) + this.tempRect.left, this.tempRect.bottom, 90.0f, 90.0f, false);
                    this.path.lineTo(this.tempRect.left, this.tempRect.bottom - ((float) i));
                    this.path.moveTo(this.tempRect.left, this.tempRect.top + ((float) i));
                    this.path.lineTo(this.tempRect.left, this.tempRect.top + ((float) this.cornerSize));
                    this.path.arcTo(this.tempRect.left, this.tempRect.top, this.tempRect.left + ((float) (this.cornerSize * 2)), this.tempRect.top + ((float) (this.cornerSize * 2)), 180.0f, 90.0f, false);
                    canvas.drawPath(this.path, this.paint);
                }
                faceIndex++;
            }
            canvas.restore();
        }
        super.onDraw(canvas);
    }

    /**
     * Drawing is not requested here; the change shows on the next draw.
     */
    public void setBlockDraw(boolean blockDraw) {
        this.blockDraw = blockDraw;
    }

    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }
}
