/*
 * Runs an album page scene whose rendering and input handling live in a native context, held as
 * the handle mContext. The handle is created in sceneDidLoad and freed in sceneDidUnload through
 * releaseAlbum. While it is zero, every posted native call is skipped or reported as an error.
 * Pan, pinch and tap values are copied on the calling thread, then posted through the effect
 * control, where the native method runs with the env value it supplies. loadPage validates the
 * page and loads fonts on the caller's thread, posts the native page load, and blocks until that
 * event has run before returning the sprite and result.
 */
package com.soldelix.tonot.libmediaeffect.album.scene;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;
import androidx.core.util.Pair;

import com.soldelix.tonot.libmediaeffect.LQEffectControl;
import com.soldelix.tonot.libmediaeffect.LQEffectScene;
import com.soldelix.tonot.libmediaeffect.album.LQAlbum;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPageLayout;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumResBackground;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumResLayout;
import com.soldelix.tonot.libmediaeffect.album.diff.LQAlbumPagePrimary;
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage;
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImageReader;
import com.soldelix.tonot.libmediaeffect.fonts.LQFont;
import com.soldelix.tonot.libmediaeffect.gesture.LQGestureDetector;
import com.soldelix.tonot.libmediaeffect.gesture.LQPanGestureDetector;
import com.soldelix.tonot.libmediaeffect.gesture.LQPinchGestureDetector;
import com.soldelix.tonot.libmediaeffect.gesture.LQTapGestureDetector;
import com.soldelix.tonot.libmediaeffect.album.scene.LQPageError;
import com.winom.olog.Log;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public final class LQAlbumScene extends LQEffectScene
        implements LQPanGestureDetector.LQPanGestureListener, LQPinchGestureDetector.LQPinchGestureListener,
        LQTapGestureDetector.LQDoubleTapGestureListener {
    private static final String TAG = "LQAlbumScene";

    static int MaxImageLength = 2048;

    /**
     * Work posted through postEvent: run receives the env and the current native handle when a
     * context exists, and error is called instead when the handle is zero at the moment the event
     * runs.
     */
    interface AlbumRunnable {
        void run(long env, long contextID);
        void error();
    }

    public static native boolean LoadFont(String path);

    /**
     * Native album handle; zero means no context. It is only created by sceneDidLoad and only
     * reset by releaseAlbum.
     */
    private long mContext = 0;
    /**
     * Stays null when the constructor gets a null reader, and is then passed as null to
     * SetImageResReader.
     */
    private LQAlbumFaceImageReader mFaceImageReader = null;
    private LQAlbumBackgroundImageReader mBackgroundReader = null;

    private LQAlbumFontReader mFontReader = null;
    private LQPanGestureDetector mPanGestureDetector = null;
    private LQTapGestureDetector mDoubleTapGestureDetector = null;
    private LQPinchGestureDetector mPinchGestureDetector = null;
    /**
     * Sprite of the most recently loaded page. loadPage sets it on the effect thread and reads it
     * after the latch, and single taps read it to find the widget click listener.
     */
    private LQAlbumPageSprite mPageSprite = null;

    public LQAlbumScene(LQAlbum album, LQFaceImageReader reader, LQAlbumBackgroundImageReader backgroundReader, LQAlbumFontReader fontReader) {
        super(album.getPath(), SceneType.Album);
        // The caller's reader is wrapped, not stored directly, before it reaches the native side
        // in sceneDidLoad.
        if (reader != null) {
            mFaceImageReader = new LQAlbumFaceImageReader(reader);
        }

        mBackgroundReader = backgroundReader;
        mFontReader = fontReader;
        // Each detector is given this scene as its listener, so recognised gestures arrive in the
        // matching onAction overload.
        mPanGestureDetector = new LQPanGestureDetector(this);
        mDoubleTapGestureDetector = new LQTapGestureDetector(this);
        mPinchGestureDetector = new LQPinchGestureDetector(this);
    }

    /**
     * Zeroing the handle after release makes a second call a no-op and turns later posted events
     * into the invalid-context branch instead of native calls on a freed context.
     */
    private void releaseAlbum() {
        if (0 != mContext) {
            ReleaseAlbum(mContext);
            mContext = 0;
        }
    }

    @Override
    protected LQGestureDetector[] getGestureDetectors() {
        return new LQGestureDetector[] {mPanGestureDetector, mDoubleTapGestureDetector, mPinchGestureDetector};
    }

    /**
     * Returns a weak reference to the new sprite with Success, or a null sprite with the error
     * code; the scene itself keeps the strong reference in mPageSprite. Checks that fail before
     * posting return Error without touching the native context. Otherwise the call blocks the
     * calling thread until the posted load has run.
     */
    public Pair<WeakReference<LQAlbumPageSprite>, LQPageError> loadPage(LQAlbum album, int pageIndex, LQAlbumPage page, final LQAlbumResLayout layout, LQAlbumResBackground background, final byte[] diff, final boolean necessaryOnly, LQAlbumPageSprite.LQAlbumPageSpriteListener listener) {
        if (!page.isValid()) {
            Log.error(TAG, "loadPage invalid page " + page.getId());
            return new Pair<>(null, LQPageError.Error);
        }

        LQAlbumPageLayout pageLayout = page.getLayout();

        if (pageLayout == null) {
            Log.error(TAG, "loadPage invalid page layout null " + page.getId());
            return new Pair<>(null, LQPageError.Error);
        }

        // The layout resource must match the page's own layout in both version and id; for
        // example, a page layout with id "a" at version 2 is rejected when given a resource "a" at
        // version 3.
        if (pageLayout.getVersion() != layout.getVersion() || pageLayout.getId().compareTo(layout.getId()) != 0) {
            Log.error(TAG, "loadPage layout not equal page " + page.getId() + " " + pageLayout.getId() + " " + pageLayout.getVersion() + " " + layout.getId() + " " + layout.getVersion());
            return new Pair<>(null, LQPageError.Error);
        }

        // mControl.get() returns null once the control is gone, and without it nothing can be
        // posted, so the load stops here.
        LQEffectControl control = mControl.get();

        if (control == null) {
            Log.error(TAG, "loadPage " + page.getId() + " unique id " + page.getUniqueID() + " effect " +
                    "control nil");
            return new Pair<>(null, LQPageError.Error);
        }

        LQAlbumPagePrimary pagePrimary = new LQAlbumPagePrimary(album.getId(), album.getVersion(), page.getId(), page.getVersion(), page.getUniqueID(), pageIndex);
        // Both paths join the layout directory and a file name with "/", so a layout at "/x" with
        // layout "l" and res "r" gives "/x/l" and "/x/r".
        final String absLayoutPath = layout.getPath() + "/" + layout.getLayout();
        final String absResPath = layout.getPath() + "/" + layout.getRes();

        final CountDownLatch latch = new CountDownLatch(1);
        // Starts at Error, so if the posted event finds no native context it leaves this value and
        // the method returns Error.
        final AtomicInteger resultCode = new AtomicInteger(LQPageError.Error.getValue());
        // Every font in the layout must resolve to a non-empty path and load through the static
        // native LoadFont before the page is posted; the first failure aborts the whole load.
        for (LQFont font : layout.getFonts()) {
            String absFontPath = mFontReader.getAbsFontPath(font);
            if (absFontPath.isEmpty()) {
                Log.error(TAG, "loadPage " + page.getId() + " unique id " + page.getUniqueID() + " page font path empty " + font.getId() + " " + font.getVersion());
                return new Pair<>(null, LQPageError.Error);
            }

            if (!LoadFont(absFontPath)) {
                Log.error(TAG, "loadPage failed to load fonts " + page.getId() + " unique id " + page.getUniqueID() + " path " + absFontPath);
                return new Pair<>(null, LQPageError.Error);
            }
        }

        // Native loading runs inside the event the control delivers with env; the locals used here
        // are final or effectively final copies captured by the anonymous class.
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long env) {
                if (0 != mContext) {
                    // Cleared before loading so that a failed load cannot leave the previous
                    // page's sprite to be returned or to receive taps.
                    mPageSprite = null;
                    int result = LoadPage(env, mContext, diff, absLayoutPath, absResPath, necessaryOnly);
                    if (LQPageError.Success.getValue() == result) {
                        mPageSprite = new LQAlbumPageSprite(LQAlbumScene.this, absLayoutPath, absResPath, pagePrimary, listener);

                        // A failed background setup only logs a warning; the page still counts as
                        // loaded with the native result.
                        if (background != null) {
                            String bgPath = background.getPath() + "/" + background.getBackground();
                            if (!InitPageBackground(env, mContext, bgPath, background.getId(), String.valueOf(background.getVersion()), necessaryOnly)) {
                                Log.warn(TAG, "loadPage init page background failed  unique id "  + page.getUniqueID() + " path " + bgPath);
                            }
                        }
                    }

                    Log.info(TAG, "loadPage " + pagePrimary.getPageID()  + " unique id "  + page.getUniqueID() + " result " + result + " loadRes " + necessaryOnly);
                    // Stores whatever code the native load returned, which LQPageError.from maps
                    // back to an error value after the wait.
                    resultCode.set(result);
                } else {
                    Log.error(TAG, "loadPage " + pagePrimary.getPageID() + " unique id "  + page.getUniqueID() + " context invalid loadRes " + necessaryOnly);
                }

                latch.countDown();
            }
        });

        // Wait until the page has been loaded on the effect thread
        try {
            // countDown happens-before await returns, so the writes to mPageSprite and resultCode
            // made on the effect thread are visible here.
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag the exception cleared. The posted event has not been
            // cancelled and may still run later and replace mPageSprite.
            Thread.currentThread().interrupt();
            e.printStackTrace();
            Log.error(TAG, "loadPage " + pagePrimary.getPageID()  + " unique id "  + page.getUniqueID() + " exception " + e.toString());
            return new Pair<>(null, LQPageError.Error);
        }

        // A sprite is handed out only when it exists and the stored code equals Success; every
        // other outcome returns a null sprite with the mapped code.
        if (mPageSprite != null && LQPageError.Success.getValue() == resultCode.get()) {
            return new Pair<>(new WeakReference<>(mPageSprite), LQPageError.from(resultCode.get()));
        } else {
            return new Pair<>(null, LQPageError.from(resultCode.get()));
        }
    }

    @Override
    public void onAction(LQPanGestureDetector detector) {
        LQEffectControl control = mControl.get();
        if (control == null) {
            Log.error(TAG, "onAction pan effect control nil");
            return;
        }

        // Coordinates and state are read now on the gesture thread, because the detector may
        // change before the posted event runs.
        final float x = detector.getX();
        final float y = detector.getY();
        final int state = detector.getState().getValue();
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long env) {
                if (0 != mContext) {
                    Pan(env, mContext, x, y, state);
                } else {
                    Log.error(TAG, "onAction pan invalid context");
                }
            }
        });
    }

    /**
     * The returned true only means the event was queued; whether r.run or r.error is called is
     * decided when it runs. It returns false when the control is gone, and r is then never called.
     */
    boolean postEvent(final AlbumRunnable r) {
        LQEffectControl control = mControl.get();
        if (control != null) {
            control.postEvent(new Consumer<Long>() {
                @Override
                public void accept(Long env) {
                    if (0 != mContext) {
                        r.run(env, mContext);
                    } else {
                        r.error();
                    }
                }
            });

            return true;
        }

        return false;
    }

    @Override
    protected boolean sceneDidLoad(long env) {
        // Refuses to create a second context over an existing one, so a repeated load fails
        // instead of replacing the live handle.
        if (0 != mContext) {
            Log.error(TAG, "scene context already exists");
            return false;
        }

        mContext = CreateAlbum();
        if (0 == mContext) {
            Log.error(TAG, "scene failed to create native context");
            return false;
        }

        // A 16 by 16 ARGB bitmap with a rectangle from (0,0) to (1,1) is passed to the native side
        // as the placeholder face image.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        RectF rect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
        if (!SetImageResReader(env, mContext, mFaceImageReader, new LQFaceImage(bitmap, rect), mBackgroundReader)) {
            Log.error(TAG, "scene failed to set face image reader");
            // Frees the just-created context so that a failed setup leaves mContext at zero and
            // sceneDidLoad can be tried again.
            releaseAlbum();
            return false;
        }

        return true;
    }

    @Override
    protected boolean sceneDidUnload(long env) {
        // releaseAlbum also checks the handle, so unloading with no context is harmless and still
        // reports true.
        if (0 != mContext) {
            releaseAlbum();
        }

        return true;
    }

    @Override
    public void onAction(LQPinchGestureDetector detector) {
        LQEffectControl control = mControl.get();
        if (control == null) {
            Log.error(TAG, "onAction pinch effect control nil");
            return;
        }

        final float x1 = detector.getX1();
        final float y1 = detector.getY1();
        final float x2 = detector.getX2();
        final float y2 = detector.getY2();
        final float scale = detector.getScale();
        final int state = detector.getState().getValue();
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long env) {
                if (0 != mContext) {
                    Pinch(env, mContext, x1, y1, x2, y2, scale, state);
                } else {
                    Log.error(TAG, "onAction pinch invalid context");
                }
            }
        });
    }

    @Override
    public void onAction(LQTapGestureDetector detector) {
        LQEffectControl control = mControl.get();
        if (control == null) {
            Log.error(TAG, "onAction tap effect control nil");
            return;
        }

        final float x = detector.getX();
        final float y = detector.getY();
        // The tap type is captured here and chosen later: Double goes to DoubleTap, Single goes to
        // SingleTap, and any other type is logged.
        final LQTapGestureDetector.Type type = detector.getType();
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long env) {
                if (0 != mContext) {
                    if (LQTapGestureDetector.Type.Double == type) {
                        DoubleTap(env, mContext, x, y);
                    } else if (LQTapGestureDetector.Type.Single == type) {
                        // SingleTap returns the id of the hit widget, or null when nothing is hit.
                        // The click is forwarded only if the current sprite still has a listener
                        // that has not been collected.
                        final String widgetId = SingleTap(env, mContext, x, y);
                        if (widgetId != null) {
                            if (mPageSprite != null) {
                                WeakReference<LQAlbumPageSprite.LQAlbumPageSpriteListener> r = mPageSprite.getListener();
                                if (r != null) {
                                    final LQAlbumPageSprite.LQAlbumPageSpriteListener l = r.get();
                                    if (l != null) {
                                        // Deliver the click on the main thread
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                l.onWidgetClicked(widgetId);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } else {
                        Log.error(TAG, "onAction tap unknown tap type");
                    }
                } else {
                    Log.error(TAG, "onAction tap invalid context");
                }
            }
        });
    }

    /**
     * Native bindings. Except for CreateAlbum and ReleaseAlbum, each takes the env given to posted
     * events and the album handle, and these are called only from inside events that first checked
     * the handle is non-zero.
     */
    private native long  CreateAlbum();
    private native void  ReleaseAlbum(long contextID);

    private native boolean InitPageBackground(long env, long contextID, String bgPath, String id, String version, boolean preload);

    private native boolean SetImageResReader(long env, long contextID, LQFaceImageReader reader, LQFaceImage placeholder, LQAlbumBackgroundImageReader backgroundReader);

    private native int LoadPage(long env, long contextID, byte[] bytes, String layoutPath, String resPath, boolean preload);

    private native void  Pinch(long env, long contextID, float x1, float y1, float x2, float y2, float scale, int state);
    private native void  Pan(long env, long contextID, float x, float y, int state);
    private native void  DoubleTap(long env, long contextID, float x, float y);
    private native String SingleTap(long env, long contextID, float x, float y);
}
