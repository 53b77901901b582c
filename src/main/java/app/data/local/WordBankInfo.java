/*
 * Holds one word-bank row (tag id, tag name, script id, script) and maps it to and from SQLite
 * through the Entity base class. Each setter records its field in mBitMask, and
 * getDatabaseContentValues writes only the columns whose bits are in the mask it is given. The
 * script id serves as the primary key value.
 */
package app.data.local;

import android.content.ContentValues;
import android.database.Cursor;

import app.data.base.ConvertException;
import app.data.base.Entity;

public class WordBankInfo extends Entity<String> {
    /**
     * Has no mask bit and no column, so it is never read from or written to the database.
     */
    private int rank;
    private String scriptId;
    private String script;
    private String tagName;
    private String tagId;

    public WordBankInfo() {
    }

    public WordBankInfo(String scriptId, String script, String tagName, String tagId) {
        this.scriptId = scriptId;
        this.script = script;
        this.tagName = tagName;
        this.tagId = tagId;
        // Marks all four columns as set: 1 tag_id, 2 tag_name, 4 script_id, 8 script.
        mBitMask |= 1 | 2 | 4 | 8;
    }

    @Override
    public String getValueOfPrimaryKey() {
        return getScriptId();
    }

    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        try {
            // Going through the setters also sets each column's mask bit. Any exception thrown
            // while reading is rethrown as ConvertException with its cause kept.
            setTagId(cursor.getString(cursor.getColumnIndex("tag_id")));
            setTagName(cursor.getString(cursor.getColumnIndex("tag_name")));
            setScriptId(cursor.getString(cursor.getColumnIndex("script_id")));
            setScript(cursor.getString(cursor.getColumnIndex("script")));
        }  catch (Exception e) {
            throw new ConvertException("WordBankInfo convert failed. ", e);
        }
    }

    @Override
    public ContentValues getDatabaseContentValues(int mask) {
        ContentValues values;
        values = new ContentValues();
        // Only columns whose bit is in the mask are written. For example, a mask of 5 (1|4) yields
        // just tag_id and script_id.
        if ((mask & 1) > 0) {
            values.put("tag_id", getTagId());
        }
        if ((mask & 2) > 0) {
            values.put("tag_name", getTagName());
        }
        if ((mask & 8) > 0) {
            values.put("script", getScript());
        }
        if ((mask & 4) > 0) {
            values.put("script_id", getScriptId());
        }
        return values;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getScript() {
        return script;
    }

    public String getScriptId() {
        return scriptId;
    }

    public String getTagId() {
        return tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setScript(String script) {
        mBitMask |= 8;
        this.script = script;
    }

    public void setScriptId(String scriptId) {
        mBitMask |= 4;
        this.scriptId = scriptId;
    }

    public void setTagId(String tagId) {
        mBitMask |= 1;
        this.tagId = tagId;
    }

    public void setTagName(String tagName) {
        mBitMask |= 2;
        this.tagName = tagName;
    }
}
