package app.data.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the table DAOs: one table with one primary key column, rows read into entities made by
 * {@link #newEntity()}, and change listeners per change type (0 insert, 1 remove, 2 update) that receive the
 * key of the changed row and a flag telling which columns changed (-1 for all).
 *
 * @param <K> type of the primary key
 * @param <E> entity type
 */
public abstract class BaseDao<K, E extends Entity<K>> {
    private static final String TAG = "BaseDao";
    private static final String ROWID = "rowid";

    /** Receives the changes of a DAO's rows. */
    public interface ChangeListener<K, E> {
        void onChanged(int type, K key, int flag);
    }

    private final String mTableName;
    private final String mPrimaryKey;
    private final SQLiteOpenHelper mHelper;
    private final Map<Integer, List<ChangeListener<K, E>>> mListeners = new HashMap<>();

    public BaseDao(String tableName, String primaryKey, SQLiteOpenHelper helper) {
        mTableName = tableName;
        mPrimaryKey = primaryKey;
        mHelper = helper;
    }

    public String getTableName() {
        return mTableName;
    }

    public SQLiteOpenHelper getDatabaseHelper() {
        return mHelper;
    }

    public SQLiteOpenHelper getOpenHelper() {
        return mHelper;
    }

    public SQLiteOpenHelper getHelper() {
        return mHelper;
    }

    public SQLiteOpenHelper getDbHelper() {
        return mHelper;
    }

    public SQLiteOpenHelper getDatabase() {
        return mHelper;
    }

    protected E newEntity() {
        return createEntity();
    }

    protected E createEntity() {
        return createRecord();
    }

    protected E createRecord() {
        throw new UnsupportedOperationException(getClass().getName() + " makes no entities");
    }

    // ---- reading ----

    /** Reads every row of the cursor into an entity and closes the cursor; rows that fail to convert are skipped. */
    protected List<E> readEntities(Cursor cursor) {
        List<E> list = new ArrayList<>();
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                E entity = newEntity();
                try {
                    entity.convertFrom(cursor);
                    list.add(entity);
                } catch (ConvertException e) {
                    Log.w(TAG, mTableName + ": skipped a row that failed to convert", e);
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    protected List<E> cursorToEntities(Cursor cursor) {
        return readEntities(cursor);
    }

    protected List<E> readList(Cursor cursor) {
        return readEntities(cursor);
    }

    protected List<E> fromCursor(Cursor cursor) {
        return readEntities(cursor);
    }

    protected List<E> convertCursorToList(Cursor cursor) {
        return readEntities(cursor);
    }

    protected List<E> parseList(Cursor cursor) {
        return readEntities(cursor);
    }

    protected List<E> toEntities(Cursor cursor) {
        return readEntities(cursor);
    }

    protected List<E> parseEntities(Cursor cursor) {
        return readEntities(cursor);
    }

    /** Rows of the table matching {@code selection} (null for all rows). */
    protected List<E> query(String selection, String[] selectionArgs) {
        String[] projection = ROWID.equalsIgnoreCase(mPrimaryKey) ? new String[]{"*", ROWID} : null;
        SQLiteDatabase db = mHelper.getReadableDatabase();
        return readEntities(db.query(mTableName, projection, selection, selectionArgs, null, null, null));
    }

    protected List<E> queryEntities(String selection, String[] selectionArgs) {
        return query(selection, selectionArgs);
    }

    protected List<E> queryList(String selection, String[] selectionArgs) {
        return query(selection, selectionArgs);
    }

    protected List<E> queryWhere(String selection, String[] selectionArgs) {
        return query(selection, selectionArgs);
    }

    protected List<E> getEntities(String selection, String[] selectionArgs) {
        return query(selection, selectionArgs);
    }

    protected List<E> getRawQueryEntities(String sql, String[] selectionArgs) {
        return readEntities(mHelper.getReadableDatabase().rawQuery(sql, selectionArgs));
    }

    /** The row with primary key {@code key}, or null. */
    public E get(K key) {
        List<E> list = query(mPrimaryKey + "=?", new String[]{String.valueOf(key)});
        return list.isEmpty() ? null : list.get(0);
    }

    /** Every row of the table. */
    public List<E> getAll() {
        return query(null, null);
    }

    // ---- writing ----

    /** Inserts the entity's set columns; the new row id goes back to the entity. Returns 1. */
    public int insert(Entity<K> entity) throws SQLException {
        long rowId = mHelper.getWritableDatabase().insertOrThrow(mTableName, null, entity.getDatabaseContentValues());
        entity.setValueOfPrimaryKey(rowId);
        notifyChange(0, entity.getValueOfPrimaryKey(), -1);
        return 1;
    }

    public int insertEntity(Entity<K> entity) throws SQLException {
        return insert(entity);
    }

    /** Updates the row with the entity's primary key from its set columns; returns the rows changed. */
    public int updateEntity(Entity<K> entity) {
        K key = entity.getValueOfPrimaryKey();
        int rows = mHelper.getWritableDatabase().update(mTableName, entity.getDatabaseContentValues(),
                mPrimaryKey + "=?", new String[]{String.valueOf(key)});
        if (rows > 0) {
            notifyChange(2, key, entity.getBitMask());
        }
        return rows;
    }

    /** Inserts the entity, or updates its row when the insert conflicts. */
    public int saveEntity(Entity<K> entity) {
        try {
            return insertEntity(entity);
        } catch (SQLException e) {
            return updateEntity(entity);
        }
    }

    /** Updates the entity's row or, when there is none, inserts it. Returns the row count or row id, -1 on failure. */
    public long insertOrUpdate(Entity<K> entity) {
        try {
            int rows = updateEntity(entity);
            if (rows > 0) {
                return rows;
            }
            long rowId = mHelper.getWritableDatabase().insertOrThrow(mTableName, null, entity.getDatabaseContentValues());
            entity.setValueOfPrimaryKey(rowId);
            notifyChange(0, entity.getValueOfPrimaryKey(), -1);
            return rowId;
        } catch (SQLException e) {
            Log.w(TAG, mTableName + ": insertOrUpdate failed", e);
            return -1;
        }
    }

    public int update(Entity<K> entity) {
        return updateEntity(entity);
    }

    public int save(Entity<K> entity) {
        return saveEntity(entity);
    }

    /** Deletes the row with primary key {@code key}; returns the rows deleted. */
    public int delete(K key) {
        int rows = mHelper.getWritableDatabase().delete(mTableName, mPrimaryKey + "=?", new String[]{String.valueOf(key)});
        if (rows > 0) {
            notifyChange(1, key, -1);
        }
        return rows;
    }

    /** Deletes every row of the table. */
    public void clear() {
        mHelper.getWritableDatabase().delete(mTableName, null, null);
    }

    /** Closes the database. */
    public void close() {
        mHelper.close();
    }

    /** Drops all listeners and closes the database. */
    public void release() {
        unregisterChangeListeners();
        close();
    }

    // ---- listeners ----

    public void addChangeListener(int type, ChangeListener<K, E> listener) {
        synchronized (mListeners) {
            List<ChangeListener<K, E>> list = mListeners.get(type);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                mListeners.put(type, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void removeChangeListener(int type, ChangeListener<K, E> listener) {
        synchronized (mListeners) {
            List<ChangeListener<K, E>> list = mListeners.get(type);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    public void registerListener(int type, ChangeListener<K, E> listener) {
        addChangeListener(type, listener);
    }

    public void unregisterListener(int type, ChangeListener<K, E> listener) {
        removeChangeListener(type, listener);
    }

    public void addListener(int type, ChangeListener<K, E> listener) {
        addChangeListener(type, listener);
    }

    public void removeListener(int type, ChangeListener<K, E> listener) {
        removeChangeListener(type, listener);
    }

    /** Registers the listener for inserts, removals and updates. */
    public void registerChangeListener(ChangeListener<K, E> listener) {
        addChangeListener(0, listener);
        addChangeListener(1, listener);
        addChangeListener(2, listener);
    }

    public void unregisterChangeListeners() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    /** Tells the listeners of {@code type} that the row with {@code key} changed. */
    public void notifyChange(int type, K key, int flag) {
        List<ChangeListener<K, E>> list;
        synchronized (mListeners) {
            list = mListeners.get(type);
        }
        if (list == null) {
            return;
        }
        for (ChangeListener<K, E> listener : list) {
            listener.onChanged(type, key, flag);
        }
    }

    protected void notifyChange(int type, Collection<K> keys, int flag) {
        if (keys == null) {
            return;
        }
        for (K key : keys) {
            notifyChange(type, key, flag);
        }
    }

    protected void notifyChanged(int type, Collection<K> keys, int flag) {
        notifyChange(type, keys, flag);
    }

    protected void notifyChanges(int type, Collection<K> keys, int flag) {
        notifyChange(type, keys, flag);
    }

    protected void notifyRowsChanged(int type, Collection<K> keys, int flag) {
        notifyChange(type, keys, flag);
    }

    protected void notifyKeysChanged(int type, Collection<K> keys, int flag) {
        notifyChange(type, keys, flag);
    }

    protected void notifyDataSetChanged(int type, Collection<K> keys, int flag) {
        notifyChange(type, keys, flag);
    }

    protected void notifyRowChanged(int type, K key, int flag) {
        notifyChange(type, key, flag);
    }

    protected void notifyKeyChanged(int type, K key, int flag) {
        notifyChange(type, key, flag);
    }

    protected void notifyDataChanged(int type, K key, int flag) {
        notifyChange(type, key, flag);
    }

    protected void noticeDataSetChanged(int type, K key, int flag) {
        notifyChange(type, key, flag);
    }
}
