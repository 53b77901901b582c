/*
 * Loads media from the MediaStore on a ThreadManager worker and groups it by the name of each
 * file's parent folder. The first folder named DCIM or Camera is moved to the front, and an "ALL"
 * entry combining every folder is put first. The result reaches the view through postIfViewAlive
 * and showFolders; a query with no rows reports onLoadFail instead. The loaded flag lets only the
 * first query per presenter be dispatched.
 */
package com.soldelix.libphoto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.util.AppProperties;

import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseImagePresenter extends BasePresenter<ChooseImageView> {

    private static String TAG = "ChooseImagePresenter";

    /**
     * Set after the first query; later queries close their cursor and return without dispatching.
     */
    private boolean loaded = false;

    /**
     * Runs on the worker thread started by loadVideos.
     */
    private void queryVideos(boolean mediaOnly) {
        postIfViewAlive(() -> Log.info(TAG, "load video start"));
        Context context = AppProperties.getInstance().getContext();

        final String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Video.Media.DURATION
        };
        final String selection;
        String[] selectionArgs;
        // mediaOnly selects images or videos, otherwise images only; both exclude rows of size 0.
        if (mediaOnly) {
            selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?)" + " AND " + MediaStore.Files.FileColumns.SIZE + ">0";
            selectionArgs = new String[]{
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
            };
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" + " AND " + MediaStore.Files.FileColumns.SIZE + ">0";
            selectionArgs = new String[]{
                    String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
            };
        }

        // Newest first by date taken, so each folder's list keeps that order; ALL joins whole
        // folders one after another rather than merging them by date.
        String sortOrder = MediaStore.Files.FileColumns.DATE_TAKEN + " DESC";
        final Cursor data = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selection, selectionArgs, sortOrder);
        // The query has already run at this point, so the cursor is closed before returning.
        if (loaded) {
            if (data != null) {
                data.close();
            }
            return;
        }
        loaded = true;
        if (data != null) {
            if (data.getCount() > 0) {
                if (data.moveToFirst()) {
                    List<String> folders = new ArrayList<>();
                    Map<String, List<MediaItem>> folderItemsMap = new HashMap<>();
                    do {
                        String path = data.getString(data.getColumnIndex(MediaStore.Images.Media.DATA));
                        // Rows without a path are skipped; continue in a do-while still advances
                        // through moveToNext.
                        if (TextUtils.isEmpty(path)) {
                            continue;
                        }
                        long duration = data.getLong(data.getColumnIndex(MediaStore.Video.Media.DURATION));
                        // Folder name is the last segment of the parent directory, e.g.
                        // /storage/emulated/0/DCIM/Camera/a.jpg gives parent .../DCIM/Camera and
                        // the name Camera. Same-named folders under different parents share one
                        // entry.
                        String parent = path.substring(0, path.lastIndexOf("/"));
                        String folderName = parent.substring(parent.lastIndexOf("/") + 1);
                        // folders keeps first-seen order, which follows the sort order.
                        if (!folders.contains(folderName)) {
                            folders.add(folderName);
                            folderItemsMap.put(folderName, new ArrayList<>());
                        }
                        folderItemsMap.get(folderName).add(new MediaItem(path, duration));
                    } while (data.moveToNext());
                    if (!CollectionUtils.isEmpty(folders)) {
                        for (int i = 0; i < folders.size(); i++) {
                            // Only the first DCIM or Camera folder found is swapped to index 0,
                            // e.g. [A, B, Camera] becomes [Camera, B, A].
                            if (TextUtils.equals(folders.get(i), "DCIM") || TextUtils.equals(folders.get(i), "Camera")) {
                                if (i > 0) {
                                    Collections.swap(folders, i, 0);
                                }
                                break;
                            }
                        }
                        // ALL lists each folder's items in the reordered folder order.
                        List<MediaItem> items = new ArrayList<>();
                        for (String folder : folders) {
                            if (!CollectionUtils.isEmpty(folderItemsMap.get(folder))) {
                                items.addAll(folderItemsMap.get(folder));
                            }
                        }
                        folderItemsMap.put("ALL", items);
                        // ALL goes at index 0 so that spinner position 0 shows it, as showFolders
                        // expects.
                        folders.add(0, "ALL");
                    }
                    postIfViewAlive(() -> dispatchFolders(folders, folderItemsMap));
                }
            } else {
                // A cursor with no rows reports failure; a null cursor reports nothing.
                postIfViewAlive(this::dispatchLoadFailed);
            }
            data.close();
        }
    }

    public ChooseImagePresenter(ChooseImageView view) {
        super(view);
    }

    private void dispatchFolders(List<String> folders, Map<String, List<MediaItem>> folderItemsMap) {
        // Null check because the view can go away between posting and running.
        if (getView() != null) {
            getView().showFolders(folders, folderItemsMap);
        }
    }

    private void dispatchLoadFailed() {
        if (getView() != null) {
            getView().onLoadFail();
        }
    }

    @SuppressLint("CheckResult")
    public void loadVideos(boolean mediaOnly) {
        ThreadManager.getInstance()
                .execute(() -> queryVideos(mediaOnly));
    }
}
