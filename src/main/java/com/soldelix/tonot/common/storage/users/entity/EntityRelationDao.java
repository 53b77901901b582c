/*
 * Stores and reads rows of the entityrelation table, each linking an entityA to an entityB under
 * an int relation type. Single inserts go through BaseDao.insertOrUpdate. The two batch inserts
 * write every pair inside one transaction with CONFLICT_REPLACE and call notifyChanged with the
 * collected ids only after that transaction ends successfully. Deletes and lookups match one
 * entity column plus relation_type, and the lookups that take no type fix it at 3.
 */
package com.soldelix.tonot.common.storage.users.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.winom.olog.Logger2;

import app.data.base.BaseDao;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@NBSInstrumented
public class EntityRelationDao extends BaseDao<String, EntityRelation> {
    private static final String TAG = "EntityRelationDao";

    public EntityRelationDao(SQLiteOpenHelper dbHelper) {
        // Binds the DAO to the entityrelation table, with id given as its key column.
        super("entityrelation", "id", dbHelper);
    }

    @Override
    protected EntityRelation newEntity() {
        return new EntityRelation(null, null, 0);
    }

    /**
     * The parameter order here is entity, type, entity, but the constructor takes entityA,
     * entityB, type, so the arguments are reordered on the next line.
     */
    public void insertRelation(String entityA, int relationType, String entityB) {
        EntityRelation entityRelation = new EntityRelation(entityA, entityB, relationType);
        insertOrUpdate(entityRelation);
    }

    /**
     * Writes every pair of entityA with a member of the set as one transaction; a null or empty
     * entityA, or a null or empty set, returns at once with no write and no notification.
     */
    public void insertRelations(String entityA, Set<String> entityBSet, int relationType) {
        if (TextUtils.isEmpty(entityA) || entityBSet == null || entityBSet.isEmpty()) {
            return;
        }
        // Collects each row id so that one notification covers the whole batch; pairs giving the
        // same id collapse into one entry.
        Set<String> ids = new HashSet<>();
        SQLiteDatabase database = getDbHelper().getWritableDatabase();
        database.beginTransaction();
        try {
            for (String entityB : entityBSet) {
                EntityRelation relation = new EntityRelation(entityA, entityB, relationType);
                ids.add(relation.getId());
                String table = getTableName();
                ContentValues values = relation.getDatabaseContentValues();
                // database calls go through the NBS instrumentation for monitoring
                if (!(database instanceof SQLiteDatabase)) {
                    // database is declared SQLiteDatabase, so any non-null handle fails this test
                    // and takes the instrumented call; CONFLICT_REPLACE replaces a row that
                    // clashes on a unique key instead of failing.
                    database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } else {
                    NBSSQLiteInstrumentation.insertWithOnConflict(database, table, null, values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // Marking success lets endTransaction commit; if any insert throws, this line is
            // skipped and endTransaction rolls back every row of the batch.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger2.d(TAG, "batchInsertOrUpdate Set Error", e);
            // Returning from the catch skips notifyChanged, so a rolled-back batch notifies no one
            // and the error is only logged.
            return;
        } finally {
            database.endTransaction();
        }
        // This runs only after the transaction was committed, so listeners are told only about
        // ids that were stored.
        notifyChanged(0, ids, 15);
    }

    /**
     * Does the same as the set variant for many keys in one transaction; keys that are empty, or
     * that map to a null or empty set, are skipped without aborting the batch. Example: {a:[x,y],
     * "":[z], b:[]} writes only a-x and a-y.
     */
    public void insertRelations(Map<String, Set<String>> entityRelationMap, int relationType) {
        if (entityRelationMap == null || entityRelationMap.isEmpty()) {
            return;
        }
        Set<String> ids = new HashSet<>();
        SQLiteDatabase database = getDbHelper().getWritableDatabase();
        database.beginTransaction();
        try {
            Set<String> entityASet = entityRelationMap.keySet();
            for (String entityA : entityASet) {
                if (TextUtils.isEmpty(entityA)) {
                    continue;
                }
                Set<String> entityBSet = entityRelationMap.get(entityA);
                if (entityBSet == null || entityBSet.isEmpty()) {
                    continue;
                }
                for (String entityB : entityBSet) {
                    EntityRelation relation = new EntityRelation(entityA, entityB, relationType);
                    ids.add(relation.getId());
                    String table = getTableName();
                    ContentValues values = relation.getDatabaseContentValues();
                    if (!(database instanceof SQLiteDatabase)) {
                        database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    } else {
                        NBSSQLiteInstrumentation.insertWithOnConflict(database, table, null, values,
                                SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger2.d(TAG, "batchInsertOrUpdate Map Error", e);
            // As in the set variant, a failure rolls back the rows of all keys and skips the
            // notification.
            return;
        } finally {
            database.endTransaction();
        }
        // This runs only after a commit, including when every entry was skipped and ids is empty.
        notifyChanged(0, ids, 15);
    }

    /**
     * 删除
     */
    public void deleteByEntityA(String entityA, int relationType) {
        // Both the entity and the type must match, so deleting entity a with type 2 leaves a's
        // rows of other types in place; no notifyChanged call follows.
        String selection = String.format(Locale.ENGLISH, "%s=? AND %s=?",
                "entitya", "relation_type");
        String[] selectionArgs = new String[]{entityA, String.valueOf(relationType)};
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        String table = getTableName();
        if (!(db instanceof SQLiteDatabase)) {
            db.delete(table, selection, selectionArgs);
        } else {
            NBSSQLiteInstrumentation.delete(db, table, selection, selectionArgs);
        }
    }

    public void deleteByEntityB(String entityB, int relationType) {
        String selection = String.format(Locale.ENGLISH, "%s=? AND %s=?",
                "entityb", "relation_type");
        String[] selectionArgs = new String[]{entityB, String.valueOf(relationType)};
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        String table = getTableName();
        if (!(db instanceof SQLiteDatabase)) {
            db.delete(table, selection, selectionArgs);
        } else {
            NBSSQLiteInstrumentation.delete(db, table, selection, selectionArgs);
        }
    }

    /**
     * Lists every row where the argument is entityA and the type is fixed at 3.
     */
    public List<EntityRelation> findAllByEntityA(String entityA) {
        String selection = String.format(Locale.ENGLISH, "%s=? AND %s=?",
                "entitya", "relation_type");
        String[] selectionArgs = new String[]{entityA, String.valueOf(3)};
        return CollectionUtils.nullToEmptyList(queryList(selection, selectionArgs));
    }

    /**
     * Returns the entityA of one type-3 row whose entityb equals the argument, reading only that
     * column; an empty argument or no match gives null.
     */
    public String findEntityA(String entityB) {
        if (TextUtils.isEmpty(entityB)) return null;
        String selection = String.format(Locale.ENGLISH, "%s=? AND %s=?",
                "entityb", "relation_type");
        String[] selectionArgs = new String[]{entityB, String.valueOf(3)};
        String[] columns = new String[]{"entitya"};
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        String table = getTableName();
        Cursor cursor;
        if (!(db instanceof SQLiteDatabase)) {
            // The limit "1" returns at most one row, and with no ORDER BY, SQLite decides which of
            // several matching rows comes back.
            cursor = db.query(table, columns, selection, selectionArgs, null, null, null, "1");
        } else {
            cursor = NBSSQLiteInstrumentation.query(db, table, columns, selection, selectionArgs,
                    null, null, null, "1");
        }
        // The cursor is closed in finally on both the found and the not-found path.
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("entitya"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the first full type-3 row for entityB, or null for an empty argument or no match.
     */
    public EntityRelation findRelationByEntityB(String entityB) {
        if (TextUtils.isEmpty(entityB)) return null;
        String selection = String.format(Locale.ENGLISH, "%s=? AND %s=?",
                "entityb", "relation_type");
        String[] selectionArgs = new String[]{entityB, String.valueOf(3)};
        List<EntityRelation> relationList = queryList(selection, selectionArgs);
        if (!relationList.isEmpty()) {
            return relationList.get(0);
        }
        return null;
    }

    /**
     * Works like findRelationByEntityB but takes the caller's type and has no empty-argument
     * check, so an empty entityB is queried as is.
     */
    public EntityRelation findRelationByEntityBAndType(String entityB, int relationType) {
        String selection = String.format(Locale.ENGLISH, "%s=? AND %s=?",
                "entityb", "relation_type");
        String[] selectionArgs = new String[]{entityB, String.valueOf(relationType)};
        List<EntityRelation> relationList = queryList(selection, selectionArgs);
        if (!relationList.isEmpty()) {
            return relationList.get(0);
        }
        return null;
    }
}
