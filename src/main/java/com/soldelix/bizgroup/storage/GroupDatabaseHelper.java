/*
 * Opens the SQLite database that holds photos, face-to-group links, key/value settings and
 * rejected photo paths. It creates all four tables when the database is first created and leaves
 * upgrades to the base helper, adding a log line. Every CREATE uses IF NOT EXISTS, so onCreate
 * does not fail if some of the tables already exist.
 */
package com.soldelix.bizgroup.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.data.base.BaseDatabaseHelper;

@NBSInstrumented
public class GroupDatabaseHelper extends BaseDatabaseHelper {
    private static String TAG = "GroupDataBase";

    public GroupDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        com.winom.olog.Log.info(TAG, "onCreate");
        db.execSQL("CREATE TABLE IF NOT EXISTS t_photo (md5 text PRIMARY KEY,path text,scale_md5 text,width integer,height integer,crop_width integer,crop_height integer,time integer,state integer DEFAULT 0,face_count integer,url text,url_time integer,size integer,type integer,duration integer,origin_url text,create_time integer DEFAULT 0,quality integer DEFAULT 0)");
        // The UNIQUE constraint on md5, group_id and face_index lets one photo hold several faces
        // and lets one face sit in several groups. It rejects a second row with the same triple.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_group_relation (id INTEGER PRIMARY KEY AUTOINCREMENT, md5 text,group_id integer,face_info blob,face_index integer DEFAULT 0,is_publish integer DEFAULT 0,st_group_id integer,face_quality real DEFAULT 0,cover_score real DEFAULT 0,face_area real DEFAULT 0,class_group_id integer,retain integer DEFAULT 0,create_time integer DEFAULT 0,face_attribute blob,feature blob,yaw real DEFAULT 0,pitch real DEFAULT 0,auto_filled integer DEFAULT 0,happy_score real DEFAULT 0,class_is_publish integer DEFAULT 0,UNIQUE (md5,group_id,face_index))");
        db.execSQL("CREATE TABLE if not exists t_config (key integer PRIMARY KEY, value text)");
        // Declared without rowid, so the path primary key itself is the storage key.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_invalid_photo (path text PRIMARY KEY) without rowid");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base helper runs first, so its upgrade work is done before the log line.
        super.onUpgrade(db, oldVersion, newVersion);
        com.winom.olog.Log.info(TAG, "onUpgrade");
    }
}
