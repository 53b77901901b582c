/*
 * Holds one row of t_invalid_photo: a single path that is also the primary key. Setting the path,
 * through the constructor or through setPath, sets bit 0, and getDatabaseContentValues writes the
 * path only when bit 0 is in the given mask.
 */
package com.soldelix.bizgroup.storage;

import android.content.ContentValues;
import android.database.Cursor;

import app.data.base.ConvertException;
import app.data.base.Entity;

public class InvalidPhotoInfo extends Entity<String> {
    private String path;

    /**
     * Sets no bit and leaves path null until convertFrom or setPath fills it.
     */
    public InvalidPhotoInfo() {
    }

    public InvalidPhotoInfo(String path) {
        this.path = path;
        mBitMask |= 1 << 0;
    }

    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        try {
            setPath(cursor.getString(cursor.getColumnIndex("path")));
        } catch (Exception ex) {
            throw new ConvertException("convert failed. ", ex);
        }
    }

    @Override
    public String getValueOfPrimaryKey() {
        return path;
    }

    @Override
    public ContentValues getDatabaseContentValues(int bitmask) {
        ContentValues values = new ContentValues();
        if ((bitmask & (1 << 0)) > 0) {
            values.put("path", getPath());
        }
        return values;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        mBitMask |= 1 << 0;
        this.path = path;
    }
}
