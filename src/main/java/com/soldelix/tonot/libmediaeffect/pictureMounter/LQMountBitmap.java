/*
 * Wraps a decoded, orientation-corrected image for mounting. decode is the only way to build one,
 * and recycle frees the pixels and leaves getBitmap returning null.
 */
package com.soldelix.tonot.libmediaeffect.pictureMounter;

import android.graphics.Bitmap;

import com.soldelix.tonot.libmediaeffect.utils.LQBitmapUtils;
import com.winom.olog.Logger2;

public final class LQMountBitmap {
    /**
     * Size limit handed to the decoder for every mounted image.
     */
    private static final int MaxSize = 2048;
    private Bitmap mBitmap;

    private LQMountBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    public static LQMountBitmap decode(String path) {
        Bitmap bitmap = LQBitmapUtils.decodeAndFixOrientation(path, MaxSize);
        if (bitmap != null) {
            return new LQMountBitmap(bitmap);
        }
        // Decode failure is logged and yields null, so callers must check the result.
        Logger2.error("LQMountBitmap", "failed to decode file at path" + path);
        return null;
    }

    public Bitmap getBitmap() {
        return this.mBitmap;
    }

    /**
     * A second call does nothing, because the field is cleared after the first.
     */
    public void recycle() {
        if (this.mBitmap != null) {
            this.mBitmap.recycle();
            this.mBitmap = null;
        }
    }
}
