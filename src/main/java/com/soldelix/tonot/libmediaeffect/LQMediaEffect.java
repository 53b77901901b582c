/*
 * Java front end for a native effect engine, holding the engine's context as a long handle where 0
 * means none. Loading the class loads the native libraries and runs Init once. create builds a
 * context from a renderer, and until then each other instance call does nothing or returns false.
 * Typical use is create, loadScenes, surfaceChanged, drawFrame or exportMedia, and finally
 * release, which clears the handle so create can run again.
 */
package com.soldelix.tonot.libmediaeffect;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class LQMediaEffect {
    /**
     * Result codes given to OnExportListener.onEnd; exportMedia itself reports Error and
     * ErrorContext.
     */
    public static final int Error = 1;
    public static final int ErrorContext = 2;
    public static final int ErrorMediaType = 3;
    public static final int ErrorOverSize = 4;
    public static final int Success = 0;
    public static final int Version = 10;
    private long mContext = 0;

    public interface OnExportListener {
        void onBegin();

        void onEnd(int result);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ResultType {
    }

    private static native long Create(LQEffectRenderer renderer);

    private static native void DrawFrame(long context);

    private static native int EffectInit();

    private static native boolean ExportMedia(long context, String path, OnExportListener listener);

    public static native boolean FastStartMp4(String inputPath, String outputPath);

    private static native String GetTAG();

    private static native void Init(boolean enabled);

    private static native boolean LoadScenes(long context, String path);

    private static native boolean Release(long context);

    private static native void SetFaceImageResProvider(long context, LQFaceImageResProvider provider);

    private static native void SetLargeImageBrandPath(long context, String imagePath, String brandPath);

    private static native void SurfaceChanged(long context, int width, int height);

    private static native boolean UnloadScenes(long context);

    static {
        // Both libraries must load before any native method, Init included, can be called.
        System.loadLibrary("olog");
        System.loadLibrary("LQMediaEffect");
        Init(true);
    }

    public static int effectInit() {
        return EffectInit();
    }

    public static String getTAG() {
        return GetTAG();
    }

    /**
     * Calling again while a context exists keeps it and returns true. A 0 from Create leaves the
     * object invalid and returns false.
     */
    public boolean create(LQEffectRenderer renderer) {
        if (!isValid()) {
            this.mContext = Create(renderer);
        }
        return isValid();
    }

    public void drawFrame() {
        if (isValid()) {
            DrawFrame(this.mContext);
        }
    }

    public void exportMedia(String path, OnExportListener listener) {
        if (isValid()) {
            // When the engine refuses the export, or no context exists, the listener is called
            // right away on this thread, with onBegin then onEnd(Error) or onEnd(ErrorContext). An
            // accepted export hands the listener to the engine.
            if (!ExportMedia(this.mContext, path, listener)) {
                listener.onBegin();
                listener.onEnd(1);
                return;
            }
            return;
        }
        listener.onBegin();
        listener.onEnd(2);
    }

    public long getContext() {
        return this.mContext;
    }

    public boolean isValid() {
        return 0 != this.mContext;
    }

    public boolean loadScenes(String path) {
        if (isValid()) {
            return LoadScenes(this.mContext, path);
        }
        return false;
    }

    public boolean release() {
        boolean released = false;
        if (isValid()) {
            released = Release(this.mContext);
            // The handle is cleared whatever Release returns, so the old context is never used
            // again.
            this.mContext = 0;
        }
        return released;
    }

    public void setFaceImageProvider(LQFaceImageResProvider provider) {
        if (isValid()) {
            SetFaceImageResProvider(this.mContext, provider);
        }
    }

    public void setLargeImageBrandPath(String imagePath, String brandPath) {
        if (isValid()) {
            SetLargeImageBrandPath(this.mContext, imagePath, brandPath);
        }
    }

    public void surfaceChanged(int width, int height) {
        if (isValid()) {
            SurfaceChanged(this.mContext, width, height);
        }
    }

    public boolean unloadScenes() {
        if (isValid()) {
            return UnloadScenes(this.mContext);
        }
        return false;
    }
}
