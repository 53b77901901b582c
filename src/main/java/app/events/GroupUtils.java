/*
 * Assigns media found in two or more groups of the same class to that class's group, and moves a
 * child's group between classes. syncClassGroups reads each medium's t_group_relation rows by md5
 * and counts its distinct groups per class, using a group_id to class_id map loaded once from
 * t_group. It also collects the rows whose class_group_id is null. createClassGroups then finds or
 * creates the class group (type 1) for those rows, and reportClassMediumfiles writes
 * class_group_id for the gathered row ids. New ids come from nextGroupId, which reserves each one
 * by inserting a t_group row, and writes notify the DAO listeners held by GroupDataManager.
 */
package app.events;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.soldelix.bizgroup.share.GroupFiles;
import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.IoUtils;
import com.winom.olog.Log;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.statistics.StatisticsUploader;
import app.data.base.BaseDao;
import app.data.base.ConvertException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GroupUtils {
    /**
     * Per-medium state (relations, classCounter, groups) is cleared after each element, while
     * newGroups, classGroup and groupClassMap carry over, so a class group found or made for one
     * medium is reused by the next. Example: md5 m sits in groups 7 and 9, both mapped to class c,
     * which gives classCounter {c:2}, so m's unassigned rows move to c's class group. An empty
     * list returns before any query runs.
     */
    public static void syncClassGroups(List<MediumInfo> uidList, SQLiteDatabase db, boolean isFullSync) {
        if (uidList.isEmpty()) {
            return;
        }
        SparseArray<Pair<MediumInfo, Set<Long>>> newGroups = new SparseArray<>();
        HashMap<String, Integer> classGroup = new HashMap<>();// 所属班的分组 key：class_id，value：class_group_id
        SparseArray<String> groupClassMap = loadGroupClassMap(db);
        List<GroupRelationInfo> relations = new ArrayList<>();
        Map<String, Integer> classCounter = new HashMap<>();
        Set<Integer> groups = new HashSet<>();
        String sql = String.format(Locale.ENGLISH, "SELECT %s,%s,%s FROM %s WHERE %s = ?", "id", "group_id", "class_group_id",
                "t_group_relation", "md5");
        for (MediumInfo element : uidList) {
            try (Cursor c = db.rawQuery(sql, new String[]{element.md5})) {
                if (c.moveToFirst()) {
                    do {
                        int groupId = c.getInt(c.getColumnIndex("group_id"));
                        // groups makes each group count once per medium, so several relation rows
                        // of one medium in the same group do not raise the class count.
                        if (!groups.contains(groupId)) {
                            groups.add(groupId);
                            String classId = groupClassMap.get(groupId);
                            if (!TextUtils.isEmpty(classId)) {
                                if (classCounter.containsKey(classId)) {
                                    classCounter.put(classId, classCounter.get(classId) + 1);
                                } else {
                                    classCounter.put(classId, 1);
                                }
                            }
                        }
                        // Only rows with no class group yet are collected for merging; rows that
                        // already have one still count toward the class total above.
                        int columnIndex = c.getColumnIndex("class_group_id");
                        if (c.isNull(columnIndex)) {
                            long rId = c.getLong(c.getColumnIndex("id"));
                            GroupRelationInfo relation = new GroupRelationInfo();
                            relation.setId(rId);
                            relation.setGroupId(groupId);
                            relation.setMd5(element.md5);
                            relations.add(relation);
                        }
                    } while (c.moveToNext());
                }
            }
            // Runs once per medium, after all its rows are read, because the class counts must be
            // complete before deciding which rows merge.
            createClassGroups(newGroups, element, relations, groupClassMap, classCounter, classGroup, db);
            relations.clear();
            classCounter.clear();
            groups.clear();
        }
        reportClassMediumfiles(newGroups, groupClassMap, isFullSync, db);
    }

    private static void createClassGroups(SparseArray<Pair<MediumInfo, Set<Long>>> newElements, MediumInfo mi, List<GroupRelationInfo> relations, SparseArray<String> groupClassMap, Map<String, Integer> classCounter, HashMap<String, Integer> classGroup, SQLiteDatabase db) {
        // No unassigned relations means there is nothing to merge.
        if (relations.isEmpty()) {
            // 没有待分配的分组关系
            return;
        }
        // A row merges only when its group has a class and that class holds this medium in at
        // least two distinct groups. A group whose class_id is null or empty never gets a count,
        // so ctn is null and the row is skipped.
        for (GroupRelationInfo info : relations) {
            int groupId = info.getGroupId();
            if (groupClassMap.indexOfKey(groupId) >= 0) {
                String classId = groupClassMap.get(groupId);
                Integer ctn = classCounter.get(classId);
                if (ctn != null && ctn >= 2) {
                    long relateId = info.getId();
                    if (relateId == -1) {
                        continue;
                    }
                    // The destination is looked up in this order: the classGroup cache, then an
                    // existing type 1 group of the class in t_group, and only then a newly
                    // allocated id.
                    if (classGroup.containsKey(classId)) {
                        int destGroupId = classGroup.get(classId);
                        addGroupId(newElements, mi, relateId, destGroupId);
                    } else {
                        int class_group_id = findGroupIdByClass(db, classId);
                        if (class_group_id != -1) {
                            classGroup.put(classId, class_group_id);
                            addGroupId(newElements, mi, relateId, class_group_id);
                            continue;
                        }
                        // nextGroupId has already inserted a bare row for the new id, so
                        // updateGroup below fills that row. groupClassMap gets the new id too, so
                        // the report can name its class.
                        class_group_id = nextGroupId(db);
                        classGroup.put(classId, class_group_id);
                        groupClassMap.put(class_group_id, classId);
                        addGroupId(newElements, mi, relateId, class_group_id);

                        GroupMember group = new GroupMember();
                        group.setGroupId(class_group_id);
                        PhotoInfo pi = findPhotoByMd5(db, info.getMd5());
                        if (pi != null) {
                            // The cover comes from the photo with the relation's md5; when no
                            // photo matches, the group keeps no cover path.
                            String coverPath = GroupFiles.saveCover(pi, class_group_id, null, 0);
                            group.setCoverPath(coverPath);
                        }
                        group.setClassId(classId);
                        // The school id is copied from the class's type 0 group and is null when
                        // there is none.
                        String schoolId = findSchoolIdByClass(db, classId);
                        group.setSchoolId(schoolId);
                        group.setType(1);
                        updateGroup(db, group);
                        Map<String, String> stat = new HashMap<>();
                        stat.put("event", "Classalbum_Create");
                        stat.put("ClassID", classId);
                        // GroupID carries the id of the relation's own group, not the new class
                        // group.
                        stat.put("GroupID", String.valueOf(groupId));
                        StatisticsUploader.INSTANCE.logParams(stat);
                    }
                }
            }
        }
    }

    /**
     * The pair keeps the first medium that reached destGroupId; later media only add their
     * relation ids, so the report uses that first medium's storage and media types.
     */
    private static void addGroupId(SparseArray<Pair<MediumInfo, Set<Long>>> data, MediumInfo info, long rId, int destGroupId) {
        if (data.indexOfKey(destGroupId) >= 0) {
            Set<Long> ids = data.get(destGroupId).second;
            ids.add(rId);
        } else {
            Set<Long> ids = new HashSet<>();
            ids.add(rId);
            data.put(destGroupId, new Pair<>(info, ids));
        }
    }

    /**
     * A group's class_id may be null here; callers check for that before using it.
     */
    private static SparseArray<String> loadGroupClassMap(SQLiteDatabase db) {
        String[] columns = new String[]{
                "group_id",
                "class_id"
        };
        SparseArray<String> classMap = new SparseArray<>();
        try (Cursor cursor = db.query("t_group", columns, null, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("group_id"));
                    String classId = cursor.getString(cursor.getColumnIndex("class_id"));
                    classMap.put(id, classId);
                } while (cursor.moveToNext());
            }
        }
        return classMap;
    }

    private static PhotoInfo findPhotoByMd5(SQLiteDatabase db, String md5) {
        if (TextUtils.isEmpty(md5)) {
            return null;
        }
        String selection = String.format(Locale.ENGLISH, "%s=?", "md5");
        String[] selectionArgs = new String[]{md5};
        List<PhotoInfo> photos = new ArrayList<>();
        // Limit "1" means at most one row; the method returns null when md5 is empty, no row
        // matches, or that row fails to convert.
        try (Cursor cursor = db.query("t_photo", null, selection, selectionArgs, null, null, null, "1")) {
            if (cursor.moveToFirst()) {
                do {
                    PhotoInfo p = new PhotoInfo();
                    try {
                        p.convertFrom(cursor);
                        photos.add(p);
                    } catch (ConvertException e) {
                        Log.exception("GroupUtils", "convert photoInfo error", e);
                    }
                } while (cursor.moveToNext());
            }
        }
        if (photos.isEmpty()) {
            return null;
        }
        return photos.get(0);
    }

    /**
     * Looks at the class's type 0 group; returns null when none exists.
     */
    public static String findSchoolIdByClass(SQLiteDatabase db, String classId) {
        String[] columns = new String[]{
                "school_id"
        };
        String selection = String.format(Locale.ENGLISH, "%s=? AND %s=?", "class_id", "type");
        String[] args = new String[]{classId, String.valueOf(0)};
        try (Cursor cursor = db.query("t_group", columns, selection, args, null, null, null, "1")) {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("school_id"));
            }
        }
        return null;
    }

    /**
     * Type 1 is what createClassGroups writes for class groups, so groups it created are found
     * here on later calls; returns -1 when none exists.
     */
    private static int findGroupIdByClass(SQLiteDatabase db, String classId) {
        String[] columns = new String[]{
                "group_id"
        };
        String selection = String.format(Locale.ENGLISH, "%s=? AND %s=?", "class_id", "type");
        String[] args = new String[]{classId, String.valueOf(1)};
        try (Cursor cursor = db.query("t_group", columns, selection, args, null, null, null, "1")) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("group_id"));
            }
        }
        return -1;
    }

    /**
     * Takes the highest id between 50000 and 100000 across t_group.group_id,
     * t_group_relation.st_group_id and t_group_relation.class_group_id, then derives the next one.
     * The static lock together with the transaction, which also inserts the t_group row for the
     * id, keeps two callers from receiving the same id.
     */
    public static synchronized int nextGroupId(SQLiteDatabase db) {
        int userGroupHead = 50000;
        String sqlGroup = String.format(Locale.ENGLISH, "SELECT MAX(%s) as ctn FROM %s WHERE %s BETWEEN %d AND %d",
                "group_id", "t_group", "group_id",
                50000, 100000);
        String sqlGroupRelation = String.format(Locale.ENGLISH, "SELECT MAX(%s) as ctn FROM %s WHERE %s BETWEEN %d AND %d",
                "st_group_id", "t_group_relation", "st_group_id",
                50000, 100000);
        String sqlClassGroupRelation = String.format(Locale.ENGLISH, "SELECT MAX(%s) as ctn FROM %s WHERE %s BETWEEN %d AND %d",
                "class_group_id", "t_group_relation", "class_group_id",
                50000, 100000);
        int id = -1;
        Cursor cursor = null;
        // 同步调用，加入事务锁防止groupId重复
        db.beginTransaction();
        try {
            cursor = db.rawQuery(sqlGroup, null);
            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("ctn"));
                id = Math.max(id, -1);
            }
            IoUtils.closeQuietly(cursor);
            cursor = db.rawQuery(sqlGroupRelation, null);
            if (cursor.moveToFirst()) {
                id = Math.max(cursor.getInt(cursor.getColumnIndex("ctn")), id);
            }
            IoUtils.closeQuietly(cursor);
            cursor = db.rawQuery(sqlClassGroupRelation, null);
            if (cursor.moveToFirst()) {
                id = Math.max(cursor.getInt(cursor.getColumnIndex("ctn")), id);
            }
            // Adds one, raises the result to at least 3, and lifts anything under 50000 by 50000.
            // Example: a max of 50010 gives 50011. With no ids in range, the result is 50003
            // whether the empty max reads as 0 or id stays -1.
            id++;
            id = Math.max(id, 3);

            if (id < userGroupHead) {
                // 创建新组，app生成groupId，范围为50000-100000
                id += userGroupHead;
            }
            GroupMember group = new GroupMember();
            group.setGroupId(id);
            group.setCreateTime(System.currentTimeMillis());
            insertGroup(db, group);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.error("GroupUtils", " Get Count Fail");
        } finally {
            IoUtils.closeQuietly(cursor);
            db.endTransaction();
        }
        return id;
    }

    /**
     * Notifies the feature helper's insert listeners (type 0) with flag -1, meaning all columns.
     */
    private static void insertGroup(SQLiteDatabase db, GroupMember group) {
        int groupId = group.getValueOfPrimaryKey();
        ContentValues values = group.getDatabaseContentValues();
        db.insert("t_group", null, values);
        GroupDataManager.getInstance().getFeatureHelper().notifyChange(0, groupId, -1);
    }

    /**
     * Matches the row by group_id and notifies update listeners (type 2) with flag -1.
     */
    public static void updateGroup(SQLiteDatabase db, GroupMember group) {
        ContentValues values = group.getDatabaseContentValues();
        int groupId = group.getValueOfPrimaryKey();
        db.update("t_group", values, "group_id=?", new String[]{String.valueOf(groupId)});
        GroupDataManager.getInstance().getFeatureHelper().notifyChange(2, groupId, -1);
    }

    /**
     * Moves a child's group from oldClassId to newClassId. It updates the group's class id and
     * resets its relations' class publish state. When the old class has a class group, it repoints
     * the relations from that group to the new class group, or to null when the new class has
     * none. Returns the child's group id, or -1 when childId has no group, in which case nothing
     * changes.
     */
    public static int transferChildGroup(String childId, String oldClassId, String newClassId) {
        GroupDao classGroupDao = GroupDataManager.getInstance().getFeatureHelper();
        GroupRelationDao groupRelationDao = GroupDataManager.getInstance().getTaskHelper();
        GroupInfo group = classGroupDao.findByUserId(childId);
        if (group != null) {
            Log.infoFormat("GroupUtils", "Found child %s transferred from %s to %s, group: %d", childId, oldClassId, newClassId, group.getGroupId());
            classGroupDao.updateClassId(childId, oldClassId, newClassId);
            groupRelationDao.resetClassPublish(group.getGroupId());

            GroupInfo classGroup = classGroupDao.findClassGroup(oldClassId);
            if (classGroup != null) {
                GroupInfo newClassGroup = classGroupDao.findClassGroup(newClassId);
                groupRelationDao.updateClassGroupId(group.getGroupId(), classGroup.getGroupId(), newClassGroup == null ? null : Integer.valueOf(newClassGroup.getGroupId()));
            }
            return group.getGroupId();
        }
        return -1;
    }

    /**
     * For a single id this runs a plain update and returns the rows changed. For several ids it
     * builds an IN list from the numeric ids (for example {4, 8} gives (4,8)), runs it with
     * execSQL and returns 0 whatever the count. In both cases each id is announced as an update
     * with flag 2048.
     */
    private static int updateClassGroupIds(SQLiteDatabase db, int groupId, Long... ids) {
        if (ids.length == 0) {
            return 0;
        }
        BaseDao baseDao = GroupDataManager.getInstance().getTaskHelper();
        ContentValues values = new ContentValues();
        values.put("class_group_id", groupId);
        if (ids.length == 1) {
            long relationId = ids[0];
            String whereClause = String.format(Locale.ENGLISH, "%s=?", "id");
            String[] whereArgs = new String[]{String.valueOf(relationId)};
            int ret = db.update("t_group_relation",
                    values,
                    whereClause,
                    whereArgs);
            baseDao.notifyChange(2, relationId, 2048);
            return ret;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (Long groupRelationId : ids) {
            sb.append(groupRelationId).append(",");
        }
        // Drops the trailing comma. ids is non-empty here, since length 0 has returned and length
        // 1 took the branch above.
        sb.deleteCharAt(sb.length() - 1).append(")");
        String sql = String.format(Locale.ENGLISH, "UPDATE %s SET %s = ? WHERE %s IN %s",
                "t_group_relation", "class_group_id",
                "id", sb.toString());
        String[] args = new String[]{String.valueOf(groupId)};
        db.execSQL(sql, args);
        for (Long groupRelationId : ids) {
            baseDao.notifyChange(2, groupRelationId, 2048);
        }
        return 0;
    }

    /**
     * Sends one statistics event per destination class group, not per medium; value1 is 0 for a
     * full sync and 1 otherwise.
     */
    private static void reportClassMediumfiles(SparseArray<Pair<MediumInfo, Set<Long>>> data, SparseArray<String> groupClassMap, boolean isFullSync, SQLiteDatabase db) {
        for (int i = 0; i < data.size(); i++) {
            int destGroupId = data.keyAt(i);
            Set<Long> ids = data.valueAt(i).second;
            MediumInfo element = data.valueAt(i).first;
            updateClassGroupIds(db, destGroupId, ids.toArray(new Long[0]));
            Map<String, String> stat = new HashMap<>();
            stat.put("event", "ClassMediumfile_Create");
            stat.put("value1", String.valueOf(isFullSync ? 0 : 1));
            stat.put("value2", String.valueOf(element.storageType));
            stat.put("value3", String.valueOf(element.mediaType));
            stat.put("ClassID", groupClassMap.get(destGroupId));
            stat.put("GroupID", String.valueOf(destGroupId));
            StatisticsUploader.INSTANCE.logParams(stat);
        }
    }

    /**
     * Input of syncClassGroups: md5 is matched against t_group_relation.md5 and t_photo.md5, while
     * the two type fields only go into the statistics.
     */
    public static class MediumInfo {
        public String md5;
        public int storageType;
        public int mediaType;
    }
}
