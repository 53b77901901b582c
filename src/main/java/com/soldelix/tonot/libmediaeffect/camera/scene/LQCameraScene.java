/*
 * Camera rendering scene: loading creates a native camera context and an LQCameraSurface, and
 * unloading releases both. bind, unbind, setFrameListener and updatePreviewRatio do their work
 * inside LQEffectControl.postEvent, which supplies the scene handle. All but updatePreviewRatio
 * report a Boolean back on the main looper through runOnMain. mBindStatus tracks whether a camera
 * is attached, and mMaxBufferSize caches the surface's GL size limit used to vet preview sizes.
 */
package com.soldelix.tonot.libmediaeffect.camera.scene;

import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.core.util.Consumer;

import com.soldelix.tonot.libmediaeffect.LQEffectControl;
import com.soldelix.tonot.libmediaeffect.LQEffectScene;
import com.soldelix.tonot.libmediaeffect.camera.LQCameraDevice;
import com.soldelix.tonot.libmediaeffect.camera.LQCameraSurface;
import com.winom.olog.Log;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @brief   用于处理camera的渲染场景，需要在renderer初始化成功后，加载场景
 */
public final class LQCameraScene extends LQEffectScene {
    @Retention(RetentionPolicy.SOURCE)
    public @interface PreviewRatio {

    }

    /**
     * @brief 预览采样类型
     *
     */
    public static final int Ratio_Original = 0;
    /**
     * Passed unchanged to native SetPreviewFrameRatio by updatePreviewRatio.
     */
    public static final int Ratio_Clip     = 1;
    public static final int Ratio_Fill     = 2;

    private static final String TAG = "LQCameraScene";

    /**
     * Native camera context. 0 means it was never created or has been released.
     */
    private long mContext = 0;

    /**
     * Set in sceneDidLoad and read by bind and getMaxPreviewSize. It stays 0 until a load
     * succeeds.
     */
    private AtomicInteger mMaxBufferSize = new AtomicInteger(0);
    /**
     * 1 after a successful bind and 0 after unbind or unload. bind refuses while it is 1, and
     * unbind refuses while it is 0.
     */
    private AtomicInteger mBindStatus = new AtomicInteger(0);
    private LQCameraSurface mSurface; // 视频帧渲染

    public LQCameraScene(String path) {
        super(path, LQEffectScene.SceneType.Camera);
    }

    private void releaseContext() {
        if (0 != mContext) {
            ReleaseCamera(mContext);
            mContext = 0;
        }
    }

    /**
     * Creates a new main-looper Handler per call. A null callback is skipped, so result may be
     * null.
     */
    private <T> void runOnMain(final Consumer<T> callback, final T value) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.accept(value);
                }
            }
        });
    }

    /**
     * @brief    摄像头绑定到scene上
     */
    public void bind(final LQCameraDevice camera, final Consumer<Boolean> result) {
        final LQEffectControl ec = mControl.get();

        if (ec == null) {
            Log.error(TAG, "bind contril null");
            runOnMain(result, false);
            return;
        }

        ec.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                // The preview's larger side must be strictly below the limit. With limit 4096,
                // 1920x1080 passes but 4096x2160 is refused.
                Size previewSize = camera.getPreviewSize(mMaxBufferSize.get());
                int previewMaxSize = Math.max(previewSize.getWidth(), previewSize.getHeight());
                // A null mSurface means loading failed or the scene was unloaded.
                if (mBindStatus.get() != 0 || previewMaxSize >= mMaxBufferSize.get() || mSurface == null) {
                    Log.error(TAG, "bind invalid " + mBindStatus.get()
                            + " maxPreviewSize " + previewMaxSize + " previewMaxSize " + mMaxBufferSize.get());
                    runOnMain(result, false);
                    return;
                }

                boolean ok = camera.setOutputSurface(mSurface.getSurface());
                if (ok) {
                    // The buffer size, orientation and bind status are recorded whatever
                    // InvalidPreview returns. Its result only decides what is reported.
                    if (0 != mContext) {
                        ok = InvalidPreview(handle, mContext);
                        mSurface.setBufferSize(previewSize);
                        mSurface.setOrientation(camera.getOrientation());
                        mBindStatus.set(1);

                        Log.info(TAG, "bind suc " + ok);
                    } else {
                        Log.error(TAG, "bind error camera context released");
                    }
                } else {
                    Log.error(TAG, "bind error");
                }
                runOnMain(result, ok);
            }
        });
    }

    /**
     * @brief     获取摄像头最大Buffer
     */
    public int getMaxPreviewSize() {
        return mMaxBufferSize.get();
    }

    @Override
    protected boolean sceneDidLoad(long handle) {
        // A second load without an unload is refused, so the existing context is not overwritten.
        if (0 != mContext) {
            Log.error(TAG, "scene context already exists");
            return false;
        }

        mContext = CreateCamera();
        if (0 == mContext) {
            Log.error(TAG, "create context failed");
            return false;
        }

        mSurface = new LQCameraSurface();
        // On failure the context is released and mSurface cleared, so a later load starts from
        // scratch.
        if (!SetCameraSurface(handle, mContext, mSurface)) {
            Log.error(TAG, "failed to set camera surface");
            releaseContext();

            mSurface = null;
            return false;
        }

        if (!mSurface.isValid()) {
            Log.error(TAG, "camera surface invalid");
            // Detaches the surface from native before the context is released.
            SetCameraSurface(handle, mContext, null);
            releaseContext();

            mSurface = null;
            return false;
        }

        // Cached once per load.
        mMaxBufferSize.set(mSurface.getMaxBufferSize());

        return true;
    }

    @Override
    protected boolean sceneDidUnload(long handle) {
        // Cleared so that a bind after reloading is not refused.
        mBindStatus.set(0);
        releaseContext();

        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        return super.sceneDidUnload(handle);
    }

    /**
     * @brief 设置camera数据帧回调
     */
    public void setFrameListener(final LQCameraFrameListener listener, final Consumer<Boolean> result) {
        LQEffectControl control = mControl.get();
        if (control == null) {
            Log.error(TAG, "setFrameListener control null");
            runOnMain(result, false);
            return;
        }

        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                boolean ok = false;
                if (0 != mContext) {
                    // A new wrapper per call. Its detector and transformer are reused for every
                    // frame this listener receives.
                    LQCameraFrameListenerWrapper wrapper = new LQCameraFrameListenerWrapper(listener);
                    ok = SetFrameListener(handle, mContext, wrapper);
                    Log.info(TAG, "setFrameListener result " + ok);
                } else {
                    Log.error(TAG, "setFrameListener but camera context released");
                }

                runOnMain(result, ok);
            }
        });
    }

    /**
     * @brief    从scene上卸载摄像头
     */
    public void unbind(final LQCameraDevice camera, final Consumer<Boolean> result) {
        final LQEffectControl ec = mControl.get();

        // The bind status is checked before posting and cleared inside the posted task.
        if (ec == null || mBindStatus.get() == 0) {
            Log.error(TAG, "unbind control null " + mBindStatus.get());
            runOnMain(result, false);
            return;
        }

        ec.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                mBindStatus.set(0);
                // Null cancels the camera output, as LQCameraDevice documents.
                camera.setOutputSurface(null);

                // Once the task runs, the result is always true.
                runOnMain(result, true);
            }
        });
    }

    /**
     * Takes no result callback; the outcome is only logged.
     */
    public void updatePreviewRatio(final @PreviewRatio int ratio) {
        final LQEffectControl ec = mControl.get();
        if (ec == null) {
            Log.error(TAG, "updatePreviewRatio control null");
            return;
        }

        ec.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                if (0 != mContext) {
                    boolean ok = SetPreviewFrameRatio(handle, mContext, ratio);
                    Log.info(TAG, "updatePreviewRatio result " + ok);
                } else {
                    Log.error(TAG, "updatePreviewRatio camera context released");
                }
            }
        });
    }

    /**
     * Its result becomes the value bind reports after the camera is attached.
     */
    private native boolean InvalidPreview(long handle, long context);

    private native boolean SetCameraSurface(long handle, long context, LQCameraSurface surface);

    private native long CreateCamera();

    private native void ReleaseCamera(long context);
    private native boolean SetFrameListener(long handle, long context, LQCameraFrameListenerWrapper listener);
    private native boolean SetPreviewFrameRatio(long handle, long context, int ratio);
}
