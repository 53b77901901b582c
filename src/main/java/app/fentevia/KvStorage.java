/*
 * Stores string pairs in one SQLite table and reads every row into an in-memory HashMap on first
 * access, so later get calls are served from memory. save writes the row with replace-on-conflict
 * and updates the map only after the insert succeeds. The nested helper opens the database lazily,
 * and if opening throws, it retries once after deleting and recreating the database file. Both
 * classes are singletons that keep the Context from their first creation.
 */
package app.fentevia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.HashMap;

@NBSInstrumented
public class KvStorage {

    private static KvStorage instance;

    /**
     * Shared singleton helper, so every KvStorage call uses the same database connection.
     */
    private KvDatabaseHelper dbHelper;

    /**
     * Null means not loaded yet or the last load failed; the next get or save tries loadAll again.
     */
    private HashMap<String, String> cache;

    private KvStorage(Context context) {
        dbHelper = KvDatabaseHelper.getInstance(context);
    }

    /**
     * Synchronized, so calls from two threads at once share a single instance.
     */
    public static synchronized KvStorage getInstance(Context context) {
        if (instance == null) {
            instance = new KvStorage(context);
        }
        return instance;
    }

    /**
     * 根据key将值写入缓存。
     */
    private void put(String key, String value) {
        // Not synchronized itself; it is called only from save, which holds the lock.
        if (cache == null) {
            cache = loadAll();
        }
        // When loading failed, the value exists only in the table and appears once a later load
        // succeeds.
        if (cache != null) {
            cache.put(key, value);
        }
    }

    /**
     * 根据key读取值。
     */
    public synchronized String get(String key) {
        if (cache == null) {
            cache = loadAll();
        }
        // A key that was never saved yields null, as does any key while the table cannot be read.
        return cache != null ? cache.get(key) : null;
    }

    /**
     * 根据key来保存值.
     */
    public synchronized long save(String key, String value) {
        // The cache is updated only after the insert succeeds, so it matches the database.
        ContentValues values = new ContentValues();
        values.put(KvDatabaseHelper.KEY, key);
        values.put(KvDatabaseHelper.VALUE, value);
        SQLiteDatabase database = dbHelper.getDatabase();
        // A non-null database is always an SQLiteDatabase here, so the NBSSQLiteInstrumentation
        // call runs. CONFLICT_REPLACE means saving an existing key overwrites its row: saving
        // "a"="1" then "a"="2" leaves one row holding "2".
        long result = !(database instanceof SQLiteDatabase)
                ? database.insertWithOnConflict(KvDatabaseHelper.TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_REPLACE)
                : NBSSQLiteInstrumentation.insertWithOnConflict(database,
                        KvDatabaseHelper.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (result != -1) {
            put(key, value);
        }
        return result;
    }

    /**
     * 从数据库中读取全部的keyvalue对
     */
    private HashMap<String, String> loadAll() {
        HashMap<String, String> map = new HashMap<String, String>();
        SQLiteDatabase database = dbHelper.getDatabase();
        Cursor cursor = null;
        try {
            cursor = !(database instanceof SQLiteDatabase) ? database.rawQuery(
                    "SELECT * FROM " + KvDatabaseHelper.TABLE_NAME, null)
                    : NBSSQLiteInstrumentation.rawQuery(database, "SELECT * FROM "
                    + KvDatabaseHelper.TABLE_NAME, null);
            // Columns 0 and 1 are key and value, in the order of the CREATE TABLE statement.
            if (cursor.moveToFirst()) {
                do {
                    String key = cursor.getString(0);
                    String value = cursor.getString(1);
                    map.put(key, value);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            // No map is returned, so the cache stays unset and is loaded again later.
            Log.e("KVStorage", "KVStorage Exception", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    @NBSInstrumented
    private static class KvDatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "kv.db";
        private static final int DATABASE_VERSION = 1;

        public static final String TABLE_NAME = "common";
        public static final String KEY = "key";
        public static final String VALUE = "value";

        /**
         * key is the primary key, so the table holds at most one row per key.
         */
        private static final String createTableSql = String
                .format(
                        "CREATE TABLE %s (%s TEXT PRIMARY KEY, %s TEXT NOT NULL)",
                        TABLE_NAME, KEY, VALUE);

        private static KvDatabaseHelper instance = null;

        private Context context;
        private SQLiteDatabase database;

        private KvDatabaseHelper(Context context) {
            // 调用父类SQLiteOpenHelper的构造函数
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Whichever Context arrives first is kept for the process lifetime; later arguments are
         * ignored.
         */
        public static KvDatabaseHelper getInstance(Context context) {
            if (instance == null) {
                synchronized (KvDatabaseHelper.class) {
                    if (instance == null) {
                        instance = new KvDatabaseHelper(context);
                    }
                }
            }
            return instance;
        }

        private synchronized void closeDatabase() {
            if (database != null && database.isOpen()) {
                database.close();
                // Cleared after closing so that openDatabase opens a fresh connection next time.
                database = null;
            }
        }

        private synchronized boolean resetDatabase() {
            closeDatabase();
            return context.deleteDatabase(DATABASE_NAME);
        }

        private synchronized void openDatabase() {
            if (database != null && database.isOpen()) {
                return;
            }

            SQLiteException ex = null;
            // Attempt 0 just opens. On SQLiteException it waits 50 ms, and attempt 1 deletes the
            // file before opening, losing stored pairs. A successful open breaks out before the
            // sleep.
            for (int i = 0; i < 2; ++i) {
                // 尝试2次：读写失败尝试重新建库
                try {
                    if (i > 0) {
                        resetDatabase();
                    }
                    database = getWritableDatabase();
                    break;
                } catch (SQLiteException e) {
                    ex = e;
                }
                try {
                    // 等待50毫秒后重试
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and keeps going, so the retry still happens.
                    Thread.currentThread().interrupt();
                }
            }
            // Rethrows the last failure when neither attempt yielded a database.
            if (database == null && ex != null) {
                throw ex;
            }
        }

        public synchronized SQLiteDatabase getDatabase() {
            openDatabase();
            return database;
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            String sql = createTableSql;
            if (!(database instanceof SQLiteDatabase)) {
                database.execSQL(sql);
            } else {
                NBSSQLiteInstrumentation.execSQL(database, sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Any version change deletes the database file and recreates the table, so no stored
            // pairs survive an upgrade.
            if (oldVersion != newVersion) {
                // 直接删除旧库，重建新表
                resetDatabase();
                onCreate(database);
            }
        }
    }

}
