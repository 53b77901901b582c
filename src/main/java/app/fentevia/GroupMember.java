/*
 * Extends GroupInfo with user_id, class_id and school_id columns and handles them after the
 * parent's columns. The setters raise bits 0x80, 0x100 and 0x200 in mBitMask.
 * getDatabaseContentValues adds each of these columns only when its bit is in the mask, on top of
 * whatever GroupInfo supplies.
 */
package app.fentevia;

import android.content.ContentValues;
import android.database.Cursor;

import com.soldelix.bizgroup.storage.GroupInfo;

import app.data.base.ConvertException;

public class GroupMember extends GroupInfo {

    private String userId;
    private String classId;
    private String schoolId;

    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        // Parent columns are read first, and a parent failure propagates as it is. Errors in the
        // three added columns are wrapped in a ConvertException.
        super.convertFrom(cursor);
        try {
            setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
            setClassId(cursor.getString(cursor.getColumnIndex("class_id")));
            setSchoolId(cursor.getString(cursor.getColumnIndex("school_id")));
        } catch (Exception e) {
            throw new ConvertException("convert failed. ", e);
        }
    }

    @Override
    public ContentValues getDatabaseContentValues(int maskBit) {
        // For example, mask 0x180 adds user_id and class_id but not school_id, plus whatever the
        // parent writes for that mask.
        ContentValues cv = super.getDatabaseContentValues(maskBit);
        if ((maskBit & 0x80) > 0) {
            cv.put("user_id", getUserId());
        }
        if ((maskBit & 0x100) > 0) {
            cv.put("class_id", getClassId());
        }
        if ((maskBit & 0x200) > 0) {
            cv.put("school_id", getSchoolId());
        }
        return cv;
    }

    public String getClassId() {
        return classId;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public String getUserId() {
        return userId;
    }

    public void setClassId(String classId) {
        mBitMask |= 0x100;
        this.classId = classId;
    }

    public void setSchoolId(String schoolId) {
        mBitMask |= 0x200;
        this.schoolId = schoolId;
    }

    public void setUserId(String userId) {
        mBitMask |= 0x80;
        this.userId = userId;
    }
}
