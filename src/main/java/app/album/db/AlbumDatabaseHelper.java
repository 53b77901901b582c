/*
 * Creates and migrates the SQLite schema for the album store: the order table t_album_order, the
 * page table t_page_relation and the element table t_element_relation, plus nine indexes over
 * them. The helper opens "grow_album.db" at schema version 2 through a DatabaseContextWrapper, so
 * the file lives in a directory chosen from the user id, class id and flag. onCreate runs its
 * statements in a fixed order, with tables before the indexes that refer to them. onUpgrade lets
 * the base helper act first and then adds three element columns when the stored version is 1 or
 * lower.
 */
package app.album.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import app.data.base.BaseDatabaseHelper;

/**
 * AlbumDatabaseManager hands one instance of this helper to AlbumOrderDao, ElementRelationDao and
 * PageRelationDao, so all three work on the same database file.
 */
@NBSInstrumented
public final class AlbumDatabaseHelper extends BaseDatabaseHelper {
    /**
     * Raising the version argument above 2 makes SQLiteOpenHelper call onUpgrade on existing
     * files. The name is resolved to a path by the wrapper's getDatabasePath, not by the app's
     * default database folder.
     */
    public AlbumDatabaseHelper(Context context, String uid, String classId, boolean flag) {
        super(new DatabaseContextWrapper(context, uid, classId, flag), "grow_album.db", null, 2);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
        com.winom.olog.Log.info("GrowAlbumDataBase", "onCreate");
        // This is computed once and reused for every statement. Because db is typed
        // SQLiteDatabase, the check is true for any non-null db, so each statement is sent through
        // NBSSQLiteInstrumentation.execSQL.
        boolean isSqliteDatabase = db instanceof SQLiteDatabase;
        if (!isSqliteDatabase) {
            // order_id is the primary key, so an order appears at most once. state, edit_state and
            // both times start at 0 when an insert omits them.
            db.execSQL("CREATE TABLE IF NOT EXISTS t_album_order (order_id text PRIMARY KEY, album_id text, child_id text, album_name text, child_name text, state integer default 0, edit_state integer default 0, create_time integer default 0, update_time integer default 0, diff_md5 text)");
        } else {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE IF NOT EXISTS t_album_order (order_id text PRIMARY KEY, album_id text, child_id text, album_name text, child_name text, state integer default 0, edit_state integer default 0, create_time integer default 0, update_time integer default 0, diff_md5 text)");
        }
        if (!isSqliteDatabase) {
            // A page row is unique per (user_id, album_id, sheet_id, page_id, order_id). Inserting
            // the same combination twice violates this UNIQUE constraint.
            db.execSQL("CREATE TABLE IF NOT EXISTS t_page_relation (order_id text, user_id text, album_id text, sheet_id text, page_id text, position integer, album_index integer, name text, theme text, width real, height real, tag integer DEFAULT 0, type integer DEFAULT 0, last_modified_time integer, last_modified_user text, state integer DEFAULT 0, version integer, diff text, UNIQUE (user_id, album_id,sheet_id, page_id, order_id))");
        } else {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE IF NOT EXISTS t_page_relation (order_id text, user_id text, album_id text, sheet_id text, page_id text, position integer, album_index integer, name text, theme text, width real, height real, tag integer DEFAULT 0, type integer DEFAULT 0, last_modified_time integer, last_modified_user text, state integer DEFAULT 0, version integer, diff text, UNIQUE (user_id, album_id,sheet_id, page_id, order_id))");
        }
        if (!isSqliteDatabase) {
            // Element rows add element_id and child_element_id to the uniqueness key, so one page
            // can hold many elements and each element many children. edited, progress, blank and
            // visible default to 0, and the middle two plus visible are the columns onUpgrade adds
            // to older files.
            db.execSQL("CREATE TABLE IF NOT EXISTS t_element_relation (order_id text, user_id text, album_id text, sheet_id text, page_id text, element_id text, child_element_id text, position integer, type integer, width integer, height integer, md5 text, path text, hint text, format text, edited integer DEFAULT 0, local_width integer, local_height integer, progress integer DEFAULT 0, blank integer DEFAULT 0, visible integer DEFAULT 0, UNIQUE (order_id, user_id, album_id,sheet_id, page_id, element_id, child_element_id))");
        } else {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE IF NOT EXISTS t_element_relation (order_id text, user_id text, album_id text, sheet_id text, page_id text, element_id text, child_element_id text, position integer, type integer, width integer, height integer, md5 text, path text, hint text, format text, edited integer DEFAULT 0, local_width integer, local_height integer, progress integer DEFAULT 0, blank integer DEFAULT 0, visible integer DEFAULT 0, UNIQUE (order_id, user_id, album_id,sheet_id, page_id, element_id, child_element_id))");
        }
        if (!isSqliteDatabase) {
            // The indexes use plain CREATE INDEX without IF NOT EXISTS. This sequence therefore
            // only succeeds on a database that lacks them, and running it against an existing file
            // would throw at this statement.
            db.execSQL("CREATE INDEX index2 on t_page_relation (order_id, user_id, album_id, sheet_id)");
        } else {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE INDEX index2 on t_page_relation (order_id, user_id, album_id, sheet_id)");
        }
        if (!isSqliteDatabase) {
            db.execSQL("CREATE INDEX index3 on t_page_relation (order_id, user_id, album_id)");
        } else {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE INDEX index3 on t_page_relation (order_id, user_id, album_id)");
        }
        if (!isSqliteDatabase) {
            db.execSQL("CREATE INDEX index4 on t_page_relation (theme)");
        } else {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE INDEX index4 on t_page_relation (theme)");
        }
        if (!isSqliteDatabase) {
            db.execSQL("CREATE INDEX index5 on t_page_relation (tag)");
        } else {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE INDEX index5 on t_page_relation (tag)");
        }
        if (!isSqliteDatabase) {
            db.execSQL("CREATE INDEX index6 on t_page_relation (theme, position)");
        } else {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE INDEX index6 on t_page_relation (theme, position)");
        }
        if (!isSqliteDatabase) {
            db.execSQL("CREATE INDEX index7 on t_page_relation (album_id)");
        } else {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE INDEX index7 on t_page_relation (album_id)");
        }
        if (!isSqliteDatabase) {
            db.execSQL("CREATE INDEX index8 on t_page_relation (theme, tag)");
        } else {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE INDEX index8 on t_page_relation (theme, tag)");
        }
        if (!isSqliteDatabase) {
            db.execSQL("CREATE INDEX index9 on t_page_relation (order_id)");
        } else {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE INDEX index9 on t_page_relation (order_id)");
        }
        // index10 is the only index on t_element_relation and serves lookups by album_id.
        if (!isSqliteDatabase) {
            db.execSQL("CREATE INDEX index10 on t_element_relation (album_id)");
        } else {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE INDEX index10 on t_element_relation (album_id)");
        }
    }

    @Override // app.common.db.BaseDatabaseHelper, android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        com.winom.olog.Log.info("GrowAlbumDataBase", "onUpgrade old: " + oldVersion + " new: " + newVersion);
        // This branch runs for files stored at version 1 or lower. For example, an upgrade from 1
        // to 2 adds visible, progress and blank with default 0. A file created fresh at version 2
        // already has these columns from onCreate and never reaches this branch.
        if (oldVersion <= 1) {
            BaseDatabaseHelper.addColumn(db, "t_element_relation", "visible", " integer DEFAULT 0");
            BaseDatabaseHelper.addColumn(db, "t_element_relation", "progress", " integer DEFAULT 0");
            BaseDatabaseHelper.addColumn(db, "t_element_relation", "blank", " integer DEFAULT 0");
        }
    }
}
