/*
 * Queries the device media store for images on a worker thread and removes repeated paths. It
 * sorts them by the file's last-modified time, oldest first, and inserts an EditDateItem before
 * each new calendar day. The mixed list goes to the listener through postIfViewAlive. pathMap maps
 * each list position that holds a path to that path, so callers can look up paths by position.
 */
package com.soldelix.bizteacher.ui.album;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.bizteacher.model.StoryAlbumItem;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;

import app.util.AppProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class StoryAlbumPresenter extends BasePresenter<PathLoadListener> {

    /**
     * Volatile, so the map the worker thread assigns is visible to other threads reading
     * getPathMap.
     */
    private volatile HashMap<Integer, String> pathMap = new HashMap<>();

    public StoryAlbumPresenter(PathLoadListener listener) {
        super(listener);
    }

    public HashMap<Integer, String> getPathMap() {
        return pathMap;
    }

    @SuppressLint("CheckResult")
    public void reloadPaths() {
        // Cleared first, then replaced by a map that loadMediaPaths builds on a worker thread.
        pathMap.clear();
        ThreadManager.getInstance().execute(this::loadMediaPaths);
    }

    private void loadMediaPaths() {
        final String[] projection = {
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.SIZE,
                MediaStore.Video.Media.DURATION,
        };
        // Selects image rows with a size above zero; the media type is bound through the selection
        // argument.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?"
                + " AND " + MediaStore.MediaColumns.SIZE + ">0";
        ContentResolver mContentResolver = AppProperties.getInstance().getContext().getContentResolver();
        Cursor cursor = mContentResolver.query(MediaStore.Files.getContentUri("external"), projection, selection,
                new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)},
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
        if (cursor == null) {
            return;
        }

        List<String> imagesPath = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                // The first occurrence of each path is kept; contains on a list scans it linearly
                // for every row.
                if (!TextUtils.isEmpty(path) && !imagesPath.contains(path)) {
                    imagesPath.add(path);
                }
            } while (cursor.moveToNext());

            List<StoryAlbumItem> items = new ArrayList<>();
            List<Object> datas = new ArrayList<>();
            // Starts at 0, so the first photo normally opens a date header.
            long todayTime = 0;
            for (String path : imagesPath) {
                // The order uses the file's own lastModified, which is 0 for a missing file,
                // rather than the query's DATE_MODIFIED order.
                long time = new File(path).lastModified();
                StoryAlbumItem item = new StoryAlbumItem(path, time);
                items.add(item);
            }
            Collections.sort(items, (o1, o2) -> Long.compare(o1.getTime(), o2.getTime()));

            for (StoryAlbumItem item : items) {
                // Example: photos on day 1 at 10:00 and 15:00 and one on day 2 give [date1, p1,
                // p2, date2, p3].
                if (!DateUtils2.isSameDay(todayTime, item.getTime())) {
                    EditDateItem dateItem = new EditDateItem();
                    dateItem.setTimeStamp(item.getTime());
                    datas.add(dateItem);
                    todayTime = item.getTime();
                }
                datas.add(item.getPath());
            }

            HashMap<Integer, String> newPathMap = new HashMap<>();
            // For that example the map becomes {1: p1, 2: p2, 4: p3}; date rows have no entry.
            for (int i = 0; i < datas.size(); i++) {
                if (datas.get(i) instanceof String) {
                    newPathMap.put(i, (String) datas.get(i));
                }
            }
            // The new map is swapped in whole rather than filled in place, so readers see either
            // the old map or the complete new one.
            pathMap = newPathMap;
            postIfViewAlive(() -> deliverPaths(datas));

        }
        cursor.close();
    }

    private void deliverPaths(List data) {
        if (getView() != null) {
            getView().onLoadPathSuccess(data);
        }
    }
}
