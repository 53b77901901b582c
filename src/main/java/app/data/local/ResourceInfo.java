/*
 * Holds one resource row and records each set column as a bit in mBitMask: id 1, name 2, path 4,
 * md5 8, pid 0x10, version 0x20. getDatabaseContentValues copies only the columns whose bits
 * appear in the mask it receives, and getValueOfPrimaryKey returns id.
 */
package app.data.local;

import android.content.ContentValues;
import android.database.Cursor;

import app.data.base.ConvertException;
import app.data.base.Entity;

public class ResourceInfo extends Entity<String> {

	private String name;
	private String id;
	private String path;
	private String pid;
	private int version;
    private String md5;

    /**
     * Leaves every field null or 0 and sets no bits itself, as a starting point for convertFrom or
     * the setters.
     */
    public ResourceInfo(){

    }
	/**
	 * Sets all six column bits, 0x3F together, so every value given here can be written.
	 */
	public ResourceInfo(String id, String name, int version, String md5, String path, String pid) {
		this.name = name;
		this.id = id;
		this.path = path;
		this.pid = pid;
        this.md5 = md5;
		this.version = version;
		mBitMask = mBitMask | 1 | 2 | 0x20 | 8 | 4 | 0x10;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
		mBitMask |= 8;
	}
	public void setPath(String path) {
		this.path = path;
		mBitMask |= 4;
	}
	public void setVersion(int version) {
		this.version = version;
		mBitMask |= 0x20;
	}

	public void setId(String id) {
		this.id = id;
		mBitMask |= 1;
	}
	public void setName(String name) {
		this.name = name;
		mBitMask |= 2;
	}
	public void setPid(String pid) {
		this.pid = pid;
		mBitMask |= 0x10;
	}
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
	public String getPid() {
		return pid;
	}
	public int getVersion() {
		return version;
	}

    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
           try {
			   setId(cursor.getString(cursor.getColumnIndex("id")));
			   setMd5(cursor.getString(cursor.getColumnIndex("md5")));
			   setPath(cursor.getString(cursor.getColumnIndex("path")));
			   setPid(cursor.getString(cursor.getColumnIndex("pid")));
			   setName(cursor.getString(cursor.getColumnIndex("name")));
			   setVersion(cursor.getInt(cursor.getColumnIndex("version")));
           } catch(Exception ex) {
               throw new ConvertException("ContactsInfo convert failed. ", ex);
           }

    }

    @Override
    public ContentValues getDatabaseContentValues(int bitMask) {
        ContentValues values = new ContentValues();
        if((bitMask & 1)>0) {
            values.put("id", getId());
        }
		if((bitMask & 2)>0) {
			values.put("name", getName());
		}
		if((bitMask & 4)>0) {
			values.put("path", getPath());
		}
		if((bitMask & 0x20)>0) {
			values.put("version", getVersion());
		}
		if((bitMask & 0x10)>0) {
			values.put("pid", getPid());
		}
        if((bitMask & 8)>0) {
            values.put("md5", getMd5());
        }
        return values;
    }

    @Override
    public String getValueOfPrimaryKey() {
        return getId();
    }

}
