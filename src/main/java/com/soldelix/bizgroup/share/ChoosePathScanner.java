/*
 * Queries MediaStore for non-empty images and videos, newest first, and collapses the rows into
 * one ChoosePathItem per parent folder, built from the most recently modified file seen there.
 * Both public methods repeat this query and then start a background media scan of the found
 * folders. listDcimPaths keeps only DCIM entries. getChoosePaths also adds the trial-account
 * sample folder, picks the folders to show from the selection saved in the config DAO, sorts the
 * full list and can write the shown list back to that DAO.
 */
package com.soldelix.bizgroup.share;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.soldelix.bizgroup.StringRes;
import com.soldelix.bizgroup.model.ChoosePathItem;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.tools.PinyinUtils;

import app.data.local.AccountInfo;
import app.util.AppProperties;
import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 封装枚举相册文件夹（路径）逻辑。
 */
public class ChoosePathScanner {

    /**
     * 枚举有照片的文件夹，仅返回 DCIM 下的路径
     */
    public static List<ChoosePathItem> listDcimPaths() {
        String[] projection = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.SIZE};
        // Expands to "(media_type = ? OR media_type = ?) AND _size > 0", so zero-byte files are
        // excluded; the two placeholders are bound to the image and video type codes below.
        String selection = String.format(Locale.ENGLISH, "(%s = ? OR %s = ?) AND %s > 0",
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.SIZE);
        String[] selectionArgs = new String[]{
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
        };
        ContentResolver contentResolver = AppProperties.getInstance().getContext().getContentResolver();
        List<ChoosePathItem> allItems = new ArrayList<>();
        List<ChoosePathItem> dcimPathFileList = new ArrayList<>();
        Set<String> allDirSet = new HashSet<>();

        // The DATE_MODIFIED DESC order matters: with the de-duplication below, each folder is
        // represented by its newest file and allItems ends up newest-folder-first. A null cursor
        // leaves every list empty, and try-with-resources closes the cursor.
        try (Cursor cursor = contentResolver.query(MediaStore.Files.getContentUri("external"), projection,
                selection, selectionArgs, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String pathName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    if (!TextUtils.isEmpty(pathName)) {
                        // Example: "/storage/emulated/0/DCIM/Camera/IMG_1.jpg" gives path
                        // "/storage/emulated/0/DCIM/Camera" and albumName "Camera"; a value with
                        // no slash is used as both path and name.
                        int dirIndex = pathName.lastIndexOf("/");
                        String path = dirIndex < 0 ? pathName : pathName.substring(0, dirIndex);
                        int nameIndex = path.lastIndexOf("/");
                        String albumName = nameIndex < 0 ? path : path.substring(nameIndex + 1);
                        // allDirSet keeps only the first row per folder, so older files in the
                        // same folder are skipped.
                        if (!allDirSet.contains(path)) {
                            ChoosePathItem item = new ChoosePathItem(albumName, path, pathName);
                            allItems.add(item);
                            allDirSet.add(path);
                        }
                    }
                } while (cursor.moveToNext());
            }
        }

        // 触发媒体库扫描
        ThreadManager.getInstance().execute(() -> {
            Context ctx = AppProperties.getInstance().getContext();
            MediaScannerConnection.scanFile(ctx, allDirSet.toArray(new String[0]), null, null);
        });

        String dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        for (ChoosePathItem item : allItems) {
            // A substring test on getPathName(), so any item whose value includes the DCIM
            // absolute path is kept; the result keeps the newest-first order of allItems and is
            // not sorted.
            if (item.getPathName().contains(dcimDir)) {
                dcimPathFileList.add(item);
            }
        }
        return dcimPathFileList;
    }

    /**
     * 枚举有照片的文件夹，返回全部文件夹及需要展示的文件夹
     * @param isSelectOnly 是否将需要展示的文件夹写入配置
     */
    public static Pair<List<ChoosePathItem>, List<ChoosePathItem>> getChoosePaths(boolean isSelectOnly) {
        String[] projection = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.SIZE};
        String selection = String.format(Locale.ENGLISH, "(%s = ? OR %s = ?) AND %s > 0",
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.SIZE);
        String[] selectionArgs = new String[]{
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
        };
        ContentResolver contentResolver = AppProperties.getInstance().getContext().getContentResolver();
        List<ChoosePathItem> allItems = new ArrayList<>();
        List<ChoosePathItem> shownItems = new ArrayList<>();
        // Loaded before the query. These saved entries decide which scanned folders are shown, but
        // a saved folder that does not appear in this scan is left out of the result.
        List<ChoosePathItem> allSelectItems = StorageManager.getInstance().getConfigDao().getChoosePaths();
        Set<String> allDirSet = new HashSet<>();

        try (Cursor cursor = contentResolver.query(MediaStore.Files.getContentUri("external"), projection,
                selection, selectionArgs, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String pathName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    if (!TextUtils.isEmpty(pathName)) {
                        int dirIndex = pathName.lastIndexOf("/");
                        String path = dirIndex < 0 ? pathName : pathName.substring(0, dirIndex);
                        int nameIndex = path.lastIndexOf("/");
                        String albumName = nameIndex < 0 ? path : path.substring(nameIndex + 1);
                        if (!allDirSet.contains(path)) {
                            ChoosePathItem item = new ChoosePathItem(albumName, path, pathName);
                            allItems.add(item);
                            allDirSet.add(path);
                        }
                    }
                } while (cursor.moveToNext());
            }
        }

        // 触发媒体库扫描
        ThreadManager.getInstance().execute(() -> {
            Context ctx = AppProperties.getInstance().getContext();
            // Covers only the queried folders; the sample folder added below is not in allDirSet.
            MediaScannerConnection.scanFile(ctx, allDirSet.toArray(new String[0]), null, null);
        });

        // 若为体验账号，单独添加样本相册路径
        AccountInfo accountInfo = DataCenter.getInstance().getAccount();
        // getOntrial() equal to 1 marks the trial case; a null account skips the sample entry
        // entirely.
        if (accountInfo != null && accountInfo.getOntrial() == 1) {
            Downloadable downloadable = SampleDownloads.getSampleDownloadable();
            String albumName = AppUtils.getString2(StringRes.sampleAlbumName);
            // The sample folder is the downloadable's unzip directory plus the localized album
            // name, and it is added only if that folder exists on disk.
            String path = new File(downloadable.getUnZipPath(), albumName).getAbsolutePath();
            if (new File(path).exists()) {
                boolean isContain = false;
                // Compares the folder path with each scanned item's getPathName(), so a sample
                // folder already returned by the query is not added twice.
                for (ChoosePathItem item : allItems) {
                    if (TextUtils.equals(path, item.getPathName())) {
                        isContain = true;
                        break;
                    }
                }
                if (!isContain) {
                    // The third argument is a fixed image file inside the sample folder. The item
                    // is appended after the scanned ones, so it sits last until sorting.
                    ChoosePathItem item = new ChoosePathItem(albumName, path,
                            new File(path, "E9C0ADFC-D079-47C8-A41D-D024892F3649_org.jpg").getAbsolutePath());
                    allItems.add(item);
                }
            }
        }

        // Config key 4 selects the mode. When it was never stored, false gives the default
        // DCIM-plus-saved mode.
        boolean isUserSelect = StorageManager.getInstance().getConfigDao().getBoolean(4, false);
        if (isUserSelect) {
            // 自己选择文件夹模式，按用户选择为准
            for (ChoosePathItem allItem : allItems) {
                for (ChoosePathItem selectItem : allSelectItems) {
                    if (TextUtils.equals(allItem.getPathName(), selectItem.getPathName())) {
                        shownItems.add(allItem);
                        break;
                    }
                }
            }
        } else {
            // The sample folder lies under DCIM/SampleOfMemory according to SampleDownloads, so in
            // this mode it passes the DCIM check.
            String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            // 默认模式，展示dcim及用户已选的文件夹
            for (ChoosePathItem allItem : allItems) {
                // In this mode, scanned folders are shown if their path contains the DCIM directory
                // or they match a saved entry.
                if (allItem.getPathName().contains(dcim)) {
                    shownItems.add(allItem);
                    continue;
                }
                for (ChoosePathItem selectItem : allSelectItems) {
                    if (TextUtils.equals(allItem.getPathName(), selectItem.getPathName())) {
                        shownItems.add(allItem);
                        break;
                    }
                }
            }
        }

        // 对全部文件夹排序
        Collections.sort(allItems, PinyinUtils::compareBySortTitle);
        if (isSelectOnly) {
            // Config key 1 receives the JSON of shownItems, not allItems; when isSelectOnly is
            // false nothing is written.
            StorageManager.getInstance().getConfigDao().putString(1, GsonUtils.getGson().toJson(shownItems));
        }
        return new Pair<>(allItems, shownItems);
    }
}
