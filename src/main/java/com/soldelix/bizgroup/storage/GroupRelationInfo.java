/*
 * Maps one row of t_group_relation to and from SQLite: a face found in a photo, with its group
 * ids, scores, pose angles and serialized face data. convertFrom fills each field from a cursor
 * through a setter, and each public setter also sets one bit in the inherited mBitMask.
 * getDatabaseContentValues then writes only the columns whose bits are set in the mask it is
 * given, so an entity can carry a partial update. CursorUtils turns FaceInfo and FaceAttrInfo into
 * JSON byte blobs and back.
 */
package com.soldelix.bizgroup.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.soldelix.tonot.common.utils.CursorUtils;
import com.sensetime.faceapi.model.FaceAttrInfo;
import com.sensetime.faceapi.model.FaceInfo;

import app.face.group.FaceGrouping;
import app.data.base.ConvertException;
import app.data.base.Entity;

import java.util.Arrays;

public class GroupRelationInfo extends Entity<Long> implements FaceGrouping.FaceAttributes {
    /**
     * -1 marks an entity without a database id. setId clears bit 0 for any negative value, so an
     * id set that way is left out of the written columns and AUTOINCREMENT assigns one.
     */
    private long id = -1;
    private String md5;
    private int groupId;
    private FaceInfo faceInfo;
    private int faceIndex;
    /**
     * Stored in the is_publish column under bit 6.
     */
    private int publishType;
    private int stGroupId;
    private float spare;
    private float coverScore;
    private double faceArea;
    private int classGroupId;
    private int retain;
    private float faceQuality; // 人脸质量
    private long createTime;
    private FaceAttrInfo faceAttrInfo;
    private byte[] feature;
    private float yaw;
    private float pitch;
    /**
     * Stored as an integer. isAutoFilled treats any value above 0 as true, so 2 gives true and 0
     * or -1 gives false.
     */
    private int autoFilled = 0;
    private float happyScore = 0;
    private int classIsPublish = 0;

    public GroupRelationInfo() {

    }

    public int getRetain() {
        return retain;
    }

    public int getStGroupId() {
        return stGroupId;
    }

    @Override
    public Long getValueOfPrimaryKey() {
        return getId();
    }

    public float getYaw2() {
        return yaw;
    }

    /**
     * Unlike the public setters, this changes only the field and sets no bit. auto_filled is
     * written only when the caller's mask already contains bit 18.
     */
    private void setAutoFilled(int autoFilled) {
        this.autoFilled = autoFilled;
    }

    public boolean isAutoFilled() {
        return autoFilled > 0;
    }

    /**
     * Assigns fields directly instead of through setters, so it sets no mask bits. faceInfo,
     * faceAttrInfo and feature become shared references, so changing the bytes of the feature
     * array through one copy also shows in the other.
     */
    public GroupRelationInfo(GroupRelationInfo groupRelationInfo) {
        this.id = groupRelationInfo.id;
        this.md5 = groupRelationInfo.md5;
        this.groupId = groupRelationInfo.groupId;
        this.faceInfo = groupRelationInfo.faceInfo;
        this.faceIndex = groupRelationInfo.faceIndex;
        this.publishType = groupRelationInfo.publishType;
        this.stGroupId = groupRelationInfo.stGroupId;
        this.spare = groupRelationInfo.spare;
        this.coverScore = groupRelationInfo.coverScore;
        this.faceArea = groupRelationInfo.faceArea;
        this.classGroupId = groupRelationInfo.classGroupId;
        this.retain = groupRelationInfo.retain;
        this.faceQuality = groupRelationInfo.faceQuality;
        this.createTime = groupRelationInfo.createTime;
        this.faceAttrInfo = groupRelationInfo.faceAttrInfo;
        this.feature = groupRelationInfo.feature;
        this.yaw = groupRelationInfo.yaw;
        this.pitch = groupRelationInfo.pitch;
        this.autoFilled = groupRelationInfo.autoFilled;
        this.happyScore = groupRelationInfo.happyScore;
        this.classIsPublish = groupRelationInfo.classIsPublish;
    }


    public void setClassIsPublish(int classIsPublish) {
        // Bit 20 is the bit that getDatabaseContentValues checks before writing class_is_publish.
        mBitMask |= (1 << 20);
        this.classIsPublish = classIsPublish;
    }

    @Override
    public boolean isValid() {
        // A row counts as valid only when face_info decoded to a non-null FaceInfo.
        return faceInfo != null;
    }

    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        try {
            // Going through setId means a stored id of 0 or more sets bit 0.
            setId(CursorUtils.getLongColumn(cursor, "id"));

            setMd5(cursor.getString(cursor.getColumnIndex("md5")));
            setGroupId(cursor.getInt(cursor.getColumnIndex("group_id")));
            // face_info is a JSON byte blob that CursorUtils decodes into FaceInfo; face_attribute
            // below is decoded the same way into FaceAttrInfo.
            setFaceInfo(CursorUtils.fromJsonBytes(cursor.getBlob(cursor.getColumnIndex("face_info")),FaceInfo.class));

            setFaceIndex(cursor.getInt(cursor.getColumnIndex("face_index")));
            setPublishType(cursor.getInt(cursor.getColumnIndex("is_publish")));
            setStGroupId(cursor.getInt(cursor.getColumnIndex("st_group_id")));
            setCoverScore(cursor.getFloat(cursor.getColumnIndex("cover_score")));

            setFaceQuality(cursor.getFloat(cursor.getColumnIndex("face_quality")));
            setFaceArea(cursor.getDouble(cursor.getColumnIndex("face_area")));
            setClassGroupId(cursor.getInt(cursor.getColumnIndex("class_group_id")));
            setRetain(cursor.getInt(cursor.getColumnIndex("retain")));

            setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
            setFaceAttrInfo(CursorUtils.fromJsonBytes(cursor.getBlob(cursor.getColumnIndex("face_attribute")), FaceAttrInfo.class));
            setFeature(cursor.getBlob(cursor.getColumnIndex("feature")));
            setYaw(cursor.getFloat(cursor.getColumnIndex("yaw")));
            setPitch(cursor.getFloat(cursor.getColumnIndex("pitch")));
            setAutoFilled(cursor.getInt(cursor.getColumnIndex("auto_filled")));
            setHappyScore(cursor.getFloat(cursor.getColumnIndex("happy_score")));
            setClassIsPublish(cursor.getInt(cursor.getColumnIndex("class_is_publish")));
        } catch (Exception ex) {
            // Any exception, such as a missing column or a failed decode, is wrapped in
            // ConvertException. Fields set before the failure keep their new values and bits.
            throw new ConvertException("convert failed. ", ex);
        }
    }

    @Override
    public ContentValues getDatabaseContentValues(int bitmask) {
        ContentValues values = new ContentValues();
        if((bitmask & (1<<0)) > 0){
            values.put("id", getId());
        }
        if((bitmask & (1<<2)) > 0){
            values.put("md5", getMd5());
        }
        if((bitmask & (1<<3)) > 0){
            values.put("group_id", getGroupId());
        }
        if((bitmask & (1<<4)) > 0){
            values.put("face_info", CursorUtils.toJsonBytes(getFaceInfo()));
        }
        if((bitmask & (1<<6)) > 0){
            values.put("is_publish", getPublishType());
        }
        if((bitmask & (1<<5)) > 0){
            values.put("face_index", faceIndex);
        }
        if((bitmask & (1<<7)) > 0){
            values.put("st_group_id", getStGroupId());
        }
        if((bitmask & (1<<8)) > 0){
            values.put("face_quality", getFaceQuality());
        }
        if((bitmask & (1<<9)) > 0){
            values.put("cover_score", getCoverScore());
        }
        if((bitmask & (1<<10)) > 0){
            values.put("face_area", getFaceArea());
        }
        if((bitmask & (1<<11)) > 0){
            // A classGroupId of 0 is written as SQL NULL instead of 0. For example, classGroupId 5
            // stores 5, while 0 stores NULL.
            values.put("class_group_id", getClassGroupId() == 0 ? null : getClassGroupId());
        }
        if((bitmask & (1<<12)) > 0){
            values.put("retain", getRetain());
        }
        if((bitmask & (1<<13)) > 0){
            values.put("create_time", getCreateTime());
        }
        if((bitmask & (1<<14)) > 0){
            values.put("face_attribute", CursorUtils.toJsonBytes(getFaceAttrInfo()));
        }
        if((bitmask & (1<<15)) > 0){
            values.put("feature", getFeature());
        }
        if((bitmask & (1<<16)) > 0){
            values.put("yaw", getYaw2());
        }
        if((bitmask & (1<<17)) > 0){
            values.put("pitch", getPitch());
        }
        if((bitmask & (1<<18)) > 0){
            values.put("auto_filled", autoFilled);
        }
        if((bitmask & (1<<19)) > 0){
            values.put("happy_score", happyScore);
        }
        if((bitmask & (1<<20)) > 0){
            values.put("class_is_publish", classIsPublish);
        }
        return values;
    }

    public long getId() {
        return id;
    }

    /**
     * Negative ids clear bit 0 and any other id sets it. So setId(-1) drops the id column from the
     * next write, and setId(7) adds it.
     */
    public void setId(long id) {
        this.id = id;
        if(this.id < 0){
            mBitMask &= ~(1 << 0);
        }else{
            mBitMask |= 1 << 0;
        }
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        mBitMask |= 1 << 2;
        this.md5 = md5;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        mBitMask |= 1 << 3;
        this.groupId = groupId;
    }

    public FaceInfo getFaceInfo() {
        return faceInfo;
    }

    public void setFaceInfo(FaceInfo faceInfo) {
        mBitMask |= 1 << 4;
        this.faceInfo = faceInfo;
    }

    public int getPublishType() {
        return publishType;
    }

    public void setPublishType(int publishType) {
        mBitMask |= 1 << 6;
        this.publishType = publishType;
    }

    public void setStGroupId(int stGroupId) {
        mBitMask |= 1 << 7;
        this.stGroupId = stGroupId;
    }

    public float getCoverScore() {
        return coverScore;
    }

    public void setCoverScore(float coverScore) {
        mBitMask |= 1 << 9;
        this.coverScore = coverScore;
    }

    public double getFaceArea() {
        return faceArea;
    }

    public void setFaceArea(double faceArea) {
        mBitMask |= 1 << 10;
        this.faceArea = faceArea;
    }

    public int getClassGroupId() {
        return classGroupId;
    }

    public void setClassGroupId(int classGroupId) {
        mBitMask |= 1 << 11;
        this.classGroupId = classGroupId;
    }

    public void setRetain(int retain) {
        mBitMask |= 1 << 12;
        this.retain = retain;
    }

    public float getFaceQuality() {
        return faceQuality;
    }

    public void setFaceQuality(float faceQuality) {
        mBitMask |= 1 << 8;
        this.faceQuality = faceQuality;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        mBitMask |= 1 << 13;
        this.createTime = createTime;
    }

    /**
     * These overrides report faceQuality and yaw. getYaw2 returns the same field as getYaw, and
     * getPitch2 returns the same field as getPitch.
     */
    @Override
    public float getQuality2() {
        return faceQuality;
    }

    @Override
    public float getYaw() {
        return yaw;
    }

    public FaceAttrInfo getFaceAttrInfo() {
        return faceAttrInfo;
    }

    public void setFaceAttrInfo(FaceAttrInfo faceAttrInfo) {
        mBitMask |= 1 << 14;
        this.faceAttrInfo = faceAttrInfo;
    }

    public byte[] getFeature() {
        return feature;
    }

    public void setFeature(byte[] feature) {
        mBitMask |= 1 << 15;
        this.feature = feature;
    }

    public int getFaceIndex() {
        return faceIndex;
    }

    public void setFaceIndex(int faceIndex) {
        mBitMask |= 1 << 5;
        this.faceIndex = faceIndex;
    }

    public void setYaw(float yaw) {
        mBitMask |= 1 << 16;
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        mBitMask |= 1 << 17;
        this.pitch = pitch;
    }

    public float getHappyScore() {
        return happyScore;
    }

    public void setHappyScore(float happyScore) {
        mBitMask |= 1 << 19;
        this.happyScore = happyScore;
    }

    public float getPitch2() {
        return pitch;
    }

    @Override
    public String toString() {
        // feature is printed through Arrays.toString, which lists every byte, or prints "null"
        // when there is no array.
        return "GroupRelationInfo{" +
                "id=" + id +
                ", md5='" + md5 + '\'' +
                ", groupId=" + groupId +
                ", faceInfo=" + faceInfo +
                ", faceIndex=" + faceIndex +
                ", publishType=" + publishType +
                ", stGroupId=" + stGroupId +
                ", coverScore=" + coverScore +
                ", faceArea=" + faceArea +
                ", classGroupId=" + classGroupId +
                ", retain=" + retain +
                ", faceQuality=" + faceQuality +
                ", createTime=" + createTime +
                ", faceAttrInfo=" + faceAttrInfo +
                ", feature=" + Arrays.toString(feature) +
                ", yaw=" + yaw +
                ", pitch=" + pitch +
                ", autoFilled=" + autoFilled +
                ", happyScore=" + happyScore +
                ", classIsPublish=" + classIsPublish +
                '}';
    }
}
