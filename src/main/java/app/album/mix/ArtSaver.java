/*
 * Stores generated art images and makes them visible to the gallery and group data. saveAll walks
 * each source photo's list of extras and, for each extra with a file path, calls saveArt. saveArt
 * records an ArtInfo in the account cache, adds the file to the media store and ensures a
 * PhotoInfo row exists by md5. It also copies the source's group relations, and the new items are
 * then added to the gallery together. Helpers build time-based file names and write a JPEG with
 * EXIF time data.
 */
package app.album.mix;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.gallery.GalleryPhotoManager;
import com.soldelix.bizteacher.ui.gallery.item.ExtraData;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.winom.olog.Log;
import app.camera.capture.ImageSaver;
import app.cache.art.ArtInfo;
import app.fentevia.GroupDataManager;
import app.data.base.BaseDao;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The art saver saves arts into database.
 */
public class ArtSaver {

    /**
     * Builds file name for given time and type.
     *
     * @param type the file type.
     * @param time the time.
     * @return local file name.
     */
    public static String buildFileName(int type, long time) {
        // The type number is placed in the pattern, so it ends up after the millisecond field
        // following an underscore.
        return DateUtils2.formatTime(time, "yyyyMMdd_HHmmssSSS_" + type);
    }

    /**
     * Inserts photo info if need.
     *
     * @param item art info.
     * @return inserted or found photo info.
     */
    public static PhotoInfo insertPhotoInfo(ArtInfo item) {
        // Returns the existing row when one already has this md5, so calling this twice for one
        // file inserts once.
        PhotoDao dao = GroupDataManager.getInstance().getGroupDao();
        PhotoInfo photo = dao.findByMd5(item.getMd5());
        if (photo != null) {
            return photo;
        }
        Log.info("ArtSaver", "Insert photo info for: " + item.getMd5());
        photo = new PhotoInfo();
        photo.setMd5(item.getMd5());
        photo.setPath(item.getPath());
        // Only the first two slots, width and height, are read back.
        int[] sizes = new int[]{0, 0, 0};
        MediaUtils.getImageSize(photo.getPath(), sizes);
        photo.setWidth(sizes[0]);
        photo.setHeight(sizes[1]);
        // A zero crop size makes ArtMatcher.computeFaceRect fall back to the full width and height
        // for this photo.
        photo.setCropWidth(0);
        photo.setCropHeight(0);
        photo.setTime(item.getTime());
        photo.setFaceCount(0);
        photo.setSize(FileUtils.getFileSize(photo.getPath()));
        photo.setState(0);
        photo.setType(0);
        photo.setDuration(0);
        photo.setCreateTime(System.currentTimeMillis());
        // A failed insert returns null, so callers must accept a saved art whose photo info is
        // null.
        try {
            dao.insertEntity(photo);
        } catch (Exception e) {
            Log.error("ArtSaver", "Weird, photo info exists: " + item.getMd5());
            return null;
        }
        return photo;
    }

    /**
     * Produces the EXIF "yyyy:MM:dd HH:mm:ss" layout in the device's time zone. Each call makes
     * its own formatter, so no formatter instance is shared between threads.
     */
    private static String formatExifTime(long time) {
        DateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        format.setTimeZone(TimeZone.getDefault());
        return format.format(time);
    }

    /**
     * Resets orientation to 0, sets DateTime from the given time and puts the current time in ms
     * into ImageDescription. Any failure is logged and not thrown.
     */
    public static void writeExif(File file, long time) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute("Orientation", String.valueOf(0));
            exif.setAttribute("DateTime", formatExifTime(time));
            exif.setAttribute("ImageDescription", System.currentTimeMillis() + "");
            exif.saveAttributes();
        } catch (Exception e) {
            Log.exception("ArtSaver", "Failed to write EXIF data", e);
        }
    }

    private static void addRelations(ArtInfo item, Set<Integer> groups) {
        if (groups != null) {
            for (Integer group : groups) {
                // Group ids of 2 or lower are skipped, and an id with no stored group info is
                // skipped as well.
                if (group <= 2) {
                    continue;
                }
                GroupInfo info = GroupDataManager.getInstance()
                        .getFeatureHelper().getByGroupId(group);
                if (info != null) {
                    // The final flag is true only for groups whose type is 1.
                    GroupDataManager.getInstance().getTaskHelper()
                            .saveRelation(item.getMd5(), 0, -1, group,
                                    info.getType() == 1);
                }
            }
        }
    }

    /**
     * The extra's summary is used as the art file's path, and its md5 is computed from that file.
     * The order and level values from the extra are stored in the result's width and height fields
     * as they are.
     */
    private static GalleryPhotoItem saveArt(ExtraData extra,
                             GalleryPhotoItem source, String srcMd5) {
        Log.infoFormat("ArtSaver", "Saving art %s from %s", extra.summary, source.path);
        BaseDao dao = DataCenter.getAccountStorage().getGroupCache();
        ArtInfo item = new ArtInfo();
        item.setPath(extra.summary);
        item.setMd5(FileUtils.getFileMd5(item.getPath()));
        item.setSourcePath(source.path);
        item.setArtSources(extra.tags);
        item.setGenePath(source.originPath);
        item.setSourceMd5(srcMd5);
        item.setType(extra.kind);
        item.setTime(System.currentTimeMillis());
        // The art row is saved before the media store entry and the photo info, so a later failure
        // still leaves the cache entry.
        dao.saveEntity(item);
        ImageSaver.insertIntoMediaStore(item.getPath());
        PhotoInfo photo = insertPhotoInfo(item);
        GalleryPhotoItem result = new GalleryPhotoItem();
        result.path = item.getPath();
        result.originPath = source.originPath;
        result.size = FileUtils.getFileSize(result.path);
        result.timeMillis = item.getTime();
        result.video = false;
        result.sortKey = item.getType();
        result.width = extra.order;
        result.height = extra.level;
        result.photoInfo = photo;
        result.extraData = source.extraData;
        addRelations(item, source.getGroupSets());
        return result;
    }

    /**
     * Returns copies of sources that have no extras plus every newly saved art, while only the new
     * arts are added to the gallery. A null or empty map gives an empty list.
     */
    public static List<GalleryPhotoItem> saveAll(Map<GalleryPhotoItem,
                                    List<ExtraData>> srcMap) {
        if (srcMap == null || srcMap.size() <= 0) {
            return new ArrayList<>();
        }
        List<GalleryPhotoItem> results = new ArrayList<>();
        List<GalleryPhotoItem> groupItems = new ArrayList<>();
        for (Map.Entry<GalleryPhotoItem, List<ExtraData>> entry : srcMap.entrySet()) {
            GalleryPhotoItem source = entry.getKey();
            Log.debug("ArtSaver", "--> save() source = " + source);
            String srcPath = source.path;
            List<ExtraData> data = entry.getValue();
            // A source with no extras is returned as a basic copy; the empty inner loop then adds
            // nothing for it.
            if (data.isEmpty()) {
                results.add(source.copyBasicInfo());
            }
            String md5;
            // The md5 comes from the stored photo info first, then from hashing the file, and is
            // empty when there is no path.
            PhotoInfo info = source.photoInfo;
            if (info != null) {
                md5 = info.getMd5();
            } else if (!TextUtils.isEmpty(srcPath)) {
                md5 = FileUtils.getFileMd5(srcPath);
            } else {
                md5 = "";
            }
            if (TextUtils.isEmpty(md5) && TextUtils.isEmpty(srcPath)) {
                Log.warn("ArtSaver", "Weird, no path and md5 of source");
                continue;
            }
            for (ExtraData extra : data) {
                // Extras with no summary have no art file and are skipped.
                if (TextUtils.isEmpty(extra.summary)) {
                    continue;
                }
                GalleryPhotoItem item = saveArt(extra, source, md5);
                groupItems.add(item);
                results.add(item);
            }
        }
        // Add the saved arts to the gallery.
        GalleryPhotoManager.getInstance().addPhotos(groupItems);
        return results;
    }

    public static boolean saveBitmap(Bitmap bitmap, File file, String srcPath, long time) {
        boolean result = BitmapUtil.saveAsJpeg(bitmap, file);
        // EXIF data is written only after the JPEG save succeeds.
        if (result) {
            writeExif(file, time);
        }
        return result;
    }
}
