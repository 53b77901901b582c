/*
 * Reads t_invalid_photo, a table of photo paths keyed by path, on top of BaseDao's generic table
 * access. loadAllPaths gathers every stored path into a set for membership checks.
 */
package com.soldelix.bizgroup.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.data.base.BaseDao;

import java.util.HashSet;
import java.util.Set;

@NBSInstrumented
public class InvalidPhotoDao extends BaseDao<String, InvalidPhotoInfo> {
    public InvalidPhotoDao(SQLiteOpenHelper helper) {
        super("t_invalid_photo", "path", helper);
    }

    @Override
    protected InvalidPhotoInfo createEntity() {
        return new InvalidPhotoInfo();
    }

    /**
     * Returns an empty set when the table is empty. Null or empty path values are skipped, and the
     * try-with-resources closes the cursor even if reading throws.
     */
    public Set<String> loadAllPaths() {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        String path = "path";

        Set<String> retSet = new HashSet<>();
        try (Cursor cursor = db.query(getTableName(), new String[]{path}, null, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    String value = cursor.getString(cursor.getColumnIndex(path));
                    if (!TextUtils.isEmpty(value)) {
                        retSet.add(value);
                    }
                } while (cursor.moveToNext());
            }
        }

        return retSet;
    }
}
