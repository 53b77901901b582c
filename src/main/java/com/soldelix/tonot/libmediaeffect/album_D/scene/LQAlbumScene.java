/*
 * Drives an album page preview that is backed by a native album context. sceneDidLoad creates the
 * context, loads fonts and registers an optional face image reader, and releaseAlbum frees the
 * context and zeroes mContext. Each public query or edit, such as loadPage, updateText,
 * updateImage or rendererPage, posts a Consumer to the effect control, which supplies a handle.
 * The calling thread then blocks on a CountDownLatch until that consumer has run the matching
 * native call and stored its result in an atomic or a one-element array. Pan, pinch and tap
 * callbacks from the three gesture detectors post their native calls without waiting. Every posted
 * consumer checks mContext first, so events that run before load or after unload only log.
 */
package com.soldelix.tonot.libmediaeffect.album_D.scene;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.core.util.Consumer;

import com.soldelix.tonot.libmediaeffect.LQEffectControl;
import com.soldelix.tonot.libmediaeffect.LQEffectScene;
import com.soldelix.tonot.libmediaeffect.album.photoGrid.LQPhotoGridReader;
import com.soldelix.tonot.libmediaeffect.album.photoGrid.LQPhotoGridRes;
import com.soldelix.tonot.libmediaeffect.album_D.LQAlbum;
import com.soldelix.tonot.libmediaeffect.album_D.LQAlbumPage;
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage;
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImageReader;
import com.soldelix.tonot.libmediaeffect.gesture.LQGestureDetector;
import com.soldelix.tonot.libmediaeffect.gesture.LQPanGestureDetector;
import com.soldelix.tonot.libmediaeffect.gesture.LQPinchGestureDetector;
import com.soldelix.tonot.libmediaeffect.gesture.LQTapGestureDetector;
import com.soldelix.tonot.libmediaeffect.album.scene.LQPageError;
import com.soldelix.tonot.libmediaeffect.widgets.LQTextItem;
import com.soldelix.tonot.libmediaeffect.widgets.diff.LQWidgetDiff;
import com.winom.olog.Log;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 相册预览界面
 */
@Deprecated
public class LQAlbumScene extends LQEffectScene implements LQPanGestureDetector.LQPanGestureListener,
        LQPinchGestureDetector.LQPinchGestureListener, LQTapGestureDetector.LQDoubleTapGestureListener {
    /**
     * Upper bound, in pixels, on the longer side of an image accepted by both updateImage
     * overloads. A 2048x1536 image passes, while 3000x2000 is rejected because 3000 is greater
     * than 2048. It is static and not final, so changing it affects every scene instance.
     */
    static int MaxImageLength = 2048;
    private static String TAG = "LQAlbumScene_D";
    /**
     * Held weakly so the scene does not keep the listener alive. It stays null when no listener is
     * given, which the single-tap path checks before dereferencing it.
     */
    private WeakReference<LQAlbumSceneListener> mListener = null;

    /**
     * Native album context returned by CreateAlbum. A value of 0 means the scene is not loaded or
     * has been released, and every posted event tests it before passing it to native code.
     */
    private long mContext = 0;
    private String[] mFontsPath = null;
    /**
     * Null when no reader was given, in which case sceneDidLoad registers no face image reader at
     * all.
     */
    private LQFaceImageReaderWrapper mReader = null;
    private LQAlbum mAlbum = null;

    /**
     * The page whose load last returned 0. pageDiff needs it for the layout and resources, and it
     * is reset to null both on a failed load and on release.
     */
    private LQAlbumPage mCurrentPage = null;

    private LQPanGestureDetector mPanGestureDetector;
    private LQTapGestureDetector mDoubleTapGestureDetector;
    private LQPinchGestureDetector mPinchGestureDetector;

    /**
     * Every placeholder and default image in this scene comes from here, always in ARGB_8888.
     */
    private static Bitmap createBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Preconditions: album and fonts must be non-null, because album.getPath() and fonts.length
     * are dereferenced directly. The font paths are copied into a new array, so later changes to
     * the caller's array do not reach LoadFonts. The detectors are created with this scene as
     * their listener.
     */
    public LQAlbumScene(LQAlbum album, LQFaceImageReader reader, String[] fonts, LQAlbumSceneListener listener) {
        super(album.getPath(), SceneType.Album);
        if (null != listener) {
            mListener = new WeakReference<>(listener);
        }
        if (null != reader) {
            mReader = new LQFaceImageReaderWrapper(reader);
        }
        mAlbum = album;
        mFontsPath = new String[fonts.length];
        System.arraycopy(fonts, 0, mFontsPath, 0, fonts.length);

        mPanGestureDetector = new LQPanGestureDetector(this);
        mDoubleTapGestureDetector = new LQTapGestureDetector(this);
        mPinchGestureDetector = new LQPinchGestureDetector(this);
    }

    /**
     * Frees the native context and zeroes mContext, so events already queued see 0 and only log
     * instead of using a freed context. Clearing mCurrentPage makes pageDiff report the scene as
     * released.
     */
    private void releaseAlbum() {
        ReleaseAlbum(mContext);
        mContext = 0;
        mCurrentPage = null;
    }

    /**
     * 获取某个文字挂件的字号。
     */
    public int getFontSize(final String widgetId) {
        // Returns -1 when there is no effect control, when the context is 0, or when the wait is
        // interrupted. Otherwise it returns whatever GetFontSize yields for the widget.
        LQEffectControl control = mControl.get();
        if (null == control) {
            Log.error(TAG, "getFontSize " + widgetId + " effect control nil");
            return -1;
        }
        // The latch lets this thread wait for the posted consumer. The final holder lets the
        // anonymous consumer write back a result, and it starts at -1 so that value survives if
        // the consumer finds no context.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicInteger atomic = new AtomicInteger(-1);
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                if (0 != mContext) {
                    int fontSize = GetFontSize(handle, mContext, widgetId);
                    Log.info(TAG, "getFontSize " + widgetId + " result " + fontSize);
                    atomic.set(fontSize);
                } else {
                    Log.error(TAG, "getFontSize " + widgetId + " invalid context");
                }
                latch.countDown();
            }
        });
        try {
            // Blocks until the consumer counts down, so if the posted event never runs, this call
            // does not return. On interruption the interrupt flag is restored and the value
            // currently held is returned.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return atomic.get();
    }

    @Override
    protected LQGestureDetector[] getGestureDetectors() {
        // The scene reacts to pan, tap and pinch, in that order, through the three detectors built
        // in the constructor.
        return new LQGestureDetector[]{mPanGestureDetector, mDoubleTapGestureDetector, mPinchGestureDetector};
    }

    /**
     * 文字的属性是否曾被用户编辑过
     */
    public boolean isEdited(final String widgetId) {
        // Defaults to false when there is no control, no context, or an interrupted wait. A false
        // result therefore does not by itself tell an unedited widget from a failed query.
        LQEffectControl control = mControl.get();
        if (null == control) {
            Log.error(TAG, "isEdited " + widgetId + " effect control nil");
            return false;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean ret = new AtomicBoolean(false);
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                if (0 != mContext) {
                    boolean isEdited = IsEdited(handle, mContext, widgetId);
                    Log.info(TAG, "isEdited " + widgetId + " result " + isEdited);
                    ret.set(isEdited);
                } else {
                    Log.error(TAG, "isEdited " + widgetId + " invalid context ");
                }
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.error(TAG, "isEdited exception " + e);
        }

        return ret.get();
    }

    /**
     * 加载页面数据。
     *
     * @param page   页信息LQAlbumPage
     * @param diff   DIFF的buffer
     * @param loadRes 是否加载资源
     */
    public LQPageError loadPage(final LQAlbumPage page, final byte[] diff, final boolean loadRes) {
        // page is dereferenced for logging before any check, so it must be non-null. The result
        // starts as LQPageError.Error and is replaced by the raw native code only when a context
        // exists; LQPageError.from then maps the integer back.
        LQEffectControl control = mControl.get();
        if (null == control) {
            Log.error(TAG, "loadPage " + page.getId() + " " + page.getName() + " effect control nil");
            return LQPageError.Error;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicInteger atomic = new AtomicInteger(LQPageError.Error.getValue());
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                if (0 != mContext) {
                    // loadRes is passed as the native init flag, and diff is handed over
                    // unchanged.
                    int result = LoadPage(handle, mContext, diff, page.getLayout(), page.getRes(), loadRes);
                    // Cleared before the result is checked, so a failed load never leaves the
                    // previous page current. Only a native return of 0 makes this page the current
                    // one.
                    mCurrentPage = null;
                    if (0 == result) {
                        mCurrentPage = page;
                    }
                    Log.info(TAG, "loadPage " + page.getId() + " " + page.getName() + " result " + result + " loadRes " + loadRes);
                    atomic.set(result);
                } else {
                    Log.error(TAG, "loadPage " + page.getId() + " " + page.getName() + " context invalid loadRes " + loadRes);
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return LQPageError.from(atomic.get());
    }

    @Override
    public void onAction(LQPanGestureDetector detector) {
        LQEffectControl control = mControl.get();
        if (null == control) {
            Log.error(TAG, "onAction pan effect control nil");
            return;
        }
        // Position and state are read now, in this callback, so the queued event uses these values
        // rather than whatever the detector holds when the event runs. Unlike the query methods,
        // this method does not wait for the event.
        final float x = detector.getX();
        final float y = detector.getY();
        final int state = detector.getState().getValue();
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                if (0 != mContext) {
                    Pan(handle, mContext, x, y, state);
                } else {
                    Log.error(TAG, "onAction pan invalid context");
                }
            }
        });
    }

    /**
     * Returns null when there is no control, no context, or no successfully loaded page, when the
     * native diff is 0, or when the wait is interrupted.
     */
    public LQWidgetDiff pageDiff() {
        LQEffectControl control = mControl.get();
        if (null == control) {
            Log.error(TAG, "pageDiff effect control nil");
            return null;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final LQWidgetDiff[] ret = new LQWidgetDiff[1];
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                if (null != mCurrentPage && 0 != mContext) {
                    // The native result is a long that is 0 when there is no diff. Any other value
                    // is wrapped together with the album id, the album version and the current
                    // page id.
                    long diff = PageDiff(handle, mContext, mCurrentPage.getLayout(), mCurrentPage.getRes());
                    if (0 != diff) {
                        ret[0] = new LQWidgetDiff(mAlbum.getId(), mAlbum.getVersion(), mCurrentPage.getId(), diff);
                    }
                    Log.info(TAG, "pageDiff " + mCurrentPage.getId() + " " + (null != ret[0]));
                } else {
                    Log.error(TAG, "pageDiff but released");
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.error(TAG, "pageDiff exception " + e);
            return null;
        }
        return ret[0];
    }

    /**
     * 获取当前页面渲染后的bitmap。
     *
     * @param size 指定生成size大小
     */
    public Bitmap rendererPage(final Size size) {
        // size must be non-null, because its width and height are read inside the posted event.
        // The result is null when there is no control or context, when the native renderer returns
        // null, or when the wait is interrupted.
        LQEffectControl control = mControl.get();
        if (null == control) {
            Log.error(TAG, "rendererPage effect control nil");
            return null;
        }

        final Bitmap[] bitmap = new Bitmap[1];
        bitmap[0] = null;
        final CountDownLatch latch = new CountDownLatch(1);
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                if (0 != mContext) {
                    final Bitmap rendered = RendererPage(handle, mContext, size.getWidth(), size.getHeight());
                    if (null == rendered) {
                        Log.error(TAG, "rendererPage error image nil");
                    }
                    bitmap[0] = rendered;
                } else {
                    Log.error(TAG, "rendererPage invalid context");
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        return bitmap[0];
    }

    /**
     * 获取某个挂件渲染后的bitmap。
     * @param size 指定生成size大小
     */
    public Bitmap rendererWidget(final String widgetId, final Size size) {
        // Same flow as rendererPage, but for one widget chosen by id. A null bitmap from the
        // native side is logged and returned as it is.
        LQEffectControl control = mControl.get();
        if (null == control) {
            Log.error(TAG, "rendererWidget " + widgetId + " effect control nil");
            return null;
        }

        final Bitmap[] bitmap = new Bitmap[1];
        bitmap[0] = null;
        final CountDownLatch latch = new CountDownLatch(1);
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                if (0 != mContext) {
                    final Bitmap rendered = RendererWidget(handle, mContext, widgetId, size.getWidth(), size.getHeight());
                    if (null == rendered) {
                        Log.error(TAG, "renderWidget " + widgetId + " error image nil");
                    }
                    bitmap[0] = rendered;
                } else {
                    Log.error(TAG, "renderWidget " + widgetId + " invalid context");
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        return bitmap[0];
    }

    @Override
    protected boolean sceneDidLoad(long handle) {
        // Refuses a second load while a context exists, so an existing context is never
        // overwritten without first being released.
        if (0 != mContext) {
            Log.error(TAG, "scene context already exists");
            return false;
        }
        mContext = CreateAlbum();
        if (0 == mContext) {
            Log.error(TAG, "scene failed to create native context");
            return false;
        }

        // Fonts are optional, and an empty list only produces a warning. A failed LoadFonts,
        // however, releases the new context and fails the load, leaving mContext at 0.
        if (null != mFontsPath && mFontsPath.length > 0) {
            boolean isLoad = LoadFonts(handle, mContext, mFontsPath);
            Log.info(TAG, "load fonts " + isLoad);
            if (!isLoad) {
                releaseAlbum();
                return false;
            }
        } else {
            Log.warn(TAG, "fonts empty");
        }

        if (null != mReader) {
            // A 16x16 placeholder with the full normalised crop rectangle, 0,0 to 1,1, is passed
            // along with the reader. As with fonts, a failure here releases the context and fails
            // the load.
            final Bitmap placeholder = createBitmap(16, 16);
            RectF cropRect = new RectF(0, 0, 1.0f, 1.0f);
            LQFaceImage image = new LQFaceImage(placeholder, cropRect);
            if (!SetFaceImageReader(handle, mContext, mReader, image)) {
                Log.error(TAG, "scene failed to set face image reader");
                releaseAlbum();
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean sceneDidUnload(long handle) {
        // Unload always reports success. Release runs only when a context exists, so a second
        // unload does not call ReleaseAlbum again.
        if (0 != mContext) {
            releaseAlbum();
        }
        return true;
    }

    /**
     * 设置文字的属性是否已被用户编辑过。
     *
     * @param widgetId id
     * @param isEdited 是否被编辑过
     */
    public boolean setEdited(final String widgetId, final boolean isEdited) {
        // Returns the native result, or false when there is no control or context or the wait is
        // interrupted.
        LQEffectControl control = mControl.get();
        if (null == control) {
            Log.error(TAG, "setEdited " + widgetId + " effect control nil");
            return false;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean ret = new AtomicBoolean(false);
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                if (0 != mContext) {
                    boolean result = SetEdited(handle, mContext, widgetId, isEdited);
                    Log.info(TAG, "setEdited " + widgetId + " result " + result);
                    ret.set(result);
                } else {
                    Log.error(TAG, "setEdited " + widgetId + " invalid context");
                }
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.error(TAG, "setEdited exception " + e);
        }
        return ret.get();
    }

    /**
     * 设置photo grid读取器LQPhotoGridReader。
     *
     * @param faceGridKeys 网格key列表
     * @param reader       Reader
     */
    public boolean setPhotoGrid(final String[] faceGridKeys, final LQPhotoGridReader reader) {
        // faceGridKeys and reader are passed to the native side unchanged. The result is false
        // when there is no control or context or the wait is interrupted.
        LQEffectControl control = mControl.get();
        if (null == control) {
            Log.error(TAG, "setPhotoGrid effect control nil");
            return false;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean ret = new AtomicBoolean(false);
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                if (0 != mContext) {
                    // The default resource is built inside the posted event. It holds a 16x16
                    // placeholder with the full crop rectangle and two empty strings, the same
                    // placeholder shape sceneDidLoad uses for the face image reader.
                    final Bitmap placeholder = createBitmap(16, 16);
                    RectF cropRect = new RectF(0, 0, 1.0f, 1.0f);
                    LQFaceImage image = new LQFaceImage(placeholder, cropRect);
                    LQPhotoGridRes defaultRes = new LQPhotoGridRes(image, "", "");
                    boolean result = SetPhotoGrid(handle, mContext, faceGridKeys, reader, defaultRes);
                    Log.info(TAG, "SetPhotoGrid " + result);
                    ret.set(result);
                } else {
                    Log.error(TAG, "SetPhotoGrid invalid context");
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.error(TAG, "SetPhotoGrid exception " + e);
        }
        return ret.get();
    }

    /**
     * 更新文字挂件的字号（手动调节字号）。
     *
     * @param widgetId 挂件id
     * @param fontSize 字号
     */
    public boolean updateFontSize(final String widgetId, final int fontSize) {
        // Returns the native result, or false when there is no control or context or the wait is
        // interrupted.
        LQEffectControl control = mControl.get();
        if (null == control) {
            Log.error(TAG, "updateFontSize " + widgetId + " effect control nil");
            return false;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean result = new AtomicBoolean(false);
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                if (0 != mContext) {
                    boolean isUpdate = UpdateFontSize(handle, mContext, widgetId, fontSize);
                    Log.info(TAG, "updateFontSize " + widgetId + " result " + isUpdate);
                    result.set(isUpdate);
                } else {
                    Log.error(TAG, "updateFontSize " + widgetId + " invalid context");
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return result.get();
    }

    /**
     * 更新某个照片挂件的图片
     * @param widgetId 挂件id
     * @param image 新的图片
     * @param cropId 新的图片的crop id
     * @param cropRect 截取矩形，归一化
     */
    public boolean updateImage(final String widgetId, final Bitmap image, final String cropId, final RectF cropRect) {
        LQEffectControl control = mControl.get();
        if (null == control) {
            Log.error(TAG, "updateImage " + widgetId + " effect control nil");
            return false;
        }
        // Size and crop are validated on the calling thread before anything is posted, so rejected
        // input never reaches the native side. The longer side is what counts: 2048x2048 passes,
        // while 2049x10 fails.
        if (MaxImageLength < Math.max(image.getWidth(), image.getHeight())) {
            Log.error(TAG, "updateImage " + widgetId + " image size too big");
            return false;
        }
        // Width and height must each be above 0 and at most 1. RectF(0.2, 0.1, 0.8, 0.6) has width
        // 0.6 and height 0.5 and passes, while RectF(0, 0, 1.2, 1) fails. left and top are not
        // range-checked here.
        if (cropRect.width() > 1.0f || cropRect.width() <= 0 ||
                cropRect.height() > 1.0f || cropRect.height() <= 0) {
            Log.error(TAG, "updateImage " + widgetId + " not normalization rect " + cropRect);
            return false;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean atomic = new AtomicBoolean(false);
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                if (0 != mContext) {
                    // The crop reaches the native side as left, top, width and height, together
                    // with the bitmap and its pixel size. cropId is passed in the newImageHash
                    // slot.
                    boolean result = UpdateImage(handle, mContext, widgetId, cropId, image, image.getWidth(), image.getHeight(),
                            cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                    Log.info(TAG, "updateImage " + widgetId + " result " + result);
                    atomic.set(result);
                } else {
                    Log.error(TAG, "updateImage " + widgetId + " invalid context");
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return atomic.get();
    }

    /**
     * 更新某个文字挂件的文字。
     * @param widgetId 挂件id
     * @param text 新的文字
     */
    public LQTextItem.LQTextError updateText(final String widgetId, final String text, final boolean force) {
        // Starts from LQTextError.Error and keeps it when there is no control or context or the
        // wait is interrupted. Otherwise the native code is mapped through LQTextError.from.
        LQEffectControl control = mControl.get();
        if (null == control) {
            Log.error(TAG, "updateText " + widgetId + " effect control nil");
            return LQTextItem.LQTextError.Error;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final LQTextItem.LQTextError[] ret = new LQTextItem.LQTextError[]{LQTextItem.LQTextError.Error};
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                if (0 != mContext) {
                    // force is passed as the native raster flag, which is why the log lines call
                    // it raster.
                    int errorCode = UpdateText(handle, mContext, widgetId, text, force);
                    Log.info(TAG, "updateText " + widgetId + " result " + errorCode + " raster " + force);
                    ret[0] = LQTextItem.LQTextError.from(errorCode);
                } else {
                    Log.error(TAG, "updateText " + widgetId + " invalid context raster " + force);
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return ret[0];
    }

    @Override
    public void onAction(LQPinchGestureDetector detector) {
        LQEffectControl control = mControl.get();
        if (null == control) {
            Log.error(TAG, "onAction pinch effect control nil");
            return;
        }
        // Both touch points, the scale and the state are captured before posting. As with pan, the
        // method returns without waiting for the event.
        final float x1 = detector.getX1();
        final float y1 = detector.getY1();
        final float x2 = detector.getX2();
        final float y2 = detector.getY2();
        final float scale = detector.getScale();
        final int state = detector.getState().getValue();
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                if (0 != mContext) {
                    Pinch(handle, mContext, x1, y1, x2, y2, scale, state);
                } else {
                    Log.error(TAG, "onAction pinch invalid context");
                }
            }
        });
    }

    /**
     * 更新某个照片挂件的图片（不带bitmap）
     * @param widgetId 挂件id
     * @param imgSize 图片大小
     * @param cropId 新的图片的crop id
     * @param cropRect 截取矩形，归一化
     */
    public boolean updateImage(final String widgetId, final Size imgSize, final String cropId, final RectF cropRect) {
        // Same checks and blocking flow as the bitmap overload, but only the source size is sent,
        // so no pixels go to the native side. Its logs use the name updateImage2.
        LQEffectControl control = mControl.get();
        if (null == control) {
            Log.error(TAG, "updateImage2 " + widgetId + " effect control nil");
            return false;
        }
        if (MaxImageLength < Math.max(imgSize.getWidth(), imgSize.getHeight())) {
            Log.error(TAG, "updateImage2 " + widgetId + " image size too big");
            return false;
        }
        if (cropRect.width() > 1.0f || cropRect.width() <= 0 ||
                cropRect.height() > 1.0f || cropRect.height() <= 0) {
            Log.error(TAG, "updateImage2 " + widgetId + " not normalization rect " + cropRect);
            return false;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean atomic = new AtomicBoolean(false);
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                if (0 != mContext) {
                    boolean result = UpdateImage2(handle, mContext, widgetId, cropId, imgSize.getWidth(), imgSize.getHeight(),
                            cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                    Log.info(TAG, "updateImage2 " + widgetId + " result " + result);
                    atomic.set(result);
                } else {
                    Log.error(TAG, "updateImage2 " + widgetId + " invalid context");
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return atomic.get();
    }

    @Override
    public void onAction(LQTapGestureDetector detector) {
        LQEffectControl control = mControl.get();
        if (null == control) {
            Log.error(TAG, "onAction tap effect control nil");
            return;
        }
        // Only the Double and Single tap types are handled; any other type just logs.
        final float x = detector.getX();
        final float y = detector.getY();
        final LQTapGestureDetector.Type type = detector.getType();
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                if (0 != mContext) {
                    if (LQTapGestureDetector.Type.Double == type) {
                        DoubleTap(handle, mContext, x, y);
                    } else if (LQTapGestureDetector.Type.Single == type) {
                        // SingleTap returns the id of the widget that was hit, or null. Only a
                        // non-null id is delivered, and it is posted to the main looper so the
                        // listener runs on the main thread rather than in the posted event.
                        final String widgetId = SingleTap(handle, mContext, x, y);
                        if (null != widgetId) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The listener may never have been set or may already have
                                    // been collected; in either case the tap is dropped.
                                    if (null != mListener) {
                                        LQAlbumSceneListener listener = mListener.get();
                                        if (null != listener) {
                                            listener.onItemClicked(widgetId);
                                        }
                                    }
                                }
                            });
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
     * Native bridge. Apart from CreateAlbum and ReleaseAlbum, each call takes the handle supplied
     * by postEvent or by the scene load and unload callbacks, together with the context from
     * CreateAlbum. All of these calls are made only from posted events or from sceneDidLoad and
     * sceneDidUnload.
     */
    private static native long CreateAlbum();
    private static native void ReleaseAlbum(long context);
    private static native long PageDiff(long handle, long context, String layout, String res);
    private static native int LoadPage(long handle, long context, byte[] diff, String layout, String res, boolean init);
    private static native boolean LoadFonts(long handle, long context, String[] fontPath);
    private static native boolean SetEdited(long handle, long context, String widgetId, boolean isEdited);
    private static native boolean IsEdited(long handle, long context, String widgetId);
    private static native boolean SetFaceImageReader(long handle, long context, LQFaceImageReader reader, LQFaceImage image);
    private static native boolean SetPhotoGrid(long handle, long context, String[] faceIds, LQPhotoGridReader reader, LQPhotoGridRes result);
    private static native Bitmap RendererPage(long handle, long context, int width, int height);
    private static native Bitmap RendererWidget(long handle, long context, String widgetId, int width, int height);
    private static native boolean UpdateFontSize(long handle, long context, String widgetId, int fontSize);
    private static native int GetFontSize(long handle, long context, String widgetId);
    private static native int UpdateText(long handle, long context, String widgetId, String text, boolean raster);
    private static native boolean UpdateImage(long handle, long context, String widgetId, String newImageHash, Bitmap bitmap, int imgSrcWidth, int imgSrcHeight, float cropX, float cropY, float cropW, float cropH);
    private static native String SingleTap(long handle, long context, float x, float y);
    private static native boolean UpdateImage2(long handle, long context, String widgetId, String newImageHash, int imgSrcWidth, int imgSrcHeight, float cropX, float cropY, float cropW, float cropH);
    private static native void DoubleTap(long handle, long context, float x, float y);
    private static native void Pan(long handle, long context, float x, float y, int state);
    private static native void Pinch(long handle, long context, float x1, float y1, float x2, float y2, float scale, int state);
}
