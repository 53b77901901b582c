/*
 * Loads an image file into a Bitmap and makes it upright using its EXIF orientation tag,
 * optionally shrinking it so that neither side exceeds a limit. readImageDegree maps the tag to a
 * clockwise rotation of 0, 90, 180 or 270 degrees. rotateImage and scaleAndRotateImage build a
 * Matrix and copy the bitmap through it. The decode methods recycle the decoded original once a
 * transform is attempted, so callers own only the bitmap returned.
 */
package com.soldelix.tonot.libmediaeffect.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Log;
import java.io.IOException;

@NBSInstrumented
public final class LQBitmapUtils {
    /**
     * Returns null if the file cannot be decoded. When the degree is nonzero, the original is
     * recycled whether or not rotation succeeds, so a null rotation result also returns null.
     */
    public static Bitmap decodeAndFixOrientation (String path) {
        Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeFile(path);
        if (null != bitmap) {
            int degree = readImageDegree(path);
            if (0 != degree) {
                Bitmap bitmapFixed = rotateImage(bitmap, degree);
                bitmap.recycle();
                bitmap = null;

                if (null != bitmapFixed) {
                    return bitmapFixed;
                }
            }
        }

        return bitmap;
    }

    /**
     * Rotates and, when needed, downscales in a single createBitmap pass. An image that is already
     * upright and within the limit is returned exactly as decoded.
     */
    public static Bitmap decodeAndFixOrientation(String path, int longSideMax) {
        Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeFile(path);
        if (null != bitmap) {
            int degree = readImageDegree(path);
            //degree != 0 ： need rotate to upright
            //bitmap height > longsidemax | bitmap width > longsidemax : need scale bitmap to reduce memory used
            if (0 != degree || bitmap.getHeight() > longSideMax || bitmap.getWidth() > longSideMax) {
                // The target long side is the smaller of the current long side and the limit. For
                // example, 4000x3000 with limit 2048 and degree 90 gives 2048, scale 0.512, and a
                // 1536x2048 result. A 1000x800 image rotated by 180 keeps 1000, so the scale is 1.
                Bitmap bitmapFixed = scaleAndRotateImage(bitmap, degree, Math.min(Math.max(bitmap.getWidth(), bitmap.getHeight()), longSideMax));
                bitmap.recycle();
                bitmap = null;

                if (null != bitmapFixed) {
                    return bitmapFixed;
                }
            }
        }

        return bitmap;
    }

    /**
     * Flip orientations map to their rotation part only, so any mirroring is left in place. A
     * missing tag reads as ORIENTATION_NORMAL and an IOException is logged; both give 0.
     */
    public static int readImageDegree(String path) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degree = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }

            return degree;
        }
        catch (IOException e) {
            Log.warn("LQBitmapUtils", "failed to read image " + path + " degree " + e);
            return 0;
        }
    }

    public static Bitmap rotateImage(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix() ;
        matrix.postRotate(degree);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap scaleAndRotateImage(Bitmap bitmap, int degree, int longSide) {
        Matrix matrix = new Matrix() ;

        // A single factor for both axes keeps the aspect ratio and makes the longer side exactly
        // longSide. Scaling before rotating means longSide is measured on the unrotated image.
        float scale = longSide * 1.0f / Math.max(bitmap.getWidth(), bitmap.getHeight());
        matrix.postScale(scale, scale);
        matrix.postRotate(degree);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
