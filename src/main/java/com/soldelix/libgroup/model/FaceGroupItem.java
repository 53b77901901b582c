/*
 * Describes one media file (its path, size, whether it is a video, and its timestamps), built
 * either directly or from a MediaStore cursor row. getTimeMillis picks the best available
 * timestamp and converts it to milliseconds.
 */
package com.soldelix.libgroup.model;

import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;

public class FaceGroupItem {
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_VIDEO = 1;
    private long dateAdded;
    private long dateModified;
    private long dateTaken;
    private String path;
    private long size;
    private String type;
    private boolean isVideo = false;

    public FaceGroupItem(String filePath, long mediaSize, boolean isMediaVideo) {
        this.path = filePath;
        this.size = mediaSize;
        this.isVideo = isMediaVideo;
    }

    /**
     * The cursor must already sit on a row, and its projection must include every column read
     * here, because a missing column gives index -1.
     */
    public static FaceGroupItem fromMediaStoreCursor(Cursor cursor){
        FaceGroupItem item = new FaceGroupItem();
        item.path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        item.size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
        item.type = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));

        // A null MIME type leaves isVideo false, so the item counts as a photo.
        if (item.type != null) {
            item.isVideo = item.type.contains("video");
        }

        // DATE_TAKEN is only read on Android Q and newer; on older versions dateTaken stays 0, and
        // getTimeMillis falls through to the modified or added time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            item.dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN));
        }
        item.dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
        item.dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED));
        return item;
    }

    /**
     * Used only by fromMediaStoreCursor, which fills the fields itself.
     */
    private FaceGroupItem() {
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    /**
     * DATE_TAKEN is already in milliseconds, but the modified and added dates are in seconds and
     * need scaling. For example, with dateTaken 0 and dateModified 1500, the result is 1,500,000.
     * When every date is 0, the current time is returned.
     */
    public long getTimeMillis() {
        if (dateTaken != 0) return dateTaken;
        if (dateModified != 0) return dateModified * 1000L;
        if (dateAdded != 0) return dateAdded * 1000L;
        return System.currentTimeMillis();
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    @Override
    public String toString() {
        return "FaceGroupItem{" +
                "path='" + path + '\'' +
                ", isVideo=" + isVideo +
                '}';
    }
}
