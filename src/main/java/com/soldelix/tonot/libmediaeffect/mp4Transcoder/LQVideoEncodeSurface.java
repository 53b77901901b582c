/*
 * Wraps an encoder's input Surface in an EGL window surface with its own GLES 2 context, so that
 * frames drawn with GLES reach the encoder. The constructor does all the EGL setup and throws
 * LQMp4TranscoderException at the first step that fails. For each frame a caller makes the surface
 * current, draws, sets the presentation time and then swaps. release tears down the EGL objects
 * and also releases the input Surface, which this object takes over.
 */
package com.soldelix.tonot.libmediaeffect.mp4Transcoder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * EGL window surface over an encoder's input surface: frames drawn with GLES while it is current go to the
 * encoder when swapped, stamped with the presentation time set before.
 */
class LQVideoEncodeSurface {
    /**
     * Attribute key of the Android recordable extension; with the value 1 in the config request it
     * asks for a config whose surfaces an encoder can consume.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;
    private Surface mInputSurface;

    LQVideoEncodeSurface(Surface inputSurface) {
        if (inputSurface == null) {
            throw new LQMp4TranscoderException("encoder input surface is null");
        }
        mInputSurface = inputSurface;
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new LQMp4TranscoderException("unable to get EGL14 display");
        }
        // eglInitialize writes the major version to index 0 and the minor version to index 1.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            // Reset so that release skips teardown of a display that never initialized.
            mDisplay = EGL14.EGL_NO_DISPLAY;
            throw new LQMp4TranscoderException("unable to initialize EGL14");
        }
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one match; a call that succeeds but finds zero matches still counts as
        // a failure, since configs[0] would stay null.
        if (!EGL14.eglChooseConfig(mDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)
                || numConfigs[0] == 0) {
            throw new LQMp4TranscoderException("unable to find a recordable EGL config");
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        // eglCreateContext returns EGL_NO_CONTEXT on failure rather than throwing, so the error
        // left by that call is checked here.
        checkEglError("eglCreateContext");
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        mSurface = EGL14.eglCreateWindowSurface(mDisplay, configs[0], inputSurface, surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
    }

    public void makeCurrent() {
        // Must succeed before any GLES drawing, on the thread that will draw, because an EGL
        // context is bound to the calling thread.
        if (!EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
            throw new LQMp4TranscoderException("eglMakeCurrent failed");
        }
    }

    /** Sends the drawn frame to the encoder. */
    public boolean swapBuffer() {
        return EGL14.eglSwapBuffers(mDisplay, mSurface);
    }

    /** Presentation time of the next swapped frame, in nanoseconds. */
    public void setPresentationTime(long nsecs) {
        // Applies to the next swap, so it must be called before swapBuffer for each frame.
        EGLExt.eglPresentationTimeANDROID(mDisplay, mSurface, nsecs);
    }

    public void release() {
        if (mDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinds the context from this thread first so that the surface and context can be
            // destroyed.
            EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mDisplay, mSurface);
            EGL14.eglDestroyContext(mDisplay, mContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mDisplay);
        }
        if (mInputSurface != null) {
            mInputSurface.release();
        }
        // Resetting the handles makes a second release skip all teardown.
        mDisplay = EGL14.EGL_NO_DISPLAY;
        mContext = EGL14.EGL_NO_CONTEXT;
        mSurface = EGL14.EGL_NO_SURFACE;
        mInputSurface = null;
    }

    private static void checkEglError(String op) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            throw new LQMp4TranscoderException(op + ": EGL error 0x" + Integer.toHexString(error));
        }
    }
}
