/*
 * Reads and changes rows of t_word_record: script ids for a class, counts per script id, pending
 * records and their row ids. Pending rows have state 1 and can be marked processed (state 2) or
 * deleted by rowid. The batch writes run in one transaction, so a failure leaves the batch
 * unapplied.
 */
package app.data.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.soldelix.tonot.common.utils.CollectionUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.data.base.BaseDao;

@NBSInstrumented
public class WordRecordDao extends BaseDao<Long,WordRecordInfo> {

    public WordRecordDao(CommonDatabaseHelper helper) {
        super("t_word_record", "script_id", helper);
    }

    @Override
    protected WordRecordInfo createEntity() {
        return new WordRecordInfo();
    }
    /**
     * 根据班级Id查找拍摄的ScriptId
     */
    public List<String> findScriptIdsByClassId( final String classId) {
        List<String> scriptIds = new ArrayList<>();
        String sel = String.format(Locale.ENGLISH, "%s = ? AND %s = ?", "class_id", "word_from");
        // Only records with word_from 0 are matched. String.valueOf turns a null classId into the
        // literal text "null", which is then used as the bound value.
        String[] argv = new String[] { String.valueOf(classId),String.valueOf(0) };
        String[] colums = new String[] { "script_id" };
        // db is declared as SQLiteDatabase, so any non-null db takes the NBSSQLiteInstrumentation
        // branch below.
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor;
        if(!(db instanceof SQLiteDatabase)){
            cursor = db.query(getTableName(), colums, sel, argv, null, null, null);
        }else{
            cursor=NBSSQLiteInstrumentation.query(db, getTableName(), colums, sel, argv, null, null, null);
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    // An empty result leaves the list empty; the method never returns null.
                    scriptIds.add(cursor.getString(cursor.getColumnIndex("script_id")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return scriptIds;
    }
    /**
     * 根据scriptId 查询拍摄记录的数目
     */
    public int countByScriptId(final String scriptId){
        int count = 0;
        SQLiteDatabase db = getHelper().getReadableDatabase();
        // COUNT(1) always returns exactly one row, so LIMIT 1 does not change the result. The
        // table name is written out here instead of coming from getTableName().
        String sel = String.format(Locale.ENGLISH, "SELECT COUNT(1) as ctn FROM %s WHERE %s =? LIMIT 1",
                "t_word_record", "script_id");
        String[] argv = new String[] { scriptId };
        Cursor cursor;
        if(!(db instanceof SQLiteDatabase)){
            cursor = db.rawQuery(sel, argv);
        }else{
            cursor=  NBSSQLiteInstrumentation.rawQuery(db, sel, argv);
        }

        try {
            // If no row is read, count stays 0. The finally block closes the cursor after the
            // return value has been computed.
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("ctn"));
            }
            return count;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /*
    * 查找未处理的拍摄记录
    * */
    public List<WordRecordInfo> findPendingRecords() {
        // A pending record has state 1 and word_from 0; both filters must match.
        String sel = String.format(Locale.ENGLISH, "%s = ? AND %s = ?", "state", "word_from");
        String[] argv = new String[] { String.valueOf(1),String.valueOf(0) };

        List<WordRecordInfo> data = queryList(sel, argv);
        // Turns an empty result from queryList into a new empty list, so callers never have to
        // check for null.
        return CollectionUtils.isEmpty(data) ? new ArrayList<WordRecordInfo>() : data;
    }
    /*
    * 查找所有的待处理的记录RowId
    * */
    public List<Long> findPendingRowIds() {
        List<Long> result = new ArrayList<>();
        // Unlike findPendingRecords, this filters only on state 1, so it also returns rows whose
        // word_from is not 0.
        String sel = String.format(Locale.ENGLISH, "%s = ? ", "state");
        String[] argv = new String[] { String.valueOf(1) };
        // rowid must be named explicitly, because SQLite leaves it out of a plain column list.
        String[] colums = new String[]{"rowid"};
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor;
        if(!(db instanceof SQLiteDatabase)){
            cursor = db.query(getTableName(), colums, sel, argv, null, null, null);
        }else{
            cursor = NBSSQLiteInstrumentation.query(db, getTableName(), colums, sel, argv, null, null, null);
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursor.getLong(cursor.getColumnIndex("rowid")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
    /*
    * 把记录的状态更新为2
    * */
    public void markProcessed(List<WordRecordInfo> infoList) {
        // A null or empty list returns before any transaction is opened.
        if (CollectionUtils.isEmpty(infoList)) {
            return;
        }
        SQLiteDatabase db = getHelper().getWritableDatabase();
        String sel = String.format(Locale.ENGLISH, "%s = ? ", "rowid");

        db.beginTransaction();

        ContentValues values = new ContentValues();
        // The same ContentValues is reused for every row, since only the rowid argument changes
        // from one update to the next.
        values.put("state", 2);
        // Any exception skips setTransactionSuccessful. All updates are
        // then rolled back and the exception is rethrown.
        try {
            for (WordRecordInfo info : infoList) {
                // Each info must carry its real rowId. A record never loaded from a cursor keeps
                // -1, which matches no row.
                db.updateWithOnConflict(getTableName(), values, sel,
                        new String[] { String.valueOf(info.getRowId()) }, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            db.endTransaction();
        }
    }
    /*
    * 删除
    * */
    public void deleteByRowIds(List<Long> rowIds) {
        if (CollectionUtils.isEmpty(rowIds)) {
            return;
        }
        SQLiteDatabase db = getHelper().getWritableDatabase();
        String sel = String.format(Locale.ENGLISH, "%s = ? ", "rowid");

        // All deletes commit together. If any delete throws, endTransaction runs without
        // setTransactionSuccessful, so every delete in the batch is rolled back.
        db.beginTransaction();
        try {
            for (Long rowId : rowIds) {
                String[] argv = new String[] { String.valueOf(rowId) };
                if(!(db instanceof SQLiteDatabase)){
                    // A rowid that appears twice is harmless: the second delete matches no rows.
                    db.delete(getTableName(), sel, argv);
                }else{
                    NBSSQLiteInstrumentation.delete(db, getTableName(), sel, argv);
                }

            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
