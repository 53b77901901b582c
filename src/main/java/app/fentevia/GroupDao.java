/*
 * Reads and writes rows of the t_group table, and joins it with t_group_relation and t_photo to
 * count and list photos by group. Simple finders pass a selection string and bind arguments to the
 * inherited query, then guard against an empty result. Other readers open cursors in
 * try-with-resources and copy columns into sets, maps or partial GroupMember objects. Owner
 * changes use the writable database, and the multi-row updates run inside one transaction.
 * deleteByGroupId, updateState and clearOwners send a change notification after writing;
 * updateClassId and saveGroupOwners do not.
 */
package app.fentevia;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.DataReportItem;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import app.data.base.BaseDao;
import app.data.base.ConvertException;

import androidx.core.util.Pair;

import kotlin.Triple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static java.util.Locale.ENGLISH;

/**
 * Gives typed finders, owner updates and photo counts over t_group. The table and key column names
 * reach the base class through the constructor, while the joined SQL further down names t_group,
 * t_group_relation and t_photo directly.
 */
@NBSInstrumented
public class GroupDao extends BaseDao<Integer, GroupMember> {

    /**
     * Runs a raw SQL string on the readable database and converts each row into a PhotoInfo
     * through convertFrom. The try covers the whole loop, so a ConvertException on the fifth row
     * stops reading, prints the trace and returns the four rows already converted. The cursor is
     * closed either way, and an empty cursor gives an empty list, never null.
     */
    private ArrayList<PhotoInfo> loadPhotos(String sqlStr) {
        ArrayList<PhotoInfo> infos = new ArrayList<>();
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.rawQuery(getHelper().getReadableDatabase(), sqlStr, null)
        ) {
            if (cursor.moveToFirst()) {
                do {
                    PhotoInfo photo = new PhotoInfo();
                    photo.convertFrom(cursor);
                    infos.add(photo);
                } while (cursor.moveToNext());
            }
        } catch (ConvertException e) {
            e.printStackTrace();
        }
        return infos;
    }

    /**
     * Hands the table name t_group and the key column group_id to the base class, together with
     * the database.
     */
    public GroupDao(GalleryDatabase db) {
        super("t_group", "group_id", db);
    }

    @Override
    protected GroupMember createEntity() {
        return new GroupMember();
    }

    public List<GroupMember> findActiveGroups() {
        // SQL AND binds tighter than OR. Inside the parentheses a row matches when it has a
        // user_id and type 0, or a class_id and type 1; outside them the group id must exceed 2
        // and the state must be 0. The three arguments fill the markers in order: type 0, type 1,
        // state 0.
        List<GroupMember> tmp = query(String.format(ENGLISH, "(%s NOT NULL AND %s= ? or %s NOT NULL AND %s= ?) AND %s > 2 AND %s = ?",
                "user_id", "type",
                "class_id", "type",
                "group_id",
                "state"),
                new String[]{"0", "1", String.valueOf(0)});
        // An empty result is swapped for a new ArrayList, so the caller gets a list of its own to
        // add to.
        if (CollectionUtils.isEmpty(tmp)) {
            tmp = new ArrayList<>();
        }
        return tmp;
    }

    /**
     * Accepts any type and ownership as long as the group id exceeds 2 and the state is 0. A row
     * with group_id 2 is left out even when its state is 0.
     */
    public List<GroupMember> findValidGroups() {
        List<GroupMember> tmp = query(String.format(ENGLISH, "%s > 2 AND %s = ?", "group_id", "state"),
                new String[]{String.valueOf(0)});
        if (CollectionUtils.isEmpty(tmp)) {
            tmp = new ArrayList<>();
        }
        return tmp;
    }

    /**
     * Filters on state alone, so ids 1 and 2 are included, unlike the finders that add group_id >
     * 2.
     */
    public List<GroupMember> findByState(int state) {
        return CollectionUtils.nullToEmptyList(query(String.format(ENGLISH, "%s=?", "state"),
                new String[]{String.valueOf(state)}));
    }

    /**
     * Returns true only when exactly one row was deleted; an unknown id deletes 0 rows and gives
     * false. The change notification is sent whatever the count, so listeners also hear about ids
     * that were not present.
     */
    public boolean deleteByGroupId(int groupId) {
        String[] bind = new String[]{String.valueOf(groupId)};
        int result = NBSSQLiteInstrumentation.delete(getHelper().getWritableDatabase(), getTableName(), "group_id=?", bind);
        notifyChange(1, groupId, -1);
        return result == 1;
    }

    /**
     * Writes only the state column of the matching row and returns the number of rows changed,
     * which is 0 for an unknown id. The notification follows the update regardless of that count.
     */
    public int updateState(int groupId, int state) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("state", state);
        String whereClause = String.format(ENGLISH, "%s=?", "group_id");
        String[] whereArgs = new String[]{String.valueOf(groupId)};
        int result = NBSSQLiteInstrumentation.update(db, getTableName(), values, whereClause, whereArgs);
        notifyChange(2, groupId, 16);
        return result;
    }

    /**
     * Combines the given class id with a group id above 2 and state 0, without any type filter.
     * String.valueOf on a null classId yields the text "null", so a null argument matches only a
     * row whose class_id holds that text.
     */
    public List<GroupMember> findByClassId(String classId) {
        List<GroupMember> tmp = query(String.format(ENGLISH, "%s = ? AND %s > 2 AND %s = ?", "class_id", "group_id", "state"),
                new String[]{String.valueOf(classId), String.valueOf(0)});
        if (CollectionUtils.isEmpty(tmp)) {
            tmp = new ArrayList<>();
        }
        return tmp;
    }

    /**
     * Maps each user_id to its class_id for rows that have a class_id; SQLite accepts NOTNULL as a
     * postfix operator. When one user_id appears on several rows, the last row the cursor returns
     * wins, because put replaces the value. A row with a null user_id becomes the HashMap's null
     * key.
     */
    public Map<String, String> getUserClassMap() {
        Map<String, String> map = new HashMap<>();
        String[] columns = {"user_id", "class_id"};
        String selection = String.format(ENGLISH, "%s NOTNULL", "class_id");
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.query(getHelper().getReadableDatabase(),
                        getTableName(),
                        columns,
                        selection,
                        null, null, null, null)
        ) {
            if (cursor.moveToFirst()) {
                do {
                    map.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
        }
        return map;
    }

    /**
     * Collects every group_id in the table with no filter on state or type. The set drops
     * duplicates, and an empty table gives an empty set.
     */
    public Set<Integer> getGroupIds() {
        Set<Integer> set = new HashSet<>();
        SQLiteDatabase readableDb = getHelper().getReadableDatabase();
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.query(readableDb, getTableName(), new String[]{"group_id"}, null, null, null, null, null)
        ) {
            if (cursor.moveToFirst()) {
                do {
                    set.add(cursor.getInt(cursor.getColumnIndex("group_id")));
                } while (cursor.moveToNext());
            }
        }
        return set;
    }

    /**
     * A group is selected when it has either a class_id or a user_id.
     */
    public Set<Integer> getBoundGroupIds() {
        String selection = String.format(ENGLISH, " %s NOTNULL OR %s NOTNULL",
                "class_id", "user_id");
        Set<Integer> set = new HashSet<>();
        SQLiteDatabase db = getHelper().getReadableDatabase();
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(), new String[] {"group_id"}, selection, null, null, null, null)
        ) {
            if (cursor.moveToFirst()) {
                do {
                    set.add(cursor.getInt(cursor.getColumnIndex("group_id")));
                } while (cursor.moveToNext());
            }
        }
        return set;
    }

    /**
     * Returns groups in state 0 and type 0 that have a user_id. Both bound values are 0 and fill
     * the state marker first, then the type marker.
     */
    public Set<Integer> getPendingGroupIds() {
        Set<Integer> set = new HashSet<>();
        String selection = String.format(ENGLISH, "%s=? AND %s=? AND %s NOTNULL", "state", "type", "user_id");
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.query(getHelper().getReadableDatabase(), getTableName(), new String[]{"group_id"}, selection, new String[]{String.valueOf(0), String.valueOf(0)}, null, null, null)
        ) {
            if (cursor.moveToFirst()) {
                do {
                    set.add(cursor.getInt(cursor.getColumnIndex("group_id")));
                } while (cursor.moveToNext());
            }
        }
        return set;
    }

    /**
     * Builds GroupMember objects holding only the five selected columns, for state-0 rows that
     * carry a class_id. Every other field keeps what the no-argument constructor gives it.
     */
    public List<GroupMember> getAllGroupsWithClass() {
        List<GroupMember> list = new ArrayList<>();
        String[] columns = {"group_id", "user_id", "class_id", "school_id", "type"};
        String where = String.format(ENGLISH, "%s=? AND %s NOTNULL", "state", "class_id");
        SQLiteDatabase db = getHelper().getReadableDatabase();
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(), columns, where, new String[]{String.valueOf(0)}, null, null, null)
        ) {
            if (cursor.moveToFirst()) {
                do {
                    GroupMember member = new GroupMember();
                    member.setGroupId(cursor.getInt(cursor.getColumnIndex("group_id")));
                    member.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                    member.setClassId(cursor.getString(cursor.getColumnIndex("class_id")));
                    member.setSchoolId(cursor.getString(cursor.getColumnIndex("school_id")));
                    member.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    list.add(member);
                } while (cursor.moveToNext());
            }
        }
        return list;
    }

    /**
     * Rewrites class_id only on rows where both the user id and the old class id match. The row
     * count is discarded and no change notification is sent.
     */
    public void updateClassId(String userId, String oldClassId, String newClassId) {
        ContentValues values = new ContentValues();
        values.put("class_id", newClassId);
        String[] wherArg = new String[]{userId, oldClassId};
        SQLiteDatabase db = getHelper().getWritableDatabase();
        NBSSQLiteInstrumentation.update(db, getTableName(), values, "user_id = ? AND class_id = ?", wherArg);
    }

    /**
     * Uses the same filters as findUserGroups except that user_id must be NULL: type 0, group id
     * above 2 and state 0.
     */
    public List<GroupMember> findOrphanGroups() {
        List<GroupMember> tmp = query(String.format(ENGLISH, "%s IS NULL AND %s=? AND %s > 2 AND %s = ?",
                "user_id", "type", "group_id", "state"),
                new String[]{"0", String.valueOf(0)});
        if (CollectionUtils.isEmpty(tmp)) {
            tmp = new ArrayList<>();
        }
        return tmp;
    }

    /**
     * Returns the first row the query gives for the key, or null when there is none.
     */
    public GroupMember getByGroupId(int groupId) {
        List<GroupMember> tmp = query(String.format(ENGLISH, "%s=?", "group_id"), new String[]{String.valueOf(groupId)});
        if (tmp == null || tmp.isEmpty()) {
            return null;
        }
        return tmp.get(0);
    }

    /**
     * A null userId returns null before anything is bound. When several rows share the user id,
     * only the first one the query returns is used.
     */
    public GroupMember findByUserId(String userId) {
        if (userId == null) {
            return null;
        }
        List<GroupMember> tmp = query(String.format(ENGLISH, "%s=?", "user_id"), new String[]{userId});
        if (tmp == null || tmp.isEmpty()) {
            return null;
        }
        return tmp.get(0);
    }

    /**
     * Returns the first type-1 row with this class_id in any state and any id range, or null when
     * none exists.
     */
    public GroupMember findClassGroup(String classId) {
        List<GroupMember> tmp = query(String.format(ENGLISH, "%s=? AND %s = ? ", "class_id", "type"), new String[]{classId, String.valueOf(1)});
        if (tmp == null || tmp.isEmpty()) {
            return null;
        }
        return tmp.get(0);
    }

    /**
     * Selects type-0 groups that have an owner user id, a group id above 2 and state 0.
     */
    public List<GroupMember> findUserGroups() {
        List<GroupMember> tmp = query(String.format(ENGLISH, "%s NOT NULL AND %s=? AND %s > 2 AND %s = ?", "user_id", "type", "group_id", "state"), new String[]{"0", String.valueOf(0)});
        if (CollectionUtils.isEmpty(tmp)) {
            tmp = new ArrayList<>();
        }
        return tmp;
    }

    /**
     * Only the id range and type are filtered, so groups in any state qualify. The bound value 0
     * fills the type marker.
     */
    public List<GroupMember> findDefaultGroups() {
        List<GroupMember> tmp = query(String.format(ENGLISH, "%s > 2 AND %s=? ", "group_id", "type"), new String[]{String.valueOf(0)});
        if (CollectionUtils.isEmpty(tmp)) {
            tmp = new ArrayList<>();
        }
        return tmp;
    }

    /**
     * Binds the state first and then the fixed type, which is 1 here and 0 in findTypeZeroByState.
     */
    public List<GroupMember> findTypeOneByState(int state) {
        return CollectionUtils.nullToEmptyList(query(
                String.format(ENGLISH, "%s=? AND %s=?",
                        "state",
                        "type"),
                new String[]{String.valueOf(state),
                        String.valueOf(1)
                }));
    }

    public List<GroupMember> findTypeZeroByState(int state) {
        return CollectionUtils.nullToEmptyList(query(
                String.format(ENGLISH, "%s=? AND %s=?",
                        "state",
                        "type"),
                new String[]{String.valueOf(state),
                        "0"
                }));
    }

    /**
     * Selects group ids with state 1, while most finders in this class require state 0.
     */
    public Set<Integer> getActiveGroupIds() {
        Set<Integer> set = new HashSet<>();
        String selection = String.format(ENGLISH, "%s=?", "state");
        SQLiteDatabase db = getHelper().getReadableDatabase();
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(), new String[]{"group_id"}, selection, new String[]{String.valueOf(1)}, null, null, null)
        ) {
            if (cursor.moveToFirst()) {
                do {
                    set.add(cursor.getInt(cursor.getColumnIndex("group_id")));
                } while (cursor.moveToNext());
            }
        }
        return set;
    }

    /**
     * Assigns owner columns from each pair: first is the group id, and the triple gives user_id,
     * class_id and school_id in that order. Stored owner ids are loaded first and grow as the loop
     * runs, so a user id gets at most one group. For input (5,u1), (2,u2), (7,u1) with u1 not yet
     * stored, 5 is updated, 2 is skipped for being under 3, and 7 is skipped because u1 was just
     * added, so the result is {5}.
     */
    public Set<Integer> saveGroupOwners(List<Pair<Integer, Triple<String, String, String>>> data) {
        if (data == null || data.isEmpty()) {
            return new HashSet<>();
        }
        String whereClause = String.format(ENGLISH, "%s = ?", "group_id");
        // One ContentValues is reused across the loop. Each pass puts the same three keys, so
        // earlier values are overwritten rather than carried into the next update.
        ContentValues values = new ContentValues();
        Set<Integer> set = new HashSet<>();
        Set<String> userSet = getAllUserIds();
        SQLiteDatabase db = getHelper().getWritableDatabase();
        // All updates share one transaction. If one throws, setTransactionSuccessful is skipped,
        // endTransaction rolls everything back and the exception propagates.
        db.beginTransaction();
        try {
            for (Pair<Integer, Triple<String, String, String>> item : data) {
                // Skip users that already own a group and the reserved ids up to 2
                if (userSet.contains((item.second).getFirst()) || item.first < 3) {
                    continue;
                }
                values.put("user_id", (item.second).getFirst());
                values.put("class_id", (item.second).getSecond());
                values.put("school_id", (item.second).getThird());
                // The id is recorded before the update, so it appears in the returned set even
                // when no row has that group_id.
                set.add(item.first);
                NBSSQLiteInstrumentation.update(db, getTableName(), values, whereClause,
                        new String[]{String.valueOf(item.first)});
                userSet.add((item.second).getFirst());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return set;
    }

    /**
     * Sets all three owner columns to NULL for each given id in one transaction, then sends a
     * single batched notification for the whole collection. A null or empty collection returns
     * before the database is opened and sends nothing. If an update throws, the finally block ends
     * the transaction without marking it successful, and the notification is never reached.
     */
    public void clearOwners(Collection<Integer> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getHelper().getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.putNull("user_id");
        values.putNull("class_id");
        values.putNull("school_id");
        String whereClause = String.format(ENGLISH, "%s = ?", "group_id");
        try {
            for (Integer integer : ids) {
                NBSSQLiteInstrumentation.update(db, getTableName(), values, whereClause, new String[]{String.valueOf(integer)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChanges(2, ids, 896);
    }

    /**
     * Deletes the group only when the task helper reports a count of zero for this id; any other
     * count keeps the group.
     */
    public void deleteIfUnused(int id) {
        int total = GroupDataManager.getInstance().getTaskHelper().countByGroup(id);
        if (total == 0) {
            deleteByGroupId(id);
        }
    }


    /**
     * Queries with neither a selection nor arguments.
     */
    public List<GroupMember> findAll() {
        return CollectionUtils.nullToEmptyList(query(null, null));
    }

    /**
     * Deletes each group whose id is not a key in the md5 count array from the task helper;
     * indexOfKey returns a negative value for a missing key. For ids {3,5} and an array holding
     * only key 3, group 5 is deleted. The id set is read completely before deleting starts, and
     * each delete sends its own notification.
     */
    public void removeStaleGroups() {
        Set<Integer> groupIds = getGroupIds();
        SparseIntArray array = GroupDataManager.getInstance().getTaskHelper().getGroupMd5Counts();
        int key;
        for (Integer groupId : groupIds) {
            key = array.indexOfKey(groupId);
            if (key < 0) {
                deleteByGroupId(groupId);
            }
        }
    }

    /**
     * Reads user_id from every row that has one. saveGroupOwners uses this set to skip users who
     * already own a group.
     */
    public Set<String> getAllUserIds() {
        String sql = String.format(Locale.ENGLISH, "SELECT %s from %s where %s NOT NULL", "user_id", getTableName(), "user_id");
        Set<String> userIds = new HashSet<>();
        SQLiteDatabase db = getHelper().getReadableDatabase();
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null)
        ) {
            if (cursor.moveToFirst()) {
                do {
                    userIds.add(cursor.getString(cursor.getColumnIndex("user_id")));
                } while (cursor.moveToNext());
            }
        }
        return userIds;
    }

    /**
     * Returns user_id from the first row for the group. It returns null when no row matches, and
     * also when that row's user_id is NULL.
     */
    public String getUserIdByGroupId(int groupId) {
        String[] columns = {"user_id"};
        String selection = String.format(ENGLISH, "%s = ?", "group_id");
        SQLiteDatabase db = getHelper().getReadableDatabase();
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(), columns, selection, new String[]{String.valueOf(groupId)}, null, null, null)
        ) {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("user_id"));
            }
        }
        return null;
    }

    /**
     * Sets the item's avatar from cover_path of the first t_group row owned by userId, and returns
     * the same item. With no matching row the avatar is left unchanged.
     */
    public DataReportItem fillAvatar(String userId, DataReportItem item) {
        String sql = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = ?",
                "cover_path",
                "t_group",
                "user_id"
        );
        SQLiteDatabase db = getHelper().getReadableDatabase();
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, new String[] {userId})
        ) {
            if (cursor.moveToFirst()) {
                item.setAvatar(cursor.getString(cursor.getColumnIndex("cover_path")));
            }
        }
        return item;
    }

    /**
     * Counts distinct md5 values in relations whose group has type 0 and belongs to userId, with
     * is_publish 0; the arguments bind in that order. COUNT always yields one row, so moveToFirst
     * succeeds even without matches, and the count is set to 0.
     */
    public DataReportItem fillWaitUploadCount(String userId, DataReportItem item) {
        String sql = String.format(Locale.ENGLISH, "SELECT COUNT(DISTINCT(%s)) AS CTN FROM %s a INNER JOIN %s b WHERE a.%s = b.%s AND b.%s = ? AND b.%s = ? AND %s = ? ",
                "md5", "t_group_relation", "t_group", "group_id", "group_id", "type", "user_id", "is_publish");
        SQLiteDatabase db = getHelper().getReadableDatabase();
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, new String[] {String.valueOf(0), userId, String.valueOf(0) })
        ) {
            if (cursor.moveToFirst()) {
                item.setWaitUploadCount(cursor.getInt(cursor.getColumnIndex("CTN")));
            }
        }
        return item;
    }

    /**
     * Joins photos (a) to relations (b) by md5, and relations to groups (c) by group_id. It keeps
     * photos with create_time in (startTime, endTime] and a non-null path, unpublished relations
     * in groups above 2, and groups of state 0 and type 0 that have a user_id. GROUP BY c.group_id
     * gives one distinct count per group and the loop sums them, so a photo in groups 5 and 7 adds
     * 1 + 1 = 2. The longs are formatted into the SQL with %d.
     */
    public int countPhotosInGroupRange(long startTime, long endTime) {
        int count = 0;
        String sql = String.format(Locale.ENGLISH, "SELECT COUNT(DISTINCT(a.%s)) AS CTN FROM %s a INNER JOIN %s b INNER JOIN %s c WHERE " +
                        "a.%s > %d AND a.%s <= %d AND a.%s NOTNULL AND " +
                        "b.%s = a.%s AND b.%s > 2  AND b.%s = 0 AND " +
                        "c.%s = b.%s AND c.%s NOTNULL AND c.%s = 0 AND c.%s = %d " + "GROUP BY c.%s",

                "md5", "t_photo", "t_group_relation", "t_group",
                "create_time", startTime, "create_time", endTime, "path",
                "md5", "md5", "group_id", "is_publish",
                "group_id", "group_id", "user_id", "state", "type", 0,
                "group_id"
        );
        SQLiteDatabase db = getHelper().getReadableDatabase();
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null)
        ) {
            if (cursor.moveToFirst()) {
                do {
                    count += cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        }
        return count;
    }

    /**
     * Has the same shape as countPhotosInGroupRange, but relations join on class_group_id, and
     * groups must have a class_id and type 1.
     */
    public int countPhotosInRange(long startTime, long endTime) {
        int count = 0;
        String sql = String.format(Locale.ENGLISH, "SELECT COUNT(DISTINCT(a.%s)) AS CTN FROM %s a INNER JOIN %s b INNER JOIN %s c WHERE " +
                        "a.%s > %d AND a.%s <= %d AND a.%s NOTNULL AND " +
                        "b.%s = a.%s AND b.%s > 2  AND b.%s = 0 AND " +
                        "c.%s = b.%s AND c.%s NOTNULL AND c.%s = 0 AND c.%s = %d " + "GROUP BY c.%s",

                "md5", "t_photo", "t_group_relation", "t_group",
                "create_time", startTime, "create_time", endTime, "path",
                "md5", "md5", "class_group_id", "is_publish",
                "group_id", "class_group_id", "class_id", "state", "type", 1,
                "group_id"
        );
        SQLiteDatabase db = getHelper().getReadableDatabase();
        try(
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null)
        ) {
            if (cursor.moveToFirst()) {
                do {
                    count += cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        }
        return count;
    }

    /**
     * Returns whole photo rows through loadPhotos using the class-group join with type 1, limited
     * to relations with retain 0. The window is applied to a.time. GROUP BY a.md5 collapses a
     * photo linked to several groups into one row.
     */
    public ArrayList<PhotoInfo> getPhotosInRange(long startTime, long endTime) {
        ArrayList<PhotoInfo> infos;
        String sql = String.format(Locale.ENGLISH, "SELECT a.* FROM %s a INNER JOIN %s b INNER JOIN %s c WHERE " +
                        "a.%s > %d AND a.%s <= %d AND a.%s NOTNULL AND " +
                        "b.%s = a.%s AND b.%s > 2  AND b.%s = 0 AND " +
                        "c.%s = b.%s AND c.%s NOTNULL AND c.%s = 0 AND c.%s = %d AND b.%s = %d " +
                        "GROUP BY a.%s",

                "t_photo", "t_group_relation", "t_group",
                "time", startTime, "time", endTime, "path",
                "md5", "md5", "class_group_id", "is_publish",
                "group_id", "class_group_id", "class_id", "state", "type", 1, "retain", 0,
                "md5"
        );
        infos = loadPhotos(sql);
        return infos;
    }

    /**
     * Mirrors getPhotosInRange for owner groups: it joins on group_id and requires a user_id and
     * type 0, again with retain 0 and one row per md5.
     */
    public ArrayList<PhotoInfo> getPhotosForUpload(long startTime, long endTime) {
        ArrayList<PhotoInfo> infos;
        String sql = String.format(Locale.ENGLISH, "SELECT a.* FROM %s a INNER JOIN %s b INNER JOIN %s c WHERE " +
                        "a.%s > %d AND a.%s <= %d AND a.%s NOTNULL AND " +
                        "b.%s = a.%s AND b.%s > 2  AND b.%s = 0 AND " +
                        "c.%s = b.%s AND c.%s NOTNULL AND c.%s = 0 AND c.%s = %d AND b.%s = %d " +
                        "GROUP BY a.%s",

                "t_photo", "t_group_relation", "t_group",
                "time", startTime, "time", endTime, "path",
                "md5", "md5", "group_id", "is_publish",
                "group_id", "group_id", "user_id", "state", "type", 0, "retain", 0,
                "md5"
        );
        infos = loadPhotos(sql);
        return infos;
    }

    /**
     * Returns ids of relation rows for this md5 whose group is owned by userId. The bind order is
     * userId then md5, matching the order of the markers in the SQL.
     */
    public Set<Long> getRelationIdsByMd5(String md5, String userId) {
        Set<Long> set = new HashSet<>();
        String sql = String.format(Locale.ENGLISH, "SELECT a.%s FROM %s a INNER JOIN %s b WHERE b.%s = ? AND a.%s = ?  AND a.%s = b.%s ",
                "id", "t_group_relation", "t_group", "user_id", "md5",
                "group_id", "group_id");
        SQLiteDatabase db = getHelper().getReadableDatabase();
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql,
                        new String[]{userId, md5})
        ) {
            if (cursor.moveToFirst()) {
                do {
                    set.add(cursor.getLong(cursor.getColumnIndex("id")));
                } while (cursor.moveToNext());
            }
        }
        return set;
    }

    /**
     * Returns the distinct, non-null owner user ids of groups that hold this md5, reached through
     * a t_photo row with the same md5. Without such a photo row the list is empty, even when
     * relations exist.
     */
    public List<String> getUserIdsByMd5(String md5) {
        String sql = String.format(Locale.ENGLISH, "SELECT DISTINCT(c.%s) FROM %s a INNER JOIN %s b , %s c WHERE  a.%s = b.%s AND a.%s = ? AND b.%s = c.%s AND c.%s NOTNULL ",
                "user_id",
                "t_photo",
                "t_group_relation",
                "t_group",
                "md5",
                "md5",
                "md5",
                "group_id",
                "group_id",
                "user_id"
        );
        List<String> userIds = new ArrayList<>();
        SQLiteDatabase db = getHelper().getReadableDatabase();
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql,
                        new String[]{md5})
        ) {
            if (cursor.moveToFirst()) {
                do {
                    userIds.add(cursor.getString(cursor.getColumnIndex("user_id")));
                } while (cursor.moveToNext());
            }
        }
        return userIds;
    }

    /**
     * Runs one query per id inside a single transaction and collects group_id and cover_path into
     * partial GroupMember objects. Ids with no row add nothing, a repeated id adds its row again,
     * and the list follows the collection's iteration order. A null or empty collection returns an
     * empty list without touching the database.
     */
    public List<GroupMember> findCoverInfos(Collection<Integer> ids) {
        List<GroupMember> infos = new ArrayList<>();
        if (ids != null && !ids.isEmpty()) {
            String[] columns = new String[]{"group_id", "cover_path"};
            String where = String.format(ENGLISH, "%s = ?", "group_id");
            SQLiteDatabase db = getHelper().getWritableDatabase();
            db.beginTransaction();
            try {
                for (Integer integer : ids) {
                    try (
                            @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.query(db, getTableName(), columns, where, new String[]{String.valueOf(integer)}, null, null, null)
                    ) {
                        if (cursor.moveToFirst()) {
                            do {
                                GroupMember groupInfo = new GroupMember();
                                groupInfo.setGroupId(cursor.getInt(cursor.getColumnIndex("group_id")));
                                groupInfo.setCoverPath(cursor.getString(cursor.getColumnIndex("cover_path")));
                                infos.add(groupInfo);
                            } while (cursor.moveToNext());
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return infos;
    }

    /**
     * The single argument is bound to the class_id marker. Matching rows also need a user_id, type
     * 0, a group id above 2 and state 0.
     */
    public List<GroupMember> findByUserAndClass(String userId) {
        List<GroupMember> tmp = query(String.format(ENGLISH, "%s NOT NULL AND %s= ? AND %s= ? AND %s > 2 AND %s = ?",
                "user_id", "class_id", "type"
                , "group_id", "state"),
                new String[]{userId, "0", String.valueOf(0)});
        if (CollectionUtils.isEmpty(tmp)) {
            tmp = new ArrayList<>();
        }
        return tmp;
    }

    /**
     * Returns one total, not a per-group sum: distinct md5 values over relations linked through
     * class_group_id to groups that have a class_id. The unpublished and retain filters are
     * appended as literal text after the format. A photo in several class groups counts once.
     */
    public int countUnpublishedClassGroups() {
        int count = 0;
        String sql = String.format(Locale.ENGLISH, "SELECT COUNT(DISTINCT(b.%s)) as ctn FROM %s a INNER JOIN %s b WHERE a.%s = b.%s",
                "md5",
                "t_group",
                "t_group_relation",
                "group_id",
                "class_group_id");
        sql = sql + " AND a.class_id not null AND b.is_publish = 0 AND b.retain = 0";

        SQLiteDatabase db = getHelper().getReadableDatabase();
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null)
        ) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("ctn"));
            }
        }
        return count;
    }

    /**
     * Counterpart of countUnpublishedClassGroups for owner groups: it joins on group_id and
     * requires a user_id.
     */
    public int countUnpublishedUserGroups() {
        int count = 0;
        String sql = String.format(Locale.ENGLISH, "SELECT COUNT(DISTINCT(b.%s)) as ctn FROM %s a INNER JOIN %s b WHERE a.%s = b.%s",
                "md5",
                "t_group",
                "t_group_relation",
                "group_id",
                "group_id");
        sql = sql + " AND a.user_id not null AND b.is_publish = 0 AND b.retain = 0";

        SQLiteDatabase db = getHelper().getReadableDatabase();
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, null)
        ) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("ctn"));
            }
        }
        return count;
    }

    /**
     * Sums, group by group, the distinct md5 values of relations created after startTime. These
     * relations are joined through class_group_id to type-1 groups that have a class_id. A photo
     * in two such groups adds 2 to the total.
     */
    public int countGroupsSince(long startTime) {
        int count = 0;
        String sql = String.format(Locale.ENGLISH, "SELECT COUNT(DISTINCT(a.%s)) FROM %s a INNER JOIN %s b WHERE a.%s > ? AND a.%s = b.%s AND b.%s NOT NULL AND b.%s = ? GROUP BY b.%s",
                "md5",
                "t_group_relation",
                "t_group",
                "create_time",
                "class_group_id",
                "group_id",
                "class_id",
                "type",
                "group_id"
        );
        SQLiteDatabase db = getHelper().getReadableDatabase();
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, new String[]{String.valueOf(startTime), String.valueOf(1)})
        ) {
            if (cursor.moveToFirst()) {
                do {
                    count += cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        }
        return count;
    }

    /**
     * Computes the same per-group sum, joined on group_id to type-0 groups, without requiring an
     * owner or class column.
     */
    public int countGroupsCreatedSince(long startTime) {
        int count = 0;
        String sql = String.format(Locale.ENGLISH, "SELECT COUNT(DISTINCT(a.%s)) FROM %s a INNER JOIN %s b WHERE a.%s > ? AND a.%s = b.%s  AND b.%s = ? GROUP BY b.%s",
                "md5",
                "t_group_relation",
                "t_group",
                "create_time",
                "group_id",
                "group_id",
                "type",
                "group_id"
        );
        SQLiteDatabase db = getHelper().getReadableDatabase();
        try (
                @SuppressLint("Recycle") Cursor cursor = NBSSQLiteInstrumentation.rawQuery(db, sql, new String[]{String.valueOf(startTime), String.valueOf(0)})
        ) {
            if (cursor.moveToFirst()) {
                do {
                    count += cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        }
        return count;
    }
}
