/*
 * Holds the queries on the t_album_relation table, keyed by rowid, whose rows AlbumRelationRecord
 * maps. It deletes the relation rows of one album and turns that album's row count into a derived
 * number. Each call opens the helper's database and then picks either the instrumentation wrapper
 * or the plain SQLiteDatabase call.
 */
package album.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import app.data.base.BaseDao;

import java.util.Locale;

@NBSInstrumented
public final class AlbumRelationDao extends BaseDao<Long, AlbumRelationRecord> {

    public AlbumRelationDao(AlbumDatabaseHelper helper) {
        super("t_album_relation", AlbumRelationRecord.FIELD_ROWID, helper);
    }

    @Override
    protected AlbumRelationRecord createEntity() {
        return new AlbumRelationRecord();
    }

    /**
     * Deletes all rows whose album_id matches, binding the id as a parameter rather than splicing
     * it into the SQL. Unlike OrderDao, it sends no change notification.
     */
    public final void deleteByAlbumId(String albumId) {
        String[] args = {albumId};
        SQLiteDatabase database = getOpenHelper().getWritableDatabase();
        String table = getTableName();
        // The NBS agent routes database calls through its instrumentation wrapper.
        if (!(database instanceof SQLiteDatabase)) {
            database.delete(table, AlbumRelationRecord.FIELD_ALBUM_ID + " = ?", args);
        } else {
            NBSSQLiteInstrumentation.delete(database, table, AlbumRelationRecord.FIELD_ALBUM_ID + " = ?", args);
        }
    }

    public final int countByAlbumId(String albumId) {
        // COUNT is aliased to CTN so that the column can be found by name below.
        String[] columns = {"COUNT(rowid) AS CTN"};
        String clause = String.format(Locale.ENGLISH, "%s=?", AlbumRelationRecord.FIELD_ALBUM_ID);
        String[] args = {albumId};
        SQLiteDatabase database = getOpenHelper().getReadableDatabase();
        String table = getTableName();
        Cursor cursor;
        if (!(database instanceof SQLiteDatabase)) {
            cursor = database.query(table, columns, clause, args, null, null, null);
        } else {
            cursor = NBSSQLiteInstrumentation.query(database, table, columns, clause, args, null, null, null);
        }
        //noinspection TryFinallyCanBeTryWithResources
        try {
            int count = 0;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("CTN"));
            }
            // Twice the row count minus two, never below zero.
            int result = count * 2 - 2;
            return result > 0 ? result : 0;
        } finally {
            cursor.close();
        }
    }

}
