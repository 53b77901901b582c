package app.data.base;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of a table handled by a {@link BaseDao}. Each setter ORs its column bit into {@link #mBitMask};
 * {@link #getDatabaseContentValues()} writes only the columns whose bits are set.
 *
 * @param <K> type of the primary key
 */
public abstract class Entity<K> {
    protected int mBitMask;

    public abstract void convertFrom(Cursor cursor) throws ConvertException;

    public abstract ContentValues getDatabaseContentValues(int bitMask);

    public abstract K getValueOfPrimaryKey();

    /** Called with the row id after an insert; entities keyed by row id store it. */
    public void setValueOfPrimaryKey(long rowId) {
    }

    public ContentValues getDatabaseContentValues() {
        return getDatabaseContentValues(mBitMask);
    }

    public int getBitMask() {
        return mBitMask;
    }
}
