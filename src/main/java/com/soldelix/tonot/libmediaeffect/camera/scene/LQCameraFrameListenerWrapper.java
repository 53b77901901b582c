/*
 * Adapts native frame callbacks to an LQCameraFrameListener. It reuses one detector and one
 * transformer and overwrites their handles before each call, so those objects only hold meaningful
 * handles during the callback.
 */
package com.soldelix.tonot.libmediaeffect.camera.scene;

public final class LQCameraFrameListenerWrapper {
    private LQCameraFrameListener mListener;
    private LQCameraFrameDetector mFrameDetector;
    private LQCameraFrameTransformer mFrameTransformer;

    LQCameraFrameListenerWrapper(LQCameraFrameListener l) {
        mListener = l;
        mFrameDetector = new LQCameraFrameDetector();
        mFrameTransformer = new LQCameraFrameTransformer();
    }

    /**
     * Both helpers share the same surface handle.
     */
    public void onFrameAvailable(long transformer, long detector, long surface) {
        mFrameTransformer.mContext = transformer;
        mFrameTransformer.mSurface = surface;
        mFrameDetector.mContext = detector;
        mFrameDetector.mSurface = surface;
        mListener.onFrameAvailable(mFrameTransformer, mFrameDetector);
    }
}
