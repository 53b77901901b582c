/*
 * Holds one t_own_gallery row and tracks which columns have been set. Each setter records a bit in
 * mBitMask (path 1, takenTime 2, takenFrom 4, takenUser 8, motionSpeed 0x10), and
 * getDatabaseContentValues writes only the columns whose bits appear in the mask it is given. Path
 * is both the primary key and the sole basis of equality and hashing.
 */
package app.data.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.data.base.ConvertException;
import app.data.base.Entity;

/**
 *@brief 我的作品DBEntity类
 */
public class OwnGalleryInfo extends Entity<String> {

    private String path;
    private long takenTime;
    private int takenFrom; 
    private String takenUser;
    private float motionSpeed;

    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        try {
            this.path = cursor.getString(cursor.getColumnIndex("path"));
            this.takenTime = cursor.getLong(cursor.getColumnIndex("takenTime"));
            this.takenFrom = cursor.getInt(cursor.getColumnIndex("takenFrom"));
            this.takenUser = cursor.getString(cursor.getColumnIndex("takenUser"));
            this.motionSpeed =  cursor.getFloat(cursor.getColumnIndex("motionSpeed"));
        } catch (Exception ex) {
            throw new ConvertException("OwnGalleryInfo convert failed. ", ex);
        }
    }

    @Override
    public boolean equals(Object info) {
        return TextUtils.equals(path, ((OwnGalleryInfo)info).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public ContentValues getDatabaseContentValues(int bitMask) {
        ContentValues values = new ContentValues();
        if ((bitMask & 1) > 0) {
            values.put("path", getPath());
        }
        if ((bitMask & 2) > 0) {
            values.put("takenTime", getTakenTime());
        }
        if ((bitMask & 4) > 0) {
            values.put("takenFrom", getTakenFrom());
        }
        if ((bitMask & 8) > 0) {
            values.put("takenUser", getTakenUser());
        }
        if ((bitMask & 0x10) > 0) {
            values.put("motionSpeed", getMotionSpeed());
        }
        return values;
    }

    public void setTakenFrom(final int takenFrom) {
        mBitMask |= 4;
        this.takenFrom = takenFrom;
    }

    public void setPath(final String path) {
        mBitMask |= 1;
        this.path = path;
    }
    public void setMotionSpeed(final float motionSpeed) {
        mBitMask |= 0x10;
        this.motionSpeed = motionSpeed;
    }

    public void setTakenTime(final Long takenTime) {
        mBitMask |= 2;
        this.takenTime = takenTime;
    }

    public void setTakenUser(final String takenUser) {
        mBitMask |= 8;
        this.takenUser = takenUser;
    }

    public String getPath() {
        return path;
    }

    public int getTakenFrom() {
        return takenFrom;
    }

  /**
   * Remote origin is stored as 2 and local origin as 1 in takenFrom.
   */
  public void setTakenFromRemote() {
        setTakenFrom(2);
    }

    public void setTakenFromLocal() {
        setTakenFrom(1);
    }

    public Long getTakenTime() {
        return takenTime;
    }

    public String getTakenUser() {
        return takenUser;
    }

    public float getMotionSpeed() {
        return motionSpeed;
    }
    @Override
    public String getValueOfPrimaryKey() {
        return getPath();
    }
}
