/*
 * Gives a video decoder a Surface backed by the renderer's SurfaceTexture and hands each decoded
 * frame from the frame-available callback to the thread that draws it. onFrameAvailable sets a
 * flag under mFrameSync and wakes waiters. waitAndDrawFrame waits for that flag, draws through
 * LQVideoFrameRenderer and clears the flag, so frames must be drawn one at a time.
 */
package com.soldelix.tonot.libmediaeffect.mp4Transcoder;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.winom.olog.Log;
class LQVideoDecodeSurface implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "LQVideoDecodeSurface LQMp4Transcoder";

    private Surface mSurface;
    private LQVideoFrameRenderer mVideoFrameRenderer;
    private final Object mFrameSync = new Object();
    private boolean mFrameAvailable = false;

    public LQVideoDecodeSurface() {
        mVideoFrameRenderer = new LQVideoFrameRenderer();
        mSurface = new Surface(mVideoFrameRenderer.getSurfaceTexture());
        mVideoFrameRenderer.getSurfaceTexture().setOnFrameAvailableListener(this);
    }

    public Surface getSurface() {
        return mSurface;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mFrameSync) {
            // A second frame arriving before the first is drawn is treated as an error rather than
            // overwriting the pending one.
            if (mFrameAvailable) {
                Log.error(TAG, "previous frame still available");
                throw new LQMp4TranscoderException("previous frame still available");
            }
            mFrameAvailable = true;
            mFrameSync.notifyAll();
        }
    }

    public void release() {
        // Runs under the lock, so a waitAndDrawFrame that wakes afterwards sees a null renderer
        // and skips drawing.
        synchronized (mFrameSync) {
            mVideoFrameRenderer.releaseSurfaceTexture();
            mSurface.release();
            mSurface = null;
            mVideoFrameRenderer = null;
        }
    }

    public void waitAndDrawFrame() {
        synchronized (mFrameSync) {
            // Waits up to 20 rounds of 20 seconds each, about 400 seconds in total, before
            // throwing.
            int retry = 20;
            while (!mFrameAvailable && retry > 0) {
                try {
                    mFrameSync.wait(20000);
                    --retry;
                } catch (InterruptedException e) {
                    Log.error(TAG, "waitAndDrawFrame exception " + e.toString());
                    throw new LQMp4TranscoderException("waitAndDrawFrame exception " + e.toString());
                }
            }
            if (!mFrameAvailable) {
                Log.error(TAG, "waitAndDrawFrame timed out waiting for frame");
                throw new LQMp4TranscoderException("waitAndDrawFrame timed out waiting for frame");
            }
            if (null != mVideoFrameRenderer) {
                mVideoFrameRenderer.drawFrame();
            }
            mFrameAvailable = false;
        }
    }
}
