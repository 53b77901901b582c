package com.soldelix.bizgroup.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import app.data.base.BaseDao;

import java.util.HashSet;
import java.util.Set;

/**
 * Common base of the t_group_relation DAOs: listener registration by type (onPut/onRemove) and
 * reading a one-column query into a set of strings.
 */
public abstract class BaseGroupRelationDao extends BaseDao<Long, GroupRelationInfo> {

    public BaseGroupRelationDao(String tableName, String primaryKey, SQLiteOpenHelper helper) {
        super(tableName, primaryKey, helper);
    }

    public BaseGroupRelationDao(SQLiteOpenHelper helper) {
        this(GroupRelationDao.TABLE_NAME, "id", helper);
    }

    @Override
    protected GroupRelationInfo createEntity() {
        return new GroupRelationInfo();
    }

    /**
     * Registers the listener for changes of the given type.
     */
    public void onPut(int what, BaseDao.ChangeListener<Long, GroupRelationInfo> listener) {
        addChangeListener(what, listener);
    }

    /**
     * Unregisters the listener for changes of the given type.
     */
    public void onRemove(int what, BaseDao.ChangeListener<Long, GroupRelationInfo> listener) {
        removeChangeListener(what, listener);
    }

    /**
     * Runs the query and returns the distinct non-null values of its first column.
     */
    protected Set<String> querySet(String sql) {
        Set<String> set = new HashSet<>();
        Cursor cursor = getHelper().getReadableDatabase().rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    set.add(cursor.getString(0));
                }
            }
        } finally {
            cursor.close();
        }
        return set;
    }
}
