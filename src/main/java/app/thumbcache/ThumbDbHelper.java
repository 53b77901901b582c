/*
 * Opens thumb.db at schema version 2 and creates or migrates its thumbnail table. A fresh database
 * gets the table with a path column directly. Upgrading from a version below 2 adds the path
 * column first, then moves each stored blob into a cache file, leaving an empty blob and the
 * file's path in the row.
 */
package app.thumbcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.FileUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import app.data.base.BaseDatabaseHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@NBSInstrumented
public class ThumbDbHelper extends BaseDatabaseHelper {

    private static String TAG = "ThumbDataBase";

    public ThumbDbHelper(Context context) {
        // Version 2 is the schema onCreate builds and the level onUpgrade migrates to.
        super(context, "thumb.db", null, 2);
    }

    // Moves thumbnail blobs out of the table into files and stores their paths instead
    private void saveThumbsToFiles(SQLiteDatabase db) {
        // Works in three passes: load qualifying rows into memory, write each blob to a new file,
        // then update the rows in one transaction. Every blob is held in memory between the first
        // two passes, and the cursor is closed before any file is written.
        long start = System.currentTimeMillis();
        com.winom.olog.Log.error(TAG, "transfer start");
        HashMap<String, byte[]> thumbMap = new HashMap<>();
        Cursor c;
        if (!(db instanceof SQLiteDatabase)) {
            c = db.rawQuery("SELECT * FROM " + ThumbRecord.TABLE_NAME, null);
        } else {
            c = NBSSQLiteInstrumentation.rawQuery(db, "SELECT * FROM " + ThumbRecord.TABLE_NAME, null);
        }
        try {
            if (c.moveToFirst()) {
                do {
                    byte[] thumb = c.getBlob(c.getColumnIndex(ThumbRecord.COLUMN_THUMB));
                    String md5 = c.getString(c.getColumnIndex(ThumbRecord.COLUMN_MD5));
                    // Rows without an md5 or without a blob are skipped and keep what they hold.
                    if (!TextUtils.isEmpty(md5) && thumb != null) {
                        thumbMap.put(md5, thumb);
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        HashMap<String, String> pathMap = new HashMap<>();
        for (Map.Entry<String, byte[]> entry : thumbMap.entrySet()) {
            String thumbPath = FileUtils.createCacheImagePath();
            File file = new File(thumbPath);
            // Only rows whose file write succeeded get a path; a failed write leaves that row's
            // blob in place.
            if (BitmapUtil.writeBytesToFile(entry.getValue(), file)) {
                pathMap.put(entry.getKey(), thumbPath);
            }
        }
        thumbMap.clear();
        com.winom.olog.Log.error(TAG, "save all time=: " + (System.currentTimeMillis() - start));

        ContentValues values = new ContentValues();
        String whereClause = String.format(Locale.ENGLISH, "%s=? ", ThumbRecord.COLUMN_MD5);
        // The blob is replaced by an empty array, not null. The same ContentValues is reused, with
        // path overwritten on each pass.
        values.put(ThumbRecord.COLUMN_THUMB, new byte[0]);

        // One transaction covers all updates. If any update throws, nothing is committed and every
        // row keeps its blob, though the files already written stay on disk.
        db.beginTransaction();
        try {
            for (Map.Entry<String, String> entry : pathMap.entrySet()) {
                values.put(ThumbRecord.COLUMN_PATH, entry.getValue());
                String[] whereArgs = {entry.getKey()};
                if (!(db instanceof SQLiteDatabase)) {
                    db.update(ThumbRecord.TABLE_NAME, values, whereClause, whereArgs);
                } else {
                    NBSSQLiteInstrumentation.update(db, ThumbRecord.TABLE_NAME, values, whereClause, whereArgs);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        pathMap.clear();
        com.winom.olog.Log.error(TAG, "transfer end time=: " + (System.currentTimeMillis() - start));
    }

    /**
     * Creates the current schema, path column included, so a new database never runs the
     * migration.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        com.winom.olog.Log.info(TAG, "onCreate");
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + ThumbRecord.TABLE_NAME + " (" +
                    ThumbRecord.COLUMN_MD5 + " text PRIMARY KEY," +
                    ThumbRecord.COLUMN_THUMB + " blob," +
                    ThumbRecord.COLUMN_PATH + " text)");
        } else {
            NBSSQLiteInstrumentation.execSQL(db, "CREATE TABLE IF NOT EXISTS " + ThumbRecord.TABLE_NAME + " (" +
                    ThumbRecord.COLUMN_MD5 + " text PRIMARY KEY," +
                    ThumbRecord.COLUMN_THUMB + " blob," +
                    ThumbRecord.COLUMN_PATH + " text)");
        }
    }

    @Override
    public void onDowngrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        com.winom.olog.Log.info(TAG, "onUpgrade");
        // addColumn must come before saveThumbsToFiles, whose updates write the path column.
        if (oldVersion < 2) {
            addColumn(db, ThumbRecord.TABLE_NAME, ThumbRecord.COLUMN_PATH, " text");
            saveThumbsToFiles(db);
        }
    }
}
