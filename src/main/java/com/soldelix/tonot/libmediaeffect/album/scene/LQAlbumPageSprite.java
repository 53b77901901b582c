package com.soldelix.tonot.libmediaeffect.album.scene;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Size;

import com.soldelix.tonot.libmediaeffect.album.diff.LQAlbumPageDiff;
import com.soldelix.tonot.libmediaeffect.album.diff.LQAlbumPagePrimary;
import com.soldelix.tonot.libmediaeffect.widgets.LQTextItem;
import com.winom.olog.Logger2;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One page of an album scene. Each public operation is posted to the scene and blocks the calling
 * thread until it has run or failed. On failure it returns null, false or LQTextError.Error.
 */
public final class LQAlbumPageSprite {
	
	public interface LQAlbumPageSpriteListener {
		/**
		 * On widget clicked.
		 * @param widgetID ID of widget
		 */
		void onWidgetClicked(String widgetID);
	}

    private static final String TAG = "LQAlbumPageSprite";

    /**
     * Reserved widget ID for the page background. setImage and setImageID refuse it.
     */
    private static final String BackgroundID = "background";

    private WeakReference<LQAlbumScene> mAlbumScene = null;
	private WeakReference<LQAlbumPageSpriteListener> mListener = null;
	private String mAbsLayoutPath = null;
	private String mAbsResPath = null;
	private LQAlbumPagePrimary mPagePrimary = null;

	LQAlbumPageSprite(LQAlbumScene albumScene, String absLayoutPath, String absResPath, LQAlbumPagePrimary pagePrimary, LQAlbumPageSpriteListener listener) {
		// Held weakly so the sprite does not keep the scene alive. Once the scene is collected,
		// every operation goes straight to error().
		mAlbumScene = new WeakReference<LQAlbumScene>(albumScene);
		// Held weakly, so the caller must keep its own strong reference or the listener can
		// vanish.
		mListener = new WeakReference<LQAlbumPageSpriteListener>(listener);
		mAbsLayoutPath = absLayoutPath;
		mAbsResPath = absResPath;
		mPagePrimary = pagePrimary;
	}

    private static Bitmap createBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Shared precondition of setImage and setImageID, with the same bounds as
     * LQAlbumFaceImageReader. Only the rect's width and height are checked, each in (0, 1]. Its
     * position is not checked.
     */
    private boolean faceImageIsInvalid(int width, int height, RectF rect) {
        if (LQAlbumScene.MaxImageLength < Math.max(width, height)) {
            Logger2.e(TAG, "faceImageIsInvalid image size too big " + width + " " + height);
            return true;
        }

        if (rect.width() > 1.0f || rect.width() <= 0
            || rect.height() > 1.0f || rect.height() <= 0) {
            Logger2.e(TAG, "faceImageIsInvalid not normalization rect " + rect);
            return true;
        }

        return false;
    }

    /**
     * run receives the native scene and page handles. error replaces run when the event cannot be
     * delivered.
     */
    private interface PageEvent {
        void run(long sceneHandle, long pageHandle);
        void error();
    }

    /**
     * Blocks until the posted runnable calls run or error. error is also called directly when the
     * scene is gone, posting is refused or the wait is interrupted. After an interrupt the posted
     * runnable may still run later.
     */
    private void syncEvent(final PageEvent event) {
        LQAlbumScene scene = mAlbumScene.get();
        if (scene == null) {
            Logger2.e(TAG, "syncEvent albumScene released");
            event.error();
            return;
        }

        // Counted down once, after event.run or event.error has returned. So the caller reads
        // results only after the callback has finished writing them.
        final CountDownLatch latch = new CountDownLatch(1);
        LQAlbumScene.AlbumRunnable albumRunnable = new LQAlbumScene.AlbumRunnable() {
            @Override
            public void run(long sceneHandle, long pageHandle) {
                event.run(sceneHandle, pageHandle);
                latch.countDown();
            }

            @Override
            public void error() {
                Logger2.e(TAG, "syncEvent event error");
                event.error();
                latch.countDown();
            }
        };

        if (scene.postEvent(albumRunnable)) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
                Logger2.e(TAG, "syncEvent exception " + e.toString());
                event.error();
            }
        } else {
            Logger2.e(TAG, "syncEvent albumScene post event failed");
            event.error();
        }
    }

	/**
	 * Get the diff of the page
	 * @return page diff
	 */
	public LQAlbumPageDiff diff() {
		// A one-element array lets the callback hand its result back. It stays null on every
		// failure path.
		final LQAlbumPageDiff[] diff = { null };
		syncEvent(new PageEvent() {
			@Override
			public void run(long sceneHandle, long pageHandle) {
				String customData = mPagePrimary.encode();
				// With no encoded page data the native diff is skipped and null is returned.
				if (customData == null || customData.isEmpty()) {
					Logger2.e(TAG, "diff failed custom data empty " + mPagePrimary.getAlbumID()
							+ " " + mPagePrimary.getPageID() + " " + mPagePrimary.getPageUniqueID());
					return;
				}

				long handle = PageDiff(sceneHandle, pageHandle, mAbsLayoutPath, mAbsResPath, customData);
				// A zero handle means the native diff failed. A non-zero handle is wrapped with
				// the page primary.
				if (0 != handle)
					diff[0] = new LQAlbumPageDiff(mPagePrimary, handle);

				Logger2.i(TAG, "diff " + mPagePrimary.getAlbumID() + " " + mPagePrimary.getPageID()
						+ " " + mPagePrimary.getPageUniqueID() + " " + (diff[0] != null));
			}

			@Override
			public void error() {
				Logger2.e(TAG, "diff error" + mPagePrimary.getAlbumID() + " " + mPagePrimary.getPageID() + " " + mPagePrimary.getPageUniqueID());
			}
		});

		return diff[0];
	}

	WeakReference<LQAlbumPageSpriteListener> getListener() { return mListener; }

	/**
	 * Get a snapshot of the page
	 * @param size target size for the snapshot
	 * @return bitmap snapshot or null if error occur
	 */
	public Bitmap pageSnapshot(final Size size) {
		final Bitmap[] bitmap = { null };
		syncEvent(new PageEvent() {
			@Override
			public void run(long sceneHandle, long pageHandle) {
				// A null widget ID snapshots the whole page rather than one widget.
				bitmap[0] = WidgetSnapshot(sceneHandle, pageHandle, null, size.getWidth(), size.getHeight());
				if (bitmap[0] == null)
					Logger2.e(TAG, "pageSnapshot image null size " + size);
			}

			@Override
			public void error() {
				Logger2.e(TAG, "pageSnapshot error size " + size);
			}
		});

		return bitmap[0];
	}

	/**
	 * Reset widget
	 * @param widgetID widget ID
	 * @return true if the specific widget reset successfully and false if error occur
	 */
	public boolean resetWidget(final String widgetID) {
		// Starts false, so every failure path returns false.
		final AtomicBoolean result = new AtomicBoolean(false);
		syncEvent(new PageEvent() {
			@Override
			public void run(long sceneHandle, long pageHandle) {
				boolean res = ResetWidget(sceneHandle, pageHandle, widgetID);
				Logger2.i(TAG, "setImageID " + widgetID + " result " + res);
				result.set(res);
			}

			@Override
			public void error() {
				Logger2.e(TAG, "resetWidget " + widgetID + " failed");
			}
		});

		return result.get();
	}

	/**
	 * Set the image to the specific widget
	 * @param widgetID     ID of the widget
	 * @param image        source image
	 * @param resID        ID of the image resource
	 * @param normalRect   the specific normalized rect from the image
	 * @return true if the image set to widget successfully and false if error occur
	 */
	public boolean setImage(final String widgetID, final Bitmap image, final String resID, final RectF normalRect) {
		// widgetID must not be null, because compareTo would throw NullPointerException.
		if (BackgroundID.compareTo(widgetID) == 0) {
            Logger2.e(TAG, "setImage can not set page background using setBackground");
            return false;
        }

        // Checked on the calling thread before posting, so an invalid image never reaches the
        // native call.
        if (image == null || faceImageIsInvalid(image.getWidth(), image.getHeight(), normalRect)) {
            Logger2.e(TAG, "setImage to widget " + widgetID + " invalid face image");
            return false;
        }

        final AtomicBoolean result = new AtomicBoolean(false);
		syncEvent(new PageEvent() {
			@Override
			public void run(long sceneHandle, long pageHandle) {
				// The rect is passed as left, top, width, height, not as right and bottom.
				boolean res = UpdateImage(sceneHandle, pageHandle, widgetID, resID, image, image.getWidth(), image.getHeight(),
						normalRect.left, normalRect.top, normalRect.width(), normalRect.height());
				Logger2.i(TAG, "setImage " + widgetID + " " + resID + " result " + res);
				result.set(res);
			}

			@Override
			public void error() {
				Logger2.e(TAG, "setImage " + widgetID + " failed");
			}
		});

		return result.get();
	}

	/**
	 * Sets an image resource ID with its size to a specific widget
	 * @param widgetID     ID of the widget
	 * @param imageSize    size for the source image
	 * @param resID        ID of the image resource
	 * @param normalRect   the specific normalized rect from the image
	 * @return true if the image has been set to widget successfully
	 *         and false if error occur
	 */
	public boolean setImageID(final String widgetID, final Size imageSize, final String resID, final RectF normalRect) {
        if (BackgroundID.compareTo(widgetID) == 0) {
            Logger2.e(TAG, "setImageID can not set page background using setBackground");
            return false;
        }

        // imageSize must not be null. Only its dimensions are checked, since no pixels are sent.
        if (faceImageIsInvalid(imageSize.getWidth(), imageSize.getHeight(), normalRect)) {
            Logger2.e(TAG, "setImageID to widget " + widgetID + " invalid size");
            return false;
        }

        final AtomicBoolean result = new AtomicBoolean(false);
		syncEvent(new PageEvent() {
			@Override
			public void run(long sceneHandle, long pageHandle) {
				boolean res = UpdateImageID(sceneHandle, pageHandle, widgetID, resID, imageSize.getWidth(), imageSize.getHeight(),
						normalRect.left, normalRect.top, normalRect.width(), normalRect.height());
				Logger2.i(TAG, "setImageID " + widgetID + " " + resID + " result " + res);
				result.set(res);
			}

			@Override
			public void error() {
				Logger2.e(TAG, "setImageID " + widgetID + " failed");
			}
		});

		return result.get();
	}

	/**
	 * Sets the specific widget transform strategy by scale, rotation, translation and anchor
	 * @param widgetID     ID of the widget
	 * @param scaleX	   scale in x axis
	 * @param scaleY 	   scale in y axis
	 * @param rotationZ    rotation in z axis
	 * @param translationX  translation in x axis
	 * @param translationY translation in y axis
	 * @param anchorX      anchor point x in horizontal
	 * @param anchorY      anchor point y in vertical
	 * @return true if the transform strategy has been set and false if error occur
	 */
	public boolean setSRTA(final String widgetID, final float scaleX, final float scaleY,
			final float rotationZ, final float translationX, final float translationY, final float anchorX, final float anchorY) {
		final AtomicBoolean result = new AtomicBoolean(false);
		syncEvent(new PageEvent() {
			@Override
			public void run(long sceneHandle, long pageHandle) {
				// All four calls run in the same event, and a failed call does not stop the later
				// ones. The result is true only if every call succeeded.
				boolean scaleRes = SetScale(sceneHandle, pageHandle, widgetID, scaleX, scaleY);
				Logger2.i(TAG, "setSRTA scale " + widgetID + " result " + scaleRes);

				// Rotation is applied only about the z axis, with x and y fixed at 0.
				boolean rotationRes = SetRotation(sceneHandle, pageHandle, widgetID, 0.f, 0.f, rotationZ);
				Logger2.i(TAG, "setSRTA rotation " + widgetID + " result " + rotationRes);

				boolean translationRes = SetTransform(sceneHandle, pageHandle, widgetID, translationX, translationY);
				Logger2.i(TAG, "setSRTA transform " + widgetID + " result " + translationRes);

				boolean anchorRes = SetAnchor(sceneHandle, pageHandle, widgetID, anchorX, anchorY);
				Logger2.i(TAG, "setSRTA anchor " + widgetID + " result " + anchorRes);

				result.set(scaleRes && rotationRes && translationRes && anchorRes);
			}

			@Override
			public void error() {
				Logger2.e(TAG, "setSRTA " + widgetID + " failed");
			}
		});

		return result.get();
	}

	/**
	 * Sets the given text to a specific widget.
	 * @param widgetID  ID of the widget
	 * @param text      text to be displayed on the specified widget
	 * @param raster    set true if you want to raster the text to a bitmap
	 * @return the text error code of the operation
	 */
	public LQTextItem.LQTextError setText(final String widgetID, final String text, final boolean raster) {
		// Starts as Error, which is returned on every failure path. A delivered call maps the
		// native int code through LQTextError.from.
		final LQTextItem.LQTextError[] result = { LQTextItem.LQTextError.Error };
		syncEvent(new PageEvent() {
			@Override
			public void run(long sceneHandle, long pageHandle) {
				int res = UpdateText(sceneHandle, pageHandle, widgetID, text, raster);
				Logger2.i(TAG, "setText " + widgetID + " result " + res + " raster " + raster);
				result[0] = LQTextItem.LQTextError.from(res);
			}

			@Override
			public void error() {
                Logger2.e(TAG, "setText " + widgetID + " failed " + raster);
			}
		});

		return result[0];
	}

	/**
	 * Set the widget visible status
	 * @param widgetID ID of the widget
	 * @param visible  true to make the widget shows and false to make the widget invisible
	 * @return true if the operation has been done and false if error occur
	 */
	public boolean setVisible(final String widgetID, final boolean visible) {
		final AtomicBoolean result = new AtomicBoolean(false);
		syncEvent(new PageEvent() {
			@Override
			public void run(long sceneHandle, long pageHandle) {
				boolean res = SetVisible(sceneHandle, pageHandle, widgetID, visible);
				Logger2.i(TAG, "setVisible " + widgetID + " result " + res);
				result.set(res);
			}

			@Override
			public void error() {
				Logger2.e(TAG, "setVisible " + widgetID + " failed");
			}
		});

		return result.get();
	}

	/**
	 * Get a snapshot of the widget
	 * @param widgetID ID of the widget
	 * @param size     target size for the snapshot
	 * @return the snapshot or null if error occur
	 */
	public Bitmap widgetSnapshot(final String widgetID, final Size size) {
		final Bitmap[] bitmap = { null };
		syncEvent(new PageEvent() {
			@Override
			public void run(long sceneHandle, long pageHandle) {
				bitmap[0] = WidgetSnapshot(sceneHandle, pageHandle, widgetID, size.getWidth(), size.getHeight());
				if (bitmap[0] == null)
					Logger2.e(TAG, "widgetSnapshot image null widget id " + widgetID + " size " + size);
			}

			@Override
			public void error() {
				Logger2.e(TAG, "widgetSnapshot error widget id " + widgetID + " size " + size);
			}
		});

		return bitmap[0];
	}

	/**
	 * These native calls are made only inside posted events, using the handles the scene passes to
	 * run.
	 */
	private static native Bitmap WidgetSnapshot(long sceneHandle, long pageHandle, String widgetId, int width, int height);
	private native long PageDiff(long sceneHandle, long pageHandle, String absLayoutPath, String absResPath, String customData);
	private native boolean ResetWidget(long sceneHandle, long pageHandle, String widgetName);
	private native int UpdateText(long sceneHandle, long pageHandle, String widgetName, String text, boolean toBitmap);
	private native boolean UpdateImage(long sceneHandle, long pageHandle, String widgetName, String resID, Bitmap image,
									   int imageWidth, int imageHeight, float left, float top, float width, float height);
	private native boolean UpdateImageID(long sceneHandle, long pageHandle,
										 String widgetName, String resID, int imageWidth, int imageHeight, float left, float top,
										 float width, float height);
    private native boolean SetVisible(long sceneHandle, long pageHandle, String widget, boolean visible);
    private native boolean SetScale(long sceneHandle, long pageHandle, String widget, float rx, float ry);
    private native boolean SetRotation(long sceneHandle, long pageHandle, String widget, float rx, float ry, float rz);
    private native boolean SetTransform(long sceneHandle, long pageHandle, String widget, float x, float y);
    private native boolean SetAnchor(long sceneHandle, long pageHandle, String widget, float x, float y);
}
