/*
 * Reads and writes the t_album_order table, one row per order id, which OrderRecord maps. Lookups
 * fetch at most one row by order id and fall back to a default when none matches. Writes go
 * through the writable database and then call the inherited change notification with a change
 * type, the affected order id or ids, and a field mask. The mask bits match OrderRecord's: 0x1
 * order id, 0x2 user name, 0x4 state. Each statement picks either the instrumentation wrapper or
 * the plain SQLiteDatabase call.
 */
package album.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import app.data.base.BaseDao;
import kotlin.Pair;

import java.util.Locale;
import java.util.Map;

@NBSInstrumented
public final class OrderDao extends BaseDao<String, OrderRecord> {

    public OrderDao(AlbumDatabaseHelper helper) {
        super("t_album_order", OrderRecord.FIELD_ORDER_ID, helper);
    }

    @Override
    protected OrderRecord createEntity() {
        return new OrderRecord();
    }

    /**
     * Deletes the order's row. It notifies even when no row matched, since the affected row count
     * is not checked.
     */
    public final void deleteByOrderId(String orderId) {
        String clause = String.format(Locale.ENGLISH, "%s = ?", OrderRecord.FIELD_ORDER_ID);
        String[] args = {orderId};
        SQLiteDatabase database = getOpenHelper().getWritableDatabase();
        String table = getTableName();
        // The NBS agent routes database calls through its instrumentation wrapper.
        if (!(database instanceof SQLiteDatabase)) {
            database.delete(table, clause, args);
        } else {
            NBSSQLiteInstrumentation.delete(database, table, clause, args);
        }
        // Change type 1 (delete), field mask 1 (order id).
        notifyDataChanged(1, orderId, 1);
    }

    /**
     * Returns true only if a row exists and its state differs from STATE_COMPLETED; a missing
     * order gives false. For example, state 0 or 1 counts as active and state 2 does not.
     */
    public final boolean isActive(String orderId) {
        boolean active = false;
        String[] columns = {OrderRecord.FIELD_STATE};
        String clause = String.format(Locale.ENGLISH, "%s = ?", OrderRecord.FIELD_ORDER_ID);
        String[] args = {orderId};
        SQLiteDatabase database = getOpenHelper().getReadableDatabase();
        String table = getTableName();
        Cursor cursor;
        // The limit "1" stops after the first match, since order id is the key.
        if (!(database instanceof SQLiteDatabase)) {
            cursor = database.query(table, columns, clause, args, null, null, null, "1");
        } else {
            cursor = NBSSQLiteInstrumentation.query(database, table, columns, clause, args, null, null, null, "1");
        }
        //noinspection TryFinallyCanBeTryWithResources
        try {
            if (cursor.moveToFirst()) {
                int state = cursor.getInt(cursor.getColumnIndex(OrderRecord.FIELD_STATE));
                active = state != OrderRecord.STATE_COMPLETED;
            }
        } finally {
            cursor.close();
        }
        return active;
    }

    /**
     * Returns the stored user name, or an empty string when no row matches or the column is NULL,
     * so callers never get null.
     */
    public final String getUserName(String orderId) {
        String[] columns = {OrderRecord.FIELD_USER_NAME};
        String clause = String.format(Locale.ENGLISH, "%s = ?", OrderRecord.FIELD_ORDER_ID);
        String[] args = {orderId};
        SQLiteDatabase database = getOpenHelper().getReadableDatabase();
        String table = getTableName();
        Cursor cursor;
        if (!(database instanceof SQLiteDatabase)) {
            cursor = database.query(table, columns, clause, args, null, null, null, "1");
        } else {
            cursor = NBSSQLiteInstrumentation.query(database, table, columns, clause, args, null, null, null, "1");
        }
        //noinspection TryFinallyCanBeTryWithResources
        try {
            if (cursor.moveToFirst()) {
                String userName = cursor.getString(cursor.getColumnIndex(OrderRecord.FIELD_USER_NAME));
                return userName != null ? userName : "";
            } else {
                return "";
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Unlike getUserName, returns null when no row matches. The name inside the pair may be null
     * if the column is NULL.
     */
    public final Pair<String, Integer> getUserNameAndState(String orderId) {
        String[] columns = {OrderRecord.FIELD_USER_NAME, OrderRecord.FIELD_STATE};
        String clause = String.format(Locale.ENGLISH, "%s = ?", OrderRecord.FIELD_ORDER_ID);
        String[] args = {orderId};
        SQLiteDatabase database = getOpenHelper().getReadableDatabase();
        String table = getTableName();
        Cursor cursor;
        if (!(database instanceof SQLiteDatabase)) {
            cursor = database.query(table, columns, clause, args, null, null, null, "1");
        } else {
            cursor = NBSSQLiteInstrumentation.query(database, table, columns, clause, args, null, null, null, "1");
        }
        //noinspection TryFinallyCanBeTryWithResources
        try {
            if (cursor.moveToFirst()) {
                String userName = cursor.getString(cursor.getColumnIndex(OrderRecord.FIELD_USER_NAME));
                int state = cursor.getInt(cursor.getColumnIndex(OrderRecord.FIELD_STATE));
                return new Pair<>(userName, state);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets each order's user name from the map in one transaction, then notifies once with all
     * keys.
     */
    public final void updateUserNames(Map<String, String> orderNameMap) {
        String clause = String.format(Locale.ENGLISH, "%s = ?", OrderRecord.FIELD_ORDER_ID);
        SQLiteDatabase database = getOpenHelper().getWritableDatabase();
        // One ContentValues is reused. Each put replaces user_name, so every update writes only
        // the current entry's name.
        ContentValues values = new ContentValues();
        database.beginTransactionNonExclusive();
        try {
            for (String orderId : orderNameMap.keySet()) {
                values.put(OrderRecord.FIELD_USER_NAME, orderNameMap.get(orderId));
                String[] args = {orderId};
                String table = getTableName();
                if (!(database instanceof SQLiteDatabase)) {
                    database.update(table, values, clause, args);
                    continue;
                }
                NBSSQLiteInstrumentation.update(database, table, values, clause, args);
            }
            // Without this mark, endTransaction rolls back every update. An exception from any
            // update skips it, so the whole batch is undone and the notify below is never reached.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Change type 2 (update), field mask 2 (user name).
        notifyDataSetChanged(2, orderNameMap.keySet(), 2);
    }

    /**
     * Writes the new state without reading the old one. It notifies even if no row matched the
     * order id.
     */
    public final void updateState(String orderId, int state) {
        String clause = String.format(Locale.ENGLISH, "%s = ?", OrderRecord.FIELD_ORDER_ID);
        String[] args = {orderId};
        ContentValues values = new ContentValues();
        values.put(OrderRecord.FIELD_STATE, state);
        SQLiteDatabase database = getOpenHelper().getWritableDatabase();
        String table = getTableName();
        if (!(database instanceof SQLiteDatabase)) {
            database.update(table, values, clause, args);
        } else {
            NBSSQLiteInstrumentation.update(database, table, values, clause, args);
        }
        // Change type 2 (update), field mask 4 (state).
        notifyDataChanged(2, orderId, 4);
    }

}
