/*
 * Drives a native picture-mounting context: sceneDidLoad creates it, sceneDidUnload releases it,
 * and mContext holds its handle, with 0 meaning none. The public operations load fonts, set a
 * frame, set a picture or take a snapshot. Native calls that need the context run inside
 * syncEvent, which posts work to the effect control and blocks the caller until that work has run.
 * Results come back from the posted callback through a one-element array or an AtomicBoolean, so a
 * failure path leaves null or false.
 */
package com.soldelix.tonot.libmediaeffect.pictureMounter.scene;

import android.graphics.Bitmap;

import androidx.core.util.Consumer;

import com.soldelix.tonot.libmediaeffect.LQEffectControl;
import com.soldelix.tonot.libmediaeffect.LQEffectScene;
import com.soldelix.tonot.libmediaeffect.fonts.LQFont;
import com.soldelix.tonot.libmediaeffect.pictureMounter.LQMountBitmap;
import com.soldelix.tonot.libmediaeffect.pictureMounter.LQPictureMounter;
import com.winom.olog.Logger2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LQPictureMounterScene extends LQEffectScene {
    public static final int MaxImageLength = 2048;
    private static final String TAG = "LQPictureMounterScene";
    /**
     * Set by sceneDidLoad and cleared by sceneDidUnload. Posted events read it so they can skip
     * work once the context is released.
     */
    private long mContext = 0;
    private LQPictureMounter.SceneEnv mSceneEnv;
    private LQPictureMounterFontReader mFontReader;

    /**
     * run receives the control's event handle and the current native context; error is called
     * instead when the work cannot run.
     */
    private interface MounterEvent {
        void error();

        void run(long event, long context);
    }

    private native long CreateMounter();

    private native void ReleaseMounter(long context);

    private static native Bitmap Snapshot(long event, long context, String id, int w, int h);

    private native boolean UpdateFrame(long event, long context, String path, String layout, String pictureId, String frameId);

    private native boolean UpdatePicture(long event, long context, String pictureId, Bitmap bitmap);

    private native boolean LoadFont(String absPath);

    /**
     * Returns a mutable ARGB_8888 bitmap of the requested size.
     */
    public static Bitmap createBitmap(int w, int h) {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    private void syncEvent(final MounterEvent event) {
        // If the control reference has been cleared, the event fails at once without anything
        // being posted.
        LQEffectControl control = this.mControl.get();
        if (control == null) {
            Logger2.error(TAG, "sync event control released");
            event.error();
            return;
        }
        // The latch lets the calling thread wait until the posted callback has finished, whichever
        // branch that callback takes.
        final CountDownLatch latch = new CountDownLatch(1);
        control.postEvent(new Consumer<Long>() {
            @Override
            public void accept(Long handle) {
                // The context may have been released between posting and running, so it is checked
                // here, at execution time.
                if (0 != LQPictureMounterScene.this.mContext) {
                    event.run(handle.longValue(), LQPictureMounterScene.this.mContext);
                } else {
                    Logger2.error(LQPictureMounterScene.TAG, "syncEvent context released");
                    event.error();
                }
                // Counted down after either branch so the waiting caller resumes.
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
            Logger2.error(TAG, "syncEvent exception " + e.toString());
            event.error();
        }
    }

    public LQPictureMounterScene(LQPictureMounter mounter, LQPictureMounterFontReader fontReader) {
        super(mounter.getPath(), SceneType.PictureMounter);
        this.mSceneEnv = mounter.getSceneEnv();
        this.mFontReader = fontReader;
    }

    public LQPictureMounter.SceneEnv getSceneEnv() {
        return this.mSceneEnv;
    }

    @Override
    protected boolean sceneDidLoad(long handle) {
        // A second load without an unload is refused, so the existing native context is not
        // replaced.
        if (0 != this.mContext) {
            Logger2.error(TAG, "scene context already exists");
            return false;
        }
        this.mContext = CreateMounter();
        if (0 != this.mContext) {
            return true;
        }
        Logger2.error(TAG, "scene failed to create native context");
        return false;
    }

    @Override
    protected boolean sceneDidUnload(long handle) {
        // With no context this just returns true, so repeated unloads are harmless.
        if (0 != this.mContext) {
            ReleaseMounter(this.mContext);
            this.mContext = 0;
        }
        return true;
    }

    public Bitmap snapshot(final LQPictureMounter mounter, final int width, final int height) {
        // A one-element array is used because the anonymous class can only capture effectively
        // final locals; it stays null when the event fails.
        final Bitmap[] bitmaps = new Bitmap[]{null};
        syncEvent(new MounterEvent() {
            @Override
            public void run(long event, long context) {
                // The frame ID, not the picture ID, names what is snapshotted.
                bitmaps[0] = LQPictureMounterScene.Snapshot(event, context, mounter.getFrameID(), width, height);
                if (bitmaps[0] == null) {
                    Logger2.error(LQPictureMounterScene.TAG, "snapshot image null id " + mounter.getFrameID() + " width " + width + " height " + height);
                }
            }

            @Override
            public void error() {
                Logger2.error(LQPictureMounterScene.TAG, "snapshot error width " + width + " height " + height);
            }
        });
        return bitmaps[0];
    }

    public boolean updateFrame(final LQPictureMounter mounter) {
        // Every font is loaded before the frame is posted. The first empty path or failed load
        // returns false, and then no frame update is sent.
        for (LQFont font : mounter.getFonts()) {
            String fontPath = this.mFontReader.getAbsFontPath(font);
            if (fontPath.isEmpty()) {
                Logger2.error(TAG, "updateFrame font path empty " + font.getId() + " " + font.getVersion());
                return false;
            } else if (!LoadFont(fontPath)) {
                Logger2.error(TAG, "loadPage failed to load fonts path " + fontPath);
                return false;
            }
        }
        // Starts false, so the error path and a failed native call both report failure.
        final AtomicBoolean result = new AtomicBoolean(false);
        syncEvent(new MounterEvent() {
            @Override
            public void run(long event, long context) {
                result.set(LQPictureMounterScene.this.UpdateFrame(event, context, mounter.getPath(), mounter.getLayout(), mounter.getPictureID(), mounter.getFrameID()));
                Logger2.info(LQPictureMounterScene.TAG, "updateFrame result " + result.get());
            }

            @Override
            public void error() {
                Logger2.error(LQPictureMounterScene.TAG, "updateFrame failed " + mounter.getSceneVersion());
            }
        });
        return result.get();
    }

    public boolean updatePicture(final LQPictureMounter requestMounter, final String absPath) {
        final AtomicBoolean result = new AtomicBoolean(false);
        syncEvent(new MounterEvent() {
            @Override
            public void run(long event, long context) {
                // Decoding happens inside the posted event, so the caller's wait includes decode
                // time. The bitmap is recycled right after the native call.
                LQMountBitmap bitmap = LQMountBitmap.decode(absPath);
                if (bitmap != null) {
                    result.set(LQPictureMounterScene.this.UpdatePicture(event, context, requestMounter.getPictureID(), bitmap.getBitmap()));
                    bitmap.recycle();
                    Logger2.info(LQPictureMounterScene.TAG, "updatePicture result " + result.get());
                    return;
                }
                Logger2.error(LQPictureMounterScene.TAG, "updatePicture failed to decode bitmap at " + absPath);
            }

            @Override
            public void error() {
                Logger2.error(LQPictureMounterScene.TAG, "updatePicture error " + requestMounter.getPictureID());
            }
        });
        return result.get();
    }
}
