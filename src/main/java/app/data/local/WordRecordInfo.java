/*
 * Holds one t_word_record row (class, order, child, script id, word_from, state and SQLite rowid)
 * and maps it to and from a Cursor and ContentValues. Setters record each column in mBitMask, and
 * getDatabaseContentValues emits only the columns whose bits are in the requested mask. The rowid
 * is the primary key value and is only ever read back, never written.
 */
package app.data.local;

import android.content.ContentValues;
import android.database.Cursor;

import app.data.base.ConvertException;
import app.data.base.Entity;

public class WordRecordInfo extends Entity<Long> {

    private String classId;
    private String orderId;
    private String childId;
    private String scriptId;
    private int wordFrom;

    private int state;
    /**
     * Stays -1 until convertFrom or setRowId sets it. A record built with the constructor has no
     * row id.
     */
    private long rowId = -1;

    public WordRecordInfo() {
    }

    public WordRecordInfo(String classId, String orderId, String childId, String scriptId, int wordFrom, int state) {
        this.classId = classId;
        this.orderId = orderId;
        this.childId = childId;
        this.scriptId = scriptId;
        this.wordFrom = wordFrom;
        this.state = state;

        // Marks all six writable columns: 1 class_id, 2 order_id, 4 child_id, 8 script_id, 16
        // word_from, 32 state.
        mBitMask |= 1 | 2 | 4 | 8 | 16 | 32;
    }



    public int getState() {
        return state;
    }

    public String getChildId() {
        return childId;
    }

    public String getClassId() {
        return classId;
    }

    public int getWordFrom() {
        return wordFrom;
    }

    public long getRowId() {
        return rowId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getScriptId() {
        return scriptId;
    }

    public void setState(int state) {
        mBitMask |= 32;
        this.state = state;
    }

    @Override
    public Long getValueOfPrimaryKey() {
        // Returns -1 for a record not yet loaded from the database.
        return getRowId();
    }

    public void setChildId(String childId) {
        mBitMask |= 4;
        this.childId = childId;
    }

    public void setClassId(String classId) {
        mBitMask |= 1;
        this.classId = classId;
    }

    public void setWordFrom(int wordFrom) {
        mBitMask |= 16;
        this.wordFrom = wordFrom;
    }

    public void setRowId(long rowId) {
        // Bit 64 has no matching column in getDatabaseContentValues, so setting it never causes
        // rowid to be written.
        mBitMask |= 64;
        this.rowId = rowId;
    }

    public void setOrderId(String orderId) {
        mBitMask |= 2;
        this.orderId = orderId;
    }

    public void setScriptId(String scriptId) {
        mBitMask |= 8;
        this.scriptId = scriptId;
    }

    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        try {
            setClassId(cursor.getString(cursor.getColumnIndex("class_id")));
            setOrderId(cursor.getString(cursor.getColumnIndex("order_id")));
            setChildId(cursor.getString(cursor.getColumnIndex("child_id")));
            setScriptId(cursor.getString(cursor.getColumnIndex("script_id")));
            setWordFrom(cursor.getInt(cursor.getColumnIndex("word_from")));
            setState(cursor.getInt(cursor.getColumnIndex("state")));
            // The cursor must include a rowid column, because SQLite leaves rowid out of SELECT *
            // unless it is named.
            setRowId(cursor.getLong(cursor.getColumnIndex("rowid")));
        } catch (Exception e) {
            // Any failure while reading, including the rowid read, is rethrown as ConvertException
            // with its cause kept.
            throw new ConvertException("WordRecordInfo convert failed. ", e);
        }
    }

    @Override
    public ContentValues getDatabaseContentValues(int mask) {
        ContentValues values;
        values = new ContentValues();
        // Each bit adds one column. For example, mask 48 (16|32) yields only word_from and state.
        if ((mask & 1) > 0) {
            values.put("class_id", getClassId());
        }
        if ((mask & 2) > 0) {
            values.put("order_id", getOrderId());
        }
        if ((mask & 4) > 0) {
            values.put("child_id", getChildId());
        }
        if ((mask & 8) > 0) {
            values.put("script_id", getScriptId());
        }
        if ((mask & 16) > 0) {
            values.put("word_from", getWordFrom());
        }
        if ((mask & 32) > 0) {
            values.put("state", getState());
        }
        return values;
    }
}
