/*
 * GLSurfaceView renderer that owns the LQMediaEffect and drives it from the GL thread. Work from
 * other threads is queued with queueEvent and run at the start of each onDrawFrame, so loading,
 * unloading and export all run on the GL thread ahead of the frame. Loading a Video scene builds
 * an effect package, a Lottie frame provider, and an output bitmap with a direct buffer that
 * getFrame fills. Loading an Image scene instead passes face images and header and footer brand
 * paths to the effect. Frames are paced to the package's FPS except while an export runs.
 */
package com.soldelix.tonot.libmediaeffect;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.soldelix.tonot.libmediaeffect.brand.LQEffectBrand;
import com.winom.olog.Log;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class LQEffectRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "LQEffectRenderer";
    /**
     * Created with the renderer, but its native context exists only from onSurfaceCreated until
     * onPause.
     */
    private LQMediaEffect mEffect = new LQMediaEffect();
    private LQLottieFrameProvider mFrameProvider = null;
    private LQEffectPackage mEffectPackage = null;
    private Bitmap mOutFrame = null;
    private ByteBuffer mFrameBuffer = null;
    /**
     * Milliseconds per frame. It stays 0 until a Video scene loads, and at 0 the sleep in
     * onDrawFrame never happens.
     */
    private long mFrameDuration = 0;
    private boolean mFPSControl = true;
    /**
     * Unbounded and thread-safe, so queueEvent may be called from any thread while the GL thread
     * drains the queue.
     */
    private BlockingQueue<Runnable> mEvents = new LinkedBlockingQueue<Runnable>();
    private AtomicBoolean mIsSurfaceCreated = new AtomicBoolean(false);

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mEffect.create(this);
        // The flag is set only after create returns, so isSurfaceCreated never reports true before
        // the effect exists.
        mIsSurfaceCreated.set(true);
    }

    public void onPause() {
        // Cleared before release, so callers checking isSurfaceCreated stop seeing a live surface
        // before the effect goes away.
        mIsSurfaceCreated.set(false);
        mEffect.release();
    }

    public void onResume() {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mEffect.surfaceChanged(width, height);
    }

    public boolean isSurfaceCreated() {
        return mIsSurfaceCreated.get();
    }

    public void queueEvent(Runnable r) {
        mEvents.add(r);
    }

    public boolean loadScenes(LQEffectScene scenes) {
        boolean ret = mEffect.loadScenes(scenes.mScenePath);
        if (ret) {
            if (LQEffectScene.SceneType.Video == scenes.mSceneType) {
                LQFaceImageResProvider provider = new LQFaceImageResProvider();
                provider.setFaceImageRes(scenes.mImageRes);
                mEffectPackage = new LQEffectPackage(mEffect, scenes.mScenePath);
                mEffectPackage.setFaceImageResProvider(provider);
                mEffectPackage.setBrandsPath(scenes.mBrands);
                mEffectPackage.setVolume(scenes.mVolume);
                mFrameProvider = new LQLottieFrameProvider(mEffectPackage);
                LQEffectParams params = mEffectPackage.getParams();
                // Float division truncated by the cast; for example, 24 FPS gives 1000 / 24 =
                // 41.67, stored as 41 ms.
                mFrameDuration = (long) (1000.0f / params.getFPS());
                mFPSControl = true;
                int width = params.getOutWidth();
                int height = params.getOutHeight();
                // Non-positive sizes fall back to 720x1280 so the bitmap and buffer can still be
                // allocated.
                if (0 >= width || 0 >= height) {
                    Log.warnFormat(TAG, "output size error %d %d set to 720x1280", width, height);
                    width = 720;
                    height = 1280;
                }
                mOutFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Four bytes per ARGB_8888 pixel, which matches what copyPixelsToBuffer writes;
                // for example, 720x1280 needs 3,686,400 bytes.
                mFrameBuffer = ByteBuffer.allocateDirect(width * height * 4);
                mFrameBuffer.order(ByteOrder.nativeOrder());
            } else if (LQEffectScene.SceneType.Image == scenes.mSceneType) {
                LQFaceImageResProvider provider = new LQFaceImageResProvider();
                provider.setFaceImageRes(scenes.mImageRes);
                mEffect.setFaceImageProvider(provider);
                LQEffectPackage ep = new LQEffectPackage(mEffect, scenes.mScenePath);
                ep.setBrandsPath(scenes.mBrands);
                LQEffectParams param = ep.getParams();
                String headerImagePath = "", footerImagePath = "";
                // Brands named header or footer, matched without case, take their path from the
                // scene's brand map by brand type. A later brand with the same name overwrites an
                // earlier one.
                for (LQEffectBrand brand : param.getBrands()) {
                    if (brand.getName().equalsIgnoreCase("header")) {
                        headerImagePath = ep.getBrandsPath(brand.getType());
                    } else if (brand.getName().equalsIgnoreCase("footer")) {
                        footerImagePath = ep.getBrandsPath(brand.getType());
                    }
                }
                // A brand type missing from the map gives null, which is passed on as an empty
                // string.
                mEffect.setLargeImageBrandPath(null == headerImagePath ? "" : headerImagePath,
                        null == footerImagePath ? "" : footerImagePath);
            }
        }
        return ret;
    }

    public boolean unLoadScenes() {
        // Java-side frame state is dropped first, so getFrame returns null and the frame size
        // reads 0 after an unload.
        mEffectPackage = null;
        mFrameProvider = null;
        mOutFrame = null;
        mFrameBuffer = null;
        return mEffect.unloadScenes();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Queued events run on the GL thread before drawing, and events added while the queue
        // drains also run in this frame.
        while (!mEvents.isEmpty()) {
            Runnable r = mEvents.poll();
            r.run();
        }
        long startTime = SystemClock.elapsedRealtime();
        mEffect.drawFrame();
        long endTime = SystemClock.elapsedRealtime();
        long deltaTime = endTime - startTime;
        // Sleep for the rest of the frame to hold the target frame rate
        long sleepTime = mFrameDuration - deltaTime;
        // Sleeps only when drawing finished early; for example, a 41 ms frame and a 15 ms draw
        // sleep 26 ms.
        if (0 < sleepTime && mFPSControl) {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                Log.warn(TAG, "frame control failed " + e);
            }
        }
    }

    public void exportMedia(final String file, final LQMediaEffect.OnExportListener listener) {
        // Render as fast as possible while exporting
        mFPSControl = false;
        mEffect.exportMedia(file, new LQMediaEffect.OnExportListener() {
            @Override
            public void onBegin() {
                listener.onBegin();
            }

            @Override
            public void onEnd(int ret) {
                // Pacing comes back only when the effect reports that the export has ended.
                mFPSControl = true;
                listener.onEnd(ret);
            }
        });
    }

    /**
     * Returns null unless a Video scene is loaded. The same direct buffer is reused on every call,
     * so the next call overwrites the pixels returned here.
     */
    public ByteBuffer getFrame(float second) {
        if (null != mFrameProvider) {
            LQEffectParams param = mEffectPackage.getParams();
            mFrameProvider.getFrame(mOutFrame, param.getScaleMode(), second);
            // Rewound before the copy so the pixels are written from the start, then again
            // afterwards so the caller reads from the start.
            mFrameBuffer.position(0);
            mOutFrame.copyPixelsToBuffer(mFrameBuffer);
            mFrameBuffer.position(0);
            return mFrameBuffer;
        }
        return null;
    }

    /**
     * Width and height read 0 when no Video scene is loaded.
     */
    public int getFrameWidth() {
        return null == mOutFrame ? 0 : mOutFrame.getWidth();
    }

    public int getFrameHeight() {
        return null == mOutFrame ? 0 : mOutFrame.getHeight();
    }

    public LQMediaEffect getEffect() {
        return mEffect;
    }
}
