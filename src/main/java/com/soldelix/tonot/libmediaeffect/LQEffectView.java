/*
 * A GLSurfaceView that renders effects continuously with an LQEffectRenderer on the view's own GL
 * thread. It forwards scene loading, unloading, export and touch input through an inner
 * LQEffectControl. The inner control posts main-thread work through View.post. It sends GL work to
 * the view's queue once the renderer reports its surface created, and to the renderer's own queue
 * before that. onPause and onResume block the caller on a one-permit semaphore until the
 * renderer's matching call has run on the GL thread.
 */
package com.soldelix.tonot.libmediaeffect;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.soldelix.tonot.libmediaeffect.gesture.LQGestureDetector;
import com.winom.olog.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * 特效视图
 *
 */
public final class LQEffectView extends GLSurfaceView {
    private static final String TAG = "LQEffectView";

    class LQEffectControlInner extends LQEffectControl {

        @Override
        protected void runOnMainThread(Runnable runnable) {
            LQEffectView.this.post(runnable);
        }

        @Override
        protected void postEvent(Runnable e) {
            // Before the surface exists, events go to the renderer's queueEvent rather than the
            // view's queue.
            if (mRenderer.isSurfaceCreated()) {
                LQEffectView.this.queueEvent(e);
            } else {
                mRenderer.queueEvent(e);
            }
        }
    }

    /**
     * Weak references keep this list from holding detectors alive; loadScene replaces the list and
     * unLoadScene empties it.
     */
    private ArrayList<WeakReference<LQGestureDetector>> mGestures =
    		new ArrayList<WeakReference<LQGestureDetector>>();

    private LQEffectControlInner mControl;
    /**
     * A single fair permit used only by the pause/resume handshake.
     */
    private Semaphore mSemaphore;

    public LQEffectView(Context context) {
        super(context);
        initEffectView();
    }

    public LQEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEffectView();
    }

    private void initEffectView() {
        mSemaphore = new Semaphore(1, true);

        // GLSurfaceView requires the client version to be set before setRenderer.
        setEGLContextClientVersion(2);

        mControl = new LQEffectControlInner();

        mControl.mRenderer = new LQEffectRenderer();
        setRenderer(mControl.mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * 导出当前帧到指定文件
     * @param absPath 导出的绝对路径
     * @param listener 导出结果监听
     */
    @Deprecated
    public void export(final String absPath, final LQEffectControl.EffectListener listener) {
        mControl.export(absPath, listener);
    }

    @Deprecated
    public void loadEffect(final LQEffectScene scene, final LQEffectControl.EffectListener listener) {
        mControl.loadEffect(scene, listener);
    }

    /**
     * 加载特效场景
     * @param scene 场景参数
     * @param listener 加载结果监听
     */
    public void loadScene(final LQEffectScene scene, final LQEffectControl.EffectListener listener) {
    	// The previous scene's detectors are dropped even when the new scene supplies none.
    	mGestures.clear();

        final LQGestureDetector[] gesture = scene.getGestureDetectors();
        if (null != gesture) {
	        for(LQGestureDetector g : gesture) {
	        	mGestures.add(new WeakReference<LQGestureDetector>(g));
	        }
        }

        mControl.loadScene(scene, listener);
    }

    @Override
    public void onPause() {
        Logger2.info(TAG, "start pause");
        try {
            // Takes the only permit, so the second acquire below blocks until the GL-thread
            // runnable releases it. The permit is then given back, leaving the count at 1 again.
            mSemaphore.acquire(1);
        } catch (InterruptedException e) {
            Logger2.error(TAG, "onPause acquire error " + e);
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "executing pause");
                mControl.mRenderer.onPause();

                mSemaphore.release();
            }
        });

        try {
            mSemaphore.acquire(1);
            mSemaphore.release();
        } catch (InterruptedException e) {
            Logger2.error(TAG, "onPause acquire 2 error " + e);
        }

        Logger2.info(TAG, "end pause");

        // Called last so the GL thread is still alive to run the queued renderer pause.
        super.onPause();
    }

    @Override
    public void onResume() {
        // Called first so the GL thread is running to execute the queued renderer resume.
        super.onResume();

        Logger2.info(TAG, "start resume");
        try {
            mSemaphore.acquire(1);
        } catch (InterruptedException e) {
            Logger2.error(TAG, "onResume acquire error " + e);
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "executing resume");
                mControl.mRenderer.onResume();

                mSemaphore.release();
            }
        });

        try {
            mSemaphore.acquire(1);
            mSemaphore.release();
        } catch (InterruptedException e) {
            Logger2.error(TAG, "onResume acquire 2 error " + e);
        }

        Logger2.info(TAG, "end resume");
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
    	boolean ret = false;
        for(WeakReference<LQGestureDetector> g : mGestures) {
        	LQGestureDetector gesture = g.get();
        	if (null != gesture) {
        		// |= does not short-circuit, so every live detector sees the event. The result is
        		// true if any detector consumed it, and false when there are none.
        		ret |= gesture.onTouchEvent(event);
        	}
        }

        return ret;
    }

    @Deprecated
    public void unLoadEffect(final LQEffectControl.EffectListener listener) {
        mControl.unLoadEffect(listener);
    }

    /**
     * 卸载特效场景
     * @param scene 场景参数
     * @param listener 卸载结果监听
     */
    public void unLoadScene(final LQEffectScene scene, final LQEffectControl.EffectListener listener) {
    	mGestures.clear();

        mControl.unLoadScene(scene, listener);
    }
}
