/*
 * Data access for the per-account t_cloud_feature table, keyed by SQLite's rowid and built on
 * BaseDao. It deletes a user's rows one at a time or, for many users, inside one transaction. It
 * loads a user's rows as FaceFeature objects and lists every distinct user id in the table. Each
 * method fetches the database from the helper it was built with.
 */
package app.fentevia;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.FaceFeature;

import app.data.base.BaseDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@NBSInstrumented
public class FenteViaDao extends BaseDao<Long, FenteVia> {

    public FenteViaDao(SQLiteOpenHelper helper) {
        super("t_cloud_feature", "rowid", helper);
    }

    @Override
    protected FenteVia newEntity() {
        return new FenteVia();
    }

    /**
     * 批量删除
     * @param uids 用户uid列表
     */
    public void deleteUsers(Collection<String> uids) {
        // 如果uids empty，直接返回
        if (uids == null || uids.isEmpty()) {return;}
        // Null or empty collections return before the database is opened.
        final SQLiteDatabase database = getDbHelper().getWritableDatabase();
        // 构造删除的语句
        final String where = String.format(Locale.ENGLISH, "%s = ?", "user_id");
        // bulk delete
        database.beginTransactionNonExclusive();
        // Every delete shares one transaction. endTransaction in finally commits only if
        // setTransactionSuccessful was reached, so an exception partway rolls back all deletes. A
        // repeated uid just deletes nothing the second time.
        try {
            for (String uid : uids) {
                final String[] whereArgs = new String[] {uid};
                final String tableName = getTableName();
                if (!(database instanceof SQLiteDatabase)) {
                    database.delete(tableName, where, whereArgs);
                } else {
                    NBSSQLiteInstrumentation.delete(database, tableName, where, whereArgs);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 查询特征
     * @param uid 用户uid
     * @return 特征向量
     */
    public List<FaceFeature> loadFeatures(String uid) {
        // Each row becomes a FaceFeature marked selected, with yaw and pitch carried in a new
        // FaceInfo. A user with no rows gets an empty list, not null.
        final String[] COLUMNS_FEATURE = new String[] {"feature", "face_quality", "yaw", "pitch"};
        final String where = String.format(Locale.ENGLISH, "%s = ?", "user_id");
        final String[] whereArgs = new String[]{uid};
        SQLiteDatabase database = getDbHelper().getReadableDatabase();
        final List<FaceFeature> list = new ArrayList<>();
        String tableName = getTableName();
        try (final Cursor cursor = !(database instanceof SQLiteDatabase) ? database.query(tableName, COLUMNS_FEATURE, where, whereArgs, null, null, null)
                : NBSSQLiteInstrumentation.query(database, tableName, COLUMNS_FEATURE, where, whereArgs, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    FaceFeature feature = new FaceFeature();
                    feature.setFeature(cursor.getBlob(cursor.getColumnIndex("feature")));
                    feature.setQuality(cursor.getFloat(cursor.getColumnIndex("face_quality")));
                    FaceInfo faceInfo = new FaceInfo();
                    faceInfo.yaw = cursor.getFloat(cursor.getColumnIndex("yaw"));
                    faceInfo.pitch = cursor.getFloat(cursor.getColumnIndex("pitch"));
                    feature.setFaceInfo(faceInfo);
                    feature.setSelected(true);
                    list.add(feature);
                } while (cursor.moveToNext());
            }
        }
        return list;
    }

    /**
     * 获取UID列表
     * @return 所有UID
     */
    public Set<String> listUserIds() {
        // Reads only user_id across the whole table. The HashSet drops duplicates, so a user with
        // several feature rows appears once.
        final String[] COLUMNS_UID = new String[] {"user_id"};
        SQLiteDatabase database = getDbHelper().getReadableDatabase();
        final Set<String> list = new HashSet<>();
        String tableName = getTableName();
        try (final Cursor cursor = !(database instanceof SQLiteDatabase) ? database.query(tableName, COLUMNS_UID, null, null, null, null, null)
                : NBSSQLiteInstrumentation.query(database, tableName, COLUMNS_UID, null, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(cursor.getColumnIndex("user_id")));
                } while (cursor.moveToNext());
            }
        }
        return list;
    }

    /**
     * 删除用户UID
     * @param uid 用户UID
     */
    public void deleteByUserId(final String uid) {
        // A null or empty uid returns without touching the table. Unlike deleteUsers, this delete
        // runs without an explicit transaction.
        if (TextUtils.isEmpty(uid)) {return;}
        // 构造删除的语句
        final String where = String.format(Locale.ENGLISH, "%s = ?", "user_id");
        final String[] whereArgs = new String[] {uid};
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        String tableName = getTableName();
        if(!(db instanceof SQLiteDatabase)) {
            db.delete(tableName, where, whereArgs);
        } else {
            NBSSQLiteInstrumentation.delete(db, tableName, where, whereArgs);
        }
    }
}
