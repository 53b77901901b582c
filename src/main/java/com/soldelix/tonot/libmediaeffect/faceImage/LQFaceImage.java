/*
 * Pairs a face bitmap with the face rectangle, stored as left, top, width and height, and all of
 * these are fixed at construction and only read back through the getters.
 */
package com.soldelix.tonot.libmediaeffect.faceImage;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class LQFaceImage {
    private Bitmap mFaceImage = null;

    private float mFaceX = 0;
    private float mFaceY = 0;

    private float mFaceWidth = 0;
    private float mFaceHeight = 0;

    /** Kind of face image ({@link LQFaceImageType}); null when the reader did not say. */
    private Integer mType = null;

    public static final class LQFaceImageType {
        public static final int FACEIMAGE_TYPE_ORIGINAL = 0;
        public static final int FACEIMAGE_TYPE_PORTRAIT = 1;
    }

    public Integer getType() {
        return mType;
    }

    /**
     * A null bitmap or region is rejected with an AssertionError. The region's left, top, width
     * and height are copied as float values, so later edits to the caller's RectF do not reach
     * this object.
     */
    public LQFaceImage(Bitmap bitmap, RectF region) {
        if (null == bitmap || null == region) {
            throw new AssertionError("FaceImage create with null");
        }

        this.mFaceImage = bitmap;
        this.mFaceX = region.left;
        this.mFaceY = region.top;
        this.mFaceWidth = region.width();
        this.mFaceHeight = region.height();
    }

    public float getFaceHeight() {
        return mFaceHeight;
    }

    public Bitmap getFaceImage() {
        return mFaceImage;
    }

    public float getFaceWidth() {
        return mFaceWidth;
    }

    public float getFaceX() {
        return mFaceX;
    }

    public float getFaceY() {
        return mFaceY;
    }
}
