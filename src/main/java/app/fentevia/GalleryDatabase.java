/*
 * Opens a SQLite database named gallery.db at schema version 18, either in the context's default
 * location or in one user's directory, and migrates older copies forward. onCreate runs the parent
 * helper first and then creates t_group. onUpgrade runs every block whose threshold is above the
 * stored version, in ascending order, so a version 8 database passes through the 9, 10, 11, 13,
 * 14, 15, 16, 17 and 18 steps in one call. Later steps rely on tables, columns and rows that
 * earlier ones produce; for example, step 10 cleans up the group -2 relation rows that step 9
 * inserts. Most statements go through the nested DaoUtil, which forwards each call to an
 * instrumentation helper.
 */
package app.fentevia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.soldelix.bizgroup.share.GroupFiles;
import com.soldelix.bizgroup.storage.GroupDatabaseHelper;
import com.soldelix.bizgroup.storage.OldFaceFeatureInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CursorUtils;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.sensetime.faceapi.parcel.ParcelUtils;
import com.sensetime.faceapi.model.FaceInfo;
import com.winom.olog.Log;
import app.config2.DbPathContext;
import app.data.base.BaseDatabaseHelper;
import app.events.GroupUtils;
import app.util.AppProperties;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

@NBSInstrumented
public class GalleryDatabase extends GroupDatabaseHelper {
    private static String LOG_TAG = "TeacherGroupDataBase";

    /**
     * Version 18 has to match the highest step in onUpgrade; raising it without adding a matching
     * oldVersion block leaves the new schema unapplied on existing installs.
     */
    public GalleryDatabase(Context context) {
        super(context, "gallery.db", null, 18);
    }

    public GalleryDatabase(Context context, String uid) {
        // Wrapping the context in DbPathContext with the user's directory gives each uid its own
        // gallery.db file.
        super(new DbPathContext(context, IoUtils.getUserDir(context, uid)), "gallery.db", null, 18);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The context and uid are read here only for the log line; the file location was already
        // fixed by the constructor.
        Context context = AppProperties.getInstance().getContext();
        String uid = DataCenter.getInstance().getCurrentUid();
        Log.info(LOG_TAG, "onCreate: " + uid + " dir: " + IoUtils.getUserDir(context, uid));
        // The parent helper creates its tables before t_group is created. t_group already includes
        // cover_score, state, type and create_time, which older databases only gain through later
        // upgrade steps.
        super.onCreate(db);
        // 班级组
        DaoUtil.execSQL(db, "CREATE TABLE IF not exists t_group (" +
                "group_id integer PRIMARY KEY, user_id text, class_id text, school_id text,"
                + " cover_path text, publish_time integer, cover_score real DEFAULT 0, state integer DEFAULT 0, type integer DEFAULT 0, create_time integer DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The parent helper's upgrade runs before any of the version blocks below.
        super.onUpgrade(db, oldVersion, newVersion);
        Log.info(LOG_TAG, "onUpgrade");

        // 增加分组cover_md5字段
        if (oldVersion < 2) {
            DaoUtil.execSQL(db, "ALTER TABLE t_group ADD COLUMN cover_md5 text");
            // 通用配置
            DaoUtil.execSQL(db, "CREATE TABLE if not exists t_config (key integer PRIMARY KEY, value text)");
        }
        if (oldVersion < 3) {
            // Copying group_id into the new column gives every existing relation row its current
            // group as its st_group_id.
            DaoUtil.execSQL(db, "ALTER TABLE t_group_relation ADD COLUMN st_group_id integer");
            // update原始stGroup id
            DaoUtil.execSQL(db, "UPDATE t_group_relation SET st_group_id = group_id");
        }
        if (oldVersion < 4) {
            DaoUtil.execSQL(db, "ALTER TABLE t_group_relation ADD COLUMN feature_score real");
            DaoUtil.execSQL(db, "ALTER TABLE t_group_relation ADD COLUMN cover_score real");
            // Step 4 reads every relation row and parses face_info as parcel bytes. Rows that fail
            // to parse are skipped and keep NULL in both new columns. cover_score falls back to 0
            // when the parsed info has no attribute part.
            Cursor c = DaoUtil.query(db, "t_group_relation", new String[]{"face_info", "id"}, null, null, null, null, null);
            try {
                if (c.moveToFirst()) {
                    do {
                        byte[] value = c.getBlob(c.getColumnIndex("face_info"));
                        OldFaceFeatureInfo faceInfo = ParcelUtils.parseParcelable(value, OldFaceFeatureInfo.CREATOR);
                        if (faceInfo != null) {
                            ContentValues cv = new ContentValues();
                            cv.put("feature_score", faceInfo.getFeatureScore());
                            cv.put("cover_score", faceInfo.getAttrInfo() == null ? 0f : faceInfo.getAttrInfo().cover);
                            DaoUtil.update(db, "t_group_relation", cv, "id=?", new String[]{String.valueOf(c.getInt(c.getColumnIndex("id")))});
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) c.close();
            }
        }

        if (oldVersion < 5) {
            DaoUtil.execSQL(db, "ALTER TABLE t_group ADD COLUMN state integer DEFAULT 0");
        }
        if (oldVersion < 6) {
            // Because path is the primary key of this rowid-less table, it holds at most one row
            // per path.
            DaoUtil.execSQL(db, "CREATE TABLE IF NOT EXISTS t_invalid_photo (path text PRIMARY KEY) without rowid");
        }
        if (oldVersion < 7) {
            // ADD COLUMN without a default leaves existing rows NULL, so type and duration are set
            // to 0 explicitly for rows that already exist.
            DaoUtil.execSQL(db, "ALTER TABLE t_photo ADD COLUMN type integer");
            DaoUtil.execSQL(db, "UPDATE t_photo SET type = 0");
            DaoUtil.execSQL(db, "ALTER TABLE t_photo ADD COLUMN duration integer");
            DaoUtil.execSQL(db, "UPDATE t_photo SET duration = 0");
        }
        if (oldVersion < 8) {
            DaoUtil.execSQL(db, "ALTER TABLE t_photo ADD COLUMN origin_url text");
        }
        if (oldVersion < 9) {
            // 修改聚类数据结构
            DaoUtil.execSQL(db, "ALTER TABLE t_group_relation RENAME TO t_old_relation");
            // The rebuilt table copies only the old columns listed in the INSERT below and keeps
            // their ids; every other column takes its declared default. The UNIQUE (md5, group_id,
            // face_index) constraint is what makes the ignore-on-conflict insert later in this
            // step skip repeats.
            DaoUtil.execSQL(db, "CREATE TABLE IF NOT EXISTS t_group_relation (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, md5 text," +
                    "group_id integer," +
                    "face_info blob," +
                    "face_index integer DEFAULT 0," +
                    "is_publish integer DEFAULT 0," +
                    "st_group_id integer," +
                    "face_quality real DEFAULT 0," +
                    "cover_score real DEFAULT 0," +
                    "face_area real DEFAULT 0," +
                    "class_group_id integer," +
                    "retain integer DEFAULT 0," +
                    "create_time integer DEFAULT 0," +
                    "face_attribute blob," +
                    "feature blob," +
                    "yaw real DEFAULT 0," +
                    "pitch real DEFAULT 0," +
                    "auto_filled integer DEFAULT 0," +
                    "happy_score real DEFAULT 0," +
                    "class_is_publish integer DEFAULT 0," +
                    "UNIQUE (md5,group_id,face_index))");
            // 数据移入新表
            DaoUtil.execSQL(db, "INSERT INTO t_group_relation(id, md5, group_id, face_info, face_index, is_publish, st_group_id, cover_score) " +
                    " SELECT id, md5, group_id, face_info, face_index, is_publish, st_group_id, cover_score FROM t_old_relation");
            DaoUtil.execSQL(db, "DROP TABLE t_old_relation");
            // Sorting by md5 places each photo's faces next to each other, so the cached
            // currentPhotoInfo is fetched once per distinct md5 rather than once per row. If the
            // lookup returns null, the next row queries again and its area comes out as 0.
            Cursor c = DaoUtil.query(db, "t_group_relation", new String[]{"face_info", "id", "md5"}, null, null, null, null, "md5");
            PhotoInfo currentPhotoInfo = null;
            try {
                if (c.moveToFirst()) {
                    do {
                        byte[] value = c.getBlob(c.getColumnIndex("face_info"));
                        String md5 = c.getString(c.getColumnIndex("md5"));
                        OldFaceFeatureInfo faceInfo = ParcelUtils.parseParcelable(value, OldFaceFeatureInfo.CREATOR);
                        int id = c.getInt(c.getColumnIndex("id"));
                        ContentValues cv = new ContentValues();
                        if (faceInfo != null) {
                            if (currentPhotoInfo == null || !Objects.equals(md5, currentPhotoInfo.getMd5())) {
                                currentPhotoInfo = queryPhotoInfo(md5, db);
                            }
                            // Example: a 100x200 face rect on a 1000x2000 crop stores 20000 /
                            // 2000000 * 100 = 1.0, the face's share of the crop as a percentage.
                            double faceArea = calculateFaceArea(faceInfo.getFaceInfo(), currentPhotoInfo);
                            cv.put("face_area", faceArea);
                            Gson gson = GsonUtils.getGson();
                            // Both branches serialise faceInfo with the shared Gson and produce
                            // the same JSON. getBytes uses the platform default charset, which is
                            // UTF-8 on Android, so face_info changes from parcel bytes to JSON
                            // text bytes.
                            String json = !(gson instanceof Gson) ? gson.toJson(faceInfo)
                                    : NBSGsonInstrumentation.toJson(gson, faceInfo);
                            cv.put("face_info", json.getBytes());
                            // quality is scaled from a 0–100 range down to 0–1; for example, 85 is
                            // stored as 0.85.
                            cv.put("face_quality", faceInfo.getAttrInfo() == null ? 0f : 1.0f * faceInfo.getAttrInfo().quality / 100f);
                        } else {
                            // Rows whose face_info fails to parse only get face_quality 0; their
                            // face_info bytes and face_area stay as they were.
                            cv.put("face_quality", 0);
                        }
                        DaoUtil.update(db, "t_group_relation", cv, "id=?", new String[]{String.valueOf(id)});
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) c.close();
            }

            DaoUtil.execSQL(db, "ALTER TABLE t_group ADD COLUMN type integer DEFAULT 0");
            // 移除时长为0或超过2分钟的视频，其余无人脸照片加入离散点
            Cursor deleteCursor = DaoUtil.query(db, "t_photo", new String[]{"md5", "duration", "type", "path"}
                    , String.format(Locale.ENGLISH, "%s=0", "face_count"), null, null, null, null);
            try {
                if (deleteCursor.moveToFirst()) {
                    do {
                        String md5 = deleteCursor.getString(deleteCursor.getColumnIndex("md5"));
                        // A type of 1 marks a video; any other type goes directly to the group -2
                        // insert.
                        boolean isVideo = deleteCursor.getInt(deleteCursor.getColumnIndex("type")) == 1;
                        if (isVideo) {
                            long duration = deleteCursor.getLong(deleteCursor.getColumnIndex("duration"));
                            // The 2 * 60 * 1000 bound is 120000. A duration of 0 or 150000 removes
                            // the photo row and records its path. A duration of 90000 falls
                            // through and gets a group -2 relation like a photo.
                            if (duration == 0 || duration > 2 * 60 * 1000) {
                                // 非0小于2分钟，不需要处理
                                // 大于2分钟，删除
                                DaoUtil.delete(db, "t_photo", String.format(Locale.ENGLISH, "%s=?", "md5"), new String[]{md5});
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("path", deleteCursor.getString(deleteCursor.getColumnIndex("path")));
                                DaoUtil.insert(db, "t_invalid_photo", null, contentValues);
                                // In a do-while, continue jumps to the moveToNext condition, so
                                // the loop still advances to the next row.
                                continue;
                            }
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("md5", md5);
                        // group_id and st_group_id are both set to -2, and face_index 0 fills the
                        // third column of the unique key.
                        cv.put("group_id", -2);
                        cv.put("st_group_id", -2);
                        cv.put("face_index", 0);
                        // ignore防止重复插入
                        DaoUtil.insertWithOnConflict(db, "t_group_relation", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                    } while (deleteCursor.moveToNext());
                }
            } finally {
                if (deleteCursor != null) {
                    deleteCursor.close();
                }
            }
        }
        if (oldVersion < 10) {
            // md5为空的照片路径记入无效照片表，并删除这些照片
            Cursor deleteCursor = DaoUtil.query(db, "t_photo", new String[]{"path"}
                    , String.format(Locale.ENGLISH, "%s IS NULL", "md5"), null, null, null, null);
            try {
                if (deleteCursor.moveToFirst()) {
                    do {
                        if (deleteCursor.isNull(deleteCursor.getColumnIndex("path"))) {
                            // Rows with a NULL path are skipped; continue still reaches
                            // moveToNext.
                            continue;
                        }
                        String path = deleteCursor.getString(deleteCursor.getColumnIndex("path"));
                        ContentValues cv = new ContentValues();
                        cv.put("path", path);
                        DaoUtil.insert(db, "t_invalid_photo", null, cv);
                    } while (deleteCursor.moveToNext());
                }
            } finally {
                if (deleteCursor != null) {
                    deleteCursor.close();
                }
            }

            DaoUtil.execSQL(db, String.format(Locale.ENGLISH, "DELETE FROM %s WHERE %s IS NULL",
                    "t_photo", "md5"));
            // A group -2 relation is kept only if its md5 still belongs to a photo with a non-null
            // md5 and face_count 0. Relations with a NULL md5, or whose photo was deleted or now
            // has faces, are removed.
            DaoUtil.execSQL(db, String.format(Locale.ENGLISH, "DELETE FROM %s WHERE %s = %s AND " +
                            "(%s IS NULL OR %s NOT IN (SELECT DISTINCT(%s) FROM %s WHERE %s NOT NULL AND %s = 0))",
                    "t_group_relation", "group_id", -2,
                    "md5", "md5", "md5", "t_photo", "md5", "face_count"));
            // 是否存在group_id为-2的关系，如果存在，插入至group表
            Cursor c1 = DaoUtil.query(db, "t_group_relation", new String[]{"id"},
                    String.format(Locale.ENGLISH, "%s=?", "group_id"),
                    new String[]{String.valueOf(-2)}, null, null, "1");
            try {
                // The string "1" is passed in the orderBy position, so the query returns every
                // group -2 row; only whether a first row exists is checked. If one does, a t_group
                // row with group_id -2 is added, and CONFLICT_IGNORE leaves an existing row with
                // that primary key untouched.
                if (c1.moveToFirst() && !c1.isNull(c1.getColumnIndex("id"))) {
                    ContentValues value = new ContentValues();
                    value.put("group_id", -2);
                    DaoUtil.insertWithOnConflict(db, "t_group", null, value, SQLiteDatabase.CONFLICT_IGNORE);
                }
            } finally {
                if (c1 != null) {
                    c1.close();
                }
            }
        }

        if (oldVersion < 11) {
            // 将分组的封面挪到gid目录
            updateGroupCovers(db);
        }

        if (oldVersion < 13) {
            // 清除分组绑定的user_id、class_id、school_id
            ContentValues cv = new ContentValues();
            cv.put("user_id", (String) null);
            cv.put("class_id", (String) null);
            cv.put("school_id", (String) null);
            // The string argument "3" is converted by the integer affinity of group_id, so the
            // comparison is numeric: groups -2, 0, 1 and 2 lose their bindings, while 3 and above
            // keep them.
            DaoUtil.update(db, "t_group", cv, String.format(Locale.ENGLISH, "%s < ?", "group_id"), new String[]{String.valueOf(3)});
        }

        if (oldVersion < 14) {
            BaseDatabaseHelper.addColumn(db, "t_group_relation", "auto_filled", " integer DEFAULT 0");
            // The column is added before the cleanup runs, and the cleanup only touches rows at or
            // after a fixed create_time cutoff.
            clearNoFaceData(db);
        }
        if (oldVersion < 15) {
            // Step 15 repeats the same cleanup filters with a later cutoff, so rows created
            // between the two cutoffs are now covered as well.
            clearNoFaceDataAgain(db);
        }

        if (oldVersion < 16) {
            BaseDatabaseHelper.addColumn(db, "t_group_relation", "happy_score", " real DEFAULT 0");
        }

        if (oldVersion < 17) {
            BaseDatabaseHelper.addColumn(db, "t_group_relation", "class_is_publish", " integer DEFAULT 0");
        }

        if (oldVersion < 18) {
            removeInvalidPhotos(db);
        }

    }

    /**
     * Collects before deleting: path and md5 must be read while the time-less photo rows still
     * exist. The rows are then removed in one statement, and their relations are removed by md5
     * afterwards.
     */
    private void removeInvalidPhotos(SQLiteDatabase db) {
        // 删除time为空的照片及其关系数据
        // 1、记录要删除的数据的物理信息、md5信息
        HashSet<String> md5List = new HashSet<>();
        Cursor deleteCursor = DaoUtil.query(db, "t_photo", new String[]{"path", "md5"}
                , String.format(Locale.ENGLISH, "%s IS NULL", "time"), null, null, null, null);
        try {
            if (deleteCursor.moveToFirst()) {
                do {
                    if (!deleteCursor.isNull(deleteCursor.getColumnIndex("path"))) {
                        String path = deleteCursor.getString(deleteCursor.getColumnIndex("path"));
                        // 将对应的invalid数据删除
                        DaoUtil.delete(db,"t_invalid_photo",String.format(Locale.ENGLISH, "%s = ? ", "path"),new String[]{path});
                        Log.infoFormat(LOG_TAG, "delete invalid photo path = ", path);
                    }

                    String md5 = deleteCursor.getString(deleteCursor.getColumnIndex("md5"));
                    // A NULL or empty md5 is not collected, so its relations are not touched. The
                    // HashSet collapses repeated md5 values into a single delete.
                    if (!TextUtils.isEmpty(md5)) {
                        md5List.add(md5);
                    }
                } while (deleteCursor.moveToNext());
            }
        } finally {
            if (deleteCursor != null) {
                deleteCursor.close();
            }
        }
        // 2、从photo表中将这批数据删除
        DaoUtil.execSQL(db, String.format(Locale.ENGLISH, "DELETE FROM %s WHERE %s IS NULL",
                "t_photo", "time"));

        // 3、从relation表中将这批md5对应的relation删除
        for (String md5 : md5List) {
            Log.infoFormat(LOG_TAG, "delete relation md5 = ", md5);
            // Removes every relation row for the md5 in all groups, not only group -2.
            DaoUtil.delete(db,"t_group_relation",String.format(Locale.ENGLISH, "%s = ?", "md5"),new String[]{md5});
        }
    }

    /**
     * Deletes group -2 relations that have no face_info and is_publish 0, plus photos with state
     * 0, no faces and no scale_md5. Both deletes are limited to rows whose create_time is at or
     * after the fixed cutoff.
     */
    private void clearNoFaceData(SQLiteDatabase db) {
        Log.warn(LOG_TAG, "Clearing no face data.");
        // 删除分类里没有人脸的照片
        DaoUtil.execSQL(db, "DELETE FROM t_group_relation WHERE group_id = -2 AND st_group_id = -2 AND face_info IS NULL AND is_publish = 0  AND create_time >= 1604160000000");
        // 清除t_photo表无用数据
        DaoUtil.execSQL(db, "DELETE FROM t_photo WHERE state = 0 AND face_count <= 0 AND scale_md5 IS NULL AND create_time >= 1604160000000");
    }

    /**
     * Uses the same two filters as clearNoFaceData; only the create_time cutoff differs.
     */
    private void clearNoFaceDataAgain(SQLiteDatabase db) {
        Log.warn(LOG_TAG, "Clearing no face data, again.");
        // 删除分类里没有人脸的照片
        DaoUtil.execSQL(db, "DELETE FROM t_group_relation WHERE group_id = -2 AND st_group_id = -2 AND face_info IS NULL AND is_publish = 0  AND create_time >= 1609344000000");
        // 清除t_photo表无用数据
        DaoUtil.execSQL(db, "DELETE FROM t_photo WHERE state = 0 AND face_count <= 0 AND scale_md5 IS NULL AND create_time >= 1609344000000");
    }

    /**
     * Returns the crop size of the first t_photo row matching md5, or null when none matches. The
     * finally block closes the cursor on the return path too.
     */
    private PhotoInfo queryPhotoInfo(String md5, SQLiteDatabase db) {
        Cursor c = DaoUtil.query(db, "t_photo", new String[]{"md5", "crop_width", "crop_height"}, String.format(Locale.ENGLISH, "%s=?", "md5"), new String[]{md5}, null, null, null);
        try {
            if (c.moveToFirst()) {
                PhotoInfo info = new PhotoInfo();
                info.setMd5(c.getString(c.getColumnIndex("md5")));
                info.setCropWidth(c.getInt(c.getColumnIndex("crop_width")));
                info.setCropHeight(c.getInt(c.getColumnIndex("crop_height")));
                return info;
            }
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    private double calculateFaceArea(FaceInfo faceInfo, PhotoInfo photoInfo) {
        // Any missing input yields an area of 0 instead of an exception.
        if (faceInfo == null || faceInfo.faceRect == null || photoInfo == null) {
            return 0;
        }
        Rect faceRect = faceInfo.faceRect;
        NumberFormat numberFormat = NumberFormat.getInstance();
        // 设置精确到小数点后2位
        numberFormat.setMaximumFractionDigits(2);

        // width times height is computed in int and cast to float before dividing, so the quotient
        // is a float percentage. A zero crop size gives Infinity or NaN rather than throwing,
        // because the division is done in float.
        return ((float) (faceRect.width() * faceRect.height()) / (photoInfo.getCropWidth() * photoInfo.getCropHeight()) * 100f);
    }

    // 升级获取封面的score
    private void updateGroupCovers(SQLiteDatabase db) {
        // Class groups are patched before t_group gains cover_score and before create_time and
        // quality are added.
        patchClassGroups(db);
        DaoUtil.execSQL(db, "ALTER TABLE t_group ADD COLUMN cover_score real DEFAULT 0");
        // Only groups whose cover_md5 is not NULL are visited; each one's cover file is moved to
        // the path GroupFiles builds from the group id and md5.
        Cursor c = DaoUtil.query(db, "t_group",
                new String[]{"group_id", "cover_md5", "cover_path"},
                String.format(Locale.ENGLISH, "%s NOTNULL", "cover_md5"), null, null, null, null);
        try {
            if (c.moveToFirst()) {
                do {
                    int gid = c.getInt(c.getColumnIndex("group_id"));
                    String md5 = c.getString(c.getColumnIndex("cover_md5"));
                    String oldCoverPath = c.getString(c.getColumnIndex("cover_path"));
                    String coverPath = GroupFiles.getCoverPath(gid, md5);
                    // 挪到gid目录
                    IoUtils.rename(oldCoverPath, coverPath);
                    // MAX without GROUP BY always returns exactly one row, even when no relation
                    // matches, so the group's cover_path is rewritten whichever way the score
                    // lookup turns out. The score is the highest cover_score among that photo's
                    // faces in that group.
                    Cursor cc = DaoUtil.query(db, "t_group_relation", new String[]{String.format(Locale.ENGLISH, "MAX(%s) AS CTN", "cover_score")},
                            String.format(Locale.ENGLISH, "%s = ? AND %s = ?", "md5", "group_id"), new String[]{md5, String.valueOf(gid)}, null, null, null);
                    try {
                        if (cc.moveToFirst()) {
                            float score = cc.getFloat(cc.getColumnIndex("CTN"));
                            ContentValues cv = new ContentValues();
                            cv.put("cover_score", score);
                            cv.put("cover_path", coverPath);
                            DaoUtil.update(db, "t_group", cv, String.format(Locale.ENGLISH, "%s=?", "group_id"), new String[]{String.valueOf(gid)});
                        }
                    } finally {
                        if (cc != null) cc.close();
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) c.close();
        }
        // 增加创建时间
        DaoUtil.execSQL(db, "ALTER TABLE t_group ADD COLUMN create_time integer DEFAULT 0");
        // create_time is added to the relation table and t_photo at this step, before the step 14
        // and 15 cleanups filter on it.
        DaoUtil.execSQL(db, "ALTER TABLE t_group_relation ADD COLUMN create_time integer DEFAULT 0");
        DaoUtil.execSQL(db, "ALTER TABLE t_photo ADD COLUMN create_time integer DEFAULT 0");
        // 没有质量指标的全部改为有
        DaoUtil.execSQL(db, "ALTER TABLE t_photo ADD COLUMN quality integer DEFAULT 0");
        // Every photo that exists at upgrade time gets quality 1, while rows inserted later take
        // the column default of 0.
        DaoUtil.execSQL(db, "UPDATE t_photo SET quality = 1");
        // 拆分数据
        splitOldFaceInfo(db);
    }

    // 拆分人脸特征信息
    private void splitOldFaceInfo(SQLiteDatabase db) {
        // These columns are added outside the transaction below, so they remain even if the data
        // split fails.
        DaoUtil.execSQL(db, "ALTER TABLE t_group_relation ADD COLUMN face_attribute blob");
        DaoUtil.execSQL(db, "ALTER TABLE t_group_relation ADD COLUMN feature blob");
        DaoUtil.execSQL(db, "ALTER TABLE t_group_relation ADD COLUMN yaw real DEFAULT 0");
        DaoUtil.execSQL(db, "ALTER TABLE t_group_relation ADD COLUMN pitch real DEFAULT 0");
        String[] columns = new String[]{"id", "face_info"};
        // All per-row updates share one transaction; this is faster than committing each row
        // separately and lets a failure discard the whole split.
        db.beginTransaction();
        try {
            try (Cursor c = DaoUtil.query(db, "t_group_relation", columns, "face_info NOTNULL"
                    , null, null, null, null)) {
                if (c.moveToFirst()) {
                    do {
                        long id = c.getLong(c.getColumnIndex("id"));
                        byte[] faceInfoBlob = c.getBlob(c.getColumnIndex("face_info"));
                        // Blobs that convertFromBlob cannot turn into an object leave the row
                        // unchanged; continue still advances the cursor.
                        OldFaceFeatureInfo faceFeatureInfo = OldFaceFeatureInfo.convertFromBlob(faceInfoBlob);
                        if (faceFeatureInfo == null) {
                            continue;
                        }
                        ContentValues contentValues = new ContentValues();
                        float yaw = 0, pitch = 0;
                        FaceInfo faceInfo = faceFeatureInfo.getFaceInfo();
                        if (faceInfo != null) {
                            yaw = faceInfo.yaw;
                            pitch = faceInfo.pitch;
                        }
                        // face_info is rewritten to hold only the FaceInfo JSON, with attributes
                        // and the feature vector moved to their own columns. yaw and pitch stay 0
                        // when FaceInfo is absent.
                        contentValues.put("face_info", CursorUtils.toJsonBytes(faceInfo));
                        contentValues.put("face_attribute", CursorUtils.toJsonBytes(faceFeatureInfo.getAttrInfo()));
                        contentValues.put("feature", faceFeatureInfo.getFeature());
                        contentValues.put("yaw", yaw);
                        contentValues.put("pitch", pitch);
                        DaoUtil.update(db, "t_group_relation", contentValues, "id = ?", new String[]{String.valueOf(id)});
                    } while (c.moveToNext());
                }
                // The transaction is marked successful only after the loop finishes without
                // throwing.
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so onUpgrade continues; the transaction
            // ends unmarked and the row updates made here are not committed.
            Log.exception(LOG_TAG, "splitOldFaceInfo error", e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * 人脸数大于4的照片，按分组统计数不少于5的，补充到班级组
     *
     * @param db 数据库
     */
    private void patchClassGroups(SQLiteDatabase db) {
        // Scans photos with more than four faces and counts each photo's relations through
        // relationSql. Photos reaching a total of 5 are handed to GroupUtils.syncClassGroups
        // together.
        long now = System.currentTimeMillis();
        String sql = String.format(Locale.ENGLISH, "SELECT %s, %s FROM %s WHERE %s>4"
                , "md5", "type", "t_photo", "face_count");
        // Returns one row per group_id for the given md5, with CTN as the number of relation rows
        // in that group.
        String relationSql = String.format(Locale.ENGLISH, "SELECT COUNT(1) AS CTN, %s FROM %s WHERE %s = ?"
                + " GROUP BY %s", "group_id", "t_group_relation",
                "md5", "group_id");
        List<GroupUtils.MediumInfo> classIds = new ArrayList<>();
        try (Cursor c = DaoUtil.rawQuery(sql, null, db)) {
            if (c.moveToFirst()) {
                do {
                    String md5 = c.getString(c.getColumnIndex("md5"));
                    int photoNum = 0;
                    // group_id为0时累加数量，其它分组各计1
                    try (Cursor relationCursor = DaoUtil.rawQuery(relationSql, new String[]{md5}, db)) {
                        if (relationCursor.moveToFirst()) {
                            do {
                                int group = relationCursor.getInt(relationCursor.getColumnIndex("group_id"));
                                int count = relationCursor.getInt(relationCursor.getColumnIndex("CTN"));
                                // Example: counts of 3 in group 0, 2 in group 7 and 1 in group 9
                                // give 3 + 1 + 1 = 5. This meets the threshold, because only group
                                // 0 counts each face.
                                if (group == 0) {
                                    photoNum += count;
                                } else {
                                    photoNum += 1;
                                }
                            } while (relationCursor.moveToNext());
                        }
                    }
                    if (photoNum >= 5) {
                        GroupUtils.MediumInfo mediumInfo = new GroupUtils.MediumInfo();
                        mediumInfo.md5 = md5;
                        mediumInfo.mediaType = c.getInt(c.getColumnIndex("type"));
                        // storageType is filled with the computed total, not with a storage kind.
                        mediumInfo.storageType = photoNum;
                        classIds.add(mediumInfo);
                    }
                } while (c.moveToNext());
            }
        }
        // With nothing to patch, syncClassGroups is never called; only the elapsed time is logged.
        if (classIds.isEmpty()) {
            Log.info(LOG_TAG, "patch photo to class group but no photo, cost: " + (System.currentTimeMillis() - now));
            return;
        }
        GroupUtils.syncClassGroups(classIds, db, false);
        Log.info(LOG_TAG, "check class group finish, photoSize: " + classIds.size() + " cost: " + (System.currentTimeMillis() - now));
    }

    // 经NBS插桩的数据库调用，数据库为null时走原始调用
    private static final class DaoUtil {
        /**
         * Each helper forwards to the instrumentation wrapper when db is an SQLiteDatabase
         * instance. The update, delete and insert helpers return nothing, so callers never see row
         * counts or new row ids.
         */
        static void execSQL(SQLiteDatabase db, String sql) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(sql);
            } else {
                NBSSQLiteInstrumentation.execSQL(db, sql);
            }
        }

        /**
         * The returned cursor belongs to the caller, who must close it; every caller here does so
         * in finally or try-with-resources.
         */
        static Cursor query(SQLiteDatabase db, String table, String[] columns, String selection,
                            String[] selectionArgs, String groupBy, String having, String orderBy) {
            if (!(db instanceof SQLiteDatabase)) {
                return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
            }
            return NBSSQLiteInstrumentation.query(db, table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }

        static Cursor rawQuery(String sql, String[] selectionArgs, SQLiteDatabase db) {
            if (!(db instanceof SQLiteDatabase)) {
                return db.rawQuery(sql, selectionArgs);
            }
            return NBSSQLiteInstrumentation.rawQuery(db, sql, selectionArgs);
        }

        static void update(SQLiteDatabase db, String table, ContentValues values, String whereClause,
                           String[] whereArgs) {
            if (!(db instanceof SQLiteDatabase)) {
                db.update(table, values, whereClause, whereArgs);
            } else {
                NBSSQLiteInstrumentation.update(db, table, values, whereClause, whereArgs);
            }
        }

        static void delete(SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
            if (!(db instanceof SQLiteDatabase)) {
                db.delete(table, whereClause, whereArgs);
            } else {
                NBSSQLiteInstrumentation.delete(db, table, whereClause, whereArgs);
            }
        }

        static void insert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) {
            if (!(db instanceof SQLiteDatabase)) {
                db.insert(table, nullColumnHack, values);
            } else {
                NBSSQLiteInstrumentation.insert(db, table, nullColumnHack, values);
            }
        }

        static void insertWithOnConflict(SQLiteDatabase db, String table, String nullColumnHack,
                                         ContentValues values, int conflictAlgorithm) {
            // conflictAlgorithm is passed through unchanged; callers here use CONFLICT_IGNORE so
            // that a duplicate key skips the row instead of failing the upgrade.
            if (!(db instanceof SQLiteDatabase)) {
                db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
            } else {
                NBSSQLiteInstrumentation.insertWithOnConflict(db, table, nullColumnHack, values, conflictAlgorithm);
            }
        }
    }
}
