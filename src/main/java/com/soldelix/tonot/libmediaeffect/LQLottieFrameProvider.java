/*
 * Draws frames of a Lottie animation into caller-supplied bitmaps at a given progress. The
 * animation is parsed from an effect package's config bytes, and LQLottieImageAssetDelegate
 * supplies its images. One LottieDrawable and one Canvas are reused across calls. The drawable's
 * callback methods do nothing, so drawing happens only when getFrame is called.
 */
package com.soldelix.tonot.libmediaeffect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieResult;
import com.winom.olog.Logger2;

import java.io.ByteArrayInputStream;

public final class LQLottieFrameProvider implements Drawable.Callback {
	private static final String TAG = "LQLottieFrameProvider";

    private LottieDrawable mDrawable = new LottieDrawable();
    private Canvas mCanvas = new Canvas();

    public LQLottieFrameProvider(final LQEffectPackage srcPackage) {
        final byte[] config = srcPackage.getEffectConfig();
        // Parsed synchronously. On failure the composition is null and the error is logged; the
        // drawable stays without content and getFrameRate reports 0.
        final LottieResult<LottieComposition> result =
        		LottieCompositionFactory.fromJsonInputStreamSync(new ByteArrayInputStream(config), null);
        final LottieComposition composition = result.getValue();
        if (null != composition) {
        	mDrawable.setComposition(composition);
	        final LQLottieImageAssetDelegate delegate = new LQLottieImageAssetDelegate(srcPackage);
	        mDrawable.setImageAssetDelegate(delegate);
	        mDrawable.setCallback(this);
	        mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,
	        		Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        } else {
        	Logger2.error(TAG, "package get effect config error " + srcPackage.getPackagePath() + result.getException());
        }
    }

    public void getFrame(final Bitmap bitmap, final LQEffectParams.ScaleMode sm, final float progress) {
    	/* transparent white */
    	bitmap.eraseColor(0x00FFFFFF);

    	// The canvas is retargeted to each call's bitmap, so one canvas serves any bitmap size.
    	mCanvas.setBitmap(bitmap);

    	final float cw = mDrawable.getIntrinsicWidth();
    	final float ch = mDrawable.getIntrinsicHeight();
    	final float w = bitmap.getWidth();
    	final float h = bitmap.getHeight();

    	float scale;
    	switch (sm) {
    	case FitWidth:
    		scale = w / cw;
    		break;
    	case FitHeight:
    		scale = h / ch;
    		break;
    	// Picks the scale that fits the whole composition inside the bitmap. With a 720 x 1280
    	// bitmap and a 1080 x 1080 composition, 1280/720 ≈ 1.78 > 1.0, so scale = 720/1080 ≈
    	// 0.667, and the scaled height of 720 fits within 1280.
    	default:
    		if ((h / w) > (ch / cw)) { /* fit width */
    			scale = w / cw;
    		} else {
    			scale = h / ch;
    		}
    	}

    	mDrawable.setScale(scale);

    	mDrawable.setProgress(progress);

    	mDrawable.draw(mCanvas);

    	// The scale goes back to 1 after drawing, so each call starts from the unscaled drawable.
    	mDrawable.setScale(1.f);
    }

    public float getFrameRate() {
    	final LottieComposition composition = mDrawable.getComposition();
    	return null != composition ? composition.getFrameRate() : 0.f;
    }

	/**
	 * No invalidation or scheduling is acted on.
	 */
	@Override
	public void invalidateDrawable(Drawable who) {
		/* do nothing */
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		/* do nothing */
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		/* do nothing */
	}

}
