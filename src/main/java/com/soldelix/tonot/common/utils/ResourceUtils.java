package com.soldelix.tonot.common.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Colour adjustment of bitmaps: brightness and saturation as factors where 1 keeps the image as it is
 * (brightness 0.5 to 2, saturation 0 to 2). {@link #applyEffect} works on the calling thread;
 * {@link #applyEffectAsync} works on a background thread and hands the result to the listener.
 */
public class ResourceUtils {
    /** Receives the results of {@link #applyEffectAsync}; the result is null when the effect failed. */
    public interface BitmapAccessListener {
        void onBitmapAcceseResult(Bitmap orgInputBitmap, Bitmap effectedResultBitmap);
    }

    private volatile float brightness = 1f;
    private volatile float saturation = 1f;
    private volatile BitmapAccessListener listener;
    private ExecutorService executor;

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void setBitmapAccessListener(BitmapAccessListener listener) {
        this.listener = listener;
    }

    public Bitmap applyEffect(Bitmap source) {
        return applyEffect(source, false);
    }

    /**
     * A new bitmap with the current brightness and saturation applied, or null when {@code source} is null,
     * recycled or cannot be copied. {@code recycleSource} recycles the source afterwards.
     */
    public Bitmap applyEffect(Bitmap source, boolean recycleSource) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        Bitmap result;
        try {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            return null;
        }
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        ColorMatrix brightnessMatrix = new ColorMatrix();
        brightnessMatrix.setScale(brightness, brightness, brightness, 1f);
        matrix.postConcat(brightnessMatrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(source, 0f, 0f, paint);
        if (recycleSource) {
            source.recycle();
        }
        return result;
    }

    /** Applies the effect on a background thread; the listener gets the source and the result. */
    public synchronized void applyEffectAsync(final Bitmap source) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(() -> {
            Bitmap result = applyEffect(source, false);
            BitmapAccessListener current = listener;
            if (current != null) {
                current.onBitmapAcceseResult(source, result);
            }
        });
    }

    /** Stops the background work and drops the listener. */
    public synchronized void release() {
        listener = null;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
