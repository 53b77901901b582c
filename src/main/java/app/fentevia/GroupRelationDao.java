/*
 * Stores and rewrites the rows of t_group_relation, each linking a photo md5 to a group id, an
 * optional class group id and a standard group id (st_group_id). Read methods return md5 sets,
 * feature lists, or maps from md5 to GroupRelationState. Write methods reset, move, merge or
 * disband group membership. They usually gather the touched row ids into a set and pass it to
 * notifyChanges once, after the writes finish. Several paths then count how many groups share one
 * md5 to pick candidate class-group photos for GroupUtils.syncClassGroups, or delete class groups
 * left without rows. New group ids come from allocateGroupId in the 50000 to 100000 range.
 */
package app.fentevia;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.soldelix.bizgroup.model.GroupRelationState;
import com.soldelix.bizgroup.storage.BaseGroupRelationDao;
import com.soldelix.bizgroup.storage.GroupDatabaseHelper;
import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.utils.CursorUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.IFaceFeatureInfo;
import com.sensetime.faceapi.model.FaceFeature;
import com.winom.olog.Logger2;
import app.events.GroupUtils;
import app.data.base.BaseDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@NBSInstrumented
public class GroupRelationDao extends com.soldelix.bizgroup.storage.GroupRelationDao {
    /**
     * Taken from the StorageManager singleton when the instance is built. onPut and onRemove
     * forward every listener to it as well as to the superclass.
     */
    private BaseGroupRelationDao delegate = StorageManager.getInstance()
            .getMemberDao();

    /**
     * Every database handle used below is obtained through getHelper(), so the helper given here
     * backs all reads and writes.
     */
    public GroupRelationDao(GroupDatabaseHelper helper) {
        super(helper);
    }

    /**
     * The select list must follow a fixed column order. It is md5, group_id, an optional class
     * group id (or NULL), score, retain, happy score, yaw, pitch, auto_filled and a publish flag,
     * with face_info as column 10 only when needFaceInfo is true. Rows sharing an md5 are
     * collected into one set under that key. An empty result gives an empty map.
     */
    private Map<String, Set<GroupRelationState>> queryRelationMap(String sql, boolean needFaceInfo) {
        SQLiteDatabase db = getHelper().getReadableDatabase();

        // db is declared as SQLiteDatabase, so the instanceof test passes for any non-null handle
        // and the instrumented rawQuery is the branch taken. The cursor is closed by
        // try-with-resources even when row mapping throws.
        try (Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql, null) : db.rawQuery(sql, null)) {
            Map<String, Set<GroupRelationState>> retMap = new HashMap<>(cursor.getCount());

            if (cursor.moveToFirst()) {
                do {
                    String md5 = cursor.getString(0);
                    int groupId;
                    // A non-null column 2 wins over group_id. getGroupRelations selects a literal
                    // NULL there, so it always gets group_id. getClassRelations selects
                    // class_group_id, so a row with group_id 8 and class_group_id 60001 is
                    // reported under 60001.
                    if (cursor.isNull(2)) {
                        groupId = cursor.getInt(1);
                    } else {
                        groupId = cursor.getInt(2);
                    }

                    // GroupRelationState 信息
                    int score = cursor.getInt(3);
                    int isRetain = cursor.getInt(4);
                    float happyScore = cursor.getFloat(5);
                    float yaw = cursor.getFloat(6);
                    float pitch = cursor.getFloat(7);
                    // Any non-zero stored value counts as auto-filled, not only 1.
                    boolean isAutoFilled = cursor.getInt(8) != 0;
                    int publish = cursor.getInt(9);

                    // RectF 信息
                    FaceInfo faceInfo = null;
                    if (needFaceInfo) {
                        // Column 10 exists only when the caller appended face_info to the select
                        // list. Reading it without that column would index past the result
                        // columns.
                        faceInfo = CursorUtils.fromJsonBytes(cursor.getBlob(10), FaceInfo.class);
                    }

                    Set<GroupRelationState> set = retMap.get(md5);
                    if (set == null) {
                        set = new HashSet<>();
                        retMap.put(md5, set);
                    }

                    GroupRelationState state = new GroupRelationState();
                    state.groupId = groupId;
                    state.isPublished = publish;
                    state.score = score;
                    state.retain = isRetain;
                    state.happyScore = happyScore;
                    state.yaw = yaw;
                    state.pitch = pitch;
                    // With no face_info, or with JSON that does not parse to a FaceInfo, faceRect
                    // keeps the default of a new GroupRelationState.
                    if (faceInfo != null) {
                        state.faceRect = faceInfo.faceRect;
                    }
                    state.autoFilled = isAutoFilled;
                    set.add(state);
                } while (cursor.moveToNext());
            }
            return retMap;
        }
    }

    /**
     * For each id, every row whose group_id or class_group_id equals it gets is_publish and retain
     * set to 0 and class_group_id cleared, all in one transaction. Notification and cleanup of
     * emptied class groups happen only after the transaction ends.
     */
    public void resetGroups(Collection<Integer> groupIds) {
        String whereCause = String.format(Locale.ENGLISH, "%s=? OR %s=?", "group_id", "class_group_id");
        String idCause = String.format(Locale.ENGLISH, "%s=?", "id");

        Set<Long> set = new HashSet<>();
        Set<Integer> classGroup = new HashSet<>();

        SQLiteDatabase db = getHelper().getWritableDatabase();
        // One ContentValues is reused for every row. group_id and st_group_id are therefore put or
        // removed on each pass, so a value set for one row cannot carry over to the next.
        ContentValues cv = new ContentValues();
        cv.put("is_publish", 0);
        cv.put("retain", 0);
        cv.put("class_group_id", (Integer) null);

        // Non-exclusive (IMMEDIATE) mode takes the write lock but still lets other connections
        // read in write-ahead-log mode.
        db.beginTransactionNonExclusive();
        try {
            for (Integer item : groupIds) {
                // 遍历所有的group ID，包括group ID和class group ID
                String[] args = new String[]{String.valueOf(item), String.valueOf(item)};
                String tableName = getTableName();
                String[] column = new String[]{"id", "class_group_id"};
                Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.query((SQLiteDatabase) db, tableName, column, whereCause, args, null, null, null) : db.query(tableName, column, whereCause, args, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            long id = cursor.getLong(cursor.getColumnIndex("id"));
                            // getInt returns 0 for a NULL column. For example, with item 7, a row
                            // whose class_group_id is NULL reads as 0, and 0 != 7 sends it back to
                            // group 7. A row whose class group is 7 keeps its current group_id,
                            // and only its flags and class link are cleared.
                            int classGroupId = cursor.getInt(cursor.getColumnIndex("class_group_id"));
                            if (classGroupId != item) {
                                // 班级ID不等于当前的group id时，恢复其群状态
                                cv.put("group_id", item);
                                cv.put("st_group_id", item);
                            } else {
                                cv.remove("group_id");
                                cv.remove("st_group_id");
                            }

                            // The explicit null test is needed because getInt reported 0 for NULL.
                            // Without it, 0 would be queued as a class group to check.
                            if (!cursor.isNull(cursor.getColumnIndex("class_group_id"))) {
                                classGroup.add(classGroupId);
                            }
                            // 更新每一个关联信息
                            String[] updateArgs = new String[]{String.valueOf(id)};
                            tableName = getTableName();
                            if (db instanceof SQLiteDatabase) {
                                NBSSQLiteInstrumentation.update((SQLiteDatabase) db, tableName, cv, idCause, updateArgs);
                            } else {
                                db.update(tableName, cv, idCause, updateArgs);
                            }
                            set.add(id);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // 加一次通知
        notifyChanges(2, set, 6345);

        for (Integer groupId : classGroup) {
            // 删除没有关联数据的班级群
            if (countByGroup(groupId) == 0) {
                GroupDataManager.getInstance().getFeatureHelper().deleteByGroupId(groupId);
            }
        }
    }

    /**
     * The argument is matched against the group_id column. The class_is_publish != 0 clause limits
     * the write to rows whose flag is still set, so rows already at 0 are left untouched.
     */
    public void resetClassPublish(int classGroupId) {
        ContentValues cv = new ContentValues();
        cv.put("class_is_publish", 0);
        String whereCause = "group_id = ? AND class_is_publish != ?";
        String[] whereArgs = new String[]{String.valueOf(classGroupId), String.valueOf(0)};
        SQLiteDatabase db = getHelper().getWritableDatabase();
        String table = getTableName();
        if (db instanceof SQLiteDatabase) {
            NBSSQLiteInstrumentation.update((SQLiteDatabase) db, table, cv, whereCause, whereArgs);
        } else {
            db.update(table, cv, whereCause, whereArgs);
        }
    }

    /**
     * The first argument is bound to group_id and the second to class_group_id, in that order. A
     * null newClassId writes SQL NULL into class_group_id.
     */
    public void updateClassGroupId(int oldClassId, int oldGroupId, Integer newClassId) {
        ContentValues cv = new ContentValues();
        cv.put("class_group_id", newClassId);
        String whereCause = "group_id = ? AND class_group_id = ?";
        String[] whereArgs = new String[]{String.valueOf(oldClassId), String.valueOf(oldGroupId)};
        SQLiteDatabase db = getHelper().getWritableDatabase();
        String table = getTableName();
        if (db instanceof SQLiteDatabase) {
            NBSSQLiteInstrumentation.update((SQLiteDatabase) db, table, cv, whereCause, whereArgs);
        } else {
            db.update(table, cv, whereCause, whereArgs);
        }
    }

    /**
     * Nothing is done when the group row is missing, or when it has type 0 and no user id. The
     * condition parses as info == null || (empty user id && type 0). Type 1 groups get their large
     * photos linked as class group rows. Other groups feed candidate md5s to syncClassGroups.
     */
    public void refreshGroupRelations(int groupId) {
        GroupMember info = GroupDataManager.getInstance().getFeatureHelper().getByGroupId(groupId);
        if (info == null || TextUtils.isEmpty(info.getUserId()) && info.getType() == 0) {
            return;
        }
        SQLiteDatabase db = getHelper().getWritableDatabase();
        if (info.getType() == 1) {
            Set<Long> set = new HashSet<>();
            // The WHERE clause supplies the join condition. face_count > 4 keeps only photos with
            // at least five faces.
            String sql = String.format(Locale.ENGLISH, "SELECT a.%s FROM %s a INNER JOIN %s b WHERE a.%s=b.%s AND b.%s>4 AND a.%s=?",
                    "id",
                    "t_group_relation",
                    "t_photo",
                    "md5",
                    "md5",
                    "face_count",
                    "group_id");
            String[] args = new String[]{String.valueOf(groupId)};
            try (Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql, args) : db.rawQuery(sql, args)) {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex("id"));
                        // groupId and id are numbers, so formatting them straight into the
                        // statement yields plain numeric literals. Each row is updated on its own,
                        // outside any transaction.
                        String updateSql = String.format("UPDATE %s SET %s = %s WHERE %s = %s",
                                getTableName(),
                                "class_group_id",
                                String.valueOf(groupId),
                                "id",
                                id);
                        if (db instanceof SQLiteDatabase) {
                            NBSSQLiteInstrumentation.execSQL((SQLiteDatabase) db, updateSql);
                        } else {
                            db.execSQL(updateSql);
                        }
                        set.add(id);
                    } while (cursor.moveToNext());
                }
            }
            // The early return means type 1 groups never go through the md5 counting below.
            notifyChanges(2, set, 2048);
            return;
        }
        // 准备获取可能是班级群的重复的md5，至少5个
        List<GroupUtils.MediumInfo> mediumInfoList = new ArrayList<>();
        String sql = String.format(Locale.ENGLISH, "SELECT DISTINCT(a.%s), b.%s FROM %s a INNER JOIN %s b WHERE a.%s=b.%s AND b.%s>4 AND a.%s=?",
                "md5",
                "type",
                "t_group_relation",
                "t_photo",
                "md5",
                "md5",
                "face_count",
                "group_id");
        // For one md5 this yields one row per group id holding it, with the number of rows in that
        // group as CTN.
        String sql2 = String.format(Locale.ENGLISH, "SELECT COUNT(1) AS CTN, %s FROM %s WHERE %s = ? GROUP BY %s",
                "group_id",
                "t_group_relation",
                "md5",
                "group_id");
        String[] args = new String[]{String.valueOf(groupId)};
        try (Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql, args) : db.rawQuery(sql, args)) {
            if (cursor.moveToFirst()) {
                do {
                    String md5 = cursor.getString(cursor.getColumnIndex("md5"));
                    // 获取md5的所有关联标签，至少为5个
                    String[] args2 = new String[]{md5};
                    int count = 0;
                    try (Cursor countCursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql2, args2) : db.rawQuery(sql2, args2)) {
                        if (countCursor.moveToFirst()) {
                            do {
                                int groupId1 = countCursor.getInt(countCursor.getColumnIndex("group_id"));
                                int ctn = countCursor.getInt(countCursor.getColumnIndex("CTN"));
                                // Group 0 is where disbandGroup sends rows that have faces, so
                                // each of its rows counts separately while any other group counts
                                // once. For example, 2 rows in group 0 plus rows in groups 12 and
                                // 15 give 2 + 1 + 1 = 4, which is below 5 and leaves the md5 out.
                                if (groupId1 == 0) {
                                    count += ctn;
                                } else {
                                    ++count;
                                }
                            } while (countCursor.moveToNext());
                        }
                    }
                    if (count >= 5) {
                        GroupUtils.MediumInfo mediumInfo = new GroupUtils.MediumInfo();
                        mediumInfo.md5 = md5;
                        mediumInfo.mediaType = cursor.getInt(cursor.getColumnIndex("type"));
                        // The computed group count travels to syncClassGroups in the storageType
                        // field.
                        mediumInfo.storageType = count;
                        mediumInfoList.add(mediumInfo);
                    }
                } while (cursor.moveToNext());
            }
        }
        // Even an empty list is passed, here with false as the last argument. saveMd5GroupCounts
        // passes true.
        GroupUtils.syncClassGroups(mediumInfoList, db, false);
    }

    /**
     * Uses the same per-md5 group counting as refreshGroupRelations, but for a caller-given md5
     * set. An empty set returns before any database access. A media type missing from mediaTypeMap
     * defaults to 0.
     */
    public void saveMd5GroupCounts(Set<String> md5Set, Map<String, Integer> mediaTypeMap) {
        if (md5Set.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getHelper().getWritableDatabase();

        // 准备获取可能是班级群的重复的md5，至少5个
        List<GroupUtils.MediumInfo> mediumInfoList = new ArrayList<>();
        for (String md5 : md5Set) {
            // 获取md5的所有关联标签，至少为5个
            String sql = String.format(Locale.ENGLISH, "SELECT COUNT(1) AS CTN, %s FROM %s WHERE %s = ? GROUP BY %s",
                    "group_id",
                    "t_group_relation",
                    "md5",
                    "group_id");
            String[] args = new String[]{md5};
            int count = 0;
            try (Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql, args) : db.rawQuery(sql, args)) {
                if (cursor.moveToFirst()) {
                    do {
                        int groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                        int ctn = cursor.getInt(cursor.getColumnIndex("CTN"));
                        // Rows in group 0 count one by one, and every other group counts once, as
                        // in refreshGroupRelations.
                        if (groupId == 0) {
                            count += ctn;
                        } else {
                            ++count;
                        }
                    } while (cursor.moveToNext());
                }
            }
            if (count >= 5) {
                GroupUtils.MediumInfo mediumInfo = new GroupUtils.MediumInfo();
                mediumInfo.md5 = md5;
                Integer type = mediaTypeMap.get(md5);
                if (type == null) {
                    type = 0;
                }
                mediumInfo.mediaType = type;
                mediumInfo.storageType = count;
                mediumInfoList.add(mediumInfo);
            }
        }
        GroupUtils.syncClassGroups(mediumInfoList, db, true);
    }

    /**
     * Moves all rows of each source group into newGroupId with class_group_id cleared, then runs
     * refreshGroupRelations on the merged group. On any exception the log is written, the
     * transaction ends without being marked successful so its writes roll back, and the method
     * returns with no notification or refresh. newGroupId must not be in groupIds: its rows would
     * pass the update unchanged and then be deleted.
     */
    public void combineGroups(Set<Integer> groupIds, int newGroupId) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("group_id", newGroupId);
        cv.put("class_group_id", (Integer) null);

        Set<Long> set = new HashSet<>();
        db.beginTransaction();
        try {
            for (Integer groupId : groupIds) {
                String where = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = ?",
                        "id",
                        "t_group_relation",
                        "group_id");
                String[] whereArgs = new String[]{String.valueOf(groupId)};
                // Ids are collected before the update and delete, so the notification also covers
                // rows that the delete removes.
                try (Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, where, whereArgs) : db.rawQuery(where, whereArgs)) {
                    if (cursor.moveToFirst()) {
                        do {
                            long id = cursor.getLong(cursor.getColumnIndex("id"));
                            set.add(id);
                        } while (cursor.moveToNext());
                    }
                }

                // 将原数据的group设置为新数据
                db.updateWithOnConflict(getTableName(), cv, "group_id=?", whereArgs, SQLiteDatabase.CONFLICT_IGNORE);
                // 删除多余的数据
                String tableName = getTableName();
                // Removes whatever the ignored update left behind in the source group, so no row
                // keeps the old id.
                if (db instanceof SQLiteDatabase) {
                    NBSSQLiteInstrumentation.delete((SQLiteDatabase) db, tableName, "group_id=?", whereArgs);
                } else {
                    db.delete(tableName, "group_id=?", whereArgs);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Logger2.logException("GroupRelationDao", "combineGroup error: " + newGroupId, ex);
            return;
        } finally {
            db.endTransaction();
        }

        // Sent only after a successful commit. Which rows it names depends on the ids gathered
        // above.
        notifyChanges(2, set, 2176);

        refreshGroupRelations(newGroupId);
    }

    /**
     * Selects rows whose group_id or class_group_id equals realPersonId, narrowed to one md5 when
     * oldMd5 is non-empty. retain is always set to 0 and class_group_id always cleared. The
     * publish flags are cleared only when asked. Rows not tied to realPersonId as their class
     * group move to standardPersonId. The updates run one by one without a transaction. Class
     * groups left with no rows are then deleted.
     */
    public void updateRelations(String oldMd5, int realPersonId, int standardPersonId, boolean resetPublish, boolean resetClassPublish) {
        SQLiteDatabase db = getHelper().getWritableDatabase();

        // 准备需要需要修改的条目
        String whereCause;
        String[] args;
        int notifyFlag;
        // 是否更新md5
        if (TextUtils.isEmpty(oldMd5)) {
            // The flag passed to notifyChanges differs between the all-md5 case here and the
            // single-md5 case below.
            notifyFlag = 6345;
            whereCause = String.format(Locale.ENGLISH, "%s=? OR %s=?",
                    "group_id",
                    "class_group_id");
            args = new String[]{String.valueOf(realPersonId), String.valueOf(realPersonId)};
        } else {
            whereCause = String.format(Locale.ENGLISH, "(%s=? OR %s=?) AND %s=?",
                    "group_id",
                    "class_group_id",
                    "md5");
            args = new String[]{String.valueOf(realPersonId), String.valueOf(realPersonId), oldMd5};
            notifyFlag = 6349;
        }
        String idCause = String.format(Locale.ENGLISH, "%s=?", "id");

        ContentValues cv = new ContentValues();
        if (!TextUtils.isEmpty(oldMd5)) {
            cv.put("md5", oldMd5);
        }
        // 重置发布状态
        if (resetPublish) {
            cv.put("is_publish", 0);
        }
        if (resetClassPublish) {
            cv.put("class_is_publish", 0);
        }
        // 不保留
        cv.put("retain", 0);
        // 清除班级数据
        cv.put("class_group_id", (Integer) null);

        Set<Integer> classGroup = new HashSet<>();
        Set<Long> set = new HashSet<>();

        // 获取需要修改的ID
        String[] column = new String[]{"id", "class_group_id"};
        String tableName = getTableName();
        Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.query((SQLiteDatabase) db, tableName, column, whereCause, args, null, null, null) : db.query(tableName, column, whereCause, args, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("id"));
                    int classGroupId = cursor.getInt(cursor.getColumnIndex("class_group_id"));
                    // A NULL class_group_id reads as 0 here. For example, with realPersonId 9,
                    // standardPersonId 14 and a row whose class_group_id is NULL, the row moves to
                    // group 14. A row whose class group is 9 keeps its group_id.
                    if (classGroupId != realPersonId) {
                        // 班级ID不等于当前的group id时，恢复其群状态
                        cv.put("group_id", standardPersonId);
                        cv.put("st_group_id", standardPersonId);
                    } else {
                        cv.remove("group_id");
                        cv.remove("st_group_id");
                    }

                    // NULL has to be tested separately because getInt reported it as 0. This keeps
                    // 0 out of the set of class groups to check.
                    if (!cursor.isNull(cursor.getColumnIndex("class_group_id"))) {
                        classGroup.add(classGroupId);
                    }
                    // 更新每一个关联信息
                    String[] updateArgs = new String[]{String.valueOf(id)};
                    String tableName1 = getTableName();
                    if (db instanceof SQLiteDatabase) {
                        NBSSQLiteInstrumentation.update((SQLiteDatabase) db, tableName1, cv, idCause, updateArgs);
                    } else {
                        db.update(tableName1, cv, idCause, updateArgs);
                    }
                    set.add(id);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // 加一次通知
        notifyChanges(2, set, notifyFlag);

        for (Integer groupId : classGroup) {
            // 删除没有关联数据的班级群
            if (countByGroup(groupId) == 0) {
                GroupDataManager.getInstance().getFeatureHelper().deleteByGroupId(groupId);
            }
        }
    }

    /**
     * Releases every row of the group that joins to a t_photo row. Rows whose photo has no faces
     * move to group -2, and all others move to group 0. is_publish, retain and class_group_id are
     * reset as they go. Relation rows whose md5 has no t_photo row are not selected and keep their
     * group. After a successful commit, missing group rows 0 and -2 are created as needed, and the
     * class groups that were linked get deleteIfUnused.
     */
    public void disbandGroup(int groupId) {
        String sql = String.format(Locale.ENGLISH,
                "SELECT a.%s, a.%s, b.%s FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND a.%s = ?",
                "id",
                "class_group_id",
                "face_count",
                "t_group_relation",
                "t_photo",
                "md5",
                "md5",
                "group_id");
        String[] args = new String[]{String.valueOf(groupId)};

        SQLiteDatabase db = getHelper().getReadableDatabase();

        Set<Integer> classGroupIds = new HashSet<>();
        Set<Long> set = new HashSet<>();
        ContentValues cv = new ContentValues();
        cv.put("is_publish", 0);
        cv.put("retain", 0);
        cv.put("class_group_id", (Integer) null);

        boolean isNotFullKey = false;
        boolean isNotFace = false;

        db.beginTransaction();
        try (Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql, args) : db.rawQuery(sql, args)) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("id"));
                    if (!cursor.isNull(cursor.getColumnIndex("class_group_id"))) {
                        classGroupIds.add(cursor.getInt(cursor.getColumnIndex("class_group_id")));
                    }

                    int faceCount = cursor.getInt(cursor.getColumnIndex("face_count"));
                    // 没有人脸的归到 -2 群，其余归到 0 群
                    int destGroupId = faceCount == 0 ? -2 : 0;
                    cv.put("group_id", destGroupId);
                    cv.put("st_group_id", destGroupId);
                    // CONFLICT_REPLACE lets the move go through when it collides with an existing
                    // row. SQLite removes the conflicting row first.
                    db.updateWithOnConflict(getTableName(), cv, "id=?", new String[]{String.valueOf(id)}, SQLiteDatabase.CONFLICT_REPLACE);
                    set.add(id);
                    // isNotFullKey is set when any row went to -2, and isNotFace when any row went
                    // to 0. They decide which target group rows must exist afterward.
                    if (faceCount == 0) {
                        isNotFullKey = true;
                    } else {
                        isNotFace = true;
                    }
                } while (cursor.moveToNext());
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Logger2.logException("GroupRelationDao", "disband error: " + groupId, ex);
            // After a failure the transaction rolls back in finally, and nothing is notified or
            // created.
            return;
        } finally {
            db.endTransaction();
        }

        notifyChanges(2, set, 6344);
        GroupDao groupDao = GroupDataManager.getInstance().getFeatureHelper();
        // Creates the group 0 row only when a row was moved there and no such group exists yet, so
        // repeated disbands create no duplicates.
        if (isNotFace && groupDao.getByGroupId(0) == null) {
            GroupInfo info = new GroupMember();
            info.setGroupId(0);
            info.setCreateTime(System.currentTimeMillis());
            groupDao.saveEntity(info);
        }
        if (isNotFullKey && groupDao.getByGroupId(-2) == null) {
            GroupInfo info = new GroupMember();
            info.setGroupId(-2);
            info.setCreateTime(System.currentTimeMillis());
            groupDao.saveEntity(info);
        }

        // Runs only after the commit, for each class group that any disbanded row pointed to.
        for (Integer id : classGroupIds) {
            groupDao.deleteIfUnused(id);
        }
    }

    /**
     * Clears is_publish and class_is_publish for every row of the group, and leaves rows whose
     * class group is groupId in their current group.
     */
    public void resetGroup(int groupId) {
        updateRelations(null, groupId, groupId, true, true);
    }

    @Override
    public void onPut(int what, BaseDao.ChangeListener<Long, GroupRelationInfo> listener) {
        // The listener is registered with both the superclass and the member DAO, so onRemove must
        // be called with the same arguments to detach it from both.
        super.onPut(what, listener);
        delegate.onPut(what, listener);
    }

    @Override
    public void onRemove(int what, BaseDao.ChangeListener<Long, GroupRelationInfo> listener) {
        super.onRemove(what, listener);
        delegate.onRemove(what, listener);
    }

    public Set<String> getUserGroupMd5s() {
        // Returns md5s that belong to any group whose t_group row has a non-null user_id.
        String sql = "SELECT DISTINCT b.md5 FROM t_group a INNER JOIN t_group_relation b WHERE a.user_id NOTNULL AND a.group_id = b.group_id";
        return querySet(sql);
    }

    public Set<String> getAutoFilledMd5s() {
        String sql = "SELECT DISTINCT md5 FROM t_group_relation WHERE auto_filled = 1";
        return querySet(sql);
    }

    /**
     * An md5 qualifies when one of its rows has retain 0 and is either unpublished, or
     * class-linked with an unpublished class flag. For example, a row with retain 0, is_publish 1,
     * class_group_id 60001 and class_is_publish 0 qualifies.
     */
    public Set<String> getUnpublishedMd5s() {
        String sql = "SELECT DISTINCT md5 FROM t_group_relation WHERE retain = 0 " +
                "AND (is_publish = 0 " +
                "OR (class_is_publish = 0 AND class_group_id NOTNULL))";
        return querySet(sql);
    }

    /**
     * Covers groups of type 0 only. The time bounds are inclusive and appended as numeric
     * literals. Because the WHERE clause filters on b columns, the LEFT JOIN drops groups with no
     * matching rows, as an inner join would. The third column is NULL, so each state's groupId is
     * the row's group_id, and is_publish becomes isPublished.
     */
    public Map<String, Set<GroupRelationState>> getGroupRelations(long startTime, long endTime, boolean isNeedRect) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT b.");
        builder.append("md5");
        builder.append(", b.");
        builder.append("group_id");
        builder.append(", NULL");
        builder.append(", b.");
        builder.append("cover_score");
        builder.append(", b.");
        builder.append("retain");
        builder.append(", b.");
        builder.append("happy_score");
        builder.append(", b.");
        builder.append("yaw");
        builder.append(", b.");
        builder.append("pitch");
        builder.append(", b.");
        builder.append("auto_filled");
        builder.append(", b.");
        builder.append("is_publish");
        if (isNeedRect) {
            builder.append(", b.");
            builder.append("face_info");
        }
        builder.append(" FROM ").append("t_group");
        builder.append(" a LEFT JOIN ").append("t_group_relation");
        builder.append(" b WHERE a.").append("type");
        builder.append(" = 0");
        builder.append(" AND a.").append("group_id").append(" = b.");
        builder.append("group_id");
        builder.append(" AND b.").append("create_time");
        builder.append(" >= ").append(startTime);
        builder.append(" AND b.").append("create_time");
        builder.append(" <= ").append(endTime);

        return queryRelationMap(builder.toString(), isNeedRect);
    }

    /**
     * Covers groups of type 1, matched through either group_id or class_group_id. Column 2 is
     * class_group_id, so when it is non-null it becomes the state's groupId, and class_is_publish
     * supplies the publish flag.
     */
    public Map<String, Set<GroupRelationState>> getClassRelations(long startTime, long endTime, boolean needRect) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT b.");
        builder.append("md5");
        builder.append(", b.");
        builder.append("group_id");
        builder.append(", b.");
        builder.append("class_group_id");
        builder.append(", b.");
        builder.append("cover_score");
        builder.append(", b.");
        builder.append("retain");
        builder.append(", b.");
        builder.append("happy_score");
        builder.append(", b.");
        builder.append("yaw");
        builder.append(", b.");
        builder.append("pitch");
        builder.append(", b.");
        builder.append("auto_filled");
        builder.append(", b.");
        builder.append("class_is_publish");
        if (needRect) {
            builder.append(", b.");
            builder.append("face_info");
        }
        builder.append(" FROM ").append("t_group");
        builder.append(" a LEFT JOIN ").append("t_group_relation");
        builder.append(" b WHERE a.").append("type");
        builder.append(" = 1");
        builder.append(" AND (a.").append("group_id").append(" = b.");
        builder.append("group_id");
        builder.append(" OR a.").append("group_id").append(" = b.");
        builder.append("class_group_id");
        builder.append(") AND b.").append("create_time");
        builder.append(" >= ").append(startTime);
        builder.append(" AND b.").append("create_time");
        builder.append(" <= ").append(endTime);

        return queryRelationMap(builder.toString(), needRect);
    }

    /**
     * Takes relation rows with a stored feature whose group has type 0, state 0, an id of at least
     * 3 and no user id. GROUP BY on the group id gives one row per group, and SQLite takes the
     * feature and quality from one of that group's rows. Each result carries the group as its user
     * group id, group id 0 and an empty FaceInfo.
     */
    public List<IFaceFeatureInfo> getFaceFeatures() {
        String sql = String.format(Locale.ENGLISH,
                "SELECT a.%s, a.%s, b.%s FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND a.%s NOTNULL AND b.%s = ? AND b.%s = ? AND b.%s >= ? AND (b.%s ISNULL OR TRIM(b.%s) = '')GROUP BY b.%s",
                "feature",
                "face_quality",
                "group_id",
                "t_group_relation",
                "t_group",
                "group_id",
                "group_id",
                "feature",
                "type",
                "state",
                "group_id",
                "user_id",
                "user_id",
                "group_id");
        // The arguments bind type = 0, state = 0 and group_id >= 3, in placeholder order.
        String[] args = new String[]{String.valueOf(0),
                String.valueOf(0), String.valueOf(3)};

        SQLiteDatabase db = getHelper().getReadableDatabase();
        List<IFaceFeatureInfo> list = new ArrayList<>();
        try (Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql, args) : db.rawQuery(sql, args)) {
            if (cursor.moveToFirst()) {
                do {
                    FaceFeature feature = new FaceFeature();
                    feature.setFeature(cursor.getBlob(cursor.getColumnIndex("feature")));
                    feature.setFaceInfo(new FaceInfo());
                    feature.setQuality(cursor.getFloat(cursor.getColumnIndex("face_quality")));
                    feature.setUserGroupId(cursor.getInt(cursor.getColumnIndex("group_id")));
                    feature.setGroupId(0);
                    list.add(feature);
                } while (cursor.moveToNext());
            }
        }
        return list;
    }

    public Set<String> getPublishedUserIds() {
        // Returns the user ids of groups that have at least one relation row with is_publish = 1,
        // skipping groups without a user id.
        String sql = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s IN (SELECT DISTINCT %s FROM %s WHERE %s = 1) AND %s NOTNULL",
                "user_id",
                "t_group",
                "group_id",
                "group_id",
                "t_group_relation",
                "is_publish",
                "user_id");
        return querySet(sql);
    }

    /**
     * Takes the largest id found in the 50000 to 100000 range across t_group.group_id, st_group_id
     * and class_group_id, then adds 1. The id is reserved by saving a group row while the
     * transaction is open. For example, with no ids in range each MAX is NULL and reads as 0, so
     * id becomes 1, then base 3, then 50003. With a largest id of 50010 the result is 50011.
     */
    public int allocateGroupId() {
        String sql1 = String.format(Locale.ENGLISH, "SELECT MAX(%s) as ctn FROM %s WHERE %s BETWEEN %d AND %d",
                "group_id", "t_group", "group_id", 50000, 100000);
        String sql2 = String.format(Locale.ENGLISH, "SELECT MAX(%s) as ctn FROM %s WHERE %s BETWEEN %d AND %d",
                "st_group_id", "t_group_relation", "st_group_id", 50000, 100000);
        String sql3 = String.format(Locale.ENGLISH, "SELECT MAX(%s) as ctn FROM %s WHERE %s BETWEEN %d AND %d",
                "class_group_id", "t_group_relation", "class_group_id", 50000, 100000);
        SQLiteDatabase db = getHelper().getWritableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        int id = -1;
        try {
            cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql1, null) : db.rawQuery(sql1, null);
            if (cursor.moveToFirst()) {
                // MAX over no rows returns one NULL row, and getInt turns it into 0. So after the
                // three queries id is at least 0, never -1.
                id = Math.max(cursor.getInt(cursor.getColumnIndex("ctn")), id);
            }
            IoUtils.closeQuietly(cursor);
            cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql2, null) : db.rawQuery(sql2, null);
            if (cursor.moveToFirst()) {
                id = Math.max(cursor.getInt(cursor.getColumnIndex("ctn")), id);
            }
            IoUtils.closeQuietly(cursor);
            cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql3, null) : db.rawQuery(sql3, null);
            if (cursor.moveToFirst()) {
                id = Math.max(cursor.getInt(cursor.getColumnIndex("ctn")), id);
            }
            ++id;
            // 至少为3，低于50000时再加上50000
            int base = 3;
            if (id >= 3) {
                base = id;
            }
            // Any value below 50000 is shifted up by 50000, which keeps results inside the range
            // the queries scan.
            id = base < 50000 ? base + 50000 : base;
            GroupInfo groupInfo = new GroupMember();
            groupInfo.setGroupId(id);
            groupInfo.setCreateTime(System.currentTimeMillis());
            GroupDataManager.getInstance().getFeatureHelper().saveEntity(groupInfo);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // On failure the transaction is not committed and -1 is returned.
            Logger2.logError("GroupRelationDao", " Get Count Fail");
            id = -1;
        } finally {
            IoUtils.closeQuietly(cursor);
            db.endTransaction();
        }
        return id;
    }

    /**
     * When classGroupId is -1, a new row is saved for the md5 in standardGroupId, and the
     * saveEntityReplace result is returned. Otherwise the row matched by md5, classGroupId and
     * index is rewritten into standardGroupId. That path returns 0 when no such row exists, or
     * else the updated row count, after a single-row notification and refreshGroupRelations.
     */
    public int saveRelation(String md5, int index, int classGroupId, int standardGroupId, boolean isClassGroup) {
        if (classGroupId == -1) {
            // 保存新的关联数据
            GroupRelationInfo info = new GroupRelationInfo();
            info.setMd5(md5);
            info.setGroupId(standardGroupId);
            if (isClassGroup) {
                // A class link sets class_group_id, and a plain link sets st_group_id instead.
                // group_id is set in both cases.
                info.setClassGroupId(standardGroupId);
            } else {
                info.setStGroupId(standardGroupId);
            }
            return saveEntityReplace(info);
        }

        SQLiteDatabase db = getHelper().getWritableDatabase();
        GroupRelationInfo info = findByMd5GroupFace(md5, classGroupId, index);
        if (info == null) {
            return 0;
        }
        // The update writes this copy. It keeps the row's id, which is used below both for the
        // WHERE clause and for the notification.
        GroupRelationInfo oldInfo = new GroupRelationInfo(info);
        if (isClassGroup) {
            // 保存关联的班级群
            oldInfo.setClassGroupId(standardGroupId);
            oldInfo.setGroupId(standardGroupId);
        } else {
            oldInfo.setGroupId(standardGroupId);
            oldInfo.setStGroupId(standardGroupId);
            // Moving out of a class group stores 0 in class_group_id rather than NULL.
            oldInfo.setClassGroupId(0);
        }

        List<Integer> publish = getPublishStates(md5, standardGroupId);
        boolean isPublish = false;
        for (Integer item : publish) {
            // The element is unboxed for the comparison, so a null entry in the list would throw.
            // The row counts as published when any state for this md5 in standardGroupId is 1.
            if (item == 1) {
                isPublish = true;
                break;
            }
        }
        if (isPublish) {
            info.setPublishType(1);
            oldInfo.setPublishType(1);
        } else {
            oldInfo.setPublishType(0);
        }
        info.setRetain(0);
        oldInfo.setRetain(0);

        // CONFLICT_REPLACE lets the rewrite take over any other row that would collide on a
        // constraint. SQLite deletes that row first.
        int ret = db.updateWithOnConflict(getTableName(), oldInfo.getDatabaseContentValues(), "id=?",
                new String[]{String.valueOf(oldInfo.getId())}, SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(2, oldInfo.getId(), oldInfo.getBitMask());
        // Runs after the write, so the class-group check sees the row already in standardGroupId.
        refreshGroupRelations(standardGroupId);
        return ret;
    }
}
