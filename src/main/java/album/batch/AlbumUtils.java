/*
 * Static helpers for album data: they build the album cache directory under the app cache
 * directory, read an edited ratio from the album database, look up cached paths in two data-center
 * stores, and load an album file. Both path lookups return null when no record matches or when its
 * SDK version is above 10. loadAlbum deletes a file that fails to load, so a later call finds
 * nothing at that path.
 */
package album.batch;

import android.text.TextUtils;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.libmediaeffect.album.LQAlbum;

import app.album.db.AlbumDatabaseManager;
import app.data.local.AlbumBackgroundInfo;
import app.data.local.AlbumLayoutInfo;
import app.util.AppProperties;

import java.io.File;

public class AlbumUtils {
    /**
     * @return 相册缓存路径
     */
    public static String getAlbumCacheDir() {
        // The result always ends with a separator, e.g. <cacheDir>/album/, so callers can append a
        // file name directly.
        StringBuilder dir = new StringBuilder();
        dir.append(AppProperties.getInstance().getContext().getCacheDir().getAbsolutePath());
        dir.append(File.separator);
        dir.append("album");
        dir.append(File.separator);
        return dir.toString();
    }

    public static float getImageQuality(String path) {
        return AlbumDatabaseManager.INSTANCE.getElementDao().getEditedRatioByOrder(path);
    }

    /**
     * 根据相册模板id和照片id获取缓存路径，sdk版本大于10时返回null
     */
    public static String getCachedPhotoPath(String templateResId, int photoId) {
        AlbumBackgroundInfo background = DataCenter.getScriptStore().findByIdAndVersion(templateResId, photoId);
        if (background == null) {
            return null;
        }
        // A version of exactly 10 still returns the stored path; only values above 10 give null.
        if (background.getSdkVersion() > 10) {
            return null;
        }
        return background.getUnPath();
    }

    /**
     * 根据相册模板id和照片id获取缓存路径，sdk版本大于10时返回null
     */
    public static String getCachedFacePath(String templateResId, int photoId) {
        AlbumLayoutInfo layout = DataCenter.getSettingStore().findByIdAndVersion(templateResId, photoId);
        if (layout == null) {
            return null;
        }
        if (layout.getSdkVersion() > 10) {
            return null;
        }
        return layout.getUnPath();
    }

    public static LQAlbum loadAlbum(String albumCachePath) {
        // A null or empty path returns null without touching the file system.
        if (TextUtils.isEmpty(albumCachePath)) {
            return null;
        }
        LQAlbum album = LQAlbum.load(albumCachePath);
        if (album == null) {
            // A path that does not load is removed so the broken cache is not read again; null is
            // still returned.
            IoUtils.deleteFile(albumCachePath);
        }
        return album;
    }
}
