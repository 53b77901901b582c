/*
 * Reads and writes rows of the SQLite entities table keyed by uid, handing the table name and key
 * column to the BaseDao base class. Lookups either query the table directly through queryEntities,
 * which turns each row into an EntityInfo, or join it to the entityrelation table. The join
 * matches a row's uid against the entitya or entityb end of relations with a given relation_type.
 * The two batch writers run inside one transaction and call notifyKeysChanged with the written
 * uids only after a commit; deleteByUid notifies after every delete. Reads use
 * getDatabase().getReadableDatabase() and writes use getWritableDatabase().
 */
package com.soldelix.tonot.common.storage.users.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.data.base.ConvertException;
import app.config2.UserDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class EntityDao extends app.data.base.BaseDao<String, EntityInfo> {


    /**
     * 查找与 clusterId 关系类型为3的关联实体
     */
    public List<EntityInfo> findRelatedType3(String clusterId) {
        List<EntityInfo> entityInfoList = null;
        // The join keeps entity rows whose uid is the entityb end of a relation whose entitya is
        // clusterId and whose relation_type is 3, which are the entities clusterId points to.
        // Example: relation rows (c1, u7, 3) and (c1, u8, 2) with clusterId c1 return only u7.
        String sql = String
                .format(Locale.ENGLISH,
                        "SELECT a.* FROM %s a INNER JOIN %s b ON "
                                + "a.%s=b.%s AND b.%s=? AND b.%s=?",
                        TABLE,
                        "entityrelation",
                        COL_USER_ID,
                        "entityb",
                        "entitya",
                        "relation_type"
                );
        // Arguments follow the placeholder order: entitya first, then relation_type.
        String[] sqlParam = new String[]{
                clusterId,
                String.valueOf(3)
        };
        Cursor cursor = getDatabase().getReadableDatabase().rawQuery(sql, sqlParam);
        entityInfoList = this.parseEntities(cursor);
        return entityInfoList;
    }
    
    /**
     * Returns the nickname of the row with this uid, or null for an empty uid or when no row
     * matches. The query asks only for the nickname column with a limit of one row, and the cursor
     * closes when the try block ends.
     */
    public String getNicknameByUid(String userId) {
        if (TextUtils.isEmpty(userId)) {return null;}

        String[] columns = new String[] {
                COL_NICKNAME
        };
        String selection = String.format(Locale.ENGLISH, "%s=?", COL_USER_ID);
        String[] selectionArgs = new String[] {
                userId
        };
        try (Cursor cursor = getDatabase().getReadableDatabase().query(getTableName(), columns, selection,
                                                             selectionArgs, null, null, null, "1")) {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(COL_NICKNAME));
            }
        }
        return null;
    }
    
    /**
     * 查找与 clusterid 关系类型为2的关联实体
     */
    public List<EntityInfo> findRelatedType2(String clusterid) {
        List<EntityInfo> entityInfoList = null;
        // Same join shape as findRelatedType3, but the placeholders come in the order
        // relation_type then entitya, so the arguments below start with 2. The result is the
        // entities that clusterid links to through type 2 relations; for example, a relation (c1,
        // u8, 2) with clusterid c1 yields u8.
        String sql = String
                .format(Locale.ENGLISH,
                        "SELECT a.* FROM %s a INNER JOIN %s b ON "
                                + "a.%s=b.%s AND b.%s=? AND b.%s=?",
                        TABLE,
                        "entityrelation",
                        COL_USER_ID,
                        "entityb",
                        "relation_type",
                        "entitya"
                );
        String[] sqlParam = new String[]{
                String.valueOf(2),
                clusterid
        };

        Cursor cursor = getDatabase().getReadableDatabase().rawQuery(sql, sqlParam);
        entityInfoList = this.parseEntities(cursor);
        return entityInfoList;
    }

    /**
     * 在关系类型为2的关联实体中筛选指定实体类型
     */
    public List<EntityInfo> findRelatedOfType(String epid, int ftype) {
        // Filtering happens in memory after loading every type 2 target of epid. With targets of
        // types 1, 4 and 1 and ftype 1, the result keeps the first and third in their loaded
        // order.
        List<EntityInfo> entityInfoListTemp = this.findRelatedType2(epid);
        List<EntityInfo> entityInfoList = new ArrayList<>();
        for (EntityInfo t:entityInfoListTemp) {
            if(t.getType() == ftype) {
                entityInfoList.add(t);
            }
        }
        return entityInfoList;
    }

    /**
     * 查询以 clusterId 为关系另一端、关系类型为3的第一个实体
     */
    public EntityInfo findFirstRelated(String clusterId) {
        if (TextUtils.isEmpty(clusterId)) {
            return null;
        }
        // Unlike findRelatedType3, this joins on entitya, so it walks the relation backwards and
        // returns entities that link to clusterId with type 3. Example: relation (u5, c1, 3) with
        // clusterId c1 yields u5.
        String sql = String
                .format(Locale.ENGLISH,
                        "SELECT a.* FROM %s a INNER JOIN %s b ON "
                                + "a.%s=b.%s AND b.%s=? AND b.%s=?",
                        TABLE,
                        "entityrelation",
                        COL_USER_ID,
                        "entitya",
                        "entityb",
                        "relation_type"
                );
        String[] sqlParam = new String[]{
                clusterId,
                String.valueOf(3)
        };
        Cursor cursor = getDatabase().getReadableDatabase().rawQuery(sql, sqlParam);
        List<EntityInfo> list = parseEntities(cursor);
        // The SQL has no ORDER BY, so when several rows match, which one comes first is up to
        // SQLite.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Runs a plain query on the entities table with the caller's selection and arguments, and
     * converts every row with EntityInfo.convertFrom. No match gives an empty list. A row that
     * fails to convert is logged and the whole result becomes null, which is why findByUid and
     * findByType check for null.
     */
    public List<EntityInfo> queryEntities(String where, String[] args) {
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        Cursor cursor = db.query(TABLE, null, where, args, null, null, null);

        List<EntityInfo> entityInfoList = new ArrayList<EntityInfo>();
        if (cursor.moveToFirst()) {
            do {
                EntityInfo entityInfo = new EntityInfo();
                try {
                    entityInfo.convertFrom(cursor);
                } catch (ConvertException e) {
                    com.winom.olog.Log.exception(TAG, "query contacts failed", e);
                    // Setting null and breaking discards the rows converted before the failure
                    // rather than returning a partial list.
                    entityInfoList = null;
                    break;
                }
                entityInfoList.add(entityInfo);
            } while (cursor.moveToNext());
        }

        // Reached on both the normal path and the conversion-failure path, since break only leaves
        // the loop.
        cursor.close();
        return entityInfoList;
    }

    /**
     * Log tag shared by queryEntities and the two batch writers.
     */
    private static final String TAG = "EntitiesDao";

    /**
     * Only the uid column is written. New rows get the table defaults and existing uids are left
     * unchanged. One ContentValues is reused because uid is overwritten on every pass. An
     * exception is logged and the transaction rolls back, and then nothing is notified. After a
     * commit the notification fires with the full set, including empty ids.
     */
    public void insertUidsIgnore(Set<String> ids) {
        if (ids == null || ids.isEmpty()) return;
        SQLiteDatabase database = getDatabase().getWritableDatabase();
        ContentValues cv = new ContentValues();
        database.beginTransaction();
        try {
            for (String id : ids) {
                if (TextUtils.isEmpty(id)) {continue;}
                cv.put(COL_USER_ID, id);
                database.insertWithOnConflict(getTableName(), null, cv,
                                              SQLiteDatabase.CONFLICT_IGNORE);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            com.winom.olog.Log.exception(TAG, "batchInsertEntityIgnore Error", e);
            return;
        } finally {
            database.endTransaction();
        }
        notifyKeysChanged(0, ids, 1);
    }

    /**
     * 批量写入实体，已存在则替换
     */
    public void replaceEntities(Collection<EntityInfo> entities) {
        if (entities == null || entities.isEmpty()) return;
        SQLiteDatabase database = getDatabase().getWritableDatabase();
        // Only uids that are actually written are collected. The notification after the commit
        // therefore leaves out entities with an empty uid, and duplicate uids collapse to one key.
        Set<String> ids = new HashSet<>();
        database.beginTransaction();
        try {
            for (EntityInfo user : entities) {
                String uid = user.getUid();
                if (TextUtils.isEmpty(uid)) {continue;}
                ids.add(uid);
                // With CONFLICT_REPLACE, SQLite deletes a row that conflicts on a unique
                // constraint before inserting, so any column absent from the values falls back to
                // its default instead of keeping the old data. When the collection holds the same
                // uid twice, the later entity is the one left stored.
                database.insertWithOnConflict(getTableName(),
                                              null,
                                              user.getDatabaseContentValues(),
                                              SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            com.winom.olog.Log.exception(TAG, "batchInsertEntityReplace Error", e);
            return;
        } finally {
            database.endTransaction();
        }
        notifyKeysChanged(0, ids, 1);
    }

    /**
     * Supplies an empty EntityInfo to the base class.
     */
    @Override
    protected EntityInfo createEntity() {
        return new EntityInfo();
    }

    /**
     * 删除用户信息
     */
    public boolean deleteByUid(String uid) {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        // Notifies for uid even when no row was deleted. The return value is true only when
        // exactly one row matched, so zero matches give false.
        int ret = db.delete(getTableName(), COL_USER_ID + "=?", new String[]{uid});
        notifyKeyChanged(1, uid, -1);
        return (ret == 1);
    }

    /**
     * 获取相同关系下, 相同类型的ID索引
     */
    public Set<String> findUidsByRelationAndType(String entityA,
                                                 int relationType,
                                                 int entityType) {

        // The join keeps uids on the entityb end of relations from entityA with the given
        // relation_type, and also requires the entity's own type column to equal entityType.
        // Example: entityA c1, relationType 2 and entityType 5 return the uids of type 5 entities
        // that c1 links to through type 2.
        String sql = String
                .format(Locale.ENGLISH,
                        "SELECT a.%s FROM %s a INNER JOIN %s b ON a.%s=b.%s AND b.%s=? AND b.%s=? AND a.%s = ?",
                        COL_USER_ID, TABLE, "entityrelation", COL_USER_ID,
                        "entityb", "relation_type",
                        "entitya", COL_TYPE);

        // Arguments follow the placeholder order relation_type, entitya, then type, with both ints
        // bound as strings.
        String[] sqlParam = new String[]{
                String.valueOf(relationType),
                entityA,
                String.valueOf(entityType)
        };

        Cursor cursor = getDatabase().getReadableDatabase().rawQuery(sql, sqlParam);
        // A set is returned, so a uid reached through duplicate relation rows appears once; no
        // match gives an empty set.
        Set<String> entityIds = new HashSet<>();
        // Try-with-resources closes the cursor even if reading a row throws.
        try (Cursor c = cursor) {
            if (c.moveToFirst()) {
                do {
                    String id = c.getString(c.getColumnIndex(COL_USER_ID));
                    entityIds.add(id);
                } while (c.moveToNext());
            }
        }
        return entityIds;
    }

    /**
     * 根据 uid 获取 EntityInfo
     */
    public EntityInfo findByUid(String uid) {
        // An empty or null uid returns null without touching the database.
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        List<EntityInfo> list = queryEntities(COL_USER_ID + "=?", new String[]{uid});
        // Null here means a row failed to convert in queryEntities; that case and no match both
        // give null.
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * 根据类型查找
     */
    public List<EntityInfo> findByType(String type) {
        // type is bound as a string against the type column. A conversion failure (null) and no
        // match both yield a new empty list, so callers never get null.
        List<EntityInfo> list = queryEntities(COL_TYPE + "=?", new String[]{type});
        if (list == null || list.isEmpty()) {
            return new ArrayList();
        }
        return list;
    }

    /**
     * Registers entities as the table and uid as the key column with the base class.
     */
    public EntityDao(UserDatabase database) {
        super(TABLE, COL_USER_ID, database);
    }

    /**
     * Table name used by the base class and in the raw joins with entityrelation. The entitya,
     * entityb and relation_type columns of entityrelation are the ones EntityRelation writes.
     */
    public static final String TABLE = "entities";
    public static final String COL_USER_ID = "uid";
    public static final String COL_NICKNAME = "nickname";
    public static final String COL_AVATAR_URL = "avatarUrl";
    /**
     * 实体类型
     */
    public static final String COL_TYPE = "type";
    /**
     * 创建时间
     */
    public static final String COL_BIRTHDATE = "birthdate";
    /**
     * 粉丝数
     */
    public static final String COL_FANSCOUNT = "fanscount";
    /**
     * 更新时间
     */
    public static final String COL_UPDATETIME = "updatetime";
    /**
     * 是否被屏蔽：0，否 1，是
     */
    public static final String COL_ISBANNED = "isbanned";

    /**
     * 未成功投递数量
     */
    public static final String COL_UNPUBLISH_COUNT = "unpublish";
    /**
     * Written by EntityInfo under mask bit 0x800, while the next column uses 0x400.
     */
    public static final String COL_WAIT_AUDIT_COUNT = "wait_audit_count";
    public static final String COL_WAIT_PUBLISH_COUNT = "wait_publish_count";
}
