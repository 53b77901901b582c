/*
 * Cuts a region out of an image file. The file is decoded and orientation-corrected, the bitmap
 * and four coordinates go to a native method from the ImageMatting library, and the native result
 * is returned after the decoded source is recycled.
 */
package com.soldelix.tonot.libmediaeffect.picturePicker;

import android.graphics.Bitmap;

import com.soldelix.tonot.libmediaeffect.utils.LQBitmapUtils;
import com.winom.olog.Logger2;

public class LQPicturePicker {
    static {
        // Runs once at class initialisation, so the native library is loaded before any Pick call.
        System.loadLibrary("ImageMatting");
    }

    private static native Bitmap Pick(Bitmap bitmap, float x1, float y1, float x2, float y2);

    public static Bitmap createBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap Pick(String absPath, int maxSize, float left, float top, float right, float bottom) {
        Bitmap bitmap;
        // maxSize 0 means the file is decoded with no size limit.
        if (maxSize != 0) {
            bitmap = LQBitmapUtils.decodeAndFixOrientation(absPath, maxSize);
        } else {
            bitmap = LQBitmapUtils.decodeAndFixOrientation(absPath);
        }
        if (bitmap != null) {
            Bitmap picked = Pick(bitmap, left, top, right, bottom);
            // The decoded source is recycled once the native call returns; only the picked bitmap
            // is handed back, and null is returned if decoding failed.
            bitmap.recycle();
            return picked;
        }
        Logger2.error("LQPicturePicker", "Pick failed to decode image " + absPath);
        return null;
    }
}
