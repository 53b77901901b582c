/*
 * Holds an LQSurfaceTexture together with the camera buffer size and orientation. LQCameraScene
 * hands it to the native scene, checks isValid, and caches the max buffer size. After a bind it
 * records the preview size and orientation here.
 */
package com.soldelix.tonot.libmediaeffect.camera;

import android.util.Size;
import android.view.Surface;

public class LQCameraSurface {
    private LQSurfaceTexture mSurfaceTexture = null;

    private int mWidth = 0;
    private int mHeight = 0;
    private int mOrientation = 0;

    private float[] updateTex() {
        return mSurfaceTexture.updateTex();
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Returns 0 when no texture exists.
     */
    public int getMaxBufferSize() {
        return mSurfaceTexture == null ? 0 : mSurfaceTexture.getMaxBufferSize();
    }

    public int getOrientation() {
        return mOrientation;
    }

    public Surface getSurface() {
        return mSurfaceTexture.getSurface();
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * Builds the texture for a GL texture id. If that fails, it releases the partly built wrapper
     * and clears it, so isValid returns false.
     */
    public boolean init(int texId) {
        mSurfaceTexture = new LQSurfaceTexture(texId);
        if (mSurfaceTexture.isValid()) {
            return true;
        }

        mSurfaceTexture.release();
        mSurfaceTexture = null;
        return false;
    }

    public boolean isValid() {
        return mSurfaceTexture != null && mSurfaceTexture.isValid();
    }

    /**
     * Requires a prior successful init. The texture reference is dropped afterwards.
     */
    public void release() {
        mSurfaceTexture.release();
        mSurfaceTexture = null;
    }

    /**
     * Keeps the size here as well as on the texture, so getWidth and getHeight answer without
     * touching it.
     */
    public void setBufferSize(Size bufferSize) {
        mWidth = bufferSize.getWidth();
        mHeight = bufferSize.getHeight();
        mSurfaceTexture.setBufferSize(bufferSize.getWidth(), bufferSize.getHeight());
    }

    public void setOrientation(int v) {
        mOrientation = v;
    }
}
