/*
 * Reads rows of the t_group table into GroupInfo objects through the inherited BaseDao helpers. It
 * answers two lookups: one group by id, and the set of ids whose type column equals
 * ALBUM_TYPE_LOCAL. createEntity supplies the empty object that each row is converted into.
 * Inserting and updating through this class always throw, so callers cannot write group rows with
 * it.
 */
package com.soldelix.bizgroup.storage;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import app.data.base.BaseDao;
import app.data.base.Entity;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@NBSInstrumented
public class GroupDao extends BaseDao<Integer, GroupInfo> {

    public GroupDao(SQLiteOpenHelper helper) {
        // Binds the base DAO to table t_group with group_id as its key column. StorageManager.init
        // passes the same helper to every DAO it builds.
        super(GroupInfo.TABLE_NAME, GroupInfo.FIELD_PRIMARY_KEY, helper);
    }

    @Override
    protected GroupInfo createEntity() {
        return new GroupInfo();
    }

    @Override
    public int insertEntity(Entity<Integer> entity) throws SQLException {
        // Always throws UnsupportedOperationException, as updateEntity does, so the base-class
        // write path is closed for groups.
        throw new UnsupportedOperationException("因为 notify 问题, 不支持插入");
    }

    @Override
    public int updateEntity(Entity<Integer> entity) {
        throw new UnsupportedOperationException("因为 notify 问题, 不支持更新");
    }

    /**
     * 获取群信息
     *
     * @param groupId groupId
     */
    public GroupInfo getGroupById(int groupId) {
        // FIELD_GROUP_ID is the same column as FIELD_PRIMARY_KEY, so this is a key lookup. Only
        // the first element of the list is returned, and a null or empty list yields null rather
        // than an exception.
        List<GroupInfo> groupList = queryList(String.format(Locale.ENGLISH, "%s=?", GroupInfo.FIELD_GROUP_ID),
                new String[]{String.valueOf(groupId)});
        // 查询结果不为空
        if (groupList != null && !groupList.isEmpty()) {
            return groupList.get(0);
        }

        // 查询结果为空
        return null;
    }

    /**
     * 获取类型为 {@link GroupInfo#ALBUM_TYPE_LOCAL} 的群ID
     *
     * @return 群ID集合
     */
    public Set<Integer> getGroupIds() {
        final String[] columns = new String[]{GroupInfo.FIELD_GROUP_ID};
        String where = String.format(Locale.ENGLISH, "%s = ?", GroupInfo.FIELD_TYPE);
        String[] whereArgs = new String[]{String.valueOf(GroupInfo.ALBUM_TYPE_LOCAL)};
        Set<Integer> groupIds = new HashSet<>();
        // Only the group_id column is fetched. When nothing matches, moveToFirst returns false and
        // the method returns an empty set, never null.
        final SQLiteDatabase db = getDbHelper().getReadableDatabase();
        String tableName = getTableName();
        // The cursor is opened in try-with-resources, so it is closed whether the loop finishes or
        // a read inside it throws.
        try (Cursor cursor = !(db instanceof SQLiteDatabase)
                ? db.query(tableName, columns, where, whereArgs, null, null, null)
                : NBSSQLiteInstrumentation.query(db, tableName, columns, where, whereArgs, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    // Ids go into a HashSet, so duplicate ids collapse into one entry.
                    groupIds.add(cursor.getInt(cursor.getColumnIndex(GroupInfo.FIELD_GROUP_ID)));
                } while (cursor.moveToNext());
            }
        }
        return groupIds;
    }
}
