/*
 * Entity for a thumbnail row: md5 is the primary key, and the row can hold a blob and a file path.
 * Each setter marks a bit in the inherited mBitMask (md5 1, thumb 4, path 8).
 * getDatabaseContentValues uses the same bits to choose which columns go into a write.
 */
package app.thumbcache;

import android.content.ContentValues;
import android.database.Cursor;

import app.data.base.ConvertException;
import app.data.base.Entity;

import java.util.Objects;

public class ThumbRecord extends Entity<String> {

    static final String TABLE_NAME = "t_photo_thumb";

    static final String COLUMN_MD5 = "md5";
    static final String COLUMN_THUMB = "thumb";
    static final String COLUMN_PATH = "path";

    private String md5;
    private byte[] thumb;
    private String path;

    /**
     * Any failure reading a column, such as a missing one, is rethrown as ConvertException with
     * the cause attached.
     */
    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        try {
            setMd5(cursor.getString(cursor.getColumnIndex(COLUMN_MD5)));
            setThumb(cursor.getBlob(cursor.getColumnIndex(COLUMN_THUMB)));
            setPath(cursor.getString(cursor.getColumnIndex(COLUMN_PATH)));
        } catch (Exception e) {
            throw new ConvertException("convert failed. ", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Needs an exact class match, so subclass instances never equal a ThumbRecord. Equality
        // and hashCode use md5 only, matching the primary key.
        if (o == null || o.getClass() != ThumbRecord.class) {
            return false;
        }
        ThumbRecord that = (ThumbRecord) o;
        return Objects.equals(md5, that.md5);
    }

    @Override
    public ContentValues getDatabaseContentValues(int fieldBits) {
        ContentValues values = new ContentValues();
        if ((fieldBits & 1) > 0) {
            values.put(COLUMN_MD5, getMd5());
        }
        if ((fieldBits & 4) > 0) {
            values.put(COLUMN_THUMB, getThumb());
        }
        if ((fieldBits & 8) > 0) {
            values.put(COLUMN_PATH, getPath());
        }
        return values;
    }

    public String getMd5() {
        return md5;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int hashCode() {
        return Objects.hash(md5);
    }

    public byte[] getThumb() {
        return thumb;
    }

    public void setThumb(byte[] thumb) {
        mBitMask |= 4;
        this.thumb = thumb;
    }

    public void setMd5(String md5) {
        mBitMask |= 1;
        this.md5 = md5;
    }

    public void setPath(String path) {
        mBitMask |= 8;
        this.path = path;
    }

    @Override
    public String getValueOfPrimaryKey() {
        return getMd5();
    }
}
