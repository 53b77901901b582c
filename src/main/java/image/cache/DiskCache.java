/*
 * Opens a 50 MB disk LRU cache in a folder under the external cache dir when external storage is
 * mounted, otherwise under the internal cache dir. diskCache stays null when usable space is not
 * above 50 MB or opening fails, so users must check it before use.
 */
package image.cache;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

public class DiskCache {

    public DiskLruCache diskCache;

    private long maxSize = 50 * 1024 * 1024;
    private String dirName = "effect_image_cache";

    public DiskCache(Context context) {
        File dir = resolveCacheDir(context);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        long availableSpace = availableSpace(dir);
        if (availableSpace > maxSize) {
            try {

                // App version 1 and one value per entry; changing the version makes DiskLruCache
                // discard existing entries.
                diskCache = DiskLruCache.open(dir, 1, 1, maxSize);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private File resolveCacheDir(Context context) {
        String rootDir = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED) ?
                context.getExternalCacheDir().getPath() : context.getCacheDir().getPath();
        return new File(rootDir + File.separator + dirName);
    }

    private long availableSpace(File dir) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return dir.getUsableSpace();
        }
        StatFs stats = new StatFs(dir.getPath());
        // Cast to long before multiplying so the byte count of a large volume does not overflow
        // int.
        return stats.getBlockSize() * (long) stats.getAvailableBlocks();
    }
}
