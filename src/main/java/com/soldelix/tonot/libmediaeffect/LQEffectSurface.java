/*
 * Renders effects off-screen on a private GL thread that owns an EGL pbuffer surface. start()
 * spawns the thread. The thread creates the display, context and surface, makes them current and
 * sets up an LQEffectRenderer. It then loops: it waits while suspended, runs at most one posted
 * event, draws a frame and swaps. pause(), resume() and stop() steer that loop through the
 * thread's two atomic flags and its monitor. On exit the thread runs any leftover events, pauses
 * the renderer and releases the EGL handles, and stop() joins it.
 */
package com.soldelix.tonot.libmediaeffect;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;

import com.winom.olog.Logger2;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class LQEffectSurface extends LQEffectControl {
	private static final String TAG = "LQEffectSurface";

	/**
	 * 1920 * 3 / 8 = 5760 / 8 = 720, so both the pbuffer and the renderer viewport are 720 x 1280.
	 */
	private static final int Surface_Width = 1920 * 3 / 8;
	private static final int Surface_Height = 1280;

	/**
	 * The renderer is created, driven and dropped only on this thread, and every posted event runs
	 * here too, so GL work always has this thread's context current.
	 */
	private class GLThread extends Thread {
		/**
		 * Set by pause() and cleared by resume() or stop(); it is read at the top of each render
		 * pass, so a pass already in progress finishes first.
		 */
		private AtomicBoolean mSuspended = new AtomicBoolean(false);
		/**
		 * Cleared only by stop(); the render loop tests it once per frame.
		 */
		private AtomicBoolean mRunning = new AtomicBoolean(true);

		GLThread(String tag) {
			super(tag);
		}

		@Override
		public void run() {
			// The do/while(false) lets an EGL setup failure break straight to the releaseEGL at
			// the end, while the success path does its own cleanup and returns before reaching it.
			do {
				if (!initEGL()) {
					break;
				}

				if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
					Logger2.errorf(TAG, "egl failed to make current %d", EGL14.eglGetError());
					break;
				}

				// The renderer gets GLSurfaceView-style callbacks with null GL and config
				// arguments, sized to the fixed pbuffer.
				mRenderer = new LQEffectRenderer();
				mRenderer.onSurfaceCreated(null, null);
				mRenderer.onSurfaceChanged(null, Surface_Width, Surface_Height);
				mRenderer.onResume();

				while (mRunning.get()) {
					while (mSuspended.get()) {
						try {
							synchronized(this) {
								// The flag is checked again under the monitor that resume() and
								// stop() notify on. A clear that lands before this block then
								// skips the wait instead of sleeping with no notify left to come.
								if (mSuspended.get()) {
									this.wait();
								}
							}
						} catch (InterruptedException e) {
							// An interrupt only logs; the enclosing loop reads the flag again and
							// waits again while it is still set.
							Logger2.warn(TAG, "suppend egl thread exception " + e);
						}
					}

					// poll does not block, so an empty queue still lets a frame be drawn, and each
					// pass runs at most one event: three queued events take three frames.
					Runnable event = mEventQueue.poll();
					if (null != event) {
						event.run();
					}

					mRenderer.onDrawFrame(null);
					// A failed swap ends only the render loop; the drain and cleanup below still
					// run.
					if (!EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface)) {
						Logger2.error(TAG, "egl failed to swap buffer " + EGL14.eglGetError());
						break;
					}
				}

				// Events still queued when the loop ends run here while the context is current, so
				// none are dropped by stopping.
				while (!mEventQueue.isEmpty()) {
					Runnable event = mEventQueue.poll();
					if (null != event) {
						event.run();
					}
				}

				mRenderer.onPause();

				mRenderer = null;

				// Released after onPause, so the renderer's pause still runs with its context
				// current.
				releaseEGL();

				return;
			} while (false);

			releaseEGL();
		}
	}

	private Handler mMainHandler = null;

	/**
	 * The three handles are written only by initEGL and releaseEGL on the GL thread. A NO_* value
	 * marks a handle not yet created, and releaseEGL uses that to skip it.
	 */
	private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
	private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
	/**
	 * Filled by postEvent from any thread and drained by the GL thread; start() empties it, so
	 * events posted before start are discarded.
	 */
	private LinkedBlockingQueue<Runnable> mEventQueue = new LinkedBlockingQueue<Runnable>();
	private GLThread mEGLThread = null;

	public LQEffectSurface(Context context) {
		mMainHandler = new Handler(context.getMainLooper());
	}

	/**
	 * Each failure returns false and leaves any handles already created in the fields; run() then
	 * hands them to releaseEGL.
	 */
	private boolean initEGL() {
		mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (EGL14.EGL_NO_DISPLAY == mEGLDisplay) {
			Logger2.error(TAG, "failed to create egl display");
			return false;
		}

		int[] version = new int[]{0, 0};
		// version[0] receives the major number and version[1] the minor.
		if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
			Logger2.error(TAG, "failed to initialize egl");
			return false;
		}

		Logger2.infof(TAG, "init egl major %d minor %d", version[0], version[1]);

		final int[] configAttributes = new int[] {
			EGL14.EGL_RED_SIZE, 8,
			EGL14.EGL_GREEN_SIZE, 8,
			EGL14.EGL_BLUE_SIZE, 8,
			EGL14.EGL_ALPHA_SIZE, 8,
			EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
			EGL14.EGL_NONE,
		};

		EGLConfig[] configs = new EGLConfig[1];
		final int[] numconfigs = new int[1];
		// Only one matching config is requested, and configs[0] is used for both the context and
		// the surface.
		boolean ret = EGL14.eglChooseConfig(mEGLDisplay, configAttributes, 0, configs, 0, 1, numconfigs, 0);
		int e = EGL14.eglGetError();
		if (!ret || EGL14.EGL_SUCCESS != e) {
			Logger2.error(TAG, "egl failed to choose config " + ret + " " + e);
			return false;
		}

		final int[] contextAttributes = new int[] {
			EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
			EGL14.EGL_NONE
		};

		mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
		if (EGL14.EGL_NO_CONTEXT == mEGLContext) {
			Logger2.error(TAG, "egl failed to create context");
			return false;
		}

		final int[] surfaceAttriutes = new int[] {
			EGL14.EGL_WIDTH, Surface_Width,
			EGL14.EGL_HEIGHT, Surface_Height,
			EGL14.EGL_NONE
		};

		mEGLSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttriutes, 0);
		e = EGL14.eglGetError();
		if (EGL14.EGL_NO_SURFACE == mEGLSurface || EGL14.EGL_SUCCESS != e) {
			Logger2.error(TAG, "egl failed to create pbuffer surface %d" + e);
			return false;
		}

		return true;
	}

	/**
	 * Unbinds first, then destroys the surface, then the context, then ends the thread's EGL state
	 * and terminates the display. The fields are reset even when no display was obtained, so a
	 * later start begins from empty handles.
	 */
	private void releaseEGL() {
		if (EGL14.EGL_NO_DISPLAY != mEGLDisplay) {
			if (!EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
				Logger2.error(TAG, "egl failed to make current to no surface " + EGL14.eglGetError());
			}

			if (EGL14.EGL_NO_SURFACE != mEGLSurface) {
				if (!EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface)) {
					Logger2.error(TAG, "egl failed to destroy surface " + EGL14.eglGetError());
				}
			}

			if (EGL14.EGL_NO_CONTEXT != mEGLContext) {
				if (!EGL14.eglDestroyContext(mEGLDisplay, mEGLContext)) {
					Logger2.error(TAG, "egl failed to destroy context " + EGL14.eglGetError());
				}
			}

			if (!EGL14.eglReleaseThread()) {
				Logger2.error(TAG, "egl failed to release thread " + EGL14.eglGetError());
			}

			if (!EGL14.eglTerminate(mEGLDisplay)) {
				Logger2.error(TAG, "egl failed to terminate display " + EGL14.eglGetError());
			}
		}

		mEGLSurface = EGL14.EGL_NO_SURFACE;
		mEGLDisplay = EGL14.EGL_NO_DISPLAY;
		mEGLContext = EGL14.EGL_NO_CONTEXT;
	}

	@Override
	protected void runOnMainThread(Runnable runnable) {
		// Runs on the main looper of the context given at construction.
		mMainHandler.post(runnable);
	}

	@Override
	protected void postEvent(Runnable e) {
		// The GL thread picks these up one per frame.
		mEventQueue.add(e);
	}

	public boolean pause() {
		if (null == mEGLThread) {
			Logger2.warn(TAG, "pause egl thread but null");
			return false;
		}

		// Returns false only when no thread is running; otherwise the thread blocks at the start
		// of its next pass.
		mEGLThread.mSuspended.set(true);
		return true;
	}

	public boolean resume() {
		if (null == mEGLThread) {
			Logger2.warn(TAG, "resume egl thread but null");
			return false;
		}

		mEGLThread.mSuspended.set(false);

		// Notifies under the thread's own monitor, the one GLThread waits on.
		synchronized (mEGLThread) {
			mEGLThread.notify();
		}

		return true;
	}

	public boolean start() {
		if (null != mEGLThread) {
			Logger2.warn(TAG, "thread already started " + this);
			return false;
		}

		mEventQueue.clear();

		Logger2.info(TAG, "thread begin start " + this);
		// The name includes this object's toString, so threads of several surfaces can be told
		// apart in logs.
		mEGLThread = new GLThread("Thread-"  + TAG + "-" + this);
		mEGLThread.start();
		Logger2.info(TAG, "thread started " + this);

		return true;
	}

	public boolean stop() {
		if (null == mEGLThread) {
			Logger2.warn(TAG, "thread already stopped " + this);
			return false;
		}

		Logger2.info(TAG, "thread begin stop " + this);

		mEGLThread.mRunning.set(false);
		try {
			// A suspended thread must be woken to see mRunning cleared; once awake it still runs
			// one event and draws one frame before the loop test ends it.
			if (mEGLThread.mSuspended.get()) {
				mEGLThread.mSuspended.set(false);
				synchronized(mEGLThread) {
					mEGLThread.notify();
				}
			}

			// join returns only after the drain and EGL release; clearing the field lets start()
			// run again.
			mEGLThread.join();
			mEGLThread = null;

			Logger2.info(TAG, "thread stop " + this);
			return true;
		} catch (InterruptedException e) {
			Logger2.error(TAG, "thread join exception" + e);
			// On interrupt the GL thread is interrupted and false is returned, but mEGLThread
			// stays set, so start() keeps refusing until a later stop() succeeds.
			mEGLThread.interrupt();
		}

		return false;
	}

}
