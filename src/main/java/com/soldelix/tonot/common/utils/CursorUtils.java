/*
 * Forces a write-ahead-log checkpoint on a SQLite database file, and provides helpers that turn
 * objects into JSON bytes and back with the shared Gson instance and read a long column from a
 * cursor. Queries and Gson calls go through the NBS instrumentation wrappers whenever the
 * instanceof test holds.
 */
package com.soldelix.tonot.common.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
@NBSInstrumented
public class CursorUtils {
    /**
     * checkpoint wal database
     *
     * @param databasePath database path
     */
    public static void checkpointWalDatabase(String databasePath) {
        // Flags 0 is OPEN_READWRITE, needed because a checkpoint writes to the database.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, 0);
        Cursor cursor;
        if (db instanceof SQLiteDatabase) {
            cursor = NBSSQLiteInstrumentation.rawQuery(db, "PRAGMA journal_mode", null);
        } else {
            cursor = db.rawQuery("PRAGMA journal_mode", null);
        }

        // journal_mode returns one row naming the mode; only wal leads to a checkpoint.
        if (cursor.moveToFirst()) {
            String string = cursor.getString(0);

            Log.d("CursorUtils", "Mode is " + string);

            if (string.toLowerCase().equals("wal")) {
                cursor.close();
                // Collect the status for logging
                if (db instanceof SQLiteDatabase) {
                    // A bare wal_checkpoint itself runs a passive checkpoint, so the figures
                    // logged as pre checkpointing already reflect one.
                    cursor = NBSSQLiteInstrumentation.rawQuery(db, "PRAGMA wal_checkpoint", null);
                } else {
                    cursor = db.rawQuery("PRAGMA wal_checkpoint", null);
                }
                String log = "Busy";
                String log_frame = "LOG";
                String checkpointed = "CHECKPOINTED";
                int logbusy = -99;
                int loglog_frame = -99;
                int logcheckpointed = -99;
                if (cursor.moveToFirst()) {
                    logbusy = cursor.getInt(0);
                    loglog_frame = cursor.getInt(1);
                    logcheckpointed = cursor.getInt(2);
                }

                Log.d("CursorUtils", "Checkpoint pre checkpointing " + log + " = " + logbusy
                        + " " + log_frame + " = " + loglog_frame
                        + " " + checkpointed + " = " + logcheckpointed);

                cursor.close();
                // Run a checkpoint
                if (db instanceof SQLiteDatabase) {
                    // TRUNCATE copies all frames back and resets the WAL file to zero bytes.
                    cursor = NBSSQLiteInstrumentation.rawQuery(db, "PRAGMA wal_checkpoint(TRUNCATE)", null);
                } else {
                    cursor = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null);
                }
                cursor.getCount();
                cursor.close();

                // Collect the status for logging
                if (db instanceof SQLiteDatabase) {
                    cursor = NBSSQLiteInstrumentation.rawQuery(db, "PRAGMA wal_checkpoint", null);
                } else {
                    cursor = db.rawQuery("PRAGMA wal_checkpoint", null);
                }
                if (cursor.moveToFirst()) {
                    logbusy = cursor.getInt(0);
                    loglog_frame = cursor.getInt(1);
                    logcheckpointed = cursor.getInt(2);
                }

                Log.d("CursorUtils", "Checkpoint" + " post checkpointing " + log + " = " + logbusy
                        + " " + log_frame + " = " + loglog_frame
                        + " " + checkpointed + " = " + logcheckpointed);
            }
        }

        // Closes whichever cursor is current: the journal_mode one, or the last wal_checkpoint
        // one.
        cursor.close();
        db.close();
    }

    @Nullable
    public static byte[] toJsonBytes(Object object) {
        if (object == null) {
            return null;
        }
        Gson gson = GsonUtils.getGson();
        String json = null;
        if (gson instanceof Gson)
            json = NBSGsonInstrumentation.toJson(gson,object);
        else
            json = gson.toJson(object);
        return json.getBytes();
    }

    @Nullable
    public static <T> T fromJsonBytes(byte[] bytes, Class<T> classType) {
        if (bytes == null) {
            return null;
        }
        Gson gson = GsonUtils.getGson();
        String jsonStr = new String(bytes);
        if (gson instanceof Gson) {
            return NBSGsonInstrumentation.fromJson(gson, jsonStr, classType);
        } else {
            return gson.fromJson(jsonStr, classType);
        }
    }

    /**
     * Returns 0 both for SQL NULL and for a missing column, where getColumnIndex gives -1; if the
     * access then throws, the Throwable is logged and swallowed. A stored 0 cannot be told apart
     * from either case.
     */
    public static long getLongColumn(Cursor cursor, String columnName) {
        long value = 0l;
        int columnIndex = -1;

        try {
            columnIndex = cursor.getColumnIndex(columnName);
            if (!cursor.isNull(columnIndex)) {
                value = cursor.getLong(columnIndex);
            }
        } catch (Throwable e) {
            com.winom.olog.Log.exception("CursorUtils", "Get long columnIndex:" + columnIndex , e);
        }

        return value;
    }
}
