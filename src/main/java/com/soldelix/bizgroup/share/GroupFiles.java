/*
 * Builds per-user cover image paths, renders and saves face-cropped covers, and lists device
 * images and videos from MediaStore while excluding the app's Memory output. filterUnusedFiles
 * chains that listing with the paths already stored by PhotoDao and InvalidPhotoDao, so it returns
 * only media that neither table records. saveCover gets its bitmap from PhotoThumbnails and its
 * destination from getCoverPath.
 */
package com.soldelix.bizgroup.share;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.util.AppProperties;
import app.imageutil.BitmapUtils;

import com.soldelix.bizgroup.storage.InvalidPhotoDao;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.libgroup.model.FaceGroupItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.IoUtils;
import com.sensetime.faceapi.model.FaceInfo;
import com.winom.olog.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 封装枚举媒体文件及生成封面文件的逻辑。
 */
public class GroupFiles {
    public static String getCoverPath(int orientation, String md5) {
        // The path depends on the current uid, so covers are kept per user. The covers folder is
        // created on demand, and the mkdirs result is not checked.
        final String userId = DataCenter.getInstance().getCurrentUid();
        String userDir = IoUtils.getUserDir(AppProperties.getInstance().getContext(), userId);
        File coversDir = new File(userDir, "covers");
        if (!coversDir.exists()) {
            coversDir.mkdirs();
        }
        // Example: orientation 3 and md5 "ab12" give "cover_3_ab12.jpg"; the same pair always maps
        // to the same file name.
        String coverName = String.format(Locale.ENGLISH, "cover_%d_%s.jpg", orientation, md5);
        File coverFile = new File(coversDir, coverName);
        return coverFile.getAbsolutePath();
    }

    public static String saveCover(PhotoInfo info, int index, FaceInfo faceInfo, int faceIndex) {
        if (info == null) {
            return null;
        }
        // The bitmap is cropped to the face rect. faceIndex is passed on unchanged, and for video
        // entries createThumbnail uses it as a frame time.
        Bitmap bitmap = PhotoThumbnails.createThumbnail(info, faceInfo == null ? null : faceInfo.faceRect, faceIndex);
        if (!BitmapUtils.isValidBitmap(bitmap)) {
            Logger2.warn("GroupFileUtils", "check bitmap invalid");
            return null;
        }
        // index fills the orientation slot of the file name, so covers of one photo differ only by
        // this number.
        String coverPath = getCoverPath(index, info.getMd5());
        boolean ok = com.soldelix.tonot.common.utils.BitmapUtil.saveAsJpeg(bitmap, new File(coverPath));
        // A reported write failure returns null, so callers never get a path whose save failed.
        if (!ok) {
            return null;
        }
        return coverPath;
    }

    /**
     * 过滤掉已在库表中记录的文件。
     */
    public static List<FaceGroupItem> filterUnusedFiles(List<String> files, PhotoDao photoDao, InvalidPhotoDao invalidDao) {
        long begin = System.currentTimeMillis();
        List<FaceGroupItem> groupItems = queryMediaFiles();
        Logger2.info("GroupFileUtils", "Get File cost: " + (System.currentTimeMillis() - begin) + " size: " + groupItems.size());
        begin = System.currentTimeMillis();
        Set<String> fileSet = photoDao.getAllPaths();
        Logger2.info("GroupFileUtils", "Get AllPath cost: " + (System.currentTimeMillis() - begin) + " size: " + fileSet.size());
        begin = System.currentTimeMillis();
        // The invalid paths are added into the set returned by getAllPaths, so one lookup set
        // covers both tables.
        fileSet.addAll(invalidDao.loadAllPaths());
        Logger2.info("GroupFileUtils", "Get AllPath invalid cost: " + (System.currentTimeMillis() - begin) + " size: " + fileSet.size());
        begin = System.currentTimeMillis();
        // Removal goes through the iterator, which avoids ConcurrentModificationException while
        // walking the same list.
        Iterator<FaceGroupItem> iterator = groupItems.iterator();
        while (iterator.hasNext()) {
            FaceGroupItem groupItem = iterator.next();
            // String.valueOf turns a null path into the text "null", so such items stay unless
            // that literal is stored.
            if (fileSet.contains(String.valueOf(groupItem.getPath()))) {
                iterator.remove();
            }
        }
        Logger2.info("GroupFileUtils", "remove Path cost: " + (System.currentTimeMillis() - begin) + " size: " + groupItems.size());
        return groupItems;
    }

    public static List<FaceGroupItem> queryMediaFiles() {
        Context context = AppProperties.getInstance().getContext();
        List<FaceGroupItem> albumList = new ArrayList<>();

        // Android Q 及以上额外查询 DATE_TAKEN
        String[] projection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MIME_TYPE,
                        MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATE_TAKEN,
                        MediaStore.Files.FileColumns.DATE_MODIFIED,
                        MediaStore.Files.FileColumns.DATE_ADDED} :
                new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MIME_TYPE,
                        MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.DATE_ADDED};
        String selection = String.format(Locale.ENGLISH, "(%s = ? OR %s = ?) AND %s > 0 ",
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.SIZE);
        String[] selectionArgs = new String[]{
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
        };
        String sortOrder = String.format(Locale.ENGLISH, "%s DESC", MediaStore.Files.FileColumns.DATE_MODIFIED);
        // The trailing separator limits the exclusion to the Memory folder and its subfolders; a
        // sibling such as DCIM/Memories is not excluded.
        String memoryDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                + File.separator + "Memory" + File.separator;
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                projection, selection, selectionArgs, sortOrder)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    // 跳过 Memory 文件夹及 MemoryExport 下的文件
                    if (TextUtils.isEmpty(path) || (!path.startsWith(memoryDir) && !path.contains("MemoryExport"))) {
                        // Reads the current cursor row, whose columns depend on which SDK branch
                        // of the projection was used.
                        FaceGroupItem item = FaceGroupItem.fromMediaStoreCursor(cursor);
                        albumList.add(item);
                    }
                } while (cursor.moveToNext());
            }
        }
        // Items come newest-modified first; a null cursor gives an empty list.
        return albumList;
    }
}
