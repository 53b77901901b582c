/*
 * Turns a GL texture id into a SurfaceTexture and Surface that a camera can draw into.
 * Frame-available callbacks run on a dedicated urgent-display HandlerThread and only set an atomic
 * dirty flag. updateTex clears the flag, latches the newest image into the GL texture and returns
 * its transform matrix, so it belongs on the thread owning the GL context. The constructor also
 * queries GL limits, so a current GL context is needed there too.
 */
package com.soldelix.tonot.libmediaeffect.camera;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * @brief SurfaceTexture 帧回调在独立线程中只标记有新帧，
 * 纹理在调用 updateTex 的线程中更新。
 */
public final class LQSurfaceTexture {
    private class FrameListener implements SurfaceTexture.OnFrameAvailableListener {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // compareAndSet leaves the flag at 1 however many frames arrive, so several frames
            // collapse into one update.
            mDirty.compareAndSet(0, 1);
        }
    }

    private Surface mSurface = null;
    private SurfaceTexture mSurfaceTexture = null;
    private HandlerThread mUpdateThread = null;
    private Handler mUpdateHandler = null;
    private FrameListener mListener = null;
    private float[] mMatrix = null;
    private AtomicInteger mDirty = null; // 是否更新，更新置1，取完后置0
    private int mMaxSize = 0; // 最大支持多大buffer尺寸

    /**
     * @brief 构造函数
     *
     * @param texId 来自opengl采样
     */
    public LQSurfaceTexture(int texId) {
        mDirty = new AtomicInteger(0);
        mMatrix = new float[16];
        Matrix.setIdentityM(mMatrix, 0);

        // false selects the normal, non-single-buffer mode.
        mSurfaceTexture = new SurfaceTexture(texId, false);
        mSurface = new Surface(mSurfaceTexture);

        mListener = new FrameListener();

        mUpdateThread = new HandlerThread("LQSurfaceTexture " + this, android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        mUpdateThread.start();

        mUpdateHandler = new Handler(mUpdateThread.getLooper());
        // Passing the handler delivers callbacks on the update thread, not on the creating thread.
        mSurfaceTexture.setOnFrameAvailableListener(mListener, mUpdateHandler);

        // 视口最大宽度与最大纹理尺寸取较小值
        int[] maxms = new int[2];
        // GL_MAX_VIEWPORT_DIMS fills both slots with width and height. The next query overwrites
        // slot 1, so only the viewport width remains.
        GLES20.glGetIntegerv(GLES20.GL_MAX_VIEWPORT_DIMS, maxms, 0);
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxms, 1);
        // For example, viewport width 4096 and texture size 8192 give 4096.
        mMaxSize = Math.min(maxms[0], maxms[1]);
    }

    /**
     * @brief    支持的最大图像尺寸
     **/
    public int getMaxBufferSize() {
        return mMaxSize;
    }

    /**
     * @brief 获取surface
     */
    public Surface getSurface() {
        return mSurface;
    }

    /**
     * @brief 是否有效
     */
    public boolean isValid() {
        return mSurfaceTexture != null;
    }

    /**
     * @brief 释放
     */
    protected void release() {
        // Quitting the thread stops further frame callbacks. After this, updateTex returns null
        // because the texture is null.
        mSurface.release();
        mSurfaceTexture.release();
        mUpdateThread.quit();
        mSurface = null;
        mSurfaceTexture = null;
    }

    public void setBufferSize(int width, int height) {
        // camera image size
        mSurfaceTexture.setDefaultBufferSize(width, height);
    }

    protected float[] updateTex() {
        // Null means the texture was not updated: either no new frame arrived or the object was
        // released.
        if (null != mSurfaceTexture
                && mDirty.compareAndSet(1, 0)) {
            Matrix.setIdentityM(mMatrix, 0);
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mMatrix);

            // The same array is returned each time, so its contents change on the next successful
            // call.
            return mMatrix;
        }

        return null;
    }
}
