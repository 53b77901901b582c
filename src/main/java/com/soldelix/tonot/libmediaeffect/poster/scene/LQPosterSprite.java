/*
 * Exposes per-widget editing for a loaded poster. Each editing method wraps a native call in a
 * PosterEvent and runs it through the owning scene's syncEvent, blocking until the event thread
 * has executed it and then returning the result captured in a holder. The scene and the listener
 * are held weakly; once the scene is gone, these methods log, take the error path and return their
 * default of false, null or LQTextError.Error. The layout path captured at construction is reused
 * for Diff.
 */
package com.soldelix.tonot.libmediaeffect.poster.scene;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Size;

import com.soldelix.tonot.libmediaeffect.poster.diff.LQPosterDiff;
import com.soldelix.tonot.libmediaeffect.widgets.LQTextItem;
import com.winom.olog.Logger2;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * poster sprite, use to control poster render
 */
public final class LQPosterSprite {
    private final static String TAG = "LQAlbumPageSprite";

    /**
     * Reserved widget id that setImage rejects.
     */
    private final static String BackgroundID = "background";
    /**
     * Held weakly, so the sprite does not keep its scene alive; every operation goes through this
     * reference.
     */
    private WeakReference<LQPosterScene> mScene;
    private String mAbsLayoutPath;

    /**
     * Held weakly, so the caller must keep its own strong reference to the listener, or tap
     * callbacks stop once it is collected.
     */
    private WeakReference<LQPosterSpriteListener> mListener;

    public interface LQPosterSpriteListener {
        void onWidgetClicked(String widgetID);
    }

    public LQPosterSprite(LQPosterScene scene, String absLayoutPath, LQPosterSpriteListener listener) {
        mScene = new WeakReference<>(scene);
        mAbsLayoutPath = absLayoutPath;
        mListener = new WeakReference<>(listener);
    }

    /**
     * create bitmap with default bitmap config
     * @param width width
     * @param height height
     * @return bitmap
     */
    public static Bitmap createBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns true to reject, using the same limits as LQPosterResReader. For example, 3000x100
     * fails on size, and RectF(0.2,0.2,0.2,0.9) fails because its width, right minus left, is 0.
     */
    private boolean faceImageIsInvalid(int width, int height, RectF faceRect) {
        if(LQPosterScene.MaxImageLength < Math.max(width, height)) {
            Logger2.error(TAG, "faceImageIsInvalid image size too big " + width + " " + height);
            return true;
        }
        if(faceRect.width() > 1.0f || faceRect.width() <= 0.0f
                || faceRect.height() > 1.0f || faceRect.height() <= 0.0f) {
            Logger2.error(TAG, "faceImageIsInvalid not normalization rect " + faceRect);
            return true;
        }
        return false;
    }

    /**
     * Falls back to event.error() when the scene has been collected, which matches the scene's own
     * failure path, so callers see the default result.
     */
    private void syncEvent(LQPosterScene.PosterEvent event) {
        LQPosterScene scene = mScene.get();
        if(null != scene) {
            scene.syncEvent(event);
        } else {
            Logger2.error(TAG, "syncEvent scene null");
            event.error();
        }
    }

    /**
     * gen diff
     * @return diff
     */
    public LQPosterDiff diff() {
        // The holder stays null when Diff returns 0 or when error() runs instead of run.
        final LQPosterDiff[] diffs = {null};
        syncEvent(new LQPosterScene.PosterEvent() {
            @Override
            public void error() {
                Logger2.error(TAG, "diff error");
            }

            @Override
            public void run(long eventEnv, long sceneContext) {
                // Uses the layout path fixed at construction, which is the same path that
                // loadPoster passed to LoadPoster.
                long diffContext = Diff(eventEnv, sceneContext, mAbsLayoutPath);
                if (0 != diffContext) {
                    diffs[0] = new LQPosterDiff(diffContext);
                    Logger2.error(TAG, "diff suc");
                } else {
                    Logger2.error(TAG, "diff failed");
                }
            }
        });
        return diffs[0];
    }

    /**
     * The constructor always sets mListener, so a null result normally means the listener has been
     * collected.
     */
    LQPosterSpriteListener getListener() {
        return null == mListener ? null : mListener.get();
    }

    public boolean resetWidget(final String widgetID) {
        final AtomicBoolean ret = new AtomicBoolean(false);
        syncEvent(new LQPosterScene.PosterEvent() {
            @Override
            public void error() {
                Logger2.error(TAG, "resetWidget error " + widgetID);
            }

            @Override
            public void run(long eventEnv, long sceneContext) {
                ret.set(ResetWidget(eventEnv, sceneContext, widgetID));
                Logger2.info(TAG, "resetWidget widget " + widgetID + " result " + ret.get());
            }
        });
        return ret.get();
    }

    /**
     * set image to a widget
     * @param widgetID widget id, poster page layout id, not background
     * @param bitmap bitmap
     * @param bitmapResId mark bitmap res id
     * @param faceRect face rect in normalization bitmap
     * @return return true if success
     */
    public boolean setImage(final String widgetID, final Bitmap bitmap,
                            final String bitmapResId, final RectF faceRect) {
        // Validation runs on the calling thread before anything is posted, so rejected input never
        // reaches native code or blocks on the event thread.
        if(BackgroundID.compareTo(widgetID) == 0) {
            Logger2.error(TAG, "setImage can not set page background using setBackground");
            return false;
        } else if(null == bitmap || faceImageIsInvalid(bitmap.getWidth(), bitmap.getHeight(), faceRect)) {
            Logger2.error(TAG, "setImage to widget " + widgetID + " invalid face image");
            return false;
        }
        final AtomicBoolean ret = new AtomicBoolean(false);
        syncEvent(new LQPosterScene.PosterEvent() {
            @Override
            public void error() {
                Logger2.error(TAG, "setImage error");
            }

            @Override
            public void run(long eventEnv, long sceneContext) {
                // The face rect is passed as left, top, width and height; for example,
                // RectF(0.25,0.1,0.75,0.6) becomes 0.25, 0.1, 0.5, 0.5.
                ret.set(SetImage(eventEnv, sceneContext, widgetID,
                        bitmap, bitmapResId,
                        faceRect.left, faceRect.top, faceRect.width(), faceRect.height()));
                Logger2.info(TAG, "setImage " + widgetID + " result " + ret.get());
            }
        });
        return ret.get();
    }

    /**
     * set widget srta
     * @param widgetID widget id
     * @param x scale x
     * @param y scale y
     * @param rotation rotation
     * @param tx translation x
     * @param ty translation y
     * @param anchorX anchor x
     * @param anchorY anchor y
     * @return true if set success
     */
    public boolean setSRTA(final String widgetID,
                           final float x, final float y, final float rotation,
                           final float tx, final float ty, final float anchorX, final float anchorY) {
        // Applies scale, rotation, translation and anchor in that order, each as a separate native
        // call. All four run even when an earlier one fails, and the result is true only if all
        // four succeed.
        final AtomicBoolean ret = new AtomicBoolean(false);
        syncEvent(new LQPosterScene.PosterEvent() {
            @Override
            public void error() {
                Logger2.error(TAG, "setSRTA " + widgetID + " failed");
            }

            @Override
            public void run(long eventEnv, long sceneContext) {
                boolean scale = SetScale(eventEnv, sceneContext, widgetID, x, y);
                Logger2.info(TAG, "setSRTA scale " + widgetID + " result " + scale);

                // Rotation is always passed a center of (0, 0).
                boolean rotation1 = SetRotation(eventEnv, sceneContext, widgetID, 0, 0, rotation);
                Logger2.info(TAG, "setSRTA rotation " + widgetID + " result " + rotation1);

                boolean transform = SetTransform(eventEnv, sceneContext, widgetID, tx, ty);
                Logger2.info(TAG, "setSRTA transform " + widgetID + " result " + transform);

                boolean anchor = SetAnchor(eventEnv, sceneContext, widgetID,  anchorX, anchorY);
                Logger2.info(TAG, "setSRTA anchor " + widgetID + " result " + anchor);

                ret.set(scale && rotation1 && transform && anchor);
            }
        });
        return ret.get();
    }

    /**
     * set text to a widget
     * @param widgetID widget id
     * @param text text
     * @param layoutOpt raster flag
     * @return return LQTextError Success if success
     */
    public LQTextItem.LQTextError setText(final String widgetID, final String text, final boolean layoutOpt) {
        // Defaults to Error, which is returned unchanged when error() runs instead of run.
        final LQTextItem.LQTextError[] error = {LQTextItem.LQTextError.Error};
        syncEvent(new LQPosterScene.PosterEvent() {
            @Override
            public void error() {
                Logger2.error(TAG, "setText " + widgetID + " failed " + layoutOpt);
            }

            @Override
            public void run(long eventEnv, long sceneContext) {
                int ret = SetText(eventEnv, sceneContext, widgetID, text, layoutOpt);
                Logger2.info(TAG, "setText " + widgetID + " result " + ret + " raster " + layoutOpt);
                // Maps the native int code onto LQTextItem.LQTextError.
                error[0] = LQTextItem.LQTextError.from(ret);
            }
        });
        return error[0];
    }

    /**
     * set widget visible
     * @param widgetID widget id
     * @param visible true if set visible
     * @return true if success
     */
    public boolean setVisible(final String widgetID, final boolean visible) {
        final AtomicBoolean ret = new AtomicBoolean(false);
        syncEvent(new LQPosterScene.PosterEvent() {
            @Override
            public void error() {
                Logger2.error(TAG, "setVisible error " + widgetID + " visible " + visible);
            }

            @Override
            public void run(long eventEnv, long sceneContext) {
                ret.set(SetVisible(eventEnv, sceneContext, widgetID, visible));
                Logger2.info(TAG, "setVisible widget " + widgetID + " result " + ret.get());
            }
        });
        return ret.get();
    }

    /**
     * snapshot poster
     * @param size snapshot size
     * @return snapshot bitmap
     */
    public Bitmap snapshot(final Size size) {
        // Passes a null widget id to Snapshot to capture the whole poster, whereas widgetSnapshot
        // passes a specific id.
        final Bitmap[] bitmaps = {null};
        syncEvent(new LQPosterScene.PosterEvent() {
            @Override
            public void error() {
                Logger2.error(TAG, "snapshot error");
            }

            @Override
            public void run(long eventEnv, long sceneContext) {
                bitmaps[0] = Snapshot(eventEnv, sceneContext, null, size.getWidth(), size.getHeight());
                Logger2.info(TAG, "snapshot  result " + (null != bitmaps[0]));
            }
        });
        return bitmaps[0];
    }

    /**
     * snapshot a widget
     * @param widgetID not null
     * @param size snapshot size
     * @return snapshot bitmap
     */
    public Bitmap widgetSnapshot(final String widgetID, final Size size) {
        final Bitmap[] bitmaps = {null};
        syncEvent(new LQPosterScene.PosterEvent() {
            @Override
            public void error() {
                Logger2.error(TAG, "widgetSnapshot error");
            }

            @Override
            public void run(long eventEnv, long sceneContext) {
                // The width and height are read from size on the event thread inside run, not on
                // the calling thread.
                bitmaps[0] = Snapshot(eventEnv, sceneContext, widgetID, size.getWidth(), size.getHeight());
                Logger2.info(TAG, "widgetSnapshot " + widgetID + " result " + (null != bitmaps[0]));
            }
        });
        return bitmaps[0];
    }

    private native boolean SetImage(long eventEnv, long context,
                                    String widgetId, Bitmap bitmap, String bitmapResId,
                                    float x, float y, float width, float height);
    private native boolean SetScale(long eventEnv, long context, String widgetId, float x, float y);
    private native boolean SetRotation(long eventEnv, long context,
                                       String widgetId, float centerX, float centerY, float rotation);
    private native boolean SetTransform(long eventEnv, long context, String widgetId, float x, float y);
    private native boolean SetAnchor(long eventEnv, long context, String widgetId, float x, float y);
    private native int SetText(long eventEnv, long context, String widgetId, String text, boolean layoutText);
    private native boolean SetVisible(long eventEnv, long context, String widgetId, boolean visible);
    private native boolean ResetWidget(long eventEnv, long context, String widgetId);
    private static native Bitmap Snapshot(long eventEnv, long context, String widgetId, int width, int height);
    /**
     * Returns a native diff handle that diff() wraps in an LQPosterDiff, or 0 on failure.
     */
    private native long Diff(long eventEnv, long context, String layoutPath);

}
