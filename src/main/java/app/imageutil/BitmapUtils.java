/*
 * Helpers that prepare photos for face processing. decodeSampledBitmap decodes a file at a reduced
 * sample size and turns it upright from its EXIF rotation, and scaleBitmap caps the longer side.
 * toBgr fills a caller's byte array with BGR pixels, and the crop methods enlarge a face rectangle
 * by fixed per-side factors and cut that region out. The face factors drive both crop methods, and
 * the crop factors drive mapRectToScaled. Failure returns null, or for crops the input bitmap
 * itself, so callers must not recycle an input they may get back.
 */
package app.imageutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;

import com.soldelix.tonot.common.utils.BitmapUtil;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.sensetime.faceapi.FaceLibrary;

@NBSInstrumented
public class BitmapUtils {

    /**
     * Each side moves out by size × (factor − 1) / 2. So 2.0 on left and right doubles the width,
     * 2.0 at the bottom adds half the height, and 2.5 on top lifts the top edge by 0.75 of the
     * height.
     */
    private static float faceExpandLeft = 2.0f;
    private static float faceExpandRight = 2.0f;
    private static float faceExpandBottom = 2.0f;
    private static float faceExpandTop = 2.5f;

    /**
     * Read only by mapRectToScaled, with the same per-side formula: 1.5 adds a quarter of the size
     * on each side, and 2.0 adds half the height above.
     */
    private static float cropExpandLeft = 1.5f;
    private static float cropExpandRight = 1.5f;
    private static float cropExpandBottom = 1.5f;
    private static float cropExpandTop = 2.0f;

    /**
     * width and height are source dimensions supplied by the caller and serve only to pick the
     * sample size; a maxSideLength of zero or less disables sampling.
     */
    public static Bitmap decodeSampledBitmap(String path, int width, int height, int maxSideLength) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inMutable = true;

        if ((width > maxSideLength || height > maxSideLength) && maxSideLength > 0) {
            // Integer division rounds down, and the decoder may round further to a power of two,
            // so the result can exceed the limit: 4000×3000 with limit 1000 gives 4 and about
            // 1000×750.
            options.inSampleSize = width > height ? width / maxSideLength : height / maxSideLength;
        } else {
            options.inSampleSize = 1;
        }

        // A missing or undecodable file gives an invalid bitmap and a null return.
        Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeFile(path, options);
        if (!BitmapUtils.isValidBitmap(bitmap)) {
            com.winom.olog.Log.warn("GroupBitmapUtils", "createSampleSizeBitmap path: " + path + " invalid bitmap");
            return null;
        }

        // A rotation of 0 keeps the decoded bitmap; otherwise it is replaced by the rotated one.
        int rotation = BitmapUtil.readExifRotation(path);
        if (rotation != 0) {
            bitmap = BitmapUtil.rotateBitmap(rotation, bitmap);
            if (!BitmapUtils.isValidBitmap(bitmap)) {
                com.winom.olog.Log.warn("GroupBitmapUtils", "createSampleSizeBitmap rotateImageView path: " + path + " invalid bitmap");
                return null;
            }
            return bitmap;
        }
        return bitmap;
    }

    /**
     * Returns the same bitmap when no scaling is needed, otherwise a new one whose longer side
     * equals maxSideLength.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSideLength) {
        if (!isValidBitmap(bitmap)) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (maxSideLength > 0 && (width > maxSideLength || height > maxSideLength)) {
            // Example: 4000×3000 with limit 1000 gives scale 0.25 and 1000×750; a square image
            // takes the else branch and ends at the same size on both sides.
            float scale = maxSideLength / (float) (width > height ? width : height);
            if (width > height) {
                height = (int) (height * scale);
                width = maxSideLength;
            } else {
                width = (int) (width * scale);
                height = maxSideLength;
            }
            bitmap = BitmapUtil.scaleBitmap(bitmap, width, height, true);
            if (!isValidBitmap(bitmap)) {
                return null;
            }
        }
        return bitmap;
    }

    /**
     * image must be allocated by the caller; null or recycled input is logged and image is left
     * untouched.
     */
    public static void toBgr(Bitmap bitmap, byte[] image) {
        if (bitmap == null || bitmap.isRecycled() || image == null) {
            com.winom.olog.Log.error("GroupBitmapUtils", "bitmap or bgr is null !!!");
            return;
        }
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            // Other configs are first copied to a temporary ARGB_8888 bitmap, so the conversion
            // always receives ARGB_8888 pixels.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        FaceLibrary.getBGRFromBitmap(bitmap, image);
    }

    public static Bitmap cropFaceRegion(Bitmap bitmap, Rect rawRect) {
        if (rawRect == null) {
            return bitmap;
        }
        Rect cropRect = expandFaceRect(rawRect, bitmap.getWidth(), bitmap.getHeight());
        int x = cropRect.left;
        int y = cropRect.top;
        int width = cropRect.width();
        int height = cropRect.height();

        if (cropRect.left < 0) {
            width = cropRect.width() - cropRect.left > bitmap.getWidth() ? bitmap.getWidth() : cropRect.width() - cropRect.left;
            x = 0;
        }
        if (cropRect.top < 0) {
            height = cropRect.height() - cropRect.top > bitmap.getHeight() ? bitmap.getHeight() : cropRect.height() - cropRect.top;
            y = 0;
        }
        // An empty or inverted region, such as a face lying wholly beyond the right edge, falls
        // back to the uncropped input.
        if (width <= 0 || height <= 0) {
            return bitmap;
        }
        return BitmapUtil.cropBitmap(bitmap, x, y, width, height);
    }

    /**
     * Example: raw rectangle (100,100)-(200,200) in a large bitmap becomes left 50, right 250, top
     * 25, bottom 250. Left and top are clamped at 0, right and bottom at the bitmap size.
     */
    private static Rect expandFaceRect(Rect rawRect, int maxWidth, int maxHeight) {
        Rect resultRect = new Rect();
        int left = (int) (rawRect.left - (rawRect.width() * (faceExpandLeft - 1) / 2));
        int right = (int) (rawRect.right + (rawRect.width() * (faceExpandRight - 1) / 2));
        int bottom = (int) (rawRect.bottom + (rawRect.height() * (faceExpandBottom - 1) / 2));
        int top = (int) (rawRect.top - rawRect.height() * (faceExpandTop - 1) / 2);

        resultRect.left = left > 0 ? left : 0;
        resultRect.right = right > maxWidth ? maxWidth : right;
        resultRect.bottom = bottom > maxHeight ? maxHeight : bottom;
        resultRect.top = top > 0 ? top : 0;
        return resultRect;
    }

    /**
     * Same steps as cropFaceRegion, with the region taken from expandFaceRectWithMargin.
     */
    public static Bitmap cropFaceRegionWithMargin(Bitmap bitmap, Rect rawRect) {
        if (rawRect == null) {
            return bitmap;
        }
        Rect cropRect = expandFaceRectWithMargin(rawRect, bitmap.getWidth(), bitmap.getHeight());
        int x = cropRect.left;
        int y = cropRect.top;
        int width = cropRect.width();
        int height = cropRect.height();

        if (cropRect.left < 0) {
            width = cropRect.width() - cropRect.left > bitmap.getWidth() ? bitmap.getWidth() : cropRect.width() - cropRect.left;
            x = 0;
        }
        if (cropRect.top < 0) {
            height = cropRect.height() - cropRect.top > bitmap.getHeight() ? bitmap.getHeight() : cropRect.height() - cropRect.top;
            y = 0;
        }
        if (width <= 0 || height <= 0) {
            return bitmap;
        }
        return BitmapUtil.cropBitmap(bitmap, x, y, width, height);
    }

    /**
     * Uses the same face factors and formula as expandFaceRect, so with the current values both
     * give the same rectangle.
     */
    private static Rect expandFaceRectWithMargin(Rect rawRect, int maxWidth, int maxHeight) {
        Rect resultRect = new Rect();
        int left = (int) (rawRect.left - (rawRect.width() * (faceExpandLeft - 1) / 2));
        int right = (int) (rawRect.right + (rawRect.width() * (faceExpandRight - 1) / 2));
        int bottom = (int) (rawRect.bottom + (rawRect.height() * (faceExpandBottom - 1) / 2));
        int top = (int) (rawRect.top - rawRect.height() * (faceExpandTop - 1) / 2);

        resultRect.left = left > 0 ? left : 0;
        resultRect.right = right > maxWidth ? maxWidth : right;
        resultRect.bottom = bottom > maxHeight ? maxHeight : bottom;
        resultRect.top = top > 0 ? top : 0;
        return resultRect;
    }

    /**
     * Scales srcRect into dstRect's image size, then enlarges it by the crop factors and clamps it
     * to the destination. dstRect is overwritten and must not be null.
     */
    public static void mapRectToScaled(Rect srcRect, Rect dstRect, float srcWidth, float srcHeight, float dstWidth, float dstHeight) {
        dstRect.left = (int) (srcRect.left / srcWidth * dstWidth);
        dstRect.right = (int) (srcRect.right  / srcWidth * dstWidth);
        dstRect.bottom = (int) (srcRect.bottom  / srcHeight * dstHeight);
        dstRect.top = (int) (srcRect.top / srcHeight * dstHeight);

        // Example: a mapped rectangle 50..100 wide and 40..80 high becomes left 37, right 112, top
        // 20, bottom 90. The 50 width adds 12.5 per side; the 40 height adds 10 below and 20
        // above.
        int left = (int) (dstRect.left - (dstRect.width() * (cropExpandLeft - 1) / 2));
        int right = (int) (dstRect.right + (dstRect.width() * (cropExpandRight - 1) / 2));
        int bottom = (int) (dstRect.bottom + (dstRect.height() * (cropExpandBottom - 1) / 2));
        int top = (int) (dstRect.top - dstRect.height() * (cropExpandTop - 1) / 2);

        dstRect.left = left > 0 ? left : 0;
        dstRect.right = right > dstWidth ? (int) dstWidth : right;
        dstRect.bottom = bottom > dstHeight ? (int) dstHeight : bottom;
        dstRect.top = top > 0 ? top : 0;
    }

    /**
     * A new rectangle on each call, so callers may change it freely.
     */
    public static RectF unitRectF() {
        return new RectF(0, 0, 1, 1);
    }

    public static boolean isValidBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Null and already recycled bitmaps are skipped, so a second call is harmless.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (isValidBitmap(bitmap)) {
            bitmap.recycle();
        }
    }
}
