/*
 * Stores and queries rows of t_group_relation. Each row links a photo md5 and a face index to a
 * face group_id and, optionally, a class_group_id, together with face data (feature blob, face
 * info JSON, area, angles, quality, cover score) and publish, retain and auto-fill flags. Many
 * reads join t_photo on md5 to filter by photo time or state, or join t_group on group_id to keep
 * groups whose state is 0. Group filters usually match either group_id or class_group_id, and
 * several methods apply a group filter only for ids above 2. Most writes end with notifyChange
 * carrying the affected row ids, with 0 after inserts, 1 after deletes and 2 after updates, plus a
 * bit mask. saveEntity and saveEntityReplace try an insert first and fall back to
 * updateEntityWithConflict, which resolves a missing id through findIdByMd5GroupFace.
 */
package com.soldelix.bizgroup.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.FaceFeature;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.CursorUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.winom.olog.Log;
import androidx.core.util.Pair;
import app.data.base.BaseDao;
import app.data.base.ConvertException;
import app.data.base.Entity;

import app.face.group.FaceGrouping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Data access for t_group_relation on top of BaseGroupRelationDao, which supplies the database
 * helper, table name and the queryEntities and readEntities helpers used throughout. Most
 * statements go through the instrumented SQLite wrapper, while the conflict-aware updates call
 * SQLiteDatabase.updateWithOnConflict directly.
 */
@NBSInstrumented
public class GroupRelationDao extends BaseGroupRelationDao {
    private static final String LOG_TAG = "GroupRelationDao";

    /**
     * Primary key column. The base constructor receives it as the id column, and the single-row
     * updates, deletes and notifications here target rows by it.
     */
    private static final String COLUMN_ID = "id";

    /**
     * Table name.
     */
    public static final String TABLE_NAME = "t_group_relation";
    /**
     * 照片MD5.
     */
    public static final String COLUMN_MD5 = "md5";
    /**
     * 相片所属分组ID.
     */
    public static final String COLUMN_GROUP_ID = "group_id";
    /**
     * 是否已发布.
     */
    public static final String COLUMN_IS_PUBLISH = "is_publish";

    /**
     * Retain flag. markRetained and markIdsRetained write 1, updateRetainByMd5s writes any given
     * value, and setting either publish state to 2 resets it to 0. The unpublished queries only
     * return rows where it is 0.
     */
    public static final String COLUMN_RETAIN = "retain";

    /**
     * 人脸信息.
     */
    public static final String COLUMN_FACE_INFO = "face_info";

    /**
     * 人脸聚类分组ID.
     */
    public static final String COLUMN_STATEMENT_GROUP_ID = "st_group_id";

    /**
     * 自定义分组.
     */
    public static final String COLUMN_CLASS_GROUP_ID = "class_group_id";
    /**
     * 人脸序号.
     */
    public static final String COLUMN_FACE_INDEX = "face_index";

    /**
     * Feature.
     */
    public static final String COLUMN_FEATURE = "feature";

    /**
     * 人脸面积.
     */
    public static final String COLUMN_FACE_AREA = "face_area";

    /**
     * 封面优选得分，越高人脸越好.
     */
    public static final String COLUMN_COVER_SCORE = "cover_score";
    /**
     * 人脸角度.
     */
    public static final String COLUMN_YAW = "yaw";
    /**
     * 人脸角度.
     */
    public static final String COLUMN_PITCH = "pitch";
    /**
     * 人脸质量.
     */
    public static final String COLUMN_FACE_QUALITY = "face_quality";

    /**
     * Set to 1 by markAutoFilled; no query in this class filters on it.
     */
    public static final String COLUMN_AUTO_FILL = "auto_filled";

    /**
     * the column is create time.
     */
    public static final String COLUMN_CT = "create_time";

    /**
     * 分类是否已经发布了.
     */
    public static final String COLUMN_CLASS_IS_PUBLISH = "class_is_publish";

    /**
     * Alias for the COUNT(*) result in countByGroup; the other counting queries spell their alias
     * inline as ctn or CTN.
     */
    public static final String TEMP_COLUMN_COUNT = "ctn";

    /**
     * Registers the table name and id column with the base class. Every method then obtains its
     * readable or writable database from this helper.
     */
    public GroupRelationDao(SQLiteOpenHelper databaseHelper) {
        super(GroupRelationDao.TABLE_NAME, COLUMN_ID, databaseHelper);
    }

    /**
     * Sets class_is_publish on each listed row, one update per id with no transaction, so each
     * statement commits on its own. When the new state is 2, retain is reset to 0 in the same
     * update, so such rows show up again in queries that require retain = 0.
     */
    public void updateClassPublish(Set<Long> itemIds, int isPublish) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        String whereCondition = String.format(Locale.ENGLISH, "%s=?",
                COLUMN_ID);
        for (Long id : itemIds) {
            values.clear();
            values.put(COLUMN_CLASS_IS_PUBLISH, isPublish);
            if (isPublish == 2) {
                values.put(COLUMN_RETAIN, 0);
            }
            NBSSQLiteInstrumentation.update(db, getTableName(),
                    values, whereCondition,
                    new String[]{String.valueOf(id)});
        }
        // The whole id set is notified once with the class-publish mask, including ids that
        // matched no row.
        notifyChange(2, itemIds, 1048576);
    }


    /**
     * Returns the ids of rows for the md5 that belong to groupId through class_group_id or
     * group_id and whose class_is_publish equals isPublish. groupId is bound twice, once for each
     * column. An empty set means there is no match.
     */
    public Set<Long> getIdsByMd5GroupClassPublish(String md5, int groupId, int isPublish) {
        String whereCondition = String.format(Locale.ENGLISH,
                "%s=? AND (%s=? OR %s=?) AND %s = ?",
                COLUMN_MD5, COLUMN_CLASS_GROUP_ID, COLUMN_GROUP_ID, COLUMN_CLASS_IS_PUBLISH);
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Set<Long> ids = new HashSet<>();
        Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(),
                new String[]{COLUMN_ID},
                whereCondition,
                new String[]{md5, String.valueOf(groupId), String.valueOf(groupId), String.valueOf(isPublish)}, null,
                null, null);

        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                do {
                    int colId = cr.getColumnIndex(COLUMN_ID);
                    long id = cr.getLong(colId);
                    ids.add(id);
                } while (cr.moveToNext());
            }
        }
        return ids;
    }

    /**
     * Joins each relation row of the md5 with its t_photo row to read crop_width and crop_height.
     * It then turns the face rectangle stored in face_info into fractions of the crop size and
     * pairs it with the row's group_id. Rows come largest face_area first. Rows whose face info is
     * missing, cannot be decoded, or has no rectangle are skipped.
     */
    public List<Pair<Integer, RectF>> getFaceRectsByMd5(String md5) {
        final String FORMAT = "SELECT a.%s, a.%s, b.%s, b.%s FROM %s a INNER JOIN %s b "
                + "WHERE a.%s = b.%s AND a.%s = ? "
                + "ORDER BY a.%s DESC ";
        String sql = String.format(Locale.ENGLISH, FORMAT,
                COLUMN_FACE_INFO, COLUMN_GROUP_ID,
                "crop_width", "crop_height",
                TABLE_NAME, "t_photo", COLUMN_MD5,
                "md5", COLUMN_MD5, COLUMN_FACE_AREA);
        String[] selectionArgs = new String[]{md5};
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        List<Pair<Integer, RectF>> list = new ArrayList<>();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, selectionArgs);
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                do {
                    FaceInfo faceInfo = CursorUtils.fromJsonBytes(
                            cr.getBlob(cr.getColumnIndex(COLUMN_FACE_INFO)), FaceInfo.class);
                    if (faceInfo == null) {
                        // Inside a do-while, continue jumps to the moveToNext check, so only this
                        // row is skipped and the loop goes on.
                        continue;
                    }
                    Rect faceRect = faceInfo.faceRect;
                    if (faceRect == null) {
                        continue;
                    }
                    int cropWidth = cr.getInt(cr.getColumnIndex("crop_width"));
                    int cropHeight = cr.getInt(cr.getColumnIndex("crop_height"));
                    // 人脸框换算为相对裁剪尺寸的比例
                    float left = faceRect.left / (float) cropWidth;
                    float top = faceRect.top / (float) cropHeight;
                    float right = faceRect.right / (float) cropWidth;
                    float bottom = faceRect.bottom / (float) cropHeight;
                    Integer groupId = cr.getInt(cr.getColumnIndex(COLUMN_GROUP_ID));
                    RectF rectF = new RectF(left, top, right, bottom);
                    list.add(new Pair<>(groupId, rectF));
                } while (cr.moveToNext());
            }

        }
        return list;
    }

    /**
     * Sets retain to 1 on a single row and notifies that id. The row then drops out of every query
     * here that requires retain = 0.
     */
    public void markRetained(long itemId) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_RETAIN, 1);
        String whereCondition = String.format(Locale.ENGLISH, "%s=?",
                COLUMN_ID);
        NBSSQLiteInstrumentation.update(db, getTableName(), values, whereCondition,
                new String[]{String.valueOf(itemId)});
        notifyChange(2, itemId, 1);
    }

    /**
     * Collects every group the md5 belongs to. Each row adds its group_id, and also its
     * class_group_id when that value is positive. A null md5 returns an empty set without
     * querying.
     */
    public Set<Integer> getGroupIdsByMd5(String md5) {
        Set<Integer> ids = new HashSet<>();
        if (md5 == null) {
            return ids;
        }
        final String sql = String.format(Locale.ENGLISH,
                "SELECT DISTINCT(%s),%s FROM %s where %s=? ",
                COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID, TABLE_NAME,
                COLUMN_MD5);
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql,
                new String[]{md5});
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                int index = cr.getColumnIndex(COLUMN_CLASS_GROUP_ID);
                do {
                    int classGroupId = cr.getInt(index);
                    // A null class_group_id reads as 0, and the -1 left by removing a class link
                    // is not positive, so neither is added. group_id is added unconditionally,
                    // including 0.
                    if (classGroupId > 0) {
                        ids.add(classGroupId);
                    }
                    ids.add(cr.getInt(cr.getColumnIndex(COLUMN_GROUP_ID)));
                } while (cr.moveToNext());
            }

        }
        return ids;
    }

    /**
     * Sets retain to 1 on each listed row id inside one transaction, so the updates commit
     * together or, if one throws, not at all. The set holds ids of this table, and the same set is
     * passed to notifyChange.
     */
    public void markIdsRetained(HashSet<Long> deleteGroupIds) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_RETAIN, 1);
        String whereCondition = String.format(Locale.ENGLISH, "%s= ? ",
                COLUMN_ID);
        db.beginTransaction();
        try {
            for (Long id : deleteGroupIds) {
                NBSSQLiteInstrumentation.update(db, getTableName(), values, whereCondition,
                        new String[]{String.valueOf(id)});
            }
            // Without this call, endTransaction rolls back every update in the loop.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(2, deleteGroupIds, 4096);
    }

    /**
     * Uses the same collection rule as getGroupIdsByMd5 but only reads rows with is_publish 0 and
     * retain 0. It therefore returns just the groups that still hold unpublished, non-retained
     * rows for the md5.
     */
    public Set<Integer> getUnpublishedGroupIds(String md5) {
        Set<Integer> ids = new HashSet<>();
        final String sql = String.format(Locale.ENGLISH,
                "SELECT DISTINCT(%s),%s FROM %s where %s=? AND %s =? AND %s =?",
                COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID,
                TABLE_NAME, COLUMN_MD5, COLUMN_IS_PUBLISH, COLUMN_RETAIN);
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql,
                new String[]{md5, String.valueOf(0), String.valueOf(0)});
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                int index = cr.getColumnIndex(COLUMN_CLASS_GROUP_ID);
                do {
                    int classGroupId = cr.getInt(index);
                    if (classGroupId > 0) {
                        ids.add(classGroupId);
                    }
                    ids.add(cr.getInt(cr.getColumnIndex(COLUMN_GROUP_ID)));
                } while (cr.moveToNext());
            }

        }
        return ids;
    }

    /**
     * Writes the given retain value to every row whose md5 is in md5s and whose group_id or
     * class_group_id equals groupId, all in one transaction. Unlike the other retain writers, it
     * sends no change notification.
     */
    public void updateRetainByMd5s(int groupId, Collection<String> md5s, int retain) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_RETAIN, retain);
        String whereCondition = String.format(Locale.ENGLISH,
                "%s=? AND (%s = ? or %s= ?)",
                COLUMN_MD5, COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID);
        db.beginTransaction();
        try {
            for (String md5 : md5s) {
                NBSSQLiteInstrumentation.update(db, getTableName(),
                        values, whereCondition,
                        new String[]{String.valueOf(md5), String.valueOf(groupId), String.valueOf(groupId)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns all rows for the md5 regardless of group or flags; a null result from queryEntities
     * becomes an empty list.
     */
    public List<GroupRelationInfo> listByMd5(String md5) {
        String whereClause =
                String.format(Locale.ENGLISH, "%s=?", COLUMN_MD5);
        String[] whereArgs = {String.valueOf(md5)};

        return CollectionUtils.nullToEmptyList(queryEntities(whereClause, whereArgs));
    }

    /**
     * Updates one row from the entity's content values using the given conflict algorithm. With
     * any id other than -1, the row is matched directly. With -1, the id is first looked up by
     * md5, group and face index, then written back into the entity. If nothing is found, the count
     * stays 0 and an error is logged. The notification is sent in every case, with the entity's id
     * (possibly still -1) and its bit mask.
     */
    public int updateEntityWithConflict(Entity<Long> entity, int conflictAlgorithm) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues values = entity.getDatabaseContentValues();

        // The cast means any Entity other than GroupRelationInfo passed here throws
        // ClassCastException.
        GroupRelationInfo item = (GroupRelationInfo) entity;
        int updateCount = 0;
        if (item.getId() != -1L) {
            updateCount = db.updateWithOnConflict(getTableName(), values,
                    COLUMN_ID + "=?", new String[]{String.valueOf(item.getId())},
                    conflictAlgorithm);
        } else {
            // findIdByMd5GroupFace ignores a negative face index, so an entity without one matches
            // the first row of that md5 in that group.
            long id = findIdByMd5GroupFace(item.getMd5(), item.getGroupId(), item.getFaceIndex());
            if (id >= 0) {
                item.setId(id);
                updateCount = db.updateWithOnConflict(getTableName(), values,
                        COLUMN_ID + "=?", new String[]{String.valueOf(item.getId())},
                        conflictAlgorithm);
            }
        }
        notifyChange(2, item.getId(), entity.getBitMask());

        if (updateCount == 0) {
            Log.error(LOG_TAG, "Update entity fail, id: " + item.getId() + " entity: " + values);
        }

        return updateCount;
    }

    /**
     * Ids of rows for the md5 that are unpublished under both flags (is_publish 0 and
     * class_is_publish 0) and whose retain is 0.
     */
    public Set<Long> getUnretainedIdsByMd5(String md5) {
        final String sql = String.format(Locale.ENGLISH,
                "SELECT * FROM %s WHERE %s= ? and %s= ? and %s= ? and %s=?", getTableName(),
                COLUMN_MD5, COLUMN_IS_PUBLISH, COLUMN_CLASS_IS_PUBLISH, COLUMN_RETAIN);
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Set<Long> ids = new HashSet<>();

        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, new String[]{md5, String.valueOf(0), String.valueOf(0), "0"});
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                do {
                    ids.add(cr.getLong(cr.getColumnIndex(COLUMN_ID)));
                } while (cr.moveToNext());
            }
        }
        return ids;
    }

    /**
     * Ids of the md5's rows in groupId, through group_id or class_group_id, limited to rows whose
     * retain is 0.
     */
    public Set<Long> getIdsByMd5AndGroup(String md5, int groupId) {
        final String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=? and (%s=? or %s=?) and %s=?", getTableName(),
                COLUMN_MD5, COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID, COLUMN_RETAIN);
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Set<Long> ids = new HashSet<>();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, new String[]{md5, String.valueOf(groupId), String.valueOf(groupId), "0"});
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                do {
                    ids.add(cr.getLong(cr.getColumnIndex(COLUMN_ID)));
                } while (cr.moveToNext());
            }
        }
        return ids;
    }

    /**
     * Distinct md5s linked to groupId through either column. The groupBy argument collapses the
     * rows to one per md5, and the set drops any remaining duplicates.
     */
    public Set<String> getMd5sByGroup(int groupId) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String whereCondition = String.format(Locale.ENGLISH, "%s=? or %s=?",
                COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID);
        Set<String> md5s = new HashSet<>();
        Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(),
                new String[]{COLUMN_MD5}, whereCondition,
                new String[]{String.valueOf(groupId), String.valueOf(groupId)}, COLUMN_MD5,
                null, null);
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                int index = cr.getColumnIndex(COLUMN_MD5);
                do {
                    md5s.add(cr.getString(index));
                } while (cr.moveToNext());
            }
        }
        return md5s;
    }

    /**
     * Md5s in groupId whose t_photo time lies between beginTime and endTime, both ends inclusive.
     * The inner join drops relation rows that have no t_photo row.
     */
    public Set<String> getMd5sByGroupAndTime(int groupId, long beginTime, long endTime) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String sql = String.format(Locale.ENGLISH,
                "SELECT a.%s FROM %s a INNER JOIN %s b WHERE a.%s = b.%s "
                        + "AND ( a.%s=? or a.%s=? ) AND b.%s >= ? AND b.%s <= ?",
                COLUMN_MD5, TABLE_NAME, "t_photo", COLUMN_MD5, "md5",
                COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID, "time", "time");

        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql,
                new String[]{String.valueOf(groupId), String.valueOf(groupId), String.valueOf(beginTime), String.valueOf(endTime)});
        Set<String> md5s = new HashSet<>();
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                int index = cr.getColumnIndex(COLUMN_MD5);
                do {
                    md5s.add(cr.getString(index));
                } while (cr.moveToNext());
            }
        }
        return md5s;
    }

    /**
     * Full rows in groupId through either column, grouped by md5 so SQLite keeps one row per md5.
     * The query does not decide which row of a md5 survives, and it applies no ORDER BY.
     */
    public List<GroupRelationInfo> getByGroupSorted(int groupId) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String whereCondition = String.format(Locale.ENGLISH, "%s=? or %s=?",
                COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID);

        Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(), null,
                whereCondition, new String[]{String.valueOf(groupId), String.valueOf(groupId)}, COLUMN_MD5, null, null);
        return CollectionUtils.nullToEmptyList(readEntities(cursor));
    }

    /**
     * Rows whose group_id equals groupId; class_group_id is not consulted. deleteByGroup uses this
     * to collect ids before deleting.
     */
    public List<GroupRelationInfo> getByGroup(int groupId) {
        String whereClause =
                String.format(Locale.ENGLISH, "%s=?",
                        COLUMN_GROUP_ID);
        String[] selectionArgs = new String[]{String.valueOf(groupId)};
        return CollectionUtils.nullToEmptyList(queryEntities(whereClause, selectionArgs));
    }

    /**
     * Up to five rows of the group, highest cover_score first. The ORDER BY and LIMIT travel
     * inside the selection string handed to queryEntities.
     */
    public List<GroupRelationInfo> getTopByGroup(int groupId) {
        String whereClause =
                String.format(Locale.ENGLISH, "%s=? ORDER BY %s DESC LIMIT 5",
                        COLUMN_GROUP_ID, COLUMN_COVER_SCORE);
        String[] selectionArgs = new String[]{String.valueOf(groupId)};
        return CollectionUtils.nullToEmptyList(queryEntities(whereClause, selectionArgs));
    }

    /**
     * Rows of the md5 in groupId through either column. findByMd5GroupFace, unlinkMd5FromGroup and
     * deleteMd5InGroup build on this lookup.
     */
    public List<GroupRelationInfo> getByMd5AndGroup(String md5, int groupId) {
        String whereClause = String.format(Locale.ENGLISH, "%s=? and (%s=? or %s=?)",
                COLUMN_MD5, COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID);
        String[] selectionArgs = new String[]{md5, String.valueOf(groupId), String.valueOf(groupId)};
        return CollectionUtils.nullToEmptyList(queryEntities(whereClause, selectionArgs));
    }

    /**
     * Works like getIdsByMd5GroupClassPublish but filters on is_publish instead of
     * class_is_publish.
     */
    public Set<Long> getIdsByMd5GroupIsPublish(String md5, int groupId, int isPublish) {
        String whereCondition = String.format(Locale.ENGLISH,
                "%s=? AND (%s=? or %s=?) AND %s = ?",
                COLUMN_MD5, COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID, COLUMN_IS_PUBLISH);
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Set<Long> ids = new HashSet<>();
        Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(), new String[]{COLUMN_ID},
                whereCondition,
                new String[]{md5, String.valueOf(groupId), String.valueOf(groupId), String.valueOf(isPublish)}, null,
                null, null);
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                do {
                    int colId = cr.getColumnIndex(COLUMN_ID);
                    long id = cr.getLong(colId);
                    ids.add(id);
                } while (cr.moveToNext());
            }
        }
        return ids;
    }

    /**
     * Returns the is_publish value of each matching row, one entry per row in cursor order, so
     * duplicates are kept. An empty list means the md5 has no row in that group.
     */
    public List<Integer> getPublishStates(String md5, int groupId) {
        String whereClause = String.format(Locale.ENGLISH, "%s=? and (%s=? or %s=?)",
                COLUMN_MD5, COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID);
        String[] selectionArgs = new String[]{md5, String.valueOf(groupId), String.valueOf(groupId)};
        List<Integer> states = new ArrayList<>();
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(), new String[]{COLUMN_IS_PUBLISH},
                whereClause,
                selectionArgs, null,
                null, null);
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                do {
                    int colStatus = cr.getColumnIndex(COLUMN_IS_PUBLISH);
                    states.add(cr.getInt(colStatus));
                } while (cr.moveToNext());
            }
        }
        return states;
    }

    /**
     * Rows of the md5 whose group_id points to a t_group row with state 0. SELECT * returns the
     * columns of both tables, and readEntities builds entities from that combined cursor.
     */
    public List<GroupRelationInfo> getActiveByMd5(String md5) {
        String sql = String.format(Locale.ENGLISH,
                "SELECT * FROM %s a INNER JOIN %s b WHERE a.%s = b.%s "
                        + "AND a.%s = ? AND b.%s = ?",
                TABLE_NAME, "t_group",
                COLUMN_GROUP_ID, "group_id",
                COLUMN_MD5, "state");

        String[] selectionArgs = new String[]{md5, String.valueOf(0)};
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, selectionArgs);
        return CollectionUtils.nullToEmptyList(readEntities(cursor));
    }

    /**
     * Builds a partial GroupRelationInfo for the row with the highest cover_score in the group;
     * only cover score, md5, face index and face info are set. SQLite takes the bare columns from
     * the row that produced the MAX. Because the aggregate has no GROUP BY, an empty group still
     * yields one row, with a null md5 and a score of 0. The null return is therefore reached only
     * if the cursor itself is empty.
     */
    public GroupRelationInfo getBestByGroup(int groupId) {
        String[] columns = new String[]{String.format(Locale.ENGLISH, "MAX(%s) AS CTN", COLUMN_COVER_SCORE),
                COLUMN_MD5, COLUMN_FACE_INFO, COLUMN_FACE_INDEX};
        String selection = String.format(Locale.ENGLISH, "%s=?",
                COLUMN_GROUP_ID);
        String[] selectionArgs = {String.valueOf(groupId)};
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(),
                columns, selection,
                selectionArgs, null,
                null, null);

        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                GroupRelationInfo item = new GroupRelationInfo();
                item.setCoverScore(cr.getFloat(cr.getColumnIndex("CTN")));
                item.setMd5(cr.getString(cr.getColumnIndex(COLUMN_MD5)));
                item.setFaceIndex(cr.getInt(cr.getColumnIndex(COLUMN_FACE_INDEX)));
                item.setFaceInfo(CursorUtils.fromJsonBytes(cr.getBlob(cr.getColumnIndex(COLUMN_FACE_INFO)), FaceInfo.class));
                return item;
            }
        }
        return null;
    }

    /**
     * Maps each group id to its count of distinct md5s. The first pass counts per group_id and the
     * second per class_group_id, writing into the same array. A class id equal to a face group id
     * therefore overwrites the first count. Example: group_id 5 on md5s a and b gives 5 → 2, and
     * class_group_id 5 on md5 c then makes it 5 → 1. Finally, key 0, if present, is replaced by
     * countExclusiveByGroup.
     */
    public SparseIntArray getGroupMd5Counts() {
        String count = String.format(Locale.ENGLISH, "COUNT(DISTINCT(%s)) AS ctn",
                COLUMN_MD5);
        String[] columns = new String[]{count, COLUMN_GROUP_ID};
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        SparseIntArray countInfo = new SparseIntArray();
        Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(), columns, null, null, COLUMN_GROUP_ID, null, null);
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                do {
                    int groupId = cr.getInt(cr.getColumnIndex(COLUMN_GROUP_ID));
                    int ctn = cr.getInt(cr.getColumnIndex("ctn"));
                    countInfo.put(groupId, ctn);

                } while (cr.moveToNext());
            }
        }

        String[] classColumns = new String[]{count, COLUMN_CLASS_GROUP_ID};
        // NOTNULL keeps the -1 written when a class link is removed, so such rows produce their
        // own -1 key.
        String classSelection = String.format(Locale.ENGLISH, "%s NOTNULL", COLUMN_CLASS_GROUP_ID);
        Cursor classCursor = NBSSQLiteInstrumentation.query(db, getTableName(), classColumns, classSelection, null,
                COLUMN_CLASS_GROUP_ID, null, null);
        try (Cursor cr = classCursor) {
            if (cr.moveToFirst()) {
                do {
                    int groupId = cr.getInt(cr.getColumnIndex(COLUMN_CLASS_GROUP_ID));
                    int ctn = cr.getInt(cr.getColumnIndex("ctn"));
                    countInfo.put(groupId, ctn);

                } while (cr.moveToNext());
            }
        }

        //用独立照片数量替换掉unclassified对应的数量
        if (countInfo.indexOfKey(0) >= 0) {
            int ctn = countExclusiveByGroup();
            countInfo.put(0, ctn);
        }
        return countInfo;
    }

    /**
     * Group 0 is delegated to countExclusiveByGroup. Any other id counts rows, not distinct md5s,
     * whose group_id or class_group_id matches. COUNT returns a single row, so the loop reads
     * exactly one value.
     */
    public int countByGroup(int groupId) {
        if (groupId == 0) {
            return countExclusiveByGroup();
        } else {
            String[] columns = new String[]{"COUNT(*) as " + TEMP_COLUMN_COUNT};
            int count = 0;
            String selection = String.format(Locale.ENGLISH, "%s=? OR %s=?",
                    COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID);
            String[] selectionArgs = {String.valueOf(groupId), String.valueOf(groupId)};
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(), columns, selection, selectionArgs,
                    null, null, null);
            try (Cursor cr = cursor) {
                if (cr.moveToFirst()) {
                    do {
                        count = cr.getInt(cr.getColumnIndex(TEMP_COLUMN_COUNT));
                    } while (cr.moveToNext());
                }
            }
            return count;
        }
    }

    /**
     * Builds one FaceFeature per row of the group that has a feature blob. Both its group id and
     * user group id are set to groupId, and it carries the quality plus a FaceInfo holding only
     * pitch and yaw. Only group_id is matched, not class_group_id.
     */
    public List<FaceFeature> getFeaturesByGroup(int groupId) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String format = "SELECT %s, %s, %s, %s FROM %s "
                + "WHERE %s = ? AND %s NOTNULL";

        String sql = String.format(Locale.ENGLISH, format, COLUMN_FEATURE, COLUMN_FACE_QUALITY,
                COLUMN_PITCH, COLUMN_YAW, getTableName(), COLUMN_GROUP_ID, COLUMN_FEATURE);
        List<FaceFeature> features = new ArrayList<>();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, new String[]{String.valueOf(groupId)});
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                do {
                    FaceFeature feature = new FaceFeature();
                    feature.setUserGroupId(groupId);
                    feature.setGroupId(groupId);
                    feature.setQuality(cr.getFloat(cr.getColumnIndex(COLUMN_FACE_QUALITY)));
                    feature.setFeature(cr.getBlob(cr.getColumnIndex(COLUMN_FEATURE)));

                    FaceInfo faceInfo = new FaceInfo();
                    faceInfo.pitch = cr.getFloat(cr.getColumnIndex(COLUMN_PITCH));
                    faceInfo.yaw = cr.getFloat(cr.getColumnIndex(COLUMN_YAW));
                    feature.setFaceInfo(faceInfo);
                    features.add(feature);
                } while (cr.moveToNext());
            }
        }
        return features;
    }

    /**
     * Loads a lightweight GroupRelationInfo for every row that has a feature and a group_id of 0
     * or more. Only the listed columns are read, so id, face info and the flags are not set.
     */
    public List<GroupRelationInfo> getAllWithFeature() {
        String[] columns = {COLUMN_MD5, COLUMN_GROUP_ID, COLUMN_FEATURE,
                COLUMN_STATEMENT_GROUP_ID, COLUMN_YAW, COLUMN_PITCH,
                COLUMN_FACE_QUALITY, COLUMN_FACE_INDEX};
        String format = "%s NOTNULL "
                + "AND %s >= 0";
        String selection = String.format(Locale.ENGLISH, format, COLUMN_FEATURE, COLUMN_GROUP_ID);
        List<GroupRelationInfo> items = new ArrayList<>();

        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(), columns, selection, null,
                null, null, null);
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                do {
                    GroupRelationInfo item = new GroupRelationInfo();
                    int index = cr.getColumnIndex(COLUMN_GROUP_ID);
                    item.setGroupId(cr.getInt(index));

                    index = cr.getColumnIndex(COLUMN_MD5);
                    item.setMd5(cr.getString(index));

                    index = cr.getColumnIndex(COLUMN_STATEMENT_GROUP_ID);
                    item.setStGroupId(cr.getInt(index));

                    index = cr.getColumnIndex(COLUMN_FEATURE);
                    item.setFeature(cr.getBlob(index));

                    index = cr.getColumnIndex(COLUMN_YAW);
                    item.setYaw(cr.getFloat(index));

                    index = cr.getColumnIndex(COLUMN_PITCH);
                    item.setPitch(cr.getFloat(index));

                    index = cr.getColumnIndex(COLUMN_FACE_QUALITY);
                    item.setFaceQuality(cr.getFloat(index));

                    index = cr.getColumnIndex(COLUMN_FACE_INDEX);
                    item.setFaceIndex(cr.getInt(index));

                    items.add(item);
                } while (cr.moveToNext());
            }
        }
        return items;
    }

    /**
     * Loads the group's rows that have face info, ordered by md5, and passes the list to
     * FaceGrouping.groupAndFilter. The same list object is returned, so any changes that call
     * makes to it reach the caller.
     */
    public List<GroupRelationInfo> getFacesByGroup(int groupId) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = ? AND %s NOTNULL ORDER BY %s",
                getTableName(), COLUMN_GROUP_ID, COLUMN_FACE_INFO, COLUMN_MD5);

        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, new String[]{String.valueOf(groupId)});
        List<GroupRelationInfo> items = CollectionUtils.nullToEmptyList(readEntities(cursor));
        FaceGrouping.groupAndFilter(items);
        return items;
    }

    /**
     * Returns t_photo rows for the given day, one per md5, whose relation rows have group_id above
     * 2 or any non-null class_group_id. The day bounds come from DateUtils2, are written into the
     * SQL as literals, and are inclusive at both ends.
     */
    public List<PhotoInfo> getPhotosInDay(long day) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ENGLISH,
                "SELECT b.* FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND ",
                TABLE_NAME, "t_photo", COLUMN_MD5, "md5"));
        // The threshold and the class test are joined by OR, so a row in group 0 qualifies
        // whenever it has a class link, even -1.
        sb.append("(a.").append(COLUMN_GROUP_ID).append(" > ").append(2)
                .append(" OR a.").append(COLUMN_CLASS_GROUP_ID).append(" NOT NULL ").append(") AND ");
        sb.append("b.").append("time").append(" >= ").append(DateUtils2.getStartOfDay(day))
                .append(" AND b.").append("time").append(" <= ").append(DateUtils2.getEndOfDay(day));

        if (sb.toString().endsWith("AND ")) {
            sb.delete(sb.length() - 4, sb.length() - 1);
        }
        sb.append(" GROUP BY b.").append("md5");

        String sql = sb.toString();
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        List<PhotoInfo> list = new ArrayList<>();
        // A ConvertException stops reading at the failing row; photos converted before it are
        // still returned.
        try (Cursor cr = NBSSQLiteInstrumentation.rawQuery(db, sql, null)) {
            if (cr.moveToFirst()) {
                do {
                    PhotoInfo entity = new PhotoInfo();
                    entity.convertFrom(cr);
                    list.add(entity);
                } while (cr.moveToNext());
            }
        } catch (ConvertException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Counts distinct md5s photographed within the day whose relation rows have is_publish 0 and
     * retain 0. A groupId above 2 limits the count to that group through either column. Ids of 2
     * or less count across all groups.
     */
    public int countUnpublishedInDay(int groupId, long day) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ENGLISH,
                "SELECT COUNT(DISTINCT(a.%s)) AS CTN FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND ",
                COLUMN_MD5, TABLE_NAME, "t_photo", COLUMN_MD5, "md5"));
        if (groupId > 2) {
            sb.append("(a.").append(COLUMN_GROUP_ID).append(" = ").append(groupId)
                    .append(" OR a.").append(COLUMN_CLASS_GROUP_ID).append(" = ").append(groupId).append(") AND ");
        }

        sb.append("b.").append("time").append(" >= ").append(DateUtils2.getStartOfDay(day))
                .append(" AND b.").append("time").append(" <= ").append(DateUtils2.getEndOfDay(day))
                .append(" AND ").append("a.").append(COLUMN_IS_PUBLISH).append(" = ").append(0)
                .append(" AND ").append("a.").append(COLUMN_RETAIN).append(" = ").append(0);

        if (sb.toString().endsWith("AND ")) {
            sb.delete(sb.length() - 4, sb.length() - 1);
        }

        String sql = sb.toString();
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        int count = 0;
        try (Cursor cr = NBSSQLiteInstrumentation.rawQuery(db, sql, null)) {
            if (cr.moveToFirst()) {
                do {
                    count = cr.getInt(cr.getColumnIndex("CTN"));
                } while (cr.moveToNext());
            }
        }
        return count;
    }

    /**
     * Returns the id of the first row for the md5 in groupId, through either column, or -1 when
     * none exists. A negative faceIndex leaves face_index out of the match, so any face of that
     * photo in the group qualifies. Zero or a positive value requires an exact match.
     */
    public long findIdByMd5GroupFace(String md5, int groupId, int faceIndex) {
        String selection;
        String[] selectionArgs;
        if (faceIndex < 0) {
            selection = String.format(Locale.ENGLISH, "%s=? and (%s=? or %s=?)",
                    COLUMN_MD5, COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID);
            selectionArgs = new String[]{md5, String.valueOf(groupId), String.valueOf(groupId)};
        } else {
            selection = String.format(Locale.ENGLISH, "%s=? and (%s=? or %s=?) and %s=?",
                    COLUMN_MD5, COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID, COLUMN_FACE_INDEX);
            selectionArgs = new String[]{md5, String.valueOf(groupId), String.valueOf(groupId),
                    String.valueOf(faceIndex)};
        }
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(), new String[]{COLUMN_ID},
                selection, selectionArgs, null,
                null, null);
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                return cr.getLong(cr.getColumnIndex(COLUMN_ID));
            }
        }
        return -1;
    }

    /**
     * Returns the newest t_photo time among photos whose relation rows pass the optional filters,
     * or 0 when nothing matches. Here a is t_photo and b is the relation table. A groupId of -1
     * and a null isPublish or retain each switch that filter off, and classPublish picks
     * class_is_publish over is_publish. Example: groupId 7, isPublish 1, retain null and
     * classPublish false give (b.group_id = 7 OR b.class_group_id = 7) AND b.is_publish = 1, then
     * ORDER BY a.time DESC LIMIT 1.
     */
    public long getLatestTime(int groupId, Integer isPublish, Boolean retain, boolean classPublish) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String sql = String.format(Locale.ENGLISH,
                "SELECT %s FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND ",
                "time", "t_photo", TABLE_NAME, "md5", COLUMN_MD5);
        StringBuilder sb = new StringBuilder(sql);
        if (groupId != -1) {
            sb.append("(b.").append(COLUMN_GROUP_ID).append(" = ").append(groupId)
                    .append(" OR b.").append(COLUMN_CLASS_GROUP_ID).append(" = ").append(groupId).append(") AND ");
        }

        if (isPublish != null) {
            if (classPublish) {
                sb.append("b.").append(COLUMN_CLASS_IS_PUBLISH);
            } else {
                sb.append("b.").append(COLUMN_IS_PUBLISH);
            }
            sb.append(" = ").append(isPublish).append(" AND ");
        }

        if (retain != null) {
            sb.append("b.").append(COLUMN_RETAIN).append(" = ").append(retain ? 1 : 0).append(" AND ");
        }

        // Every filter ends with AND, and the last one is cut back to a space. With no filter at
        // all, this removes the AND that follows the join condition.
        if (sb.toString().endsWith("AND ")) {
            sb.delete(sb.length() - 4, sb.length() - 1);
        }
        sb.append(" ORDER BY a.").append("time").append(" DESC LIMIT 1");

        sql = sb.toString();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null);

        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                return cr.getLong(cr.getColumnIndex("time"));
            }
        }
        return 0;
    }

    /**
     * Largest face_area among rows of the md5 whose group_id equals groupId, read from the first
     * row of a descending sort limited to one. Returns 0 when there is no such row.
     */
    public float getMaxFaceArea(int groupId, String md5) {
        String[] columns = {COLUMN_FACE_AREA};
        String whereClause = String.format(Locale.ENGLISH, "%s=? AND %s=?",
                GroupRelationDao.COLUMN_GROUP_ID, GroupRelationDao.COLUMN_MD5);
        String[] selectionArgs = {String.valueOf(groupId), md5};

        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(), columns, whereClause, selectionArgs,
                null, null, GroupRelationDao.COLUMN_FACE_AREA + " DESC", "1");
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                return cr.getFloat(cr.getColumnIndex(GroupRelationDao.COLUMN_FACE_AREA));
            }
        }
        return 0;
    }


    /**
     * Counts distinct md5s in the group whose create_time is strictly after time. The aggregate
     * always yields one row, read by position because it has no alias.
     */
    public int countMd5SinceCreated(long time, int groupId) {
        String FORMAT = "SELECT COUNT(DISTINCT(%s)) FROM %s WHERE %s > ? AND %s = ? LIMIT 1 ";
        String sql = String.format(Locale.ENGLISH, FORMAT,
                COLUMN_MD5, TABLE_NAME, COLUMN_CT, COLUMN_GROUP_ID);
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql,
                new String[]{String.valueOf(time), String.valueOf(groupId)});
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                return cr.getInt(0);
            }
        }
        return 0;
    }

    /**
     * Per group_id, the number of distinct md5s with rows created strictly after time. Groups
     * without such rows are absent, and SparseIntArray.get then returns its default of 0.
     */
    public SparseIntArray countMd5PerGroupSince(long time) {
        final String FORMAT = "SELECT COUNT(DISTINCT(%s)), %s FROM %s "
                + "WHERE %s > ? GROUP BY %s";
        String sql = String.format(Locale.ENGLISH, FORMAT,
                COLUMN_MD5, COLUMN_GROUP_ID, TABLE_NAME, COLUMN_CT, COLUMN_GROUP_ID);
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql,
                new String[]{String.valueOf(time)});
        SparseIntArray groupCountArr = new SparseIntArray();
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                do {
                    int groupId = cr.getInt(cr.getColumnIndex(COLUMN_GROUP_ID));
                    int count = cr.getInt(0);
                    groupCountArr.put(groupId, count);
                } while (cr.moveToNext());
            }
        }
        return groupCountArr;
    }

    /**
     * Counts the same way as countMd5PerGroupSince, but only for group ids above 2 and into a
     * HashMap, where a missing group gives null rather than 0.
     */
    public HashMap<Integer, Integer> mapGroupCountsSince(long time) {
        String FORMAT = "SELECT COUNT(DISTINCT(%s)), %s FROM %s "
                + "WHERE %s > ? AND %s >2 GROUP BY %s";
        String sql = String.format(Locale.ENGLISH, FORMAT,
                COLUMN_MD5, COLUMN_GROUP_ID, TABLE_NAME,
                COLUMN_CT, COLUMN_GROUP_ID, COLUMN_GROUP_ID);
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, new String[]{String.valueOf(time)});
        HashMap<Integer, Integer> result = new HashMap<>();
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                do {
                    int groupId = cr.getInt(cr.getColumnIndex(COLUMN_GROUP_ID));
                    int count = cr.getInt(0);
                    result.put(groupId, count);
                } while (cr.moveToNext());
            }
        }
        return result;
    }

    /**
     * Md5s of t_photo rows with state 0 that have no relation row at all; the LEFT JOIN leaves the
     * relation md5 null exactly when nothing matches. Null and empty md5s are dropped.
     */
    public Collection<String> getUngroupedMd5s() {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String FORMAT = "SELECT DISTINCT(a.%s) FROM %s a "
                + " LEFT JOIN %s b ON a.%s = b.%s WHERE a.%s = %d AND b.%s ISNULL";
        String sql = String.format(Locale.ENGLISH, FORMAT,
                "md5", "t_photo",
                TABLE_NAME, "md5", COLUMN_MD5,
                "state", 0,
                COLUMN_MD5);

        Set<String> md5s = new HashSet<>();

        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                do {
                    String md5 = cr.getString(0);
                    if (!TextUtils.isEmpty(md5)) {
                        md5s.add(md5);
                    }
                } while (cr.moveToNext());
            }
        }
        return md5s;
    }

    /**
     * Returns up to limit t_photo rows of the group, newest time first, one per md5. Only group_id
     * is matched, and times must lie between 0 and the current clock, so photos dated later than
     * now are excluded. limit and the timestamps are formatted into the SQL, while only groupId is
     * bound. On a ConvertException, the photos read so far are returned and the failure is logged.
     */
    public List<PhotoInfo> getRecentPhotos(int groupId, int limit) {
        String FORMAT = "select b.* FROM %s a INNER JOIN %s b "
                + "WHERE a.%s = b.%s AND a.%s = ? "
                + " AND b.%s >= %d AND b.%s <= %d GROUP BY b.%s ORDER BY b.%s DESC LIMIT %d";
        String sql = String.format(Locale.ENGLISH, FORMAT,
                TABLE_NAME, "t_photo",
                COLUMN_MD5, "md5", COLUMN_GROUP_ID,
                "time", 0, "time", System.currentTimeMillis(), "md5", "time", limit);
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        List<PhotoInfo> list = new ArrayList<>();
        String[] selectionArgs = {String.valueOf(groupId)};
        try (Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, selectionArgs)) {
            if (cursor.moveToFirst()) {
                do {
                    PhotoInfo photo = new PhotoInfo();
                    photo.convertFrom(cursor);
                    list.add(photo);
                } while (cursor.moveToNext());
            }
        } catch (ConvertException e) {
            Log.exception(LOG_TAG, "getPhotosLimit failed", e);
        }
        return list;
    }

    /**
     * Photos of the day, one per md5, whose relation rows are unpublished under the chosen flag
     * and have retain 0. A groupId above 2 restricts the result to that group through either
     * column, and other ids cover all groups. classPublish selects class_is_publish instead of
     * is_publish.
     */
    public List<PhotoInfo> getPhotosByPublishStateInDay(int groupId, long day, boolean classPublish) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ENGLISH,
                "SELECT b.* FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND ",
                TABLE_NAME, "t_photo", COLUMN_MD5, "md5"));

        if (groupId > 2) {
            sb.append("(a.").append(COLUMN_GROUP_ID).append(" = ").append(groupId)
                    .append(" OR a.").append(COLUMN_CLASS_GROUP_ID).append(" = ").append(groupId).append(") AND ");
        }

        if (classPublish) {
            sb.append("a.").append(COLUMN_CLASS_IS_PUBLISH);
        } else {
            sb.append("a.").append(COLUMN_IS_PUBLISH);
        }
        sb.append(" = ").append(0)
                .append(" AND ").append("a.").append(COLUMN_RETAIN).append(" = ").append(0)
                .append(" AND ").append("b.").append("time").append(" >= ").append(DateUtils2.getStartOfDay(day))
                .append(" AND b.").append("time").append(" <= ").append(DateUtils2.getEndOfDay(day))
                .append(" GROUP BY b.").append("md5");

        String sql = sb.toString();
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        List<PhotoInfo> list = new ArrayList<>();
        try (Cursor cr = NBSSQLiteInstrumentation.rawQuery(db, sql, null)) {
            if (cr.moveToFirst()) {
                do {
                    PhotoInfo entity = new PhotoInfo();
                    entity.convertFrom(cr);
                    list.add(entity);
                } while (cr.moveToNext());
            }
        } catch (ConvertException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same as getPhotosByPublishStateInDay without the day range: every photo with an unpublished
     * relation row whose retain is 0, optionally limited to a group above 2.
     */
    public List<PhotoInfo> getPhotosByPublishState(int groupId, boolean classPublish) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ENGLISH,
                "SELECT b.* FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND ",
                TABLE_NAME, "t_photo", COLUMN_MD5, "md5"));

        if (groupId > 2) {
            sb.append("(a.").append(COLUMN_GROUP_ID).append(" = ").append(groupId)
                    .append(" OR a.").append(COLUMN_CLASS_GROUP_ID).append(" = ").append(groupId).append(") AND ");
        }

        if (classPublish) {
            sb.append("a.").append(COLUMN_CLASS_IS_PUBLISH);
        } else {
            sb.append("a.").append(COLUMN_IS_PUBLISH);
        }
        sb.append(" = ").append(0)
                .append(" AND ").append("a.").append(COLUMN_RETAIN).append(" = ").append(0)
                .append(" GROUP BY b.").append("md5");
        String sql = sb.toString();
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        List<PhotoInfo> list = new ArrayList<>();
        try (Cursor cr = NBSSQLiteInstrumentation.rawQuery(db, sql, null)) {
            if (cr.moveToFirst()) {
                do {
                    PhotoInfo entity = new PhotoInfo();
                    entity.convertFrom(cr);
                    list.add(entity);
                } while (cr.moveToNext());
            }
        } catch (ConvertException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 按时间及发布状态过滤分组照片.
     *
     * @param groupId    分组ID
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @param isPublish  发布状态
     * @param retain     是否被保留
     * @param classPublish 是否按分类发布状态过滤
     * @return 按发布状态过滤的照片信息
     */
    public Map<String, GroupRelationInfo> getInfoMapByFilter(int groupId, long startTime,
                                                            long endTime, Integer isPublish, Boolean retain,
                                                            boolean classPublish) {

        // Results are keyed by md5, so each photo appears once. GROUP BY md5 reduces the rows
        // first, and SQLite fills the other selected columns from a single row of each md5. For a
        // photo with several faces, the id, face info and flags therefore come from one of those
        // rows.
        StringBuilder sb = new StringBuilder();
        String format = "SELECT a.%s,a.%s,a.%s,a.%s,a.%s,a.%s,a.%s FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND ";
        sb.append(String.format(Locale.ENGLISH, format, COLUMN_MD5, COLUMN_FACE_INFO,
                COLUMN_ID, COLUMN_IS_PUBLISH, COLUMN_RETAIN, COLUMN_GROUP_ID, COLUMN_CLASS_IS_PUBLISH,
                TABLE_NAME, "t_photo",
                COLUMN_MD5, "md5"));

        if (groupId > 2) {
            sb.append("(a.").append(COLUMN_GROUP_ID).append(" = ").append(groupId)
                    .append(" OR a.").append(COLUMN_CLASS_GROUP_ID).append(" = ").append(groupId).append(") AND ");
        }
        // Time filtering applies when either bound is nonzero, so start 0 with end 0 lets every
        // time through. A nonzero start with end 0 yields time <= 0, which matches only
        // non-positive times.
        if (startTime != 0 || endTime != 0) {
            sb.append("b.").append("time").append(" >= ").append(startTime)
                    .append(" AND b.").append("time").append(" <= ").append(endTime)
                    .append(" AND ");
        }
        if (isPublish != null) {
            if (classPublish) {
                sb.append("a.").append(COLUMN_CLASS_IS_PUBLISH);
            } else {
                sb.append("a.").append(COLUMN_IS_PUBLISH);
            }
            sb.append(" = ").append(isPublish).append(" AND ");
        }
        if (retain != null) {
            sb.append("a.").append(COLUMN_RETAIN).append(" = ").append(retain ? 1 : 0).append(" AND ");
        }
        // Every filter ends with AND, and the last one is cut to a space before GROUP BY. With no
        // optional filter, this removes the AND after the join condition.
        if (sb.toString().endsWith("AND ")) {
            sb.delete(sb.length() - 4, sb.length() - 1);
        }

        sb.append(" GROUP BY a.").append(COLUMN_MD5);
        sb.append(" ORDER BY b.").append("time").append(" DESC");

        String sql = sb.toString();
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Map<String, GroupRelationInfo> list = new HashMap<>();
        try (Cursor cr = NBSSQLiteInstrumentation.rawQuery(db, sql, null)) {
            if (cr.moveToFirst()) {
                do {
                    String md5 = cr.getString(cr.getColumnIndex(COLUMN_MD5));
                    GroupRelationInfo item = new GroupRelationInfo();
                    item.setId(cr.getLong(cr.getColumnIndex(COLUMN_ID)));
                    item.setRetain(cr.getInt(cr.getColumnIndex(COLUMN_RETAIN)));
                    FaceInfo info = CursorUtils.fromJsonBytes(
                            cr.getBlob(cr.getColumnIndex(GroupRelationDao.COLUMN_FACE_INFO)),
                            FaceInfo.class);
                    item.setFaceInfo(info);
                    // publishType holds whichever flag matches classPublish, so callers read class
                    // or regular publish state from the same field.
                    if (classPublish) {
                        item.setPublishType(cr.getInt(cr.getColumnIndex(COLUMN_CLASS_IS_PUBLISH)));
                    } else {
                        item.setPublishType(cr.getInt(cr.getColumnIndex(COLUMN_IS_PUBLISH)));
                    }
                    item.setGroupId(cr.getInt(cr.getColumnIndex(COLUMN_GROUP_ID)));
                    list.put(md5, item);
                } while (cr.moveToNext());
            }
        }
        return list;
    }

    /**
     * Returns the row with this id, or null when there is none.
     */
    public GroupRelationInfo getById(long id) {
        String selection = String.format(Locale.ENGLISH, "%s=?", COLUMN_ID);
        String[] selectionArgs = {String.valueOf(id)};
        List<GroupRelationInfo> list = queryEntities(selection, selectionArgs);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns whichever row of the md5 queryEntities yields first, or null. Other rows of the same
     * photo, with their own groups and flags, are not reflected.
     */
    public GroupRelationInfo getOneByMd5(String md5) {
        String selection = String.format(Locale.ENGLISH, "%s=?", COLUMN_MD5);
        String[] selectionArgs = {md5};
        List<GroupRelationInfo> list = queryEntities(selection, selectionArgs);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns the first row of the md5 in groupId, through either column, or null. Only faceIndex
     * -1 means any face; other negative values are matched literally against face_index.
     * findIdByMd5GroupFace, by contrast, treats every negative value as any face.
     */
    public GroupRelationInfo findByMd5GroupFace(String md5, int groupId, int faceIndex) {
        List<GroupRelationInfo> list;
        if (faceIndex == -1) {
            list = getByMd5AndGroup(md5, groupId);
        } else {
            String selection = String.format(Locale.ENGLISH, "%s=? and (%s=? or %s=?) and %s=?",
                    COLUMN_MD5, COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID, COLUMN_FACE_INDEX);
            String[] selectionArgs = {md5, String.valueOf(groupId), String.valueOf(groupId), String.valueOf(faceIndex)};
            list = queryEntities(selection, selectionArgs);
        }
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * insertOrThrow raises SQLException on a constraint violation instead of returning -1. That
     * exception is what lets saveEntity and saveEntityReplace fall back to an update. The new row
     * id is copied into GroupRelationInfo entities, and 1 is returned on success.
     */
    @Override
    public int insertEntity(Entity<Long> entity) throws SQLException {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        long id = NBSSQLiteInstrumentation.insertOrThrow(db, getTableName(), null, entity.getDatabaseContentValues());
        if (entity instanceof GroupRelationInfo) {
            ((GroupRelationInfo) entity).setId(id);
        }
        notifyChange(0, id, -1);
        return 1;
    }

    /**
     * Returns the md5's row with the smallest group_id, or null when the md5 has no rows.
     */
    public GroupRelationInfo getFirstGroupByMd5(String md5) {
        String sql = String.format(Locale.ENGLISH,
                "SELECT * FROM %s WHERE %s=? ORDER BY %s LIMIT 1", getTableName(),
                GroupRelationDao.COLUMN_MD5, GroupRelationDao.COLUMN_GROUP_ID);
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, new String[]{md5});
        List<GroupRelationInfo> items = CollectionUtils.nullToEmptyList(readEntities(cursor));
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Inserts first, and if the insert throws SQLException, updates with replace-on-conflict
     * instead. If the entity's values hold only the id column, there is nothing to update and 0 is
     * returned. Example: an entity carrying an id already in the table makes the insert throw, and
     * that row is then overwritten through updateEntityWithConflict.
     */
    @Override
    public int saveEntity(Entity<Long> entity) {
        try {
            return insertEntity(entity);
        } catch (SQLException e) {
            if (entity.getDatabaseContentValues().size() == 1 && entity.getDatabaseContentValues().keySet().contains(COLUMN_ID)) {
                return 0;
            }
            return updateEntityWithConflict(entity, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Rows with group_id groupId whose class_group_id is null, one row kept per md5.
     */
    public List<GroupRelationInfo> getUnclassifiedByGroup(int groupId) {
        String selection = String.format(Locale.ENGLISH, "%s=? and %s is null",
                COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID);
        String[] selectionArgs = {String.valueOf(groupId)};
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(), null,
                selection, selectionArgs, COLUMN_MD5, null, null);
        return CollectionUtils.nullToEmptyList(readEntities(cursor));
    }


    /**
     * Distinct md5 count per group_id over the whole table, with no time filter.
     */
    public SparseIntArray countMd5PerGroupAll() {
        final String FORMAT = "SELECT COUNT(DISTINCT(%s)), %s FROM %s GROUP BY %s";
        String sql = String.format(Locale.ENGLISH, FORMAT,
                COLUMN_MD5, COLUMN_GROUP_ID, TABLE_NAME, COLUMN_GROUP_ID);
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
        SparseIntArray groupCountArr = new SparseIntArray();
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                do {
                    int groupId = cr.getInt(cr.getColumnIndex(COLUMN_GROUP_ID));
                    int count = cr.getInt(0);
                    groupCountArr.put(groupId, count);
                } while (cr.moveToNext());
            }

        }
        return groupCountArr;
    }

    /**
     * Photos with state 0 taken between startTime and endTime inclusive whose relation rows have
     * group_id below 2, one per md5. A photo with one row below 2 and another row with a higher
     * group_id still matches through the first row.
     */
    public List<PhotoInfo> getPhotosInRangeUngrouped(long startTime, long endTime) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ENGLISH,
                "SELECT b.* FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND ",
                TABLE_NAME, "t_photo", COLUMN_MD5, "md5"));

        sb.append(" b.").append("time").append(" >= ").append(startTime)
                .append(" AND b.").append("time").append(" <= ").append(endTime)
                .append(" AND a.").append(COLUMN_GROUP_ID).append(" < ").append(2)
                .append(" AND ").append("b.").append("state").append(" = ").append(0);

        if (sb.toString().endsWith("AND ")) {
            sb.delete(sb.length() - 4, sb.length() - 1);
        }
        sb.append(" GROUP BY b.").append("md5");

        String sql = sb.toString();
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        List<PhotoInfo> list = new ArrayList<>();
        try (Cursor cr = NBSSQLiteInstrumentation.rawQuery(db, sql, null)) {
            if (cr.moveToFirst()) {
                do {
                    PhotoInfo entity = new PhotoInfo();
                    entity.convertFrom(cr);
                    list.add(entity);
                } while (cr.moveToNext());
            }
        } catch (ConvertException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Distinct md5s in group_id groupId with is_publish 0; unlike the other unpublished counts, it
     * ignores retain and class_group_id.
     */
    public int countUnpublishedByGroup(int groupId) {
        final String FORMAT = "SELECT COUNT(DISTINCT(%s)) AS CTN FROM %s WHERE %s = ? AND %s = ? ";
        String sql = String.format(Locale.ENGLISH, FORMAT,
                COLUMN_MD5, TABLE_NAME, COLUMN_GROUP_ID, COLUMN_IS_PUBLISH);

        String[] selectionArgs = new String[]{String.valueOf(groupId), String.valueOf(0)};
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, selectionArgs);
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                int colCount = cr.getColumnIndex("CTN");
                return cr.getInt(colCount);
            }
        }
        return 0;
    }

    /**
     * Counts distinct photo md5s that have no relation row, or whose relation md5 never appears
     * with a group_id of 3 or more. Example: a photo with rows in groups 0 and 5 is not counted;
     * one whose only row is in group 1 is counted, as is one with no row.
     */
    public int countUngroupedPhotos() {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        String format = "SELECT COUNT(DISTINCT(a.%s)) AS CTN FROM %s a "
                + " LEFT JOIN %s b ON a.%s = b.%s WHERE b.%s ISNULL OR "
                + " b.%s NOT IN (SELECT DISTINCT(%s) FROM %s WHERE %s >= 3)";
        String sql = String.format(Locale.ENGLISH, format,
                "md5", "t_photo",
                TABLE_NAME, "md5", COLUMN_MD5, COLUMN_MD5,
                COLUMN_MD5, COLUMN_MD5, TABLE_NAME, COLUMN_GROUP_ID);
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null);

        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                int colCount = cr.getColumnIndex("CTN");
                return cr.getInt(colCount);
            }
        }
        return 0;
    }

    /**
     * Sends plain updates through updateEntityWithConflict with replace-on-conflict, so the id
     * lookup by md5, group and face applies here too.
     */
    @Override
    public int updateEntity(Entity<Long> entity) {
        return updateEntityWithConflict(entity, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Rows with group_id groupId whose md5 has no row in that same group with a non-null
     * class_group_id. Photos that were also filed under a class are therefore left out.
     */
    public List<GroupRelationInfo> getExclusiveByGroup(int groupId) {
        String format = "SELECT * FROM %s WHERE %s = ? AND %s NOT IN "
                + "(SELECT DISTINCT(%s) FROM %s WHERE %s NOTNULL AND %s = ?)";
        String sql = String.format(Locale.ENGLISH, format,
                TABLE_NAME, COLUMN_GROUP_ID, COLUMN_MD5, COLUMN_MD5,
                TABLE_NAME, COLUMN_CLASS_GROUP_ID, COLUMN_GROUP_ID);
        String[] selectionArgs = new String[]{String.valueOf(groupId), String.valueOf(groupId)};
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, selectionArgs);
        return CollectionUtils.nullToEmptyList(readEntities(cursor));
    }

    /**
     * Overrides the base factory to return an empty GroupRelationInfo.
     */
    @Override
    protected GroupRelationInfo newEntity() {
        return new GroupRelationInfo();
    }

    /**
     * Counts rows, not distinct md5s, in group 0 whose md5 has no group-0 row with a non-null
     * class_group_id. Group 0 is fixed in the bound arguments. getGroupMd5Counts and countByGroup
     * use this count for group 0.
     */
    public int countExclusiveByGroup() {
        String format = "SELECT COUNT(1) AS CTN FROM %s WHERE %s = ? AND %s NOT IN "
                + "(SELECT DISTINCT(%s) FROM %s WHERE %s NOTNULL AND %s = ?)";
        String sql = String.format(Locale.ENGLISH, format,
                TABLE_NAME, COLUMN_GROUP_ID, COLUMN_MD5, COLUMN_MD5,
                TABLE_NAME, COLUMN_CLASS_GROUP_ID, COLUMN_GROUP_ID);
        String[] selectionArgs = new String[]{String.valueOf(0), String.valueOf(0)};
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, selectionArgs);
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                int colCount = cr.getColumnIndex("CTN");
                return cr.getInt(colCount);
            }
        }
        return 0;
    }

    /**
     * Detaches the md5 from groupId row by row. A row whose group_id matches is deleted; a row
     * that matches only through class_group_id keeps its face group and gets its class link set to
     * -1. The group_id check runs first, so a row matching both columns is deleted. No transaction
     * is used, and deletions and updates are notified separately after the cursor closes.
     */
    public void removeMd5FromGroup(int groupId, String md5) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String[] columns = {COLUMN_ID, COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID};
        String selection = String.format(Locale.ENGLISH,
                "%s=? and (%s=? or %s=?)",
                COLUMN_MD5, COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID);
        String[] selectionArgs = {md5, String.valueOf(groupId), String.valueOf(groupId)};
        Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(), columns, selection, selectionArgs, null, null, null);
        Set<Long> deleteGroupIds = new HashSet<>();
        Set<Long> updateGroupIds = new HashSet<>();
        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                do {
                    long itemId = cr.getLong(cr.getColumnIndex(COLUMN_ID));
                    int groupColumn = cr.getInt(cr.getColumnIndex(COLUMN_GROUP_ID));
                    int classGroupColumn = cr.getInt(cr.getColumnIndex(COLUMN_CLASS_GROUP_ID));

                    if (groupColumn == groupId) {
                        NBSSQLiteInstrumentation.delete(db, getTableName(),
                                COLUMN_ID + "=?", new String[]{String.valueOf(itemId)});
                        deleteGroupIds.add(itemId);
                    } else if (classGroupColumn == groupId) {
                        // -1 rather than NULL marks a removed class link, so
                        // getUnclassifiedByGroup, which looks for NULL, does not return these
                        // rows.
                        final String FORMAT = "UPDATE %s SET %s = -1 WHERE %s = ?";
                        String sql = String.format(Locale.ENGLISH, FORMAT,
                                TABLE_NAME, COLUMN_CLASS_GROUP_ID, COLUMN_ID);
                        NBSSQLiteInstrumentation.execSQL(db, sql, new String[]{String.valueOf(itemId)});
                        updateGroupIds.add(itemId);
                    }
                } while (cr.moveToNext());
            }

        }
        notifyChange(1, deleteGroupIds, -1);
        notifyChange(2, updateGroupIds, 2048);
    }

    /**
     * Follows the same insert-then-update flow as saveEntity, but the fallback update uses
     * CONFLICT_IGNORE. If the update would break a constraint, SQLite skips it, the count is 0 and
     * updateEntityWithConflict logs an error.
     */
    public int saveEntityReplace(Entity<Long> entity) {
        try {
            return insertEntity(entity);
        } catch (SQLException e) {
            if (entity.getDatabaseContentValues().size() == 1 && entity.getDatabaseContentValues().keySet().contains(COLUMN_ID)) {
                return 0;
            }
            return updateEntityWithConflict(entity, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Collects the group's row ids before deleting, since they cannot be read afterwards, and
     * notifies that set. Only group_id is matched. The result is true only when exactly one row
     * was deleted, so a group of three rows yields false.
     */
    public boolean deleteByGroup(int groupId) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        Set<Long> ids = new HashSet<>();
        for (GroupRelationInfo item : getByGroup(groupId)) {
            ids.add(item.getId());
        }
        int affectedRows = NBSSQLiteInstrumentation.delete(db, getTableName(),
                COLUMN_GROUP_ID + "=?", new String[] { String.valueOf(groupId) });

        notifyChange(1, ids, -1);
        return (affectedRows == 1);
    }

    /**
     * Like removeMd5FromGroup, but nothing is deleted. A row matching on group_id has group_id set
     * to 0, and a row matching only on class_group_id has it set to -1. UPDATE OR REPLACE makes
     * SQLite delete any row the change would collide with under a uniqueness constraint instead of
     * failing.
     */
    public void clearMd5Assignments(int groupId, String md5) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String[] columns = {COLUMN_ID, COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID};
        String selection = String.format(Locale.ENGLISH,
                "%s=? and (%s=? or %s=?)",
                COLUMN_MD5, COLUMN_GROUP_ID, COLUMN_CLASS_GROUP_ID);
        String[] selectionArgs = {md5, String.valueOf(groupId), String.valueOf(groupId)};

        Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(), columns,
                selection, selectionArgs,
                null, null, null);
        Set<Long> clearedIds = new HashSet<>();
        Set<Long> unLinkIds = new HashSet<>();

        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                do {
                    long itemId = cr.getLong(cr.getColumnIndex(COLUMN_ID));
                    int groupColumn = cr.getInt(cr.getColumnIndex(COLUMN_GROUP_ID));
                    int classGroupColumn = cr.getInt(cr.getColumnIndex(COLUMN_CLASS_GROUP_ID));

                    if (groupColumn == groupId) {
                        // Example: for an md5 with rows (group 5, class null) and (group 0, class
                        // 5), calling with 5 moves the first row to group 0 and sets the second
                        // row's class to -1.
                        final String FORMAT = "UPDATE OR REPLACE %s SET %s = 0 WHERE %s = ?";
                        String sql = String.format(Locale.ENGLISH, FORMAT,
                                TABLE_NAME, COLUMN_GROUP_ID, COLUMN_ID);
                        NBSSQLiteInstrumentation.execSQL(db, sql, new String[] { String.valueOf(itemId) });
                        clearedIds.add(itemId);
                    } else if (classGroupColumn == groupId) {
                        final String FORMAT = "UPDATE OR REPLACE %s SET %s = -1 WHERE %s = ?";
                        String sql = String.format(Locale.ENGLISH, FORMAT,
                                TABLE_NAME, COLUMN_CLASS_GROUP_ID, COLUMN_ID);
                        NBSSQLiteInstrumentation.execSQL(db, sql, new String[]{String.valueOf(itemId)});
                        unLinkIds.add(itemId);
                    }
                } while (cr.moveToNext());
            }

        }

        notifyChange(2, clearedIds, 8);
        notifyChange(2, unLinkIds, 2048);
    }

    /**
     * Gathers ids through listByMd5 first so the notification names the deleted rows, then removes
     * every row of the md5 across all groups. The result is true only when exactly one row was
     * deleted.
     */
    public boolean deleteByMd5(String md5) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        Set<Long> ids = new HashSet<>();
        for (GroupRelationInfo item : listByMd5(md5)) {
            ids.add(item.getId());
        }

        int affectedRows = NBSSQLiteInstrumentation.delete(db, getTableName(), COLUMN_MD5 + "=?", new String[] { md5 });
        notifyChange(1, ids, -1);

        return (affectedRows == 1);
    }

    /**
     * Moves each row of the md5 in groupId to group_id 0 with UPDATE OR REPLACE. Rows found
     * through class_group_id also get group_id 0 and keep their class link. clearMd5Assignments,
     * by contrast, sets the class link of such rows to -1.
     */
    public void unlinkMd5FromGroup(int groupId, String md5) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        Set<Long> ids = new HashSet<>();
        for (GroupRelationInfo item : getByMd5AndGroup(md5, groupId)) {
            final String format = "UPDATE OR REPLACE %s SET %s = 0 WHERE %s = ?";
            String sql = String.format(Locale.ENGLISH, format,
                    TABLE_NAME, COLUMN_GROUP_ID, COLUMN_ID);
            NBSSQLiteInstrumentation.execSQL(db, sql, new String[] { String.valueOf(item.getId()) });
            ids.add(item.getId());
        }
        notifyChange(2, ids, 8);
    }

    /**
     * Deletes every row of the md5 in groupId, through either column, one by one by id, then
     * notifies the whole set. Unlike removeMd5FromGroup, rows that match only through the class
     * link are deleted too.
     */
    public void deleteMd5InGroup(int groupId, String md5) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        Set<Long> ids = new HashSet<>();
        for (GroupRelationInfo item : getByMd5AndGroup(md5, groupId)) {
            NBSSQLiteInstrumentation.delete(db, getTableName(), COLUMN_ID + "=?",
                    new String[]{String.valueOf(item.getId())});
            ids.add(item.getId());
        }
        notifyChange(1, ids, -1);
    }

    /**
     * Moves one face of a photo out of group 0. It finds the row with the feature's md5 and face
     * index and group_id 0, then writes the user group id into group_id, the feature's group id
     * into st_group_id and the current time into create_time. That create_time is what the
     * since-time counts compare against. Returns the updated row count, or 0 for a null feature or
     * a face not in group 0.
     */
    public int assignFaceToGroup(FaceFeature faceFeature) {
        if (faceFeature == null) {
            return 0;
        }
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String[] columns = {COLUMN_ID};
        String selection = String.format(Locale.ENGLISH, "%s = ? AND %s = ? AND %s = ?",
                COLUMN_MD5, COLUMN_GROUP_ID, COLUMN_FACE_INDEX);
        // Only faces still in group 0 can be assigned, so a second call for the same face finds no
        // row and returns 0.
        String[] selectionArgs = {faceFeature.getMd5(), "0", String.valueOf(faceFeature.getFaceIndex())};

        Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(), columns,
                selection, selectionArgs, null,
                null, null, "1");

        try (Cursor cr = cursor) {
            if (cr.moveToFirst()) {
                long id = cr.getLong(cr.getColumnIndex(COLUMN_ID));
                ContentValues values = new ContentValues();
                values.put(COLUMN_GROUP_ID, faceFeature.getUserGroupId());
                values.put(COLUMN_STATEMENT_GROUP_ID, faceFeature.getGroupId());
                values.put(COLUMN_CT, System.currentTimeMillis());
                int result = db.updateWithOnConflict(getTableName(), values, COLUMN_ID + "=?",
                        new String[]{String.valueOf(id)}, SQLiteDatabase.CONFLICT_REPLACE);
                notifyChange(2, id, 8328);
                return result;
            }
        }
        return 0;
    }

    /**
     * Deletes the row by id and notifies the id even when no row had it.
     */
    public void deleteById(Long id) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        NBSSQLiteInstrumentation.delete(db, getTableName(), COLUMN_ID + "=?",
                new String[]{String.valueOf(id)});
        notifyChange(1, id, -1);
    }

    /**
     * Sets auto_filled to 1 on each id, one update per row outside a transaction, then notifies
     * the set once.
     */
    public void markAutoFilled(Set<Long> ids) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        String whereCondition = String.format(Locale.ENGLISH, "%s=?",
                COLUMN_ID);
        for (Long id : ids) {
            values.clear();
            values.put(COLUMN_AUTO_FILL, 1);
            NBSSQLiteInstrumentation.update(db, getTableName(), values, whereCondition,
                    new String[]{String.valueOf(id)});
        }
        notifyChange(2, ids, 262144);
    }

    /**
     * Photos of the day, one per md5, linked to groupId through either column. Unlike the
     * publish-state variants, there is no threshold on groupId and no publish or retain filter.
     */
    public List<PhotoInfo> getPhotosByGroupInDay(int groupId, long day) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ENGLISH,
                "SELECT b.* FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND ",
                TABLE_NAME, "t_photo", COLUMN_MD5, "md5"));
        sb.append("(a.").append(COLUMN_GROUP_ID).append(" = ").append(groupId)
                .append(" OR a.").append(COLUMN_CLASS_GROUP_ID).append(" = ").append(groupId).append(") AND ");
        sb.append("b.").append("time").append(" >= ").append(DateUtils2.getStartOfDay(day))
                .append(" AND b.").append("time").append(" <= ").append(DateUtils2.getEndOfDay(day));

        if (sb.toString().endsWith("AND ")) {
            sb.delete(sb.length() - 4, sb.length() - 1);
        }
        sb.append(" GROUP BY b.").append("md5");

        String sql = sb.toString();
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        List<PhotoInfo> list = new ArrayList<>();
        try (Cursor cr = NBSSQLiteInstrumentation.rawQuery(db, sql, null)) {
            if (cr.moveToFirst()) {
                do {
                    PhotoInfo entity = new PhotoInfo();
                    entity.convertFrom(cr);
                    list.add(entity);
                } while (cr.moveToNext());
            }
        } catch (ConvertException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Sets is_publish on each id, one update per row outside a transaction, and resets retain to 0
     * when the new state is 2. This mirrors updateClassPublish for the regular publish flag and
     * uses its own notification mask.
     */
    public void updatePublishState(Set<Long> ids, int isPublish) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        String whereCondition = String.format(Locale.ENGLISH, "%s=?",
                COLUMN_ID);
        for (Long id : ids) {
            values.clear();
            values.put(COLUMN_IS_PUBLISH, isPublish);
            if (isPublish == 2) {
                values.put(COLUMN_RETAIN, 0);
            }
            NBSSQLiteInstrumentation.update(db, getTableName(),
                    values, whereCondition,
                    new String[]{String.valueOf(id)});
        }
        notifyChange(2, ids, 64);
    }
}
