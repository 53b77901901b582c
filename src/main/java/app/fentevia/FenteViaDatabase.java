/*
 * Opens the account's fenteVia.db at schema version 1 through BaseDatabaseHelper and creates the
 * t_cloud_feature table that FenteViaDao reads and writes. The table declares no key column, so
 * rows are addressed by SQLite's implicit rowid, which is the key FenteViaDao uses.
 */
package app.fentevia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.soldelix.tonot.common.utils.IoUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import app.config2.DbPathContext;
import app.data.base.BaseDatabaseHelper;

@NBSInstrumented
public class FenteViaDatabase extends BaseDatabaseHelper {

    private static String TAG = "FenteViaDataBase";

    /**
     * The file lives in the uid's user directory, so each account gets a separate fenteVia.db.
     */
    public FenteViaDatabase(Context context, String uid) {
        super(new DbPathContext(context, IoUtils.getUserDir(context, uid)), "fenteVia.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        com.winom.olog.Log.info(TAG, "onCreate");

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS t_cloud_feature (feature blob,user_id text,face_quality real,yaw real,pitch real)");
        } else {
            NBSSQLiteInstrumentation.execSQL(db,
                    "CREATE TABLE IF NOT EXISTS t_cloud_feature (feature blob,user_id text,face_quality real,yaw real,pitch real)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        com.winom.olog.Log.info(TAG, "onUpgrade");
    }
}
