/*
 * Reads and writes DownloadTask rows in the downloadtasks table, keyed by the id column, on top of
 * BaseDao. Queries select tasks by the integer state column using the values 0 to 3. Pending
 * covers 0 and 1, waiting is 0, running is 1, paused is 2, completed is 3, and active covers 0, 1
 * and 3. Inserts and state updates report changes through noticeDataSetChanged. Each direct
 * database call goes through the instrumentation wrapper when the database object is a
 * SQLiteDatabase.
 */
package app.cache.task;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldelix.tonot.common.utils.CollectionUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import app.data.base.BaseDao;
import app.data.base.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@NBSInstrumented
public class DownloadTaskDao extends BaseDao<Long, DownloadTask> {
    public DownloadTaskDao(SQLiteOpenHelper helper) {
        super("downloadtasks", "id", helper);
    }

    /**
     * Loads only id, type and state, so the returned tasks carry mask bits 1 | 8 | 0x10 and
     * default values in every other field. Try-with-resources closes the cursor even if reading
     * fails.
     */
    public List<DownloadTask> getPendingTasks() {
        SQLiteDatabase database = this.getHelper().getReadableDatabase();

        String[] columns = {
                "id",
                "type",
                "state",
        };
        String selection = String.format(Locale.ENGLISH, "%s = ? or %s = ?",
                "state",
                "state");
        String[] selectionArgs = {String.valueOf(1),
                String.valueOf(0)};
        List<DownloadTask> list = new ArrayList<>();
        try (Cursor cursor = !(database instanceof SQLiteDatabase)
                ? database.query(getTableName(), columns, selection, selectionArgs, null, null, null)
                : NBSSQLiteInstrumentation.query(database, getTableName(), columns, selection, selectionArgs, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    DownloadTask task = new DownloadTask();
                    task.setId(cursor.getLong(cursor.getColumnIndex("id")));
                    task.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    task.setState(cursor.getInt(cursor.getColumnIndex("state")));
                    list.add(task);
                } while (cursor.moveToNext());
            }
        }
        return list;
    }

    /**
     * Counts rows with state 0. COUNT returns a single row, so the loop runs once; the result
     * stays 0 if the cursor has no row.
     */
    public int countWaiting() {
        SQLiteDatabase database = this.getHelper().getReadableDatabase();

        String[] columns = {
                "COUNT(1) AS CTN"
        };
        String selection = String.format(Locale.ENGLISH, "%s = ?",
                "state");
        String[] selectionArgs = {String.valueOf(0)};

        int ctn = 0;
        try (Cursor cursor = !(database instanceof SQLiteDatabase)
                ? database.query(getTableName(), columns, selection, selectionArgs, null, null, null)
                : NBSSQLiteInstrumentation.query(database, getTableName(), columns, selection, selectionArgs, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    ctn = cursor.getInt(cursor.getColumnIndex("CTN"));
                } while (cursor.moveToNext());
            }
        }
        return ctn;
    }

    /**
     * Returns at most limit rows with state 0, in no set order, with all columns handed to
     * fromCursor. nullToEmptyList guarantees a non-null list.
     */
    public List<DownloadTask> getWaitingTasks(int limit) {
        SQLiteDatabase database = this.getHelper().getReadableDatabase();

        String selection = String.format(Locale.ENGLISH, "%s = ?",
                "state");
        String[] selectionArgs = {String.valueOf(0)};

        Cursor cursor = !(database instanceof SQLiteDatabase)
                ? database.query(getTableName(), null, selection, selectionArgs, null, null, null, String.valueOf(limit))
                : NBSSQLiteInstrumentation.query(database, getTableName(), null, selection, selectionArgs, null, null, null, String.valueOf(limit));
        return CollectionUtils.nullToEmptyList(fromCursor(cursor));
    }

    /**
     * Selects states 0, 1 and 3 ordered by create_date ascending, so the oldest task comes first.
     */
    public List<DownloadTask> getActiveTasks() {
        SQLiteDatabase database = this.getHelper().getReadableDatabase();

        String selection = String.format(Locale.ENGLISH, "%s in (?,?,?)",
                "state");
        String[] selectionArgs = {
                String.valueOf(0),
                String.valueOf(1),
                String.valueOf(3)};

        Cursor cursor = !(database instanceof SQLiteDatabase)
                ? database.query(getTableName(), null, selection, selectionArgs, null, null, "create_date", null)
                : NBSSQLiteInstrumentation.query(database, getTableName(), null, selection, selectionArgs, null, null, "create_date", null);
        return fromCursor(cursor);
    }

    /**
     * An errorType of -1 tells updateStateWithError to leave the error_type column untouched.
     */
    public int updateState(long id, int state) {
        return updateStateWithError(id, state, -1);
    }

    /**
     * Sets state, and error_type unless errorType is -1, on the row with this id. Returns the
     * number of rows changed; when no row has the id it returns 0 and sends no change
     * notification.
     */
    public int updateStateWithError(long id, int state, int errorType) {
        SQLiteDatabase database = this.getHelper().getWritableDatabase();
        String where = "id=?";
        String[] arguments = {
                String.valueOf(id)
        };

        ContentValues values = new ContentValues();
        values.put("state", state);
        if (errorType != -1) {
            values.put("error_type", errorType);
        }
        int affect = !(database instanceof SQLiteDatabase)
                ? database.update(getTableName(), values, where, arguments)
                : NBSSQLiteInstrumentation.update(database, getTableName(), values, where, arguments);
        if (affect > 0) {
            noticeDataSetChanged(2, id, 16);
        }
        return affect;
    }

    /**
     * Sets state 3 and writes taskType into the size column, which getCompletedIdsWithSize filters
     * on. For example, markCompleted(task, 2) makes the id appear there, while taskType 0 leaves
     * it out. A null task does nothing, and otherwise the notification is sent whether or not a
     * row matched.
     */
    public void markCompleted(DownloadTask task, int taskType) {
        if (task == null) {
            return;
        }


        SQLiteDatabase database = this.getHelper().getWritableDatabase();

        String where = "id=?";
        String[] arguments = {
                String.valueOf(task.getId())
        };

        ContentValues values = new ContentValues();
        values.put("state", 3);
        values.put("size", taskType);
        if (!(database instanceof SQLiteDatabase)) {
            database.update(getTableName(), values, where, arguments);
        } else {
            NBSSQLiteInstrumentation.update(database, getTableName(), values, where, arguments);
        }
        noticeDataSetChanged(2, task.getId(), 16);
    }

    /**
     * insertOrThrow raises SQLException on failure, so reaching the end means one row was written,
     * and the generated row id is stored back into the task through setId. data must be a
     * DownloadTask, or the cast throws ClassCastException after the row is already inserted.
     */
    @Override
    public int insert(Entity<Long> data) throws SQLException {
        SQLiteDatabase database = this.getHelper().getWritableDatabase();
        String tableName = getTableName();
        ContentValues contentValues = data.getDatabaseContentValues();
        long id = !(database instanceof SQLiteDatabase)
                ? database.insertOrThrow(tableName, null, contentValues)
                : NBSSQLiteInstrumentation.insertOrThrow(database, tableName,
                null, contentValues);
        DownloadTask downloadTask = (DownloadTask) data;
        downloadTask.setId(id);
        noticeDataSetChanged(0, id, -1);
        return 1;
    }

    @Override
    protected DownloadTask newEntity() {
        return new DownloadTask();
    }

    /**
     * Returns the number of rows removed, 0 if no row has this id, and sends no change
     * notification.
     */
    public int deleteById(Long primaryKey) {
        SQLiteDatabase database = this.getHelper().getWritableDatabase();
        String where = "id=?";
        String[] arguments = {String.valueOf(primaryKey)};
        return !(database instanceof SQLiteDatabase)
                ? database.delete(getTableName(), where, arguments)
                : NBSSQLiteInstrumentation.delete(database, getTableName(), where,
                arguments);
    }

    /**
     * Looks up the id with the inherited queryWhere; an absent id gives null rather than an empty
     * task.
     */
    public DownloadTask findById(Long id) {
        String selection = "id=?";
        String[] selectionArgs = {String.valueOf(id)};
        List<DownloadTask> list = queryWhere(selection, selectionArgs);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns ids of state-3 rows whose size is above 0. Because markCompleted stores taskType in
     * size, this includes tasks completed there with a positive taskType.
     */
    public List<Long> getCompletedIdsWithSize() {
        SQLiteDatabase database = this.getHelper().getReadableDatabase();
        String[] columns = {
                "id",
        };
        String selection = String.format(Locale.ENGLISH, "%s = ? AND %s > ?",
                "state", "size");
        String[] selectionArgs = {String.valueOf(3), "0"};
        List<Long> list = new ArrayList<>();
        try (Cursor cursor = !(database instanceof SQLiteDatabase)
                ? database.query(getTableName(), columns, selection, selectionArgs, null, null, null)
                : NBSSQLiteInstrumentation.query(database, getTableName(), columns, selection, selectionArgs, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getLong(cursor.getColumnIndex("id")));
                } while (cursor.moveToNext());
            }
        }
        return list;
    }

    /**
     * Reads only the id column of state-1 rows; try-with-resources closes the cursor.
     */
    public List<Long> getRunningIds() {
        SQLiteDatabase database = this.getHelper().getReadableDatabase();
        String[] columns = {
                "id",
        };
        String selection = String.format(Locale.ENGLISH, "%s = ?",
                "state");
        String[] selectionArgs = {String.valueOf(1)};
        List<Long> list = new ArrayList<>();
        try (Cursor cursor = !(database instanceof SQLiteDatabase)
                ? database.query(getTableName(), columns, selection, selectionArgs, null, null, null)
                : NBSSQLiteInstrumentation.query(database, getTableName(), columns, selection, selectionArgs, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getLong(cursor.getColumnIndex("id")));
                } while (cursor.moveToNext());
            }
        }
        return list;
    }

    /**
     * Uses the same state-1 filter as getRunningIds but loads full rows through queryWhere and
     * never returns null.
     */
    public List<DownloadTask> getRunningTasks() {
        String selection = String.format(Locale.ENGLISH, "%s = ?",
                "state");
        String[] selectionArgs = {String.valueOf(1)};

        return CollectionUtils.nullToEmptyList(queryWhere(selection, selectionArgs));
    }

    /**
     * Returns state-2 rows with all columns, oldest create_date first.
     */
    public List<DownloadTask> getPausedTasks() {
        SQLiteDatabase database = this.getHelper().getReadableDatabase();
        String selection = String.format(Locale.ENGLISH, "%s =?",
                "state");
        String[] selectionArgs = {String.valueOf(2)};
        Cursor cursor = !(database instanceof SQLiteDatabase)
                ? database.query(getTableName(), null, selection, selectionArgs, null, null, "create_date", null)
                : NBSSQLiteInstrumentation.query(database, getTableName(), null, selection, selectionArgs, null, null, "create_date", null);
        return fromCursor(cursor);
    }
}
