/*
 * Data access for thumbnail records keyed by their md5 string, plus a lookup that returns a row's
 * stored file path.
 */
package app.thumbcache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import app.data.base.BaseDao;

import java.util.Locale;

@NBSInstrumented
public class ThumbDao extends BaseDao<String, ThumbRecord> {

    /**
     * Table name and key column come from ThumbRecord, so this DAO and the entity always agree on
     * them.
     */
    public ThumbDao(SQLiteOpenHelper dbHelper) {
        super(ThumbRecord.TABLE_NAME, ThumbRecord.COLUMN_MD5, dbHelper);
    }

    @Override
    protected ThumbRecord createRecord() {
        return new ThumbRecord();
    }

    /**
     * Returns the path column of the first row matching md5, or null when none matches. md5 is
     * bound as a parameter, not spliced into the SQL.
     */
    public String findPathByMd5(String md5) {
        String[] columns = {ThumbRecord.COLUMN_PATH};
        String selection = String.format(Locale.ENGLISH, "%s=?", ThumbRecord.COLUMN_MD5);
        String[] selectionArgs = {md5};

        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        String tableName = getTableName();
        Cursor cursor;
        // The instrumented query runs when db is a SQLiteDatabase, the plain query otherwise.
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.query(tableName, columns, selection, selectionArgs, null, null, null);
        } else {
            cursor = NBSSQLiteInstrumentation.query(db, tableName, columns, selection, selectionArgs, null, null, null);
        }
        // The finally block closes the cursor even when the path is returned from inside the try.
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(ThumbRecord.COLUMN_PATH));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
