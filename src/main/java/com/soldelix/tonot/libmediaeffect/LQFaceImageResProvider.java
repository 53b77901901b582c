/*
 * Holds a list of face image records, each a file path plus a face rectangle, and decodes the
 * selected image on request, correcting for the rotation that LQBitmapUtils reads from the file.
 * getFaceImageRes returns a new record carrying the decoded Bitmap. getFaceImageResJNI also forces
 * ARGB_8888 and copies the pixels into a direct ByteBuffer, with the rectangle as plain float
 * fields. Both wrap the index over the list, reject a rectangle with no area and return null on
 * any failure.
 */
package com.soldelix.tonot.libmediaeffect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;

import com.soldelix.tonot.libmediaeffect.utils.LQBitmapUtils;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Logger2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

@NBSInstrumented
final class LQFaceImageResProvider {
	private static final String TAG = "LQFaceImageResProvider";

	/**
	 * Records stored in the list come from the two-argument constructor and carry no image;
	 * records returned by getFaceImageRes carry the decoded Bitmap.
	 */
	static final class LQFaceImageRes {
		final String mAbsPath;
		final RectF mFaceRect;
		final Bitmap mFaceImage;

		LQFaceImageRes(final String absPath, final RectF faceRect) {
			mAbsPath = absPath;
			mFaceRect = faceRect;
			mFaceImage = null;
		}

		LQFaceImageRes(final String absPath, final RectF faceRect, final Bitmap faceImage) {
			mAbsPath = absPath;
			mFaceRect = faceRect;
			mFaceImage = faceImage;
		}
	}

	/**
	 * Flat fields for a native reader; before filling, the rectangle is 0,0 with size 1 x 1 and
	 * there is no image.
	 */
	static final class LQFaceImageResJNI {
		float mFaceX = 0;
		float mFaceY = 0;
		float mFaceWidth = 1;
		float mFaceHeight = 1;

		/**
		 * Pixel size of mFaceImage, which holds 4 bytes per pixel.
		 */
		int	mFaceImageWidth = 0;
		int	mFaceImageHeight = 0;
		ByteBuffer mFaceImage = null;
	}

	/**
	 * Null until setFaceImageRes is called; a null list and an empty list are both treated as
	 * having no records.
	 */
	private ArrayList<LQFaceImageRes> mFaceImageRes = null;

	/**
	 * Draws the source through a filtering paint onto a new bitmap of the same size; the source is
	 * not modified and the caller receives the new bitmap.
	 */
	private Bitmap convertToRGBA8888(Bitmap bitmap) {
		/* Convert the image to ARGB_8888 format */
		Bitmap converted = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(converted);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG
				| Paint.ANTI_ALIAS_FLAG);

		/* Set the background as transparent */
		canvas.drawColor(Color.TRANSPARENT);

		/* Render *image* on *converted* */
		canvas.drawBitmap(bitmap, 0, 0, paint);

		return converted;
	}

	LQFaceImageResProvider() {
	}

	public LQFaceImageRes getFaceImageRes(int index) {
		if (null == mFaceImageRes || mFaceImageRes.isEmpty()) {
			// A null list is logged with length -1.
			Logger2.errorf(TAG, "invalid face image index %d length %d", index, null == mFaceImageRes ? -1 : mFaceImageRes.size());
			return null;
		}

		// A non-negative index wraps: index 5 with 3 records selects record 2.
		index = index % mFaceImageRes.size();
		final LQFaceImageRes faceImageRes = mFaceImageRes.get(index);
		if (0.f >= faceImageRes.mFaceRect.width() ||
				0.f >= faceImageRes.mFaceRect.height()) {
			Logger2.error(TAG, "invalid face rect " + faceImageRes.mFaceRect);
			return null;
		}

		/* decode face image */
		final int degree = LQBitmapUtils.readImageDegree(faceImageRes.mAbsPath);
		Bitmap originalFaceImage;
		if (0 != degree) {
			Bitmap faceImage = NBSBitmapFactoryInstrumentation.decodeFile(faceImageRes.mAbsPath);
			if (null != faceImage) {
				originalFaceImage = LQBitmapUtils.rotateImage(faceImage, degree);
				// Only the rotated copy is returned, so the unrotated decode is recycled at once.
				faceImage.recycle();

				Logger2.info(TAG, "rotate face image " + faceImageRes.mAbsPath + " angle " + degree);
			} else {
				originalFaceImage = null;
			}
		} else {
			originalFaceImage = NBSBitmapFactoryInstrumentation.decodeFile(faceImageRes.mAbsPath);
		}

		if (null == originalFaceImage) {
			Logger2.error(TAG, "failed to decode face image " + faceImageRes.mAbsPath);
			return null;
		}

		// The stored record stays image-free; the caller owns the new record's Bitmap.
		return new LQFaceImageRes(faceImageRes.mAbsPath, faceImageRes.mFaceRect, originalFaceImage);
	}

	public int getFaceImageResCount() {
		// Zero for both a null list and an empty one.
		return null == mFaceImageRes ? 0 : mFaceImageRes.size();
	}

	public LQFaceImageResJNI getFaceImageResJNI(int index) {
		if (null == mFaceImageRes || mFaceImageRes.isEmpty()) {
			Logger2.errorf(TAG, "invalid face image index %d length %d", index, null == mFaceImageRes ? -1 : mFaceImageRes.size());
			return null;
		}

		index = index % mFaceImageRes.size();
		final LQFaceImageRes faceImageRes = mFaceImageRes.get(index);
		if (0.f >= faceImageRes.mFaceRect.width() ||
				0.f >= faceImageRes.mFaceRect.height()) {
			Logger2.error(TAG, "invalid face rect " + faceImageRes.mFaceRect);
			return null;
		}

		/* decode face image */
		final int degree = LQBitmapUtils.readImageDegree(faceImageRes.mAbsPath);
		Bitmap originalFaceImage;
		if (0 != degree) {
			Bitmap faceImage = NBSBitmapFactoryInstrumentation.decodeFile(faceImageRes.mAbsPath);
			if (null != faceImage) {
				originalFaceImage = LQBitmapUtils.rotateImage(faceImage, degree);
				faceImage.recycle();

				Logger2.info(TAG, "rotate face image " + faceImageRes.mAbsPath + " angle " + degree);
			} else {
				originalFaceImage = null;
			}
		} else {
			originalFaceImage = NBSBitmapFactoryInstrumentation.decodeFile(faceImageRes.mAbsPath);
		}

		if (null == originalFaceImage) {
			Logger2.error(TAG, "failed to decode face image " + faceImageRes.mAbsPath);
			return null;
		}

		/* check argb8888 */
		Bitmap.Config config = originalFaceImage.getConfig();
		// getConfig can return null for formats without a Config value; null and any non-ARGB_8888
		// config both lead to conversion.
		if (null == config || Bitmap.Config.ARGB_8888 != originalFaceImage.getConfig()) {
			Logger2.warn(TAG, "convert face image to argb8888");
			originalFaceImage = convertToRGBA8888(originalFaceImage);
		}

		config = originalFaceImage.getConfig();
		// Checked again after conversion, and null is returned if the format is still not
		// ARGB_8888.
		if (null == config || Bitmap.Config.ARGB_8888 != originalFaceImage.getConfig()) {
			Logger2.error(TAG, "convert face image to argb8888 failed");
			return null;
		}

		final LQFaceImageResJNI faceImageResJINI = new LQFaceImageResJNI();
		// Four bytes per pixel: a 100 x 200 image needs 100 * 200 * 4 = 80000 bytes.
		faceImageResJINI.mFaceImage = ByteBuffer.allocateDirect(originalFaceImage.getWidth() * originalFaceImage.getHeight() * 4);
		if (null == faceImageResJINI.mFaceImage) {
			Logger2.errorf(TAG, "failed to alloc memory for face image %d %d", originalFaceImage.getWidth(), originalFaceImage.getHeight());
			return null;
		}

		faceImageResJINI.mFaceImage.order(ByteOrder.nativeOrder());

		faceImageResJINI.mFaceImage.position(0);
		originalFaceImage.copyPixelsToBuffer(faceImageResJINI.mFaceImage);
		// The copy advances the position to the end, so it is reset to let the reader start at the
		// first pixel.
		faceImageResJINI.mFaceImage.position(0);

		faceImageResJINI.mFaceImageWidth = originalFaceImage.getWidth();
		faceImageResJINI.mFaceImageHeight = originalFaceImage.getHeight();
		// The rectangle is copied in the same units it is stored in, without scaling to the
		// decoded size.
		faceImageResJINI.mFaceX = faceImageRes.mFaceRect.left;
		faceImageResJINI.mFaceY = faceImageRes.mFaceRect.top;
		faceImageResJINI.mFaceWidth = faceImageRes.mFaceRect.width();
		faceImageResJINI.mFaceHeight = faceImageRes.mFaceRect.height();

		return faceImageResJINI;
	}

	public void setFaceImageRes(final ArrayList<LQFaceImageRes> faceImageRes) {
		// The list is kept by reference, so later changes the caller makes to it are seen here.
		mFaceImageRes = faceImageRes;
	}

}
