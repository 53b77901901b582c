/*
 * Defines and migrates the SQLite schema of user.db, currently version 18, holding entity, config,
 * relation, download task, publish and art tables. onCreate builds every table at the latest
 * layout, while onUpgrade applies cumulative steps keyed by the old version. A change to one table
 * must therefore be made in both places and given a new version step. All statements go through
 * execSQL, which routes them via NBSSQLiteInstrumentation.
 */
package app.config2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.soldelix.tonot.common.utils.IoUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.winom.olog.Log;
import app.data.base.BaseDatabaseHelper;

@NBSInstrumented
public class UserDatabase extends BaseDatabaseHelper {
    private static final String TAG = "UserDatabase";
    private static final String USER_DATABASE_NAME = "user.db";
    /**
     * onUpgrade's version steps run up to this value. A new step needs a higher number here, a
     * matching block in onUpgrade, and the same change in onCreate.
     */
    private static final int USER_DATABASE_VERSION = 18;

    public UserDatabase(Context ctx, String userId) {
        // Places user.db in the directory IoUtils.getUserDir returns for userId, giving each user
        // a separate database; the other constructor uses the plain context's database location.
        super(new DbPathContext(ctx, IoUtils.getUserDir(ctx, userId)), USER_DATABASE_NAME, null, USER_DATABASE_VERSION);
    }

    public UserDatabase(Context ctx) {
        super(ctx, USER_DATABASE_NAME, null, USER_DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.info(TAG, "onCreate");
        // entities is keyed by uid text; its wait_audit_count and wait_publish_count columns match
        // those added in upgrade step 11.
        execSQL(sqLiteDatabase, "CREATE TABLE if not exists entities (" +
                "uid text PRIMARY KEY, " +
                "nickname text, " +
                "avatarUrl text, " +
                "type integer, " +
                "birthdate integer, " +
                "fanscount integer, " +
                "updatetime integer, " +
                "isbanned integer, " +
                "unpublish integer," +
                "wait_audit_count integer," +
                "wait_publish_count integer)");

        execSQL(sqLiteDatabase, "CREATE TABLE if not exists userconfig (" +
                "key integer PRIMARY KEY, " +
                "value text)");

        execSQL(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS entityrelation (" +
                "id text PRIMARY KEY, " +
                "entitya text, " +
                "entityb text, " +
                "relation_type integer, " +
                "param_long1 integer, " +
                "param_long2 integer, " +
                "param_long3 integer)");

        execSQL(sqLiteDatabase, "CREATE TABLE IF not exists downloadtasks (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "type integer, " +
                "state integer, " +
                "progress integer, " +
                "size integer, " +
                "create_date integer," +
                "download_resource text)");

        // t_publish here already has every column that onUpgrade adds in steps 9 through 16, so
        // new databases skip those ALTERs.
        execSQL(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS t_publish (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "type integer," +
                "class_id text," +
                "child_id text," +
                "remark text," +
                "create_date integer," +
                "retry_count integer," +
                "publish_from integer," +
                "memory_id text," +
                "error_type integer," +
                "publish_resource text," +
                "smart_id text," +
                "state integer," +
                "publish_to integer," +
                "publish_title text," +
                "group_id integer," +
                "compress_retry_count integer," +
                "net_retry_count integer)");

		execSQL(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS t_art_collect_relation (" +
			" id INTEGER PRIMARY KEY AUTOINCREMENT,"+
			"gene_path text,"+
			"collect_path text)");

		// t_art and its index come from createArtTable, which upgrade step 17 also uses.
		createArtTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        super.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        Log.infoFormat(TAG, "oldversion:%d, newVersion:%d", oldVersion, newVersion);
        // Steps are not exclusive: each block whose bound exceeds oldVersion runs, in order. For
        // example, upgrading from 12 runs the 13, 14, 15, 16, 17 and 18 blocks.
        if (oldVersion < 8) {
            // This older t_publish layout lacks the columns added in later steps, which run right
            // after it in the same upgrade.
            execSQL(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS t_publish (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "type integer," +
                    "class_id text," +
                    "child_id text," +
                    "remark text," +
                    "create_date integer," +
                    "retry_count integer," +
                    "publish_from integer," +
                    "memory_id text," +
                    "error_type integer," +
                    "publish_resource text," +
                    "state integer)");
        }
        if (oldVersion < 9) {
            execSQL(sqLiteDatabase, "ALTER TABLE t_publish ADD COLUMN smart_id text");
        }
        if (oldVersion < 10) {
            execSQL(sqLiteDatabase, "ALTER TABLE t_publish ADD COLUMN publish_to integer");
        }
        if (oldVersion < 11) {
            execSQL(sqLiteDatabase, "ALTER TABLE entities ADD COLUMN wait_audit_count integer");
            execSQL(sqLiteDatabase, "ALTER TABLE entities ADD COLUMN wait_publish_count integer");
        }
        if (oldVersion < 13) {
            execSQL(sqLiteDatabase, "ALTER TABLE t_publish ADD COLUMN publish_title text");
        }
        if (oldVersion < 14) {
            // Dropping and recreating downloadtasks discards its stored rows. memories and
            // memoryrelation are removed outright, and onCreate no longer creates them.
            execSQL(sqLiteDatabase, "DROP TABLE downloadtasks");

            execSQL(sqLiteDatabase, "CREATE TABLE IF not exists downloadtasks (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "type integer, " +
                    "state integer, " +
                    "progress integer, " +
                    "size integer, " +
                    "create_date integer," +
                    "download_resource text)");

            execSQL(sqLiteDatabase, "DROP TABLE memories");
            execSQL(sqLiteDatabase, "DROP TABLE memoryrelation");
        }
        if (oldVersion < 15) {
            execSQL(sqLiteDatabase, "ALTER TABLE t_publish ADD COLUMN group_id integer");
        }
        if (oldVersion < 16) {
            execSQL(sqLiteDatabase, "ALTER TABLE t_publish ADD COLUMN compress_retry_count integer");
            execSQL(sqLiteDatabase, "ALTER TABLE t_publish ADD COLUMN net_retry_count integer");
        }
        if (oldVersion < 17) {
            // createArtTable already declares gene_path and art_sources, so a database upgraded
            // from below 17 gets them here, and step 18 still calls addColumn for them.
            createArtTable(sqLiteDatabase);
        }
        if (oldVersion < 18) {
            // Adds the table used by ArtCollectRelationDao and the t_art columns read by
            // ArtDao.getArtSourcesByMd5s and mapByTimeRange, for databases that reached version 17
            // without them.
            execSQL(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS t_art_collect_relation (" +
                    " id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "gene_path text," +
                    "collect_path text)");
            BaseDatabaseHelper.addColumn(sqLiteDatabase, "t_art", "art_sources", " text");
            BaseDatabaseHelper.addColumn(sqLiteDatabase, "t_art", "gene_path", " text");
        }
    }

    private void createArtTable(SQLiteDatabase sqLiteDatabase) {
        // md5 is the primary key ArtDao uses; state defaults to 0 when an insert leaves it out.
        execSQL(sqLiteDatabase, "CREATE TABLE IF NOT EXISTS t_art (" +
                "md5 text PRIMARY KEY, " +
                "path text," +
                "source_md5 text," +
                "source_path text," +
                "type integer," +
                "time integer," +
                "state integer DEFAULT 0," +
                "gene_path text," +
                "art_sources text)");
        // Index on source_md5, created alongside the table in both onCreate and upgrade step 17.
        execSQL(sqLiteDatabase, "CREATE INDEX source_md5 on t_art (source_md5)");
    }

    // Runs the statement through the NBS instrumentation for SQLiteDatabase instances.
    private static void execSQL(SQLiteDatabase database, String sql) {
        if (!(database instanceof SQLiteDatabase)) {
            database.execSQL(sql);
        } else {
            NBSSQLiteInstrumentation.execSQL(database, sql);
        }
    }
}
