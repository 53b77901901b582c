/*
 * Stores every setting as text and keeps the whole table in a map that is loaded lazily under the
 * object's monitor. Setters update the map and record the key in a dirty set. A write copies the
 * dirty values under that monitor, clears the set, and then writes them in one transaction outside
 * it. Typed getters parse the text and fall back to the caller's default. Writes run either on the
 * handler's looper or on the caller's thread, and close drains any pending write before the
 * database is closed.
 */
package app.data.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Settings kept in a table {@code (key integer PRIMARY KEY, value text)}. All rows are read into memory on
 * first use; setters change the memory copy and mark the key, {@link #commit()} writes the marked keys on the
 * given looper, {@link #flush()} writes them at once, and the put methods set and commit in one call. A config
 * is the DAO of its table.
 */
public abstract class BaseConfig extends BaseDao<Integer, Entity<Integer>> {
    private static final String COLUMN_KEY = "key";
    private static final String COLUMN_VALUE = "value";

    private final Handler mHandler;
    /**
     * Stays null until the first read or set, then holds every row; it is only touched under this
     * object's monitor.
     */
    private Map<Integer, String> mValues;
    /**
     * Setting the same key several times between writes stores it once, with its latest value.
     */
    private final Set<Integer> mDirtyKeys = new HashSet<>();
    /**
     * A single Runnable instance lets commit remove a queued write before posting another, so
     * three quick puts leave one write on the looper.
     */
    private final Runnable mWriteTask = this::flush;
    /** Held while the settings are written, so that a close waits for a write running on another thread. */
    private final Object mWriteLock = new Object();

    public BaseConfig(SQLiteOpenHelper helper, String tableName, Looper looper) {
        super(tableName, COLUMN_KEY, helper);
        mHandler = new Handler(looper);
    }

    private synchronized Map<Integer, String> values() {
        if (mValues == null) {
            Map<Integer, String> values = new HashMap<>();
            SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
            try (Cursor cursor = db.query(getTableName(), new String[]{COLUMN_KEY, COLUMN_VALUE}, null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    values.put(cursor.getInt(0), cursor.getString(1));
                }
            }
            mValues = values;
        }
        return mValues;
    }

    private synchronized void setValue(int key, String value) {
        values().put(key, value);
        mDirtyKeys.add(key);
    }

    public synchronized String getString(int key, String defValue) {
        Map<Integer, String> values = values();
        // containsKey is checked so that a key stored with a null value returns null, not
        // defValue.
        return values.containsKey(key) ? values.get(key) : defValue;
    }

    public String getString(int key) {
        return getString(key, null);
    }

    public int getInt(int key, int defValue) {
        String value = getString(key, null);
        if (value == null) {
            return defValue;
        }
        try {
            // Missing and unparseable values both return defValue, so "abc" with default 5 gives
            // 5, and so does "3000000000" written by setLong.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public long getLong(int key, long defValue) {
        String value = getString(key, null);
        if (value == null) {
            return defValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public float getFloat(int key, float defValue) {
        String value = getString(key, null);
        if (value == null) {
            return defValue;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public boolean getBoolean(int key, boolean defValue) {
        String value = getString(key, null);
        if (value == null) {
            return defValue;
        }
        // "1" (as setBoolean writes it) and "true" in any case give true; "0", "yes" and any other
        // text give false.
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    public void setString(int key, String value) {
        setValue(key, value);
    }

    public void setInt(int key, int value) {
        setValue(key, String.valueOf(value));
    }

    public void setLong(int key, long value) {
        setValue(key, String.valueOf(value));
    }

    public void setFloat(int key, float value) {
        setValue(key, String.valueOf(value));
    }

    public void setBoolean(int key, boolean value) {
        setValue(key, value ? "1" : "0");
    }

    public void putString(int key, String value) {
        setString(key, value);
        commit();
    }

    public void putInt(int key, int value) {
        setInt(key, value);
        commit();
    }

    public void putBoolean(int key, boolean value) {
        setBoolean(key, value);
        commit();
    }

    /** Writes the changed settings on the config's looper. */
    public void commit() {
        mHandler.removeCallbacks(mWriteTask);
        mHandler.post(mWriteTask);
    }

    public void save() {
        commit();
    }

    /** Writes the changed settings now, on the calling thread. */
    public void flush() {
        synchronized (mWriteLock) {
            write();
        }
    }

    /**
     * Copying under the monitor keeps setters on other threads from waiting on disk I/O. A key set
     * during the write is marked dirty again and goes out with the next write. mValues is non-null
     * here because only setValue adds dirty keys, and it loads the map first.
     */
    private void write() {
        Map<Integer, String> changes = new HashMap<>();
        synchronized (this) {
            for (Integer key : mDirtyKeys) {
                changes.put(key, mValues.get(key));
            }
            mDirtyKeys.clear();
        }
        // With nothing changed, the database is not opened.
        if (changes.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<Integer, String> change : changes.entrySet()) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_KEY, change.getKey());
                values.put(COLUMN_VALUE, change.getValue());
                // REPLACE inserts new keys and overwrites existing rows, and the transaction makes
                // the batch land whole or not at all.
                db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Writes the changed settings, then closes the database. */
    @Override
    public void close() {
        synchronized (mWriteLock) {
            // The queued write is dropped and done here instead. flush takes mWriteLock again,
            // which works because Java monitors are reentrant, and holding the lock makes a flush
            // running on the looper thread finish before the helper closes.
            mHandler.removeCallbacks(mWriteTask);
            flush();
            super.close();
        }
    }
}
