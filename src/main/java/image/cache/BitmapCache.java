/*
 * An in-memory LRU cache of bitmaps keyed by string, capped at one eighth of the heap limit,
 * measured in kilobytes.
 */
package image.cache;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapCache {

    private LruCache<String, Bitmap> lruCache;

    public BitmapCache() {

        long maxMemory = Runtime.getRuntime().maxMemory();
        // For example, a 256 MB heap limit gives 262144 KB / 8 = 32768 KB; sizeOf must report
        // entries in the same unit.
        int maxSize = (int) (maxMemory / 1024) / 8;
        lruCache = new LruCache<String, Bitmap>(maxSize) {
            // Entry size in kilobytes
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
    }


    public void putBitmap(String key, Bitmap bitmap) {
        // An existing entry is kept and the new bitmap is dropped; the lookup also marks that key
        // as recently used.
        Bitmap bitmapFromCache = lruCache.get(key);
        if (bitmapFromCache == null) {
            lruCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmap(String key) {
        return lruCache.get(key);
    }
}
