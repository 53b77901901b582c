/*
 * Reads and writes publish task rows in the t_publish table of the user database, building on
 * BaseDao for the table name, the database handle, row reading and change notification. Queries
 * filter on integer state codes (0, 1, 2, 3) and on type 8, and many return partial PublishTask
 * objects with only the selected columns filled. Each write (insert, delete, state or resource
 * update) calls notifyChange with a change kind (0 insert, 1 delete, 2 update), the task id, and a
 * field flag or -1. Each database call goes through NBSSQLiteInstrumentation, and cursors read
 * here by hand are closed in finally blocks.
 */
package com.soldelix.tonot.common.storage.users.publish;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import app.data.base.BaseDao;
import app.data.base.Entity;
import app.config2.UserDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 *
 * Database动态观察通知类型：
 *      0： 插入
 *      1： 删除
 *      2： 更新
 *
 */
@NBSInstrumented
public class PublishDao extends BaseDao<Long, PublishTask> {
    public PublishDao(UserDatabase userDatabase) {
        // Passes the table name t_publish and the column id to BaseDao; every query and update in
        // this class matches rows on that id column.
        super("t_publish", "id", userDatabase);
    }

    /** Tasks in state 0, 1 or 3, oldest first. */
    public List<PublishTask> queryUnfinishedAsc() {
        // A read-only handle is enough here because the query never writes.
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        // The three placeholders are filled from args in order, so the filter is state IN (0, 1,
        // 3); state 2 is the only code among 0 to 3 left out.
        String sql = String.format(Locale.ENGLISH, "%s in (?,?,?)", "state");
        String[] args = {String.valueOf(0), String.valueOf(1), String.valueOf(3)};
        String sortOrder = String.format(Locale.ENGLISH, "%s ASC", "create_date");
        String table = getTableName();
        // Because db is declared as SQLiteDatabase, the instanceof check holds for any non-null
        // handle, so the query goes through NBSSQLiteInstrumentation; the same pattern recurs in
        // every query, update, delete and insert below.
        Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.query((SQLiteDatabase) db, table, null, sql, args, null, null, sortOrder) : db.query(table, null, sql, args, null, null, sortOrder);
        // Full rows are mapped by BaseDao.readEntities, and the result is wrapped with
        // nullToEmptyList so callers get a list to iterate.
        return CollectionUtils.nullToEmptyList(readEntities(cursor));
    }

    /**
     * Selects tasks with state 1, reading only id and type; the state and the other fields of each
     * returned task are left at their defaults.
     */
    public List<PublishTask> queryRunningIds() {
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        String[] columns = {"id", "type"};
        String sql = String.format(Locale.ENGLISH, "%s = ?", "state");
        String[] args = {String.valueOf(1)};
        List<PublishTask> tasks = new ArrayList<>();
        String table = getTableName();
        Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.query((SQLiteDatabase) db, table, columns, sql, args, null, null, null) : db.query(table, columns, sql, args, null, null, null);
        try {
            // An empty result skips the do-while loop, and the method returns an empty list rather
            // than null.
            if (cursor.moveToFirst()) {
                do {
                    PublishTask task = new PublishTask();
                    task.setId(cursor.getLong(cursor.getColumnIndex("id")));
                    task.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    tasks.add(task);
                } while (cursor.moveToNext());
            }
            return tasks;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads the full row through BaseDao.queryEntities and returns the first match, or null when
     * no row has this id.
     */
    public PublishTask queryById(long id) {
        String where = String.format(Locale.ENGLISH, "%s = ?", "id");
        String[] whereArgs = {String.valueOf(id)};
        List<PublishTask> tasks = CollectionUtils.nullToEmptyList(queryEntities(where, whereArgs));
        return tasks.isEmpty() ? null : tasks.get(0);
    }


    /**
     * Returns a task holding only the given id and its stored state, or null when no row matches;
     * the limit "1" stops the scan after the first row.
     */
    public PublishTask queryStateById(long id) {
        String[] columns = {"state"};
        String where = String.format(Locale.ENGLISH, "%s = ?", "id");
        String[] whereArgs = {String.valueOf(id)};
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        String table = getTableName();
        Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.query((SQLiteDatabase) db, table, columns, where, whereArgs, null, null, null, "1") : db.query(table, columns, where, whereArgs, null, null, null, "1");
        try {
            if (cursor.moveToFirst()) {
                PublishTask task = new PublishTask();
                // The id comes from the argument, not the cursor, because only the state column
                // was selected.
                task.setId(id);
                task.setState(cursor.getInt(cursor.getColumnIndex("state")));
                return task;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Deletes all rows whose id is in the list, then sends one delete notification per id; it
     * returns true when at least one row was removed.
     */
    public boolean deleteByIds(List<Long> ids) {
        // Returning early on an empty list avoids building the invalid SQL fragment "id IN ()".
        if (ids.isEmpty()) {
            return false;
        }
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        StringBuilder whereBuilder = new StringBuilder();
        String[] whereArgs = new String[ids.size()];
        whereBuilder.append("id").append(" IN (");
        // For ids [4, 7, 9] the loop builds "id IN (?,?,?," with args {"4","7","9"}, one
        // placeholder per id.
        for (int i = 0; i < ids.size(); i += 1) {
            whereBuilder.append("?,");
            whereArgs[i] = String.valueOf(ids.get(i));
        }
        // Removes the trailing comma and closes the list, giving "id IN (?,?,?)" for the three-id
        // example.
        whereBuilder.deleteCharAt(-1 + whereBuilder.length()).append(")");
        String table = getTableName();
        String whereClause = whereBuilder.toString();
        int ret = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.delete((SQLiteDatabase) db, table, whereClause, whereArgs) : db.delete(table, whereClause, whereArgs);
        // Notifications are sent for every id in the list, even one that matched no row, since ret
        // is checked only afterwards.
        for (Long id : ids) {
            notifyChange(1, id, -1);
        }
        return ret > 0;
    }

    /**
     * Like queryStateById, but also reads type; the returned task carries id, state and type, or
     * the method returns null when the id is unknown.
     */
    public PublishTask queryStateAndTypeById(long id) {
        String[] columns = {"state", "type"};
        String where = String.format(Locale.ENGLISH, "%s = ?", "id");
        String[] whereArgs = {String.valueOf(id)};
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        String table = getTableName();
        Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.query((SQLiteDatabase) db, table, columns, where, whereArgs, null, null, null, "1") : db.query(table, columns, where, whereArgs, null, null, null, "1");
        try {
            if (cursor.moveToFirst()) {
                PublishTask task = new PublishTask();
                task.setId(id);
                task.setState(cursor.getInt(cursor.getColumnIndex("state")));
                task.setType(cursor.getInt(cursor.getColumnIndex("type")));
                return task;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Counts rows in state 1 or 0 using COUNT(id) aliased as CTN, so the value is read by that
     * alias.
     */
    public int countActive() {
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        String[] columns = {String.format(Locale.ENGLISH, "COUNT(%s) AS CTN", "id")};
        String where = String.format(Locale.ENGLISH, "%s = ? or %s = ?", "state", "state");
        String[] whereArgs = {String.valueOf(1), String.valueOf(0)};
        String table = getTableName();
        Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.query((SQLiteDatabase) db, table, columns, where, whereArgs, null, null, null) : db.query(table, columns, where, whereArgs, null, null, null);
        try {
            // An aggregate query yields one row even when nothing matches (COUNT is then 0), so
            // the trailing return 0 is only a fallback.
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("CTN"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Same count as countActive, narrowed to type 8; the where args fill (state = 1 or state = 0)
     * and type = 8 in that order.
     */
    public int countRunningOfType() {
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        String[] columns = {String.format(Locale.ENGLISH, "COUNT(%s) AS CTN", "id")};
        // The parentheses keep the OR inside the state test, so type = 8 applies to both state
        // values.
        String where = String.format(Locale.ENGLISH, "(%s = ? or %s = ?) and %s = ?", "state", "state", "type");
        String[] whereArgs = {String.valueOf(1), String.valueOf(0), String.valueOf(8)};
        String table = getTableName();
        Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.query((SQLiteDatabase) db, table, columns, where, whereArgs, null, null, null) : db.query(table, columns, where, whereArgs, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("CTN"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Lists id and state for type 8 rows in state 1 or 0, the same rows that countRunningOfType
     * counts.
     */
    public List<PublishTask> queryIdStateOfType() {
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        String[] columns = {"id", "state"};
        String where = String.format(Locale.ENGLISH, "(%s = ? or %s = ?) and %s = ?", "state", "state", "type");
        String[] whereArgs = {String.valueOf(1), String.valueOf(0), String.valueOf(8)};
        List<PublishTask> tasks = new ArrayList<>();
        String table = getTableName();
        Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.query((SQLiteDatabase) db, table, columns, where, whereArgs, null, null, null) : db.query(table, columns, where, whereArgs, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    PublishTask task = new PublishTask();
                    task.setId(cursor.getLong(cursor.getColumnIndex("id")));
                    task.setState(cursor.getInt(cursor.getColumnIndex("state")));
                    tasks.add(task);
                } while (cursor.moveToNext());
            }
            return tasks;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lists id and state for type 8 rows whose state is anything but 2, so rows in state 3 or any
     * other code are included as well.
     */
    public List<PublishTask> queryIdStateNotSent() {
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        String[] columns = {"id", "state"};
        String where = String.format(Locale.ENGLISH, "%s = ? AND %s != ?", "type", "state");
        String[] whereArgs = {String.valueOf(8), String.valueOf(2)};
        List<PublishTask> tasks = new ArrayList<>();
        String table = getTableName();
        Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.query((SQLiteDatabase) db, table, columns, where, whereArgs, null, null, null) : db.query(table, columns, where, whereArgs, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    PublishTask task = new PublishTask();
                    task.setId(cursor.getLong(cursor.getColumnIndex("id")));
                    task.setState(cursor.getInt(cursor.getColumnIndex("state")));
                    tasks.add(task);
                } while (cursor.moveToNext());
            }
            return tasks;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns id, type, state and error_type for rows in state 1 or 0; the other task fields are
     * not loaded.
     */
    public List<PublishTask> queryActiveWithError() {
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        String[] columns = {"id", "type", "state", "error_type"};
        String where = String.format(Locale.ENGLISH, "%s = ? or %s = ?", "state", "state");
        String[] whereArgs = {String.valueOf(1), String.valueOf(0)};
        List<PublishTask> tasks = new ArrayList<>();
        String table = getTableName();
        Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.query((SQLiteDatabase) db, table, columns, where, whereArgs, null, null, null) : db.query(table, columns, where, whereArgs, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    PublishTask task = new PublishTask();
                    task.setId(cursor.getLong(cursor.getColumnIndex("id")));
                    task.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    task.setState(cursor.getInt(cursor.getColumnIndex("state")));
                    task.setErrorType(cursor.getInt(cursor.getColumnIndex("error_type")));
                    tasks.add(task);
                } while (cursor.moveToNext());
            }
            return tasks;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads full rows in state 2, newest create_date first, the reverse of the order used by
     * queryUnfinishedAsc.
     */
    public List<PublishTask> querySentDescByDate() {
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        String sql = String.format(Locale.ENGLISH, "%s = ?", "state");
        String[] args = {String.valueOf(2)};
        String sortOrder = String.format(Locale.ENGLISH, "%s DESC", "create_date");
        String table = getTableName();
        Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.query((SQLiteDatabase) db, table, null, sql, args, null, null, sortOrder) : db.query(table, null, sql, args, null, null, sortOrder);
        return CollectionUtils.nullToEmptyList(readEntities(cursor));
    }

    /**
     * Loads at most limit full rows in state 0, with no sort order set, so which rows come back
     * when more match is not fixed by this query.
     */
    public List<PublishTask> queryWithLimit(int limit) {
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        String sql = String.format(Locale.ENGLISH, "%s = ?", "state");
        String[] args = {String.valueOf(0)};
        String table = getTableName();
        // The limit is passed as a string to the LIMIT clause of the query.
        Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.query((SQLiteDatabase) db, table, null, sql, args, null, null, null, String.valueOf(limit)) : db.query(table, null, sql, args, null, null, null, String.valueOf(limit));
        return CollectionUtils.nullToEmptyList(readEntities(cursor));
    }

    /**
     * Lists id and state for every row whose state is not 2.
     */
    public List<PublishTask> queryNotFinished() {
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        String[] columns = {"id", "state"};
        String where = String.format(Locale.ENGLISH, "%s != ?", "state");
        String[] whereArgs = {String.valueOf(2)};
        List<PublishTask> tasks = new ArrayList<>();
        String table = getTableName();
        Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.query((SQLiteDatabase) db, table, columns, where, whereArgs, null, null, null) : db.query(table, columns, where, whereArgs, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    PublishTask task = new PublishTask();
                    task.setId(cursor.getLong(cursor.getColumnIndex("id")));
                    task.setState(cursor.getInt(cursor.getColumnIndex("state")));
                    tasks.add(task);
                } while (cursor.moveToNext());
            }
            return tasks;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Checks only whether a row in state 0 exists; the limit "1" keeps the query from reading past
     * the first match.
     */
    public boolean hasPending() {
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        String[] columns = {"id"};
        String where = String.format(Locale.ENGLISH, "%s = ?", "state");
        String[] whereArgs = {String.valueOf(0)};
        String table = getTableName();
        Cursor cursor = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.query((SQLiteDatabase) db, table, columns, where, whereArgs, null, null, null, "1") : db.query(table, columns, where, whereArgs, null, null, null, "1");
        try {
            if (cursor.moveToFirst()) {
                return true;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Passing -1 as the error tells updateStateAndError to leave error_type unchanged.
     */
    public int updateState(PublishTask task, int state) {
        return updateStateAndError(task, state, -1);
    }

    /**
     * Writes the new state, and the error_type unless error is -1, to the row with the task's id,
     * and returns the number of rows changed.
     */
    public int updateStateAndError(PublishTask task, int state, int error) {
        if (task == null) {
            return 0;
        }
        long id = task.getId();
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        // The in-memory task takes the new state before the write, so it holds the new value even
        // when no row matches.
        task.setState(state);
        ContentValues values = new ContentValues();
        values.put("state", Integer.valueOf(state));
        // Only a value other than -1 is stored; for example, updateStateAndError(task, 3, 5)
        // writes state 3 and error_type 5, while updateState(task, 3) writes state 3 alone.
        if (error != -1) {
            values.put("error_type", Integer.valueOf(error));
            task.setErrorType(error);
        }
        String table = getTableName();
        String whereClause = "id=?";
        String[] whereArgs = new String[]{String.valueOf(id)};
        int ret = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.update((SQLiteDatabase) db, table, values, whereClause, whereArgs) : db.update(table, values, whereClause, whereArgs);
        // Listeners get an update notification (type 2, flag FIELD_STATE) only when a row actually
        // changed.
        // A null task or an unknown id returns 0 and sends nothing.
        if (ret > 0) {
            notifyChange(2, id, PublishTask.FIELD_STATE);
        }
        return ret;
    }

    /**
     * Serializes the task's publish resource list to JSON with the shared Gson and stores it in
     * the publish_resource column of the row with the task's id.
     */
    public int updateResources(PublishTask task) {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        long id = task.getId();
        ContentValues values = new ContentValues();
        Gson gson = GsonUtils.getGson();
        List<PublishResource> resources = task.getPublishResources();
        // For any non-null Gson the instanceof test holds, so serialization goes through
        // NBSGsonInstrumentation.
        values.put("publish_resource", !(gson instanceof Gson) ? gson.toJson(resources) : NBSGsonInstrumentation.toJson(gson, resources));
        String table = getTableName();
        String whereClause = "id=?";
        String[] whereArgs = new String[]{String.valueOf(id)};
        int ret = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.update((SQLiteDatabase) db, table, values, whereClause, whereArgs) : db.update(table, values, whereClause, whereArgs);
        // The update notification for resources uses flag FIELD_PUBLISH_RESOURCE, which keeps it
        // apart from the state change flag FIELD_STATE.
        if (ret > 0) {
            notifyChange(2, id, PublishTask.FIELD_PUBLISH_RESOURCE);
        }
        return ret;
    }

    /**
     * Inserts the entity's content values as a new row and sends an insert notification with the
     * id the database assigned.
     */
    @Override
    public int insert(Entity<Long> entity) throws SQLException {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        String table = getTableName();
        ContentValues contentValues = entity.getDatabaseContentValues();
        // insertOrThrow raises SQLException when the insert fails, so on failure neither the id
        // assignment nor the notification below runs.
        long id = db instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.insertOrThrow((SQLiteDatabase) db, table, null, contentValues) : db.insertOrThrow(table, null, contentValues);
        // Only a PublishTask receives the new id; other Entity types are inserted and notified but
        // keep their own id value.
        if (entity instanceof PublishTask) {
            ((PublishTask) entity).setId(id);
        }
        notifyChange(0, id, -1);
        // Returns 1 on every successful insert; a failure ends the method with the exception
        // instead.
        return 1;
    }

    /**
     * Supplies PublishTask as the concrete entity type for this DAO.
     */
    @Override
    protected PublishTask newEntity() {
        return new PublishTask();
    }
}
