/*
 * Decodes a brand icon, brand text and tint image from files, copies their pixels into direct
 * buffers and has a native context combine them into a new bitmap the size of the text image. The
 * constructor opens the native context, colorize uses it for any number of calls, and release
 * frees it, after which colorize returns null. Any decode failure, size mismatch or native failure
 * is logged and also yields null.
 */
package com.soldelix.tonot.libmediaeffect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.winom.olog.Log;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class LQBrandTinter {
    private static final String TAG = "LQBrandTinter";

    public LQBrandTinter() {
        mContext = Create();
    }

    public Bitmap colorize(String brandIcon, String brandText, String tintImage) {
        if (0 == mContext) {
            Log.error(TAG, "invalid context");
            return null;
        }

        // Each input is checked right after decoding, so later steps can assume non-null bitmaps.
        Bitmap iconBitmap = BitmapFactory.decodeFile(brandIcon);
        if (null == iconBitmap) {
            Log.error(TAG, "brand icon bitmap error " + brandIcon);
            return null;
        }

        Bitmap textBitmap = BitmapFactory.decodeFile(brandText);
        if (null == textBitmap) {
            Log.error(TAG, "brand text bitmap error " + brandText);
            return null;
        }

        // The text image sets the output size, and the icon must match it exactly; for example, a
        // 200x80 text with a 200x81 icon is rejected.
        int width = textBitmap.getWidth();
        int height = textBitmap.getHeight();
        if (iconBitmap.getWidth() != width || iconBitmap.getHeight() != height) {
            Log.error(TAG, "brand icon img size error " + brandIcon + " " + brandText);
            return null;
        }

        // The tint image may be any size, since its own width and height go to the native call
        // separately.
        Bitmap tintImg = BitmapFactory.decodeFile(tintImage);
        if (null == tintImg) {
            Log.error(TAG, "tint img error " + tintImage);
            return null;
        }

        Log.infoFormat(TAG, "brand width %d height %d", width, height);
        ByteBuffer iconBuffer = bitmapToDirectBuffer(iconBitmap);
        ByteBuffer textBuffer = bitmapToDirectBuffer(textBitmap);
        ByteBuffer tintBuffer = bitmapToDirectBuffer(tintImg);

        // The output holds four bytes per pixel: 200x80 gives 64000 bytes, which is what an
        // ARGB_8888 bitmap of that size copies in.
        ByteBuffer notoBuffer = ByteBuffer.allocateDirect(width * height * 4);

        boolean ret = Colorize(mContext, width, height,
                iconBuffer, textBuffer, tintBuffer, tintImg.getWidth(), tintImg.getHeight(), notoBuffer);
        if (!ret) {
            Log.error(TAG, "colorize brand error");
            return null;
        }

        // Rewinds the output so copyPixelsFromBuffer reads from the first byte.
        notoBuffer.position(0);
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        newBitmap.copyPixelsFromBuffer(notoBuffer);
        return newBitmap;
    }

    public void release() {
        if (0 != mContext) {
            Release(mContext);
            // Zeroing the handle makes repeated release calls do nothing.
            mContext = 0;
        }
    }

    /**
     * Sizes the buffer at four bytes per pixel of the source bitmap.
     */
    private ByteBuffer bitmapToDirectBuffer(Bitmap b) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(b.getWidth() * b.getHeight() * 4);
        buffer.order(ByteOrder.nativeOrder());
        buffer.position(0);
        b.copyPixelsToBuffer(buffer);
        // copyPixelsToBuffer advances the position, so it is rewound before the buffer is handed
        // on.
        buffer.position(0);
        return buffer;
    }

    private native static long Create();
    private native static void Release(long context);
    private native static boolean Colorize(long context, int width, int height, ByteBuffer brandIcon, ByteBuffer brandText, ByteBuffer tintImage, int tintWidth, int tintHeight, ByteBuffer out);

    /**
     * Zero means there is no usable native context.
     */
    private long mContext = 0;
}
