/*
 * Holds one album background record and converts it to and from a t_album_background row. Every
 * setter adds a distinct bit to the inherited mBitMask. getDatabaseContentValues puts a column
 * only when its bit is set in the mask passed in, so a partial mask updates just those columns.
 * convertFrom runs all eight setters, so a row read from the database has all eight bits (255
 * together) marked.
 */
package app.data.local;

import android.content.ContentValues;
import android.database.Cursor;

import app.data.base.ConvertException;
import app.data.base.Entity;

public class AlbumBackgroundInfo extends Entity<String> {
    private String md5;
    private String id;
    private int sdkVersion;
    private String name;
    private String path;
    private String type;
    private int version;
    private String unPath;


    /**
     * 物理数据库读写转换
     */
    @Override
    public void convertFrom(Cursor cr) throws ConvertException {
        // Each column is looked up by name, so column order in the table does not matter. A
        // failure in any read is rethrown as ConvertException after the earlier fields have
        // already been set.
        try {
            setId(cr.getString(cr.getColumnIndex("id")));
            setMd5(cr.getString(cr.getColumnIndex("md5")));
            setPath(cr.getString(cr.getColumnIndex("path")));
            setSdkVersion(cr.getInt(cr.getColumnIndex("sdk_version")));
            setType(cr.getString(cr.getColumnIndex("type")));
            setUnPath(cr.getString(cr.getColumnIndex("un_path")));
            setName(cr.getString(cr.getColumnIndex("name")));
            setVersion(cr.getInt(cr.getColumnIndex("version")));
        } catch (Exception e) {
            throw new ConvertException("AlbumBackgroundInfo convert failed. ", e);
        }
    }

    @Override
    public ContentValues getDatabaseContentValues(int updateBitMask) {
        // Bits are tested out of numeric order, which has no effect because ContentValues is keyed
        // by column name. For example, a mask of 72 (8 + 64) puts md5 and version.
        ContentValues cv = new ContentValues();
        if ((updateBitMask & 1) > 0) {
            cv.put("id", getId());
        }
        if ((updateBitMask & 2) > 0) {
            cv.put("name", getName());
        }
        if ((updateBitMask & 4) > 0) {
            cv.put("path", getPath());
        }
        if ((updateBitMask & 64) > 0) {
            cv.put("version", getVersion());
        }
        if ((updateBitMask & 128) > 0) {
            cv.put("sdk_version", getSdkVersion());
        }
        if ((updateBitMask & 8) > 0) {
            cv.put("md5", getMd5());
        }
        if ((updateBitMask & 32) > 0) {
            cv.put("un_path", getUnPath());
        }
        if ((updateBitMask & 16) > 0) {
            cv.put("type", getType());
        }
        return cv;
    }

    /**
     * Only the id is returned as the key, so rows for two versions of one id share the same key
     * value even though the DAO's lookup also filters by version.
     */
    @Override
    public String getValueOfPrimaryKey() {
        return getId();
    }

    //getter 开始
    public String getMd5() {
        return md5;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getId() {
        return id;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public String getType() {
        return type;
    }

    public String getUnPath() {
        return unPath;
    }

    public int getVersion() {
        return version;
    }
    //getter 结束

    //setter 开始
    public void setId(String id) {
        this.mBitMask |= 1;
        this.id = id;
    }

    public void setMd5(String md5) {
        this.mBitMask |= 8;
        this.md5 = md5;
    }

    public void setPath(String path) {
        this.mBitMask |= 4;
        this.path = path;
    }

    public void setName(String name) {
        this.mBitMask |= 2;
        this.name = name;
    }

    public void setSdkVersion(int sdkVersion) {
        this.mBitMask |= 128;
        this.sdkVersion = sdkVersion;
    }

    public void setType(String type) {
        this.mBitMask |= 16;
        this.type = type;
    }

    public void setUnPath(String unPath) {
        this.mBitMask |= 32;
        this.unPath = unPath;
    }

    public void setVersion(int version) {
        this.mBitMask |= 64;
        this.version = version;
    }
    //setter 结束
}
