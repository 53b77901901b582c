/*
 * Reposts each progress callback to the wrapped listener through a Handler on the main looper, so
 * the listener runs on the main thread. One wrapper may be attached to several native handles at
 * once in the threaded path.
 */
package com.soldelix.tonot.libmediaeffect.pictureMatcher;

import android.os.Handler;
import android.os.Looper;

class LQPictureMatcherListenerWrapper implements LQPictureMatcherListener {
    private LQPictureMatcherListener mListener;
    private Handler mMainHandler;

    LQPictureMatcherListenerWrapper(LQPictureMatcherListener listener){
        mListener = listener;
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    private void deliverProcess(int current, int total){
        mListener.onProcess(current, total);
    }

    @Override
    public void onProcess(final int current, final int total) {
        synchronized (this){
            mMainHandler.post(() -> deliverProcess(current, total));
        }
    }
}
