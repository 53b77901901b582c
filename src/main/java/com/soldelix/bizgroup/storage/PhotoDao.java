/*
 * Reads and writes photo records in the SQLite table t_photo, keyed by the md5 column, and joins
 * them with t_group_relation to answer questions about groups. Simple lookups by md5, path or type
 * go through the base class helpers queryList and readList. The group queries build raw SQL with
 * String.format and bind every id as a string argument. Most methods map cursor rows by hand,
 * copying a fixed set of columns into a new PhotoInfo and, for lists shown to callers, calling
 * checkThumb on each one. Writes try an insert first; saveOrUpdate falls back to an update on the
 * same md5 when that insert throws an SQLException.
 */
package com.soldelix.bizgroup.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.tencent.smtt.utils.Md5Utils;
import com.winom.olog.Log;
import app.data.base.BaseDao;
import app.data.base.Entity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * DAO over t_photo whose String key corresponds to the md5 column.
 */
public class PhotoDao extends BaseDao<String, PhotoInfo> {

    /**
     * The raw SQL queries below write t_photo and t_group_relation as literals instead of using
     * getTableName(), so a table rename has to touch those strings as well.
     */
    public PhotoDao(SQLiteOpenHelper helper) {
        super("t_photo", "md5", helper);
    }

    @Override
    protected PhotoInfo createEntity() {
        return new PhotoInfo();
    }

    /**
     * Returns true only when exactly one row was deleted, so both zero matches and several matches
     * give false. notifyChange runs whether or not anything was removed, passing 1, the id and -1.
     */
    public boolean deleteByMd5(String photoId) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        String whereClause = "md5=?";
        String[] whereArgs = new String[]{photoId};
        int rows = db.delete(getTableName(), whereClause, whereArgs);
        notifyChange(1, photoId, -1);
        return rows == 1;
    }

    public PhotoInfo findByPath(String path) {
        // LIMIT 1 is appended to the where text itself, so at most one row comes back. There is no
        // ORDER BY, so if several rows share a path, which one is returned is not fixed.
        String where = String.format(Locale.ENGLISH, "%s=? LIMIT 1", "path");
        List<PhotoInfo> list = queryList(where, new String[]{path});
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    public PhotoInfo findByMd5(String md5) {
        // A null or empty md5 returns null without opening the database.
        if (TextUtils.isEmpty(md5)) {
            return null;
        }
        String where = String.format(Locale.ENGLISH, "%s=?", "md5");
        List<PhotoInfo> list = queryList(where, new String[]{String.valueOf(md5)});
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    public PhotoInfo findByMd5AndType(String md5, int type) {
        // There is no empty check here, and String.valueOf turns a null md5 into the literal text
        // "null". The type is bound as text too; for example md5 "ab", type 2 binds {"ab", "2"}.
        // Returns null when no row matches.
        String where = String.format(Locale.ENGLISH, "%s=? AND %s=?",
                "md5", "type");
        List<PhotoInfo> list = queryList(where,
                new String[]{String.valueOf(md5), String.valueOf(type)});
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    public PhotoInfo findBasicInfoByMd5(String md5) {
        if (TextUtils.isEmpty(md5)) {
            return null;
        }
        // Only path and type are read, with limit "1". The returned PhotoInfo leaves md5 and every
        // other field as a new PhotoInfo has them, so callers that need the full row should use
        // findByMd5.
        String[] columns = new String[]{"path", "type"};
        String selection = String.format(Locale.ENGLISH, "%s=?", "md5");
        String[] selectionArgs = new String[]{md5};
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor = db.query(getTableName(), columns, selection, selectionArgs, null, null, null, "1");
        PhotoInfo info = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                info = new PhotoInfo();
                info.setPath(cursor.getString(cursor.getColumnIndex("path")));
                info.setType(cursor.getInt(cursor.getColumnIndex("type")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    public boolean hasScaleMd5(String md5) {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        String[] columns = new String[]{"scale_md5"};
        // NOTNULL is SQLite's postfix form of IS NOT NULL. The result is true when at least one
        // row with this md5 has a non-null scale_md5, which moveToFirst reports by succeeding; a
        // null cursor gives false.
        String selection = String.format(Locale.ENGLISH, "%s=? AND %s NOTNULL", "md5",
                "scale_md5");
        String[] selectionArgs = new String[]{String.valueOf(md5)};
        Cursor cursor = db.query(getTableName(), columns, selection, selectionArgs, null, null, null, "1");
        boolean result = false;
        if (cursor != null) {
            try {
                result = cursor.moveToFirst();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns at most three photos with only md5, path and type set. It uses one of five SQL
     * shapes, chosen by classGroupId, then NotDynamicClass, then isTaker.
     */
    public List<PhotoInfo> getTopPhotos(int classGroupId, boolean isTaker, boolean NotDynamicClass) {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        String selection;
        String[] selectionArgs;
        if (classGroupId == 0) {
            // With classGroupId 0, the query picks photos related to group_id 0 whose md5 does not
            // appear among group 0's relation rows that have a non-null class_group_id, newest
            // time first.
            selection = String.format(Locale.ENGLISH, "SELECT a.%s,a.%s,a.%s " +
                            "FROM %s a WHERE a.%s IN" +
                            " (SELECT d.%s FROM %s d " +
                            "WHERE d.%s = ?" +
                            " AND d.%s NOT IN" +
                            " (SELECT DISTINCT(c.%s)" +
                            " FROM %s c WHERE c.%s = ? AND c.%s NOT NULL" +
                            ")) ORDER BY a.%s DESC LIMIT 3",
                    "md5", "path", "type",
                    "t_photo", "md5",
                    "md5", "t_group_relation",
                    "group_id",
                    "md5",
                    "md5",
                    "t_group_relation", "group_id", "class_group_id",
                    "time");
            // Both placeholders, in the outer and the nested query, receive the same value, "0".
            selectionArgs = new String[]{String.valueOf(classGroupId), String.valueOf(classGroupId)};
        } else {
            if (NotDynamicClass) {
                // When NotDynamicClass is true, the relation is filtered on class_group_id. GROUP
                // BY b.md5 folds several relation rows for one photo into one, so the three slots
                // hold three different photos.
                String sql = "SELECT a.%s,a.%s,a.%s FROM %s a INNER JOIN %s b WHERE b.%s = ? AND a" +
                        ".%s = b.%s GROUP BY b.%s ORDER BY a.%s DESC LIMIT 3";
                if (isTaker) {
                    // If isTaker is true, the order is time DESC, giving the three newest photos.
                    selection = String.format(Locale.ENGLISH, sql, "md5", "path", "type",
                            "t_photo", "t_group_relation", "class_group_id", "md5", "md5",
                            "md5", "time");
                } else {
                    // Same template with ASC, so a non-taker gets the three oldest photos instead.
                    sql = "SELECT a.%s,a.%s,a.%s FROM %s a INNER JOIN %s b WHERE b.%s = ? AND a.%s = b.%s GROUP BY b.%s ORDER BY a.%s ASC LIMIT 3";
                    selection = String.format(Locale.ENGLISH, sql, "md5", "path", "type",
                            "t_photo", "t_group_relation", "class_group_id", "md5", "md5",
                            "md5", "time");
                }
            } else {
                // When NotDynamicClass is false, the templates match the ones above but filter on
                // group_id. For example, classGroupId 7 with isTaker true produces b.group_id =
                // '7' ... ORDER BY a.time DESC LIMIT 3.
                String sql = "SELECT a.%s,a.%s,a.%s FROM %s a INNER JOIN %s b WHERE b.%s = ? AND a" +
                        ".%s = b.%s GROUP BY b.%s ORDER BY a.%s DESC LIMIT 3";
                if (isTaker) {
                    selection = String.format(Locale.ENGLISH, sql, "md5", "path", "type",
                            "t_photo", "t_group_relation", "group_id", "md5", "md5",
                            "md5", "time");
                } else {
                    sql = "SELECT a.%s,a.%s,a.%s FROM %s a INNER JOIN %s b WHERE b.%s = ? AND a.%s = b.%s GROUP BY b.%s ORDER BY a.%s ASC LIMIT 3";
                    selection = String.format(Locale.ENGLISH, sql, "md5", "path", "type",
                            "t_photo", "t_group_relation", "group_id", "md5", "md5",
                            "md5", "time");
                }
            }
            // Every non-zero branch has a single placeholder.
            selectionArgs = new String[]{String.valueOf(classGroupId)};
        }
        List<PhotoInfo> item = new ArrayList<>();
        Cursor cursor = db.rawQuery(selection, selectionArgs);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Only type, md5 and path are selected, so those are the only fields set
                        // before checkThumb runs.
                        PhotoInfo info = new PhotoInfo();
                        info.setType(cursor.getInt(cursor.getColumnIndex("type")));
                        info.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
                        info.setPath(cursor.getString(cursor.getColumnIndex("path")));
                        info.checkThumb();
                        item.add(info);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return item;
    }

    public List<PhotoInfo> getPhotosByGroupId(int groupId) {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        // One id is tested against both group_id and class_group_id. The parenthesised DISTINCT
        // applies to the whole selected row, so a photo reached through two relation rows appears
        // once. Rows are ordered newest time first, with ties broken by ascending rowid.
        String where = String.format(Locale.ENGLISH, "SELECT DISTINCT(a.%s) , a.* FROM %s a " +
                        "INNER JOIN %s b WHERE (b.%s = ? or b.%s=?)" +
                        " AND a.%s=b.%s" +
                        " ORDER BY a.%s DESC, a.%s ",
                "md5", "t_photo", "t_group_relation", "group_id", "class_group_id", "md5",
                "md5", "time", "rowid");
        // The same id is bound for both columns.
        String[] args = {String.valueOf(groupId), String.valueOf(groupId)};
        List<PhotoInfo> result = new ArrayList<>();
        Cursor cursor = db.rawQuery(where, args);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Unlike getTopPhotos, this list also fills time, create_time, width, height
                    // and duration.
                    PhotoInfo bean = new PhotoInfo();
                    bean.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    bean.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
                    bean.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    bean.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                    bean.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
                    bean.setWidth(cursor.getInt(cursor.getColumnIndex("width")));
                    bean.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
                    bean.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
                    bean.checkThumb();
                    result.add(bean);
                } while (cursor.moveToNext());
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return result;
    }

    public int countPhotosInGroup(int groupId) {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        // Uses the same join and filter as getPhotosByGroupId but counts distinct md5 values under
        // the alias ant. The ORDER BY has no effect on the single aggregate row.
        String sql = "SELECT COUNT(DISTINCT(a.%s)) AS ant " +
                " FROM %s a INNER JOIN %s b WHERE (b.%s = ? or b.%s=?)" +
                " AND a.%s=b.%s" +
                " ORDER BY a.%s DESC, a.%s ";
        String query = String.format(Locale.ENGLISH, sql, "md5", "t_photo", "t_group_relation",
                "group_id", "class_group_id", "md5", "md5", "time", "rowid");
        String[] args = {String.valueOf(groupId), String.valueOf(groupId)};
        int count = 0;
        Cursor cursor = db.rawQuery(query, args);
        try {
            // Returns 0 when the cursor is null or has no row.
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("ant"));
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return count;
    }

    public PhotoInfo getLatestPhotoInGroup(int groupId) {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        PhotoInfo bean = null;
        // Only group_id is matched here, not class_group_id. The single newest photo by time is
        // returned, or null if the group has none.
        String where = String.format(Locale.ENGLISH, "SELECT a.* FROM %s a " +
                        "INNER JOIN %s b WHERE b.%s = ? AND a.%s=b.%s " +
                        "ORDER BY a.%s DESC LIMIT 1", "t_photo",
                "t_group_relation", "group_id", "md5",
                "md5", "time");
        String[] args = {String.valueOf(groupId)};
        Cursor cursor = db.rawQuery(where, args);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                bean = new PhotoInfo();
                bean.setType(cursor.getInt(cursor.getColumnIndex("type")));
                bean.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
                bean.setPath(cursor.getString(cursor.getColumnIndex("path")));
                bean.checkThumb();
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return bean;
    }

    public List<PhotoInfo> getPhotosOfClassGroup(int classGroupId) {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        // Same join as getPhotosByGroupId, but limited to type 0 with a state other than 1. A null
        // state is also excluded, because null != 1 is not true in SQL.
        String where = String.format(Locale.ENGLISH, "SELECT DISTINCT(a.%s) , a.* " +
                        "FROM %s a INNER JOIN %s b WHERE (b.%s = ? or b.%s=?) AND a.%s= ? " +
                        "AND a.%s=b.%s AND a.%s != ? " +
                        "ORDER BY a.%s DESC, a.%s ",
                "md5", "t_photo", "t_group_relation", "group_id", "class_group_id", "type", "md5",
                "md5", "state", "time", "rowid");
        // The argument order follows the placeholders: two ids, then type, then state. For
        // example, classGroupId 5 binds {"5", "5", "0", "1"}.
        String[] args = new String[]{String.valueOf(classGroupId), String.valueOf(classGroupId),
                String.valueOf(0), String.valueOf(1)};
        List<PhotoInfo> result = new ArrayList<>();
        Cursor cursor = db.rawQuery(where, args);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    PhotoInfo bean = new PhotoInfo();
                    // create_time and duration are not copied here, unlike getPhotosByGroupId.
                    bean.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    bean.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
                    bean.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    bean.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                    bean.setWidth(cursor.getInt(cursor.getColumnIndex("width")));
                    bean.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
                    bean.checkThumb();
                    result.add(bean);
                } while (cursor.moveToNext());
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return result;
    }

    public List<PhotoInfo> getPhotosByGroupByFaceQuality(int classGroupId) {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        // Despite the parameter name, the id is matched against group_id only. Rows come ordered
        // by the relation's face_quality, highest first.
        String where = String.format(Locale.ENGLISH, "SELECT DISTINCT(a.%s) , a.* " +
                        "FROM %s a INNER JOIN %s b WHERE b.%s = ? " +
                        "AND a.%s = b.%s " +
                        "ORDER BY b.%s DESC ",
                "md5", "t_photo", "t_group_relation", "group_id", "md5",
                "md5", "face_quality");
        String[] args = new String[]{String.valueOf(classGroupId)};
        List<PhotoInfo> result = new ArrayList<>();
        Cursor cursor = db.rawQuery(where, args);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    PhotoInfo bean = new PhotoInfo();
                    bean.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    bean.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
                    bean.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    bean.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                    bean.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
                    bean.setWidth(cursor.getInt(cursor.getColumnIndex("width")));
                    bean.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
                    bean.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
                    bean.checkThumb();
                    result.add(bean);
                } while (cursor.moveToNext());
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return result;
    }

    public List<PhotoInfo> getPhotosInTimeRange(long startTime, long endTime) {
        // Both bounds are inclusive. For example, start 100 and end 200 keep rows with time 100
        // and 200. Results are newest first.
        String where = String.format(Locale.ENGLISH, "%s >= ? AND %s <= ?",
                "time", "time");
        String[] args = new String[]{String.valueOf(startTime), String.valueOf(endTime)};
        String order = String.format(Locale.ENGLISH, "%s DESC", "time");
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor = db.query(getTableName(), null, where, args, null, null, order);
        return CollectionUtils.nullToEmptyList(readList(cursor));
    }

    public List<PhotoInfo> getAllPhotos() {
        SQLiteDatabase database = getHelper().getReadableDatabase();
        // time >= 0 skips rows with a negative time and rows with a null time, since a comparison
        // with null is never true.
        String where = String.format(Locale.ENGLISH, "%s >= ?", "time");
        String[] selectionArgs = new String[]{String.valueOf(0)};
        // rowid is selected next to * so that convertFrom can read it from the cursor.
        Cursor cursor = database.query(getTableName(), new String[]{"*", "rowid"}, where, selectionArgs, null,
                null, null);
        List<PhotoInfo> photolist = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        PhotoInfo info = new PhotoInfo();
                        // A row that convertFrom cannot read is logged and skipped, so one bad row
                        // does not lose the rest of the list.
                        info.convertFrom(cursor);
                        photolist.add(info);
                    } catch (Exception e) {
                        Log.warnFormat("PhotoDao", "Get photo failed, thumb: " + 0
                                + ", mem: " + 0, e);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return photolist;
    }

    public ArrayList<PhotoInfo> getPhotoList() {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        // Newest time first, with ties kept in insertion order by rowid.
        String order = String.format(Locale.ENGLISH, " %s DESC, %s", "time", "rowid");
        // Only type 0 with a state other than 1, the same filter used by getPhotosOfClassGroup.
        String selection = String.format(Locale.ENGLISH, "%s=? AND %s != ?", "type", "state");
        String[] selectionArgs = new String[]{String.valueOf(0), String.valueOf(1)};
        // one row per md5
        Cursor cursor = db.query(getTableName(), null, selection, selectionArgs, "md5", null, order);
        ArrayList<PhotoInfo> photolist = new ArrayList<>(readList(cursor));
        // The caller always receives an ArrayList that it can modify.
        return CollectionUtils.isEmpty(photolist) ? new ArrayList<>() : photolist;
    }

    public PhotoInfo getLatestPhoto() {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        String order = String.format(Locale.ENGLISH, "%s DESC", "time");
        // No filter is applied, so any type or state can be returned. The result is null when the
        // table is empty.
        Cursor cursor = db.query(getTableName(), null, null, null,
                null, null, order, "1");
        List<PhotoInfo> photos = readList(cursor);
        return photos == null || photos.isEmpty() ? null : photos.get(0);
    }

    public List<PhotoInfo> getPhotosWithStateTwo() {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        // Rows with state 2 that have a path; only path, md5 and type are filled.
        String selection = String.format(Locale.ENGLISH, "%s= ? AND %s NOTNULL",
                "state", "path");
        String[] columns = new String[]{"path", "md5", "type"};
        String[] selectionArgs = new String[]{String.valueOf(2)};
        Cursor cursor = db.query(getTableName(), columns, selection, selectionArgs, null, null, null);
        List<PhotoInfo> photolist = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    PhotoInfo info = new PhotoInfo();
                    info.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    info.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
                    info.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    photolist.add(info);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return photolist;
    }

    public Set<String> getAllPaths() {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor = db.query(getTableName(), new String[]{"path"}, null,
                null, null, null, null);
        Set<String> paths = new HashSet<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String path = cursor.getString(cursor.getColumnIndex("path"));
                        // Null and empty paths are skipped, and the Set folds duplicate paths into
                        // one entry.
                        if (!TextUtils.isEmpty(path)) {
                            paths.add(path);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return paths;
    }

    public List<PhotoInfo> getPendingPhotos() {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        // Covers every state except 1, including 0 and 2, for rows that have a path. The state
        // itself is copied so callers can tell those apart.
        String selection = String.format(Locale.ENGLISH, "%s != ? AND %s NOTNULL",
                "state", "path");
        String[] columns = new String[]{"path", "md5", "state"};
        String[] selectionArgs = new String[]{String.valueOf(1)};
        Cursor cursor = db.query(getTableName(), columns, selection, selectionArgs,
                null, null, null);
        List<PhotoInfo> photolist = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    PhotoInfo info = new PhotoInfo();
                    info.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    info.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
                    info.setState(cursor.getInt(cursor.getColumnIndex("state")));
                    photolist.add(info);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return photolist;
    }

    public Set<String> getAllMd5s() {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor = db.query(getTableName(), new String[]{"md5"}, null, null, null,
                null, null);
        Set<String> ids = new HashSet<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    String md5 = cursor.getString(cursor.getColumnIndex("md5"));
                    // Empty and null md5 values are left out.
                    if (!TextUtils.isEmpty(md5)) {
                        ids.add(md5);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    public List<Integer> getGroupIdsByPath(String path) {
        List<Integer> groupIds = new ArrayList<>();
        SQLiteDatabase db = getHelper().getReadableDatabase();
        // DISTINCT applies to (md5, group_id) pairs. If several photos share this path, the same
        // group can still come back more than once.
        String where = String.format(Locale.ENGLISH, "SELECT DISTINCT(a.%s) , b.%s " +
                        "FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND a.%s = ?  ", "md5",
                "group_id", "t_photo", "t_group_relation", "md5", "md5", "path");
        String[] args = new String[]{path};
        Cursor cursor = db.rawQuery(where, args);
        try {
            if (cursor.moveToFirst()) {
                do {
                    int groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                    // The contains check removes those repeats while keeping the order in which
                    // groups are first seen.
                    if (!groupIds.contains(groupId)) {
                        groupIds.add(groupId);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return groupIds;
    }

    /**
     * Returns what insertEntity returns on success; otherwise it returns the number of rows
     * updated.
     */
    public int saveOrUpdate(Entity<String> entity) {
        try {
            return insertEntity(entity);
        } catch (SQLException e) {
            // insert failed, update the existing row by md5 instead
            SQLiteDatabase db = getHelper().getWritableDatabase();
            // A missing md5 key becomes the text "null" through String.valueOf and matches no row.
            ContentValues values = entity.getDatabaseContentValues();
            // CONFLICT_IGNORE makes an update that would break a constraint affect 0 rows instead
            // of throwing, and that case is logged below. Exceptions other than SQLException from
            // the insert are not caught here.
            int updateRow = db.updateWithOnConflict(getTableName(), entity.getDatabaseContentValues(),
                    "md5=?", new String[]{String.valueOf(values.get("md5"))}
                    , SQLiteDatabase.CONFLICT_IGNORE);
            if (updateRow == 0) {
                Log.error("PhotoDao", "Update entity fail" + values.toString());
            }
            return updateRow;
        }
    }

    public PhotoInfo insertFromPath(String filePath) {
        PhotoInfo info = new PhotoInfo();
        info.setPath(filePath);
        // The key is the MD5 of the file's contents, so two copies of the same image at different
        // paths map to the same md5.
        info.setMd5(Md5Utils.getMD5(new File(filePath)));
        // getImageSize fills the array, and only the first two slots, width and height, are read
        // here.
        int[] size = new int[3];
        MediaUtils.getImageSize(info.getPath(), size);
        info.setWidth(size[0]);
        info.setHeight(size[1]);
        info.setSize(FileUtils.getFileSize(filePath));
        // New files start with state 0 and type 0, the values that getPhotoList and
        // getPhotosOfClassGroup filter on.
        info.setState(0);
        info.setType(0);
        info.setTime(FileUtils.getExifDate(filePath));
        info.setCreateTime(System.currentTimeMillis());
        // An insert failure is only logged and the built info is still returned, so the return
        // value does not show whether a row was written.
        try {
            insert(info);
        } catch (Exception e) {
            Log.error("PhotoDao", "Weird, photo info exists: " + info.getMd5());
        }
        return info;
    }

    public int updateQuality(String md5, int quality) {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        // The quality < ? condition means quality only ever goes up. For example, a stored 3 with
        // a new 5 updates one row, while a stored 5 with a new 3 updates none. A null stored
        // quality is never updated, since null < x is not true.
        String where = String.format(Locale.ENGLISH, "%s=? AND %s < ?", "md5", "quality");
        ContentValues values = new ContentValues();
        values.put("quality", quality);
        String[] args = new String[]{md5, String.valueOf(quality)};
        // Returns the number of rows changed, 0 when nothing qualified.
        return db.update(getTableName(), values, where, args);
    }

    public Set<String> getMd5sInGroup(int groupId) {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        // The group filter sits in the ON clause of the inner join, which keeps only photos
        // related to this group_id.
        String where = String.format(Locale.ENGLISH, "SELECT a.%s FROM %s a INNER JOIN %s b "
                        + "ON a.%s=b.%s AND b.%s=?", "md5", "t_photo", "t_group_relation",
                "md5", "md5", "group_id");
        String[] args = new String[]{String.valueOf(groupId)};
        Cursor cursor = db.rawQuery(where, args);
        Set<String> ids = new HashSet<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String md5 = cursor.getString(cursor.getColumnIndex("md5"));
                    // Empty md5 values are skipped, and the Set holds each md5 once.
                    if (!TextUtils.isEmpty(md5)) {
                        ids.add(md5);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }
}
