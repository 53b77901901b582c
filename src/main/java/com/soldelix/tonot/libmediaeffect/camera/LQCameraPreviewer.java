package com.soldelix.tonot.libmediaeffect.camera;

import android.view.Surface;

/**
 * Wraps one LQSurfaceTexture built on a given texture id, exposing its Surface and validity.
 */
public class LQCameraPreviewer {

    private LQSurfaceTexture mSurfaceTexture = null;

    private void init(int texId) {
        mSurfaceTexture = new LQSurfaceTexture(texId);
    }

    private void release() {
        mSurfaceTexture.release();
    }

    private float[] updateTex() {
        return mSurfaceTexture.updateTex();
    }

    /**
     * Requires init to have run, because mSurfaceTexture is null until then.
     */
    public Surface getSurface() {
        return mSurfaceTexture.getSurface();
    }

    public boolean isValid() {
        // Returns false before init instead of failing on the null field.
        return mSurfaceTexture != null && mSurfaceTexture.isValid();
    }

}
