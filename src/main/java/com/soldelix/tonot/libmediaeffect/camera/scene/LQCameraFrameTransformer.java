/*
 * Converts the current camera frame into caller-supplied BGRA or RGBA buffers through native code.
 * It passes the handles set by LQCameraFrameListenerWrapper, and each method returns the native
 * success flag.
 */
package com.soldelix.tonot.libmediaeffect.camera.scene;

import java.nio.ByteBuffer;

/**
 * @brief                             Camera 采样转换
 */
public final class LQCameraFrameTransformer {
    long mContext = 0;

    long mSurface = 0;

    LQCameraFrameTransformer() {

    }

    /**
     * @brief 转换，将内部格式转换到外部使用格式
     *
     * @param bgra 输出
     */
    public boolean toBGRA(int width, int height, int stride, ByteBuffer bgra) {
        // Only meaningful inside onFrameAvailable, right after the wrapper sets both handles.
        return ToBGRA(mContext, mSurface, width, height, stride, bgra);
    }

    public boolean toRGBA(int width, int height, int stride, ByteBuffer rgba) {
        return ToRGBA(mContext, mSurface, width, height, stride, rgba);
    }

    private native boolean ToBGRA(long context, long surface, int width, int height, int stride, ByteBuffer bgra);

    private native boolean ToRGBA(long context, long surface, int width, int height, int stride, ByteBuffer rgba);
}
