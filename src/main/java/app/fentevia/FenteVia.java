/*
 * Maps one t_cloud_feature row (rowid, user_id, face_quality, feature, yaw, pitch) to and from the
 * database. Each setter raises a bit in the inherited mBitMask. getDatabaseContentValues writes
 * only the columns whose bit is set in the mask it is given, so a partial mask produces partial
 * values for an insert or update.
 */
package app.fentevia;

import android.content.ContentValues;
import android.database.Cursor;

import com.soldelix.tonot.common.utils.CursorUtils;

import app.data.base.ConvertException;
import app.data.base.Entity;

public class FenteVia extends Entity<Long> {

    private long rowId;
    private String userId;
    private float faceQuality;
    /**
     * Raw face feature bytes stored as a blob. The setter keeps the array reference it is given.
     */
    private byte[] feature;
    private float yaw;
    private float pitch;

    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        try {
            setRowId(CursorUtils.getLongColumn(cursor, "rowid"));
            setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
            setFaceQuality(cursor.getFloat(cursor.getColumnIndex("face_quality")));
            setFeature(cursor.getBlob(cursor.getColumnIndex("feature")));
            setYaw(cursor.getFloat(cursor.getColumnIndex("yaw")));
            setPitch(cursor.getFloat(cursor.getColumnIndex("pitch")));
        } catch (Exception e) {
            throw new ConvertException("convert failed. ", e);
        }
    }

    @Override
    public ContentValues getDatabaseContentValues(int maskBit) {
        ContentValues cv = new ContentValues();
        if ((maskBit & 1) > 0) {
            cv.put("rowid", getRowId());
        }
        if ((maskBit & 2) > 0) {
            cv.put("user_id", getUserId());
        }
        if ((maskBit & 4) > 0) {
            cv.put("face_quality", getFaceQuality());
        }
        if ((maskBit & 8) > 0) {
            cv.put("feature", getFeature());
        }
        if ((maskBit & 0x10) > 0) {
            cv.put("yaw", getYaw());
        }
        if ((maskBit & 0x20) > 0) {
            cv.put("pitch", getPitch());
        }
        return cv;
    }

    public float getFaceQuality() {
        return faceQuality;
    }

    public byte[] getFeature() {
        return feature;
    }

    public long getRowId() {
        return rowId;
    }

    public float getPitch() {
        return pitch;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public Long getValueOfPrimaryKey() {
        return rowId;
    }

    public float getYaw() {
        return yaw;
    }

    public void setFaceQuality(float faceQuality) {
        mBitMask |= 4;
        this.faceQuality = faceQuality;
    }

    public void setFeature(byte[] feature) {
        mBitMask |= 8;
        this.feature = feature;
    }

    /**
     * A negative id clears bit 1, so rowid is left out of the values and SQLite assigns one on
     * insert. Zero or a positive id sets the bit and is written.
     */
    public void setRowId(long rowId) {
        this.rowId = rowId;
        if(rowId < 0){
            mBitMask &= ~1;
        }else{
            mBitMask |= 1;
        }
    }

    public void setPitch(float pitch) {
        mBitMask |= 0x20;
        this.pitch = pitch;
    }

    public void setUserId(String userId) {
        mBitMask |= 2;
        this.userId = userId;
    }

    public void setYaw(float yaw) {
        mBitMask |= 0x10;
        this.yaw = yaw;
    }
}
