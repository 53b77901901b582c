/*
 * Defines the schema of "album.db" at version 3 and opens it through AlbumDatabaseContext, so each
 * user, class id and VIP combination gets its own file. onCreate builds five tables and ten
 * indexes for a new database. onUpgrade hands migration to the base helper and then logs the
 * version change. The album table's column defaults match the field defaults in AlbumInfo.
 */
package album.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Logger2;

import app.data.base.BaseDatabaseHelper;

@NBSInstrumented
public final class AlbumDatabaseHelper extends BaseDatabaseHelper {

    // Update this when tables are changed
    private static final int DATABASE_VERSION = 3;

    public AlbumDatabaseHelper(Context ctx, String uid, String classId, boolean isVip) {
        // The name "album.db" is resolved by the wrapped context into its per-user directory.
        super(new AlbumDatabaseContext(ctx, uid, classId, isVip), "album.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger2.info("AlbumDataBase", "onCreate");
        // SQLite requires a PRIMARY KEY for WITHOUT ROWID tables, and the text id serves as that
        // key. Default version 0 and scale 1 match AlbumInfo's initial values.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + AlbumInfo.TABLE_NAME + " (id text PRIMARY KEY, " +
                "name text, " +
                "version integer default 0, " +
                "scale real default 1) without rowid"
        );

        // An order row inserted without a state gets the value 2.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_album_order (order_id text PRIMARY KEY, " +
                "user_name text, " +
                "state integer default 2) without rowid"
        );

        // This table has no key or unique constraint, so identical rows can exist; index1 on
        // album_id and sheet_id covers lookups.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_album_relation (album_id text, " +
                "sheet_id text, " +
                "name text, " +
                "type integer, " +
                "position integer)"
        );
        // Page rows are unique across user, album, sheet, page and order together. An insert that
        // repeats all five values conflicts, and the outcome depends on the conflict mode the
        // writer uses.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_page_relation (order_id text, " +
                "user_id text, " +
                "album_id text, " +
                "sheet_id text, " +
                "page_id text, " +
                "position integer, " +
                "album_index integer, " +
                "name text, " +
                "theme text, " +
                "width real, " +
                "height real, " +
                "tag integer DEFAULT 0, " +
                "type integer DEFAULT 0, " +
                "last_modified_time integer, " +  // 修改时间
                "last_modified_user text, " + // 修改者
                "state integer DEFAULT 0, " +
                "version integer, " +
                "diff text, " +
                "UNIQUE (user_id, album_id,sheet_id, page_id, order_id))"
        );

        // The seven-column uniqueness includes child_element_id. That lets one element have
        // several child rows on the same page and order.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_element_relation (order_id text, " +
                "user_id text, " +
                "album_id text, " +
                "sheet_id text, " +
                "page_id text, " +
                "element_id text, " +
                "child_element_id text, " +
                "position integer, " +
                "type integer, " +
                "width integer, " +
                "height integer, " +
                "md5 text, " +
                "path text, " +
                "hint text, " + // 向导文字
                "format text, " +
                "edited integer DEFAULT 0, " +
                "local_width integer, " + //本地图片宽
                "local_height integer, " + //本地图片高
                "progress integer DEFAULT 0, " +
                "blank integer DEFAULT 0, " +
                "visible integer DEFAULT 0, " +
                "UNIQUE (order_id, user_id, album_id,sheet_id, page_id, element_id, child_element_id))"
        );

        // These indexes have no IF NOT EXISTS guard, so this code depends on onCreate running
        // once, against a new database file.
        db.execSQL("CREATE INDEX index1 on t_album_relation (album_id, sheet_id)");
        db.execSQL("CREATE INDEX index2 on t_page_relation (order_id, user_id, album_id, sheet_id)");
        db.execSQL("CREATE INDEX index3 on t_page_relation (order_id, user_id, album_id)");
        db.execSQL("CREATE INDEX index4 on t_page_relation (theme)");
        db.execSQL("CREATE INDEX index5 on t_page_relation (tag)");
        db.execSQL("CREATE INDEX index6 on t_page_relation (theme, position)");
        db.execSQL("CREATE INDEX index7 on t_page_relation (album_id)");
        db.execSQL("CREATE INDEX index8 on t_page_relation (theme, tag)");
        db.execSQL("CREATE INDEX index9 on t_page_relation (order_id)");

        db.execSQL("CREATE INDEX index10 on t_element_relation (album_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base helper handles the actual migration; this override only adds a log line with
        // both versions.
        super.onUpgrade(db, oldVersion, newVersion);
        Logger2.info("AlbumDataBase", "onUpgrade old: " + oldVersion + " new: " + newVersion);
    }
}
