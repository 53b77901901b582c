/*
 * Reads and updates rows of t_album_order, which is keyed by order_id, and maps whole rows to
 * AlbumChildInfo through the base DAO's parseList. Lookups build a "column = ?" selection and bind
 * the id as an argument, choosing NBSSQLiteInstrumentation or the plain database call by the same
 * instanceof check. The two writers, reassignAlbum and setState, report changed order ids through
 * notifyKeysChanged or notifyKeyChanged after the write. The text getters return "" rather than
 * null when the row or value is absent.
 */
package app.album.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import album.storage.AlbumChildInfo;
import app.data.base.BaseDao;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@NBSInstrumented
public final class AlbumOrderDao extends BaseDao<String, AlbumChildInfo> {
    public AlbumOrderDao(AlbumDatabaseHelper helper) {
        // The table name and key column are handed to BaseDao, and getTableName returns that table
        // name in the queries below.
        super("t_album_order", "order_id", helper);
    }

    @Override // app.common.db.BaseDao
    protected AlbumChildInfo newEntity() {
        return new AlbumChildInfo();
    }

    public final AlbumChildInfo findByOrderId(String orderId) {
        // This produces "order_id = ?", so the id is bound as an argument rather than spliced into
        // the SQL.
        String format = String.format(Locale.ENGLISH, "%s = ?", Arrays.copyOf(new Object[]{"order_id"}, 1));
        String[] selectionArgs = {orderId};
        SQLiteOpenHelper openHelper = getOpenHelper();
        SQLiteDatabase readableDatabase = openHelper.getReadableDatabase();
        String tableName = getTableName();
        boolean isSqliteDatabase = readableDatabase instanceof SQLiteDatabase;
        // No limit is given, but order_id is the primary key, so at most one row matches.
        Cursor cursor = !isSqliteDatabase ? readableDatabase.query(tableName, null, format, selectionArgs, null, null, null) : NBSSQLiteInstrumentation.query(readableDatabase, tableName, null, format, selectionArgs, null, null, null);
        List<AlbumChildInfo> list = parseList(cursor);
        // A missing order yields null rather than an empty entity.
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    public final String getAlbumName(String albumId) {
        String[] columns = {"album_name"};
        String format = String.format(Locale.ENGLISH, "%s = ?", Arrays.copyOf(new Object[]{"album_id"}, 1));
        String[] selectionArgs = {albumId};
        SQLiteOpenHelper openHelper = getOpenHelper();
        SQLiteDatabase readableDatabase = openHelper.getReadableDatabase();
        String tableName = getTableName();
        boolean isSqliteDatabase = readableDatabase instanceof SQLiteDatabase;
        // The limit "1" stops at the first match because album_id is not unique in t_album_order.
        // try-with-resources closes the cursor.
        try (Cursor cursor = !isSqliteDatabase ? readableDatabase.query(tableName, columns, format, selectionArgs, null, null, null, "1") : NBSSQLiteInstrumentation.query(readableDatabase, tableName, columns, format, selectionArgs, null, null, null, "1")) {
            String albumName = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("album_name")) : null;
            // A missing row and a NULL album_name both become "". For example, an unknown album id
            // returns "".
            return albumName != null ? albumName : "";
        }
    }

    public final boolean isOrderAvailable(String orderId) {
        String[] columns = {"state"};
        String format = String.format(Locale.ENGLISH, "%s = ?", Arrays.copyOf(new Object[]{"order_id"}, 1));
        String[] selectionArgs = {orderId};
        SQLiteOpenHelper openHelper = getOpenHelper();
        SQLiteDatabase readableDatabase = openHelper.getReadableDatabase();
        String tableName = getTableName();
        boolean isSqliteDatabase = readableDatabase instanceof SQLiteDatabase;
        try (Cursor cursor = !isSqliteDatabase ? readableDatabase.query(tableName, columns, format, selectionArgs, null, null, null, "1") : NBSSQLiteInstrumentation.query(readableDatabase, tableName, columns, format, selectionArgs, null, null, null, "1")) {
            // a missing order is not available
            boolean available = false;
            // Only state 2 makes an existing order unavailable. A row with the default state 0
            // gives true, and a row with state 2 gives false.
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("state")) != 2) {
                available = true;
            }
            return available;
        }
    }

    public final String getChildName(String orderId) {
        String[] columns = {"child_name"};
        String format = String.format(Locale.ENGLISH, "%s = ?", Arrays.copyOf(new Object[]{"order_id"}, 1));
        String[] selectionArgs = {orderId};
        SQLiteOpenHelper openHelper = getOpenHelper();
        SQLiteDatabase readableDatabase = openHelper.getReadableDatabase();
        String tableName = getTableName();
        boolean isSqliteDatabase = readableDatabase instanceof SQLiteDatabase;
        try (Cursor cursor = !isSqliteDatabase ? readableDatabase.query(tableName, columns, format, selectionArgs, null, null, null, "1") : NBSSQLiteInstrumentation.query(readableDatabase, tableName, columns, format, selectionArgs, null, null, null, "1")) {
            String childName = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("child_name")) : null;
            return childName != null ? childName : "";
        }
    }

    /**
     * The SELECT matches an order only when it still belongs to oldAlbumId, and since order_id is
     * the primary key the set holds at most one id. For example, if order "A" is in album "x",
     * calling reassignAlbum("y", "x", "A") collects {A} and moves it to "y". If "A" is in album
     * "z", the set stays empty and nothing is updated.
     */
    public final void reassignAlbum(String newAlbumId, String oldAlbumId, String orderId) {
        SQLiteOpenHelper openHelper = getOpenHelper();
        SQLiteDatabase readableDatabase = openHelper.getReadableDatabase();
        String format = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = ? AND %s = ? ", Arrays.copyOf(new Object[]{"order_id", "t_album_order", "order_id", "album_id"}, 4));
        String[] selectionArgs = {orderId, oldAlbumId};
        HashSet<String> orderIds = new HashSet<>();
        boolean isSqliteDatabase = readableDatabase instanceof SQLiteDatabase;
        // The cursor is closed before the transaction starts.
        try (Cursor cursor = !isSqliteDatabase ? readableDatabase.rawQuery(format, selectionArgs) : NBSSQLiteInstrumentation.rawQuery(readableDatabase, format, selectionArgs)) {
            if (cursor.moveToFirst()) {
                do {
                    orderIds.add(cursor.getString(cursor.getColumnIndex("order_id")));
                } while (cursor.moveToNext());
            }
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("album_id", newAlbumId);
        // With no arguments, String.format returns its text unchanged, "order_id = ?".
        String whereClause = String.format(Locale.ENGLISH, "order_id = ?", Arrays.copyOf(new Object[0], 0));
        // The updates share one transaction. setTransactionSuccessful lets endTransaction commit
        // them, and an exception skips that call, so endTransaction rolls every update back.
        readableDatabase.beginTransaction();
        try {
            for (String id : orderIds) {
                String[] whereArgs = {id};
                String tableName = getTableName();
                if (isSqliteDatabase) {
                    NBSSQLiteInstrumentation.update(readableDatabase, tableName, contentValues, whereClause, whereArgs);
                } else {
                    readableDatabase.update(tableName, contentValues, whereClause, whereArgs);
                }
            }
            readableDatabase.setTransactionSuccessful();
        } finally {
            readableDatabase.endTransaction();
        }
        // Listeners are told after the transaction ends, with the same set of ids that was
        // updated. The set is empty when nothing matched.
        notifyKeysChanged(2, orderIds, -1);
    }

    /**
     * Overwrites state for one order and then notifies for that order id, whether or not a row
     * matched.
     */
    public final void setState(String orderId, int state) {
        String format = String.format(Locale.ENGLISH, "%s = ?", Arrays.copyOf(new Object[]{"order_id"}, 1));
        String[] whereArgs = {orderId};
        ContentValues contentValues = new ContentValues();
        contentValues.put("state", Integer.valueOf(state));
        SQLiteOpenHelper openHelper = getOpenHelper();
        SQLiteDatabase writableDatabase = openHelper.getWritableDatabase();
        String tableName = getTableName();
        if (writableDatabase instanceof SQLiteDatabase) {
            NBSSQLiteInstrumentation.update(writableDatabase, tableName, contentValues, format, whereArgs);
        } else {
            writableDatabase.update(tableName, contentValues, format, whereArgs);
        }
        notifyKeyChanged(2, orderId, 32);
    }
}
