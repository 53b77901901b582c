/*
 * Defines common.db at schema version 11. onCreate builds every table directly in its newest
 * shape, while onUpgrade moves an older file forward by running, in ascending order, each step
 * whose threshold is above the stored version, so one upgrade can cross several versions.
 * Table-creating steps reuse the onCreate statements with IF NOT EXISTS, and step 7 also deletes
 * files on disk.
 */
package app.data.local;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.soldelix.tonot.common.utils.FileUtils;
import com.winom.olog.Log;
import app.data.base.BaseDatabaseHelper;

import java.io.File;

public class CommonDatabaseHelper extends BaseDatabaseHelper {
    private static String TAG = "CommonDataBase";

    /**
     * Raising 11 needs a matching step in onUpgrade, since an existing file never passes through
     * onCreate again.
     */
    public CommonDatabaseHelper(Context context) {
        super(context, "common.db", null, 11);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.info(TAG, "onCreate");
        sqLiteDatabase.execSQL("CREATE TABLE if not exists sysconfig (key integer PRIMARY KEY,value text)");

        sqLiteDatabase.execSQL("CREATE TABLE if not exists cameraconfig (key integer PRIMARY KEY,value text)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS accounts (uid text PRIMARY KEY,nickname text,type integer,token text,logtoken text,avatarurl text,ontrial integer,roles text)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS resource (id text PRIMARY KEY,name text,version integer,path text,pid text,md5 text)");
        // The composite UNIQUE lets these album tables hold several rows per id, one per version.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS t_album_background (id text,name text,version integer,sdk_version integer,path text,un_path text,type text,md5 text,UNIQUE (id , version))");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS t_album_layout (id text,name text,version integer,sdk_version integer,photo_count integer,path text,un_path text,type text,md5 text,cover_path text,tag text,sub_tag text,sub_tag_id text,tag_id text,school_ids text,album_type integer,UNIQUE (id , version))");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS t_own_gallery (path text PRIMARY KEY,takenTime integer,takenFrom integer,motionSpeed real DEFAULT 0,takenUser text)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS t_word_bank (tag_id text ,script_id text PRIMARY KEY ,script text ,tag_name text ) ");
        // With no primary key, the five-column UNIQUE is what blocks a duplicate record of one
        // script for the same class_id, order_id, child_id and word_from.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS t_word_record (class_id text,order_id text,child_id text,script_id text,word_from integer,state integer,UNIQUE (class_id , order_id , child_id , script_id , word_from))");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        super.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        Log.info(TAG, "onUpgrade");
        // A version 1 database receives all three accounts columns from steps 2 to 4.
        if (oldVersion < 2) {
            sqLiteDatabase.execSQL("ALTER TABLE accounts ADD COLUMN logtoken text");
        }
        if (oldVersion < 3) {
            sqLiteDatabase.execSQL("ALTER TABLE accounts ADD COLUMN roles text");
        }
        if (oldVersion < 4) {
            sqLiteDatabase.execSQL("ALTER TABLE accounts ADD COLUMN ontrial integer");
        }

        // Create-only steps repeat the onCreate statement, so a table that already exists is left
        // as it is.
        if (oldVersion < 5) {
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS resource (id text PRIMARY KEY,name text,version integer,path text,pid text,md5 text)");
        }

        if (oldVersion < 6) {
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS t_album_background (id text,name text,version integer,sdk_version integer,path text,un_path text,type text,md5 text,UNIQUE (id , version))");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS t_album_layout (id text,name text,version integer,sdk_version integer,photo_count integer,path text,un_path text,type text,md5 text,cover_path text,tag text,sub_tag text,sub_tag_id text,tag_id text,school_ids text,album_type integer,UNIQUE (id , version))");
        }

        // Adds seven columns to older layouts, then deletes the unpacked files of every stored
        // layout while keeping the rows.
        if (oldVersion < 7) {
            addColumn(sqLiteDatabase, "t_album_layout", "cover_path", " text");
            addColumn(sqLiteDatabase, "t_album_layout", "tag", " text");
            addColumn(sqLiteDatabase, "t_album_layout", "tag_id", " text");
            addColumn(sqLiteDatabase, "t_album_layout", "school_ids", " text");
            addColumn(sqLiteDatabase, "t_album_layout", "sub_tag", " text");
            addColumn(sqLiteDatabase, "t_album_layout", "sub_tag_id", " text");
            addColumn(sqLiteDatabase, "t_album_layout", "album_type", " integer");
            String[] columns = {"*", "rowid"};
            try (Cursor query = sqLiteDatabase.query("t_album_layout", columns, null, null, null, null, null)) {
                //删除已有模板的本地文件
                if (query.moveToFirst()) {
                    do {
                        AlbumLayoutInfo albumLayoutInfo = new AlbumLayoutInfo();
                        // A failure on one row is logged and the loop moves to the next, so one
                        // bad row does not abort the upgrade.
                        try {
                            albumLayoutInfo.convertFrom(query);
                            if (!TextUtils.isEmpty(albumLayoutInfo.getUnPath())) {
                                File file = new File(albumLayoutInfo.getUnPath());
                                if (file.exists()) {
                                    FileUtils.deleteFile(file);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.error(TAG, "" + e);
                        }
                    } while (query.moveToNext());
                }
            }
        }

        if (oldVersion < 8) {
            sqLiteDatabase.execSQL("CREATE TABLE if not exists cameraconfig (key integer PRIMARY KEY,value text)");
        }

        if (oldVersion < 9) {
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS t_own_gallery (path text PRIMARY KEY,takenTime integer,takenFrom integer,motionSpeed real DEFAULT 0,takenUser text)");
        }

        if (oldVersion < 10) {
            addColumn(sqLiteDatabase, "t_own_gallery", "motionSpeed", " real DEFAULT 0");
        }

        // These two tables are the ones WordBankDao joins; their definitions must stay identical
        // to those in onCreate.
        if (oldVersion < 11) {
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS t_word_bank (tag_id text ,script_id text PRIMARY KEY ,script text ,tag_name text ) ");
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS t_word_record (class_id text,order_id text,child_id text,script_id text,word_from integer,state integer,UNIQUE (class_id , order_id , child_id , script_id , word_from))");
        }
    }

}
