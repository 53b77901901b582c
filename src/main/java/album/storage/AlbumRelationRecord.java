/*
 * Maps one t_album_relation row to fields and back: album id, sheet id, name, type and position,
 * with rowid as the key. Each setter also sets a bit in the inherited mBitMask.
 * getDatabaseContentValues writes only the columns whose bits are set in the mask it is given, so
 * a caller can save a subset of columns.
 */
package album.storage;

import android.content.ContentValues;
import android.database.Cursor;

import app.data.base.ConvertException;
import app.data.base.Entity;

public final class AlbumRelationRecord extends Entity<Long> {

    /**
     * These column names are shared with AlbumRelationDao. rowid is the key; it is read from the
     * cursor but never written to ContentValues.
     */
    static final String FIELD_ROWID = "rowid";
    static final String FIELD_ALBUM_ID = "album_id";
    static final String FIELD_SHEET_ID = "sheet_id";
    static final String FIELD_NAME = "name";
    static final String FIELD_POSITION = "position";
    static final String FIELD_TYPE = "type";

    private long rowId;
    private String albumId = "";
    private String sheetId = "";
    private String name = "";
    private int type;
    private int position;

    public AlbumRelationRecord() {
    }

    public AlbumRelationRecord(String albumId, String sheetId, String name, int type, int position) {
        super();

        setAlbumId(albumId);
        setSheetId(sheetId);
        setPosition(position);
        setType(type);
        setName(name);
        // Bits 0x2 to 0x20 cover every column except rowid, so this mask given to
        // getDatabaseContentValues yields all five data columns.
        mBitMask = mBitMask | 0x2 | 0x4 | 0x8 | 0x10 | 0x20;
    }

    /**
     * Reads all six columns by name. Because it goes through the setters, all six mask bits end up
     * set. Any exception from the cursor is rethrown as ConvertException with the cause kept.
     */
    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        try {
            setRowId(cursor.getLong(cursor.getColumnIndex(FIELD_ROWID)));
            setAlbumId(cursor.getString(cursor.getColumnIndex(FIELD_ALBUM_ID)));
            setSheetId(cursor.getString(cursor.getColumnIndex(FIELD_SHEET_ID)));
            setName(cursor.getString(cursor.getColumnIndex(FIELD_NAME)));
            setType(cursor.getInt(cursor.getColumnIndex(FIELD_TYPE)));
            setPosition(cursor.getInt(cursor.getColumnIndex(FIELD_POSITION)));
        } catch (Exception e) {
            throw new ConvertException("convert failed. ", e);
        }
    }

    @Override
    public ContentValues getDatabaseContentValues(int mask) {
        ContentValues values = new ContentValues();
        // For example, mask 0x6 puts only album_id and sheet_id. Bit 0x1 (rowid) has no branch
        // here.
        if ((mask & 0x2) > 0) {
            values.put(FIELD_ALBUM_ID, albumId);
        }
        if ((mask & 0x4) > 0) {
            values.put(FIELD_SHEET_ID, sheetId);
        }
        if ((mask & 0x8) > 0) {
            values.put(FIELD_NAME, name);
        }
        if ((mask & 0x10) > 0) {
            values.put(FIELD_TYPE, type);
        }
        if ((mask & 0x20) > 0) {
            values.put(FIELD_POSITION, position);
        }
        return values;
    }

    @Override
    public Long getValueOfPrimaryKey() {
        return rowId;
    }

    public final void setAlbumId(String value) {
        mBitMask |= 0x2;
        this.albumId = value;
    }

    public final void setRowId(long rowId) {
        mBitMask |= 0x1;
        this.rowId = rowId;
    }

    public final void setName(String value) {
        mBitMask |= 0x8;
        this.name = value;
    }

    public final void setPosition(int position) {
        mBitMask |= 0x20;
        this.position = position;
    }

    public final void setSheetId(String value) {
        mBitMask |= 0x4;
        this.sheetId = value;
    }

    public final void setType(int type) {
        mBitMask |= 0x10;
        this.type = type;
    }
}
