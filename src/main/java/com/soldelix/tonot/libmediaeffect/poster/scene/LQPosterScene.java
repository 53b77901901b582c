/*
 * Binds a poster to a native rendering context and serializes all native work onto the effect
 * control's event thread. sceneDidLoad creates the context and registers the resource reader, and
 * sceneDidUnload releases it. loadPoster loads fonts on the calling thread, then runs the native
 * load through syncEvent, which posts the work and blocks until it has run. Gesture callbacks post
 * their native calls without waiting. The shared mContext handle is written and read across
 * threads; 0 means no native context exists, and every posted event checks it before use.
 */
package com.soldelix.tonot.libmediaeffect.poster.scene;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.core.util.Consumer;

import com.soldelix.tonot.libmediaeffect.LQEffectControl;
import com.soldelix.tonot.libmediaeffect.LQEffectScene;
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage;
import com.soldelix.tonot.libmediaeffect.fonts.LQFont;
import com.soldelix.tonot.libmediaeffect.gesture.LQGestureDetector;
import com.soldelix.tonot.libmediaeffect.gesture.LQPanGestureDetector;
import com.soldelix.tonot.libmediaeffect.gesture.LQPinchGestureDetector;
import com.soldelix.tonot.libmediaeffect.gesture.LQTapGestureDetector;
import com.soldelix.tonot.libmediaeffect.album.scene.LQPageError;
import com.soldelix.tonot.libmediaeffect.page.LQPageImage;
import com.soldelix.tonot.libmediaeffect.poster.LQPoster;
import com.soldelix.tonot.libmediaeffect.poster.LQPosterElement;
import com.winom.olog.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * scene for render poster
 */
public final class LQPosterScene extends LQEffectScene
                                 implements LQPanGestureDetector.LQPanGestureListener,
                                            LQPinchGestureDetector.LQPinchGestureListener,
                                            LQTapGestureDetector.LQDoubleTapGestureListener {
    private static final String TAG = "LQPosterScene";
    /**
     * Native poster context handle, 0 when absent. It is set by sceneDidLoad, cleared by
     * sceneDidUnload or by a failed reader setup, and re-read inside each posted event at the time
     * it runs.
     */
    private long mContext;
    private LQPoster.SceneEnv mSceneEnv;

    /**
     * mResReader is handed to native code in sceneDidLoad; mFontReader resolves font paths in
     * loadPoster.
     */
    private LQPosterResReader mResReader;
    private LQPosterFontReader mFontReader;

    private LQPanGestureDetector mPanGestureDetector;
    private LQTapGestureDetector mDoubleTapGestureDetector;
    private LQPinchGestureDetector mPinchGestureDetector;

    /**
     * Strong reference to the sprite from the latest successful loadPoster; the single-tap handler
     * reads it to reach the click listener.
     */
    private LQPosterSprite mPosterSprite;

    /**
     * Upper bound in pixels on the longer side of any face image, read by both LQPosterResReader
     * and LQPosterSprite; because the field is public and not final, changing it changes both
     * checks.
     */
    public static int MaxImageLength = 2048;

    /**
     * Unit of work for syncEvent: run gets the event env and the live context on the event thread,
     * while error is called instead when the control is gone, the context is 0, or waiting is
     * interrupted.
     */
    interface PosterEvent {
        void run(long eventEnv, long sceneContext);
        void error();
    }

    /**
     * Only stores collaborators and builds the detectors; the native context stays 0 until
     * sceneDidLoad runs.
     */
    public LQPosterScene(LQPoster poster, LQPosterResReader resReader, LQPosterFontReader fontReader) {
        super(poster.getPath(), SceneType.Poster);
        mContext = 0;
        mSceneEnv = poster.getSceneEnv();
        mResReader = resReader;
        mFontReader = fontReader;
        mPosterSprite = null;
        mPanGestureDetector = new LQPanGestureDetector(this);
        mDoubleTapGestureDetector = new LQTapGestureDetector(this);
        mPinchGestureDetector = new LQPinchGestureDetector(this);
    }

    /**
     * Builds a new array on each call, holding pan, tap and pinch detectors that all report back
     * to this scene.
     */
    @Override
    protected LQGestureDetector[] getGestureDetectors() {
        return new LQGestureDetector[] {
                mPanGestureDetector,
                mDoubleTapGestureDetector,
                mPinchGestureDetector
        };
    }

    public LQPoster.SceneEnv getSceneEnv() {
        return mSceneEnv;
    }

    /**
     * Returns a weak reference to the new sprite with Success, or a null reference with the mapped
     * error. Fonts are loaded first on the calling thread, and an empty path or a failed LoadFont
     * aborts before any native poster work. The native load then runs through syncEvent, so the
     * caller blocks until it has finished on the event thread.
     */
    public Pair<WeakReference<LQPosterSprite>, LQPageError> loadPoster(final LQPoster poster,
                                                       final boolean loadRes, final byte[] diffBuff,
                                                       final LQPosterSprite.LQPosterSpriteListener listener) {
        for(LQFont font: poster.getFonts()) {
            String fontPath = mFontReader.getAbsFontPath(font);
            if(fontPath.isEmpty()) {
                Logger2.error(TAG, "loadPoster font path empty " + font.getId() + " " + font.getVersion());
                return new Pair<>(null, LQPageError.Error);
            }
            if(!LoadFont(fontPath)) {
                Logger2.error(TAG, "loadPoster failed to load fonts path " + fontPath);
                return new Pair<>(null, LQPageError.Error);
            }
        }
        // Starts as Error, so when syncEvent calls error() instead of run the result stays Error;
        // it is a final holder that the event can write and this thread reads after syncEvent
        // returns.
        final AtomicInteger resultCode = new AtomicInteger(LQPageError.Error.getValue());
        syncEvent(new PosterEvent() {
            @Override
            public void error() {
                Logger2.error(TAG, "loadPoster error");
            }

            @Override
            public void run(long eventEnv, long sceneContext) {
                // Cleared before loading so that a failed load leaves no sprite from an earlier
                // poster behind.
                mPosterSprite = null;
                // Collects the id of every PosterPicture image across all elements; LoadPoster
                // receives them as its freshResIds.
                List<String> needLoadResIds = new ArrayList<>();
                for(LQPosterElement element: poster.getElements()) {
                    for(LQPageImage image: element.getImages()) {
                        if(LQPageImage.ContentType.PosterPicture == image.getContentType()) {
                            needLoadResIds.add(image.getId());
                        }
                    }
                }
                // For example, path "/p" and layout "l.json" give "/p/l.json"; the sprite keeps
                // this same string for its later Diff calls.
                String absLayout = poster.getPath() + "/" + poster.getLayout();
                resultCode.set(LoadPoster(eventEnv, sceneContext, diffBuff,
                        absLayout,
                        poster.getPath() + "/" + poster.getRes(), loadRes,
                        needLoadResIds.toArray(new String[needLoadResIds.size()])));
                if(LQPageError.Success.getValue() == resultCode.get()) {
                    mPosterSprite = new LQPosterSprite(LQPosterScene.this, absLayout, listener);
                    Logger2.info(TAG, "loadPoster suc");
                } else {
                    Logger2.error(TAG, "loadPoster failed " + resultCode.get());
                }
            }
        });
        // On any failure, the pair carries a null reference and the error mapped from the code; a
        // null sprite also covers the path where error() ran in place of run.
        if(null == mPosterSprite || LQPageError.Success.getValue() != resultCode.get()) {
            return new Pair<>(null, LQPageError.from(resultCode.get()));
        }
        // The scene holds the only strong reference shown here, so this weak reference can clear
        // once a later load replaces mPosterSprite.
        return new Pair<>(new WeakReference<>(mPosterSprite), LQPageError.from(resultCode.get()));
    }

    /**
     * Fails if a context already exists, so the scene must be unloaded before it can load again.
     * It then creates the native context and registers the resource reader along with a 16x16
     * placeholder whose face rect covers the whole frame, (0,0,1,1).
     */
    @Override
    protected boolean sceneDidLoad(long eventEnv) {
        if(0 != mContext) {
            Logger2.error(TAG, "scene context already exists");
            return false;
        }
        mContext = CreatePoster();
        if(0 == mContext) {
            Logger2.error(TAG, "scene failed to create native context");
            return false;
        }

        // blank placeholder face image for the res reader
        LQFaceImage faceImage = new LQFaceImage(LQPosterSprite.createBitmap(16, 16),
                new RectF(0, 0, 1, 1));
        boolean setReaderResult = SetImageResReader(eventEnv, mContext, mResReader, faceImage);
        if(!setReaderResult) {
            Logger2.error(TAG, "scene failed to set res reader");
            // Releasing the new context on a failed registration keeps the handle from leaking and
            // keeps 0 meaning absent, so a later sceneDidLoad can try again.
            ReleasePoster(mContext);
            mContext = 0;
        }
        return setReaderResult;
    }

    @Override
    protected boolean sceneDidUnload(long eventEnv) {
        // The guard makes repeated unloads harmless; this method reports success either way.
        if(0 != mContext) {
            ReleasePoster(mContext);
            mContext = 0;
        }
        return true;
    }

    /**
     * Posts the event to the effect control's queue, then blocks the calling thread on a one-count
     * latch until the posted consumer has run, so any results that run writes into holders are
     * ready when this returns.
     */
    void syncEvent(final PosterEvent event) {
        LQEffectControl effectControl = mControl.get();
        if(null == effectControl) {
            Logger2.error(TAG, "syncEvent control null");
            event.error();
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        effectControl.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long eventEnv) {
                // Reads the context when the event executes rather than when it was posted,
                // because an unload may have cleared it in between.
                if(0 != mContext) {
                    event.run(eventEnv, mContext);
                } else {
                    Logger2.error(TAG, "syncEvent context released");
                    event.error();
                }
                // Counts down on both branches, so the waiting caller is released whether run or
                // error was called.
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that code further up the calling thread can still see
            // the interruption.
            Thread.currentThread().interrupt();
            e.printStackTrace();
            Logger2.error(TAG, "syncEvent wait exception " + e.toString());
            event.error();
        }
    }

    /**
     * Copies the position and state out of the detector before posting, so the queued work uses
     * the values from this callback; the caller does not wait for the native call.
     */
    @Override
    public void onAction(LQPanGestureDetector detector) {
        LQEffectControl effectControl = mControl.get();
        if(null == effectControl) {
            Logger2.error(TAG, "onAction pan effect control nil");
            return;
        }
        final float x = detector.getX();
        final float y = detector.getY();
        final int state = detector.getState().getValue();
        effectControl.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long eventEnv) {
                if(0 != mContext) {
                    Pan(eventEnv, mContext, x, y, state);
                } else {
                    Logger2.error(TAG, "onAction pan invalid context");
                }
            }
        });
    }

    @Override
    public void onAction(LQTapGestureDetector detector) {
        LQEffectControl effectControl = mControl.get();
        if(null == effectControl) {
            Logger2.error(TAG, "onAction tap effect control nil");
            return;
        }
        final float x = detector.getX();
        final float y = detector.getY();
        final LQTapGestureDetector.Type type = detector.getType();
        effectControl.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long eventEnv) {
                if(0 != mContext) {
                    if (LQTapGestureDetector.Type.Double == type) {
                        DoubleTap(eventEnv, mContext, x, y);
                    } else if (LQTapGestureDetector.Type.Single == type) {
                        final String widgetId = SingleTap(eventEnv, mContext, x, y);
                        if(null != widgetId && null != mPosterSprite) {
                            final LQPosterSprite.LQPosterSpriteListener listener =
                                    mPosterSprite.getListener();
                            if(null != listener) {
                                // Delivers the listener callback on the main looper rather than on
                                // the event thread.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onWidgetClicked(widgetId);
                                    }
                                });
                            }
                        }
                    } else {
                        Logger2.error(TAG, "onAction tap unknown tap type");
                    }
                } else {
                    Logger2.error(TAG, "onAction tap invalid context");
                }
            }
        });
    }

    /**
     * Follows the pan pattern: both touch points, the scale and the state are copied first, then
     * the native call is posted without waiting.
     */
    @Override
    public void onAction(LQPinchGestureDetector detector) {
        LQEffectControl effectControl = mControl.get();
        if(null == effectControl) {
            Logger2.error(TAG, "onAction pinch effect control nil");
            return;
        }
        final float x1 = detector.getX1();
        final float y1 = detector.getY1();
        final float x2 = detector.getX2();
        final float y2 = detector.getY2();
        final float scale = detector.getScale();
        final int state = detector.getState().getValue();
        effectControl.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long eventEnv) {
                if(0 != mContext) {
                    Pinch(eventEnv, mContext, x1, y1, x2, y2, scale, state);
                } else {
                    Logger2.error(TAG, "onAction pinch invalid context");
                }
            }
        });
    }

    /**
     * Static and context-free, so loadPoster can call it once per font no matter what mContext
     * holds; false means the font failed to load.
     */
    public static native boolean LoadFont(String fontPath);

    private native long CreatePoster();
    private native boolean SetImageResReader(long eventEnv, long context,
                                             LQPosterResReader reader, LQFaceImage frontImage);
    /**
     * The returned int is compared with LQPageError.Success.getValue() and mapped through
     * LQPageError.from.
     */
    private native int LoadPoster(long eventEnv, long context,
                                  byte[] diffbuff,
                                  String layoutPath, String resPath, boolean loadRes, String[] freshResIds);
    private native void ReleasePoster(long context);

    private native void Pan(long eventEnv, long context, float x, float y, int state);
    private native void Pinch(long eventEnv, long context,
                              float x1, float y1, float x2, float y2,
                              float scale, int state);
    /**
     * Returns the id of the widget that was hit, or null when there is none.
     */
    private native String SingleTap(long eventEnv, long context, float x, float y);
    private native void DoubleTap(long eventEnv, long context, float x, float y);
}
