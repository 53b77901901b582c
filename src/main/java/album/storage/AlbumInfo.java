/*
 * Represents one row of t_album (id, name, version and scale) and records in an inherited bitmask
 * which fields have been set. Each setter stores its value and sets its own flag.
 * getDatabaseContentValues turns a given mask into ContentValues that contain only the flagged
 * columns. convertFrom fills all four fields from a cursor row.
 */
package album.storage;

import android.content.ContentValues;
import android.database.Cursor;

import app.data.base.ConvertException;
import app.data.base.Entity;

/**
 * 电子相册 info
 */
public final class AlbumInfo extends Entity<String> {
    public static final String TABLE_NAME = "t_album";

    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_VERSION = "version";
    public static final String FIELD_SCALE = "scale";

    /**
     * One bit per column (1, 2, 4, 8), so any subset of columns fits in one int.
     */
    private static final int FLAG_ID = 1;
    private static final int FLAG_NAME = 1 << 1;
    private static final int FLAG_VERSION = 1 << 2;
    private static final int FLAG_SCALE = 1 << 3;

    /**
     * The initial values match the table defaults, and the no-argument constructor leaves them in
     * place.
     */
    private String id = "";

    private String name = "";

    private int version;

    private float scale = 1f;

    @Override
    public String getValueOfPrimaryKey() {
        return id;
    }

    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        try {
            setId(cursor.getString(cursor.getColumnIndex(FIELD_ID)));
            setName(cursor.getString(cursor.getColumnIndex(FIELD_NAME)));
            setVersion(cursor.getInt(cursor.getColumnIndex(FIELD_VERSION)));
            setScale(cursor.getFloat(cursor.getColumnIndex(FIELD_SCALE)));
        } catch (Exception e) {
            throw new ConvertException("convert failed. ", e);
        }
    }

    public AlbumInfo() {
    }

    public AlbumInfo(String id, String name, int version, float scale) {
        setId(id);
        setName(name);
        setVersion(version);
        setScale(scale);
        // The setters have already set these bits, so the mask contains all four flags, value 15.
        mBitMask |= FLAG_ID | FLAG_NAME | FLAG_VERSION | FLAG_SCALE;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
        mBitMask |= FLAG_ID;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
        mBitMask |= FLAG_VERSION;
    }

    public void setName(String name) {
        this.name = name;
        mBitMask |= FLAG_NAME;
    }

    public void setScale(float scale) {
        this.scale = scale;
        mBitMask |= FLAG_SCALE;
    }

    @Override
    public ContentValues getDatabaseContentValues(int bitMask) {
        ContentValues values = new ContentValues();
        if ((bitMask & FLAG_ID) > 0) {
            values.put(FIELD_ID, id);
        }
        if ((bitMask & FLAG_NAME) > 0) {
            values.put(FIELD_NAME, name);
        }
        if ((bitMask & FLAG_VERSION) > 0) {
            values.put(FIELD_VERSION, version);
        }
        if ((bitMask & FLAG_SCALE) > 0) {
            values.put(FIELD_SCALE, scale);
        }
        return values;
    }
}
