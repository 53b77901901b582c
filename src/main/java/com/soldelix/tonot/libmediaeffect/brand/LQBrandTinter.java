/*
 * Produces a brand image from icon, text and avatar picture files through a native context. The
 * constructor creates the context. colorize decodes the three files, copies their pixels into
 * direct buffers, passes them to the native Colorize routine and turns its output into an
 * ARGB_8888 bitmap. release frees the context, after which colorize returns null. Each failure is
 * logged and reported as null.
 */
package com.soldelix.tonot.libmediaeffect.brand;

import android.graphics.Bitmap;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Logger2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@NBSInstrumented
public final class LQBrandTinter {
    private static final String TAG = "LQBrandTinter";

    public LQBrandTinter() {
        mContext = Create();
    }

    /**
     * Handle to the native context, 0 when none. This initializer runs before the constructor body
     * despite its position in the file, so the value from Create is not overwritten.
     */
    private long mContext = 0;

    public Bitmap colorize(String iconPath, String textPath, String avatarPath) {
        if (0 == mContext) {
            Logger2.error(TAG, "invalid context");
            return null;
        }

        Bitmap iconBitmap = NBSBitmapFactoryInstrumentation.decodeFile(iconPath);
        if (iconBitmap == null) {
            Logger2.error(TAG, "brand icon bitmap error " + iconPath);
            return null;
        }
        Bitmap textBitmap = NBSBitmapFactoryInstrumentation.decodeFile(textPath);
        if (textBitmap == null) {
            Logger2.error(TAG, "brand text bitmap error " + textPath);
            return null;
        }

        // Icon and text are passed to the native routine with a single width and height, so their
        // sizes must match. The avatar may differ and is passed with its own size.
        if (iconBitmap.getWidth() != textBitmap.getWidth()
                || iconBitmap.getHeight() != textBitmap.getHeight()) {
            Logger2.error(TAG, "brand icon img size error " + iconPath + " " + textPath);
            return null;
        }

        Bitmap avatarBitmap = NBSBitmapFactoryInstrumentation.decodeFile(avatarPath);
        if (avatarBitmap == null) {
            Logger2.error(TAG, "tint img error " + avatarPath);
            return null;
        }

        int brandWidth = iconBitmap.getWidth();
        int brandHeight = iconBitmap.getHeight();

        Logger2.info(TAG, "brand width %d height %d", brandWidth, brandHeight);

        ByteBuffer iconBuffer = bitmapToDirectBuffer(iconBitmap);
        ByteBuffer textBuffer = bitmapToDirectBuffer(textBitmap);
        ByteBuffer avatarBuffer = bitmapToDirectBuffer(avatarBitmap);

        // Four bytes per pixel, so a 100x50 brand needs 20000 bytes.
        ByteBuffer outBuffer = ByteBuffer.allocateDirect(brandWidth * brandHeight * 4);

        if (!Colorize(mContext, brandWidth, brandHeight, iconBuffer, textBuffer, avatarBuffer, avatarBitmap.getWidth(), avatarBitmap.getHeight(), outBuffer)) {
            Logger2.error(TAG, "colorize brand error");
            return null;
        }

        ((Buffer) outBuffer).position(0);

        Bitmap brand = Bitmap.createBitmap(brandWidth, brandHeight, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer reads from the buffer's current position, so the rewind just above
        // makes the copy start at the first pixel.
        brand.copyPixelsFromBuffer(outBuffer);
        return brand;
    }

    public void release() {
        // Zeroing the handle makes a second release do nothing and makes colorize stop with
        // "invalid context".
        if (0 != mContext) {
            Release(mContext);
            mContext = 0;
        }
    }

    private ByteBuffer bitmapToDirectBuffer(Bitmap bitmap) {
        // The size assumes four bytes per pixel, as in an ARGB_8888 bitmap.
        int size = bitmap.getWidth() * bitmap.getHeight() * 4;
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        buffer.order(ByteOrder.nativeOrder());
        ((Buffer) buffer).position(0);
        // copyPixelsToBuffer advances the position past the written pixels, so the buffer is
        // rewound afterwards and handed on at its first byte.
        bitmap.copyPixelsToBuffer(buffer);
        ((Buffer) buffer).position(0);
        return buffer;
    }

    private static native long Create();

    private static native void Release(long context);

    private static native boolean Colorize(long context, int width, int height, ByteBuffer icon, ByteBuffer text, ByteBuffer avatar, int avatarWidth, int avatarHeight, ByteBuffer out);
}
