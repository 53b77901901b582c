/*
 * Holds one detected face from one image file: the file's md5, path, type and capture time, the
 * detection result (faceInfo), the attributes (attrInfo), the feature bytes and its grouping
 * state. Grouping code works with it through IFaceFeatureInfo and FaceGrouping.FaceAttributes. It
 * reads the feature, quality, yaw and pitch, and it writes back the group id and feature score.
 * The derived getters read faceInfo or attrInfo when they are set and fall back to a stored value
 * or 0 when they are null, so a partly filled record can still be read.
 */
package com.sensetime.faceapi.model;

import android.graphics.Rect;

import app.face.group.FaceGrouping;

/**
 * 人脸特征信息
 */
public class FaceFeature implements IFaceFeatureInfo, FaceGrouping.FaceAttributes {
    /**
     * Md5
     */
    private String md5;

    /**
     * 文件路径
     */
    private String path;

    /**
     * 文件类型
     */
    private int type;

    /**
     * 拍摄时间，时间戳
     */
    private long photoTime;

    /**
     * 分组id
     */
    private int groupId;

    private long   relationId = -1L;
    private double faceAreaSize;
    private int    userGroupId;
    private float  featureScore;
    private float  faceScore;
    private float  quality;
    private int    faceIndex;
    private int    faceCount;
    /**
     * The setter stores the caller's array and the getter returns that same array, so a change to
     * it from outside shows up here.
     */
    private byte[]       feature;
    private FaceInfo     faceInfo;
    private FaceAttrInfo attrInfo;
    private boolean      selected = false;

    /**
     * Gives the faceScore at index 0 of the array, or 0 when the array is null or has no elements.
     */
    public static float getFirstFaceScore(FaceFeature[] faceFeatures) {
        if (faceFeatures != null && faceFeatures.length > 0) {
            return faceFeatures[0].getFaceScore();
        }
        return 0f;
    }

    /**
     * Always returns the quality value passed to setQuality, even when attrInfo is present.
     * getQuality prefers attrInfo.
     */
    @Override
    public float getQuality2() {
        return quality;
    }

    public void setQuality(float quality) {
        this.quality = quality;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserGroupId(int userGroupId) {
        this.userGroupId = userGroupId;
    }

    public FaceAttrInfo getAttrInfo() {
        return attrInfo;
    }

    public double getFaceAreaSize() {
        return faceAreaSize;
    }

    /**
     * A record counts as valid only once faceInfo is set. Until then getYaw, getPitch and
     * getFaceRectArea all return 0.
     */
    @Override
    public boolean isValid() {
        return faceInfo != null;
    }

    public int getFaceIndex() {
        return faceIndex;
    }

    @Override
    public float getYaw() {
        return faceInfo == null ? 0f : faceInfo.yaw;
    }

    public FaceInfo getFaceInfo() {
        return faceInfo;
    }

    @Override
    public byte[] getFeature() {
        return feature;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    /**
     * With attrInfo present its quality is divided by 100, so 85 gives 0.85. Without attrInfo the
     * value from setQuality is returned as it is.
     */
    @Override
    public float getQuality() {
        return attrInfo == null ? quality : attrInfo.quality / 100f;
    }

    /**
     * Multiplies the width and height of faceInfo.faceRect, so a 200 by 150 rectangle gives 30000.
     * It returns 0 when faceInfo or its rectangle is null.
     */
    public long getFaceRectArea() {
        if (faceInfo != null) {
            Rect faceRect = faceInfo.faceRect;
            if (faceRect != null) {
                return faceRect.width() * faceInfo.faceRect.height();
            }
        }
        return 0;
    }

    public String getMd5() {
        return md5;
    }

    public float getFaceScore() {
        return faceScore;
    }

    public int getType() {
        return type;
    }

    @Override
    public float getPitch() {
        return faceInfo == null ? 0f : faceInfo.pitch;
    }

    public int getUserGroupId() {
        return userGroupId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setAttrInfo(FaceAttrInfo attrInfo) {
        this.attrInfo = attrInfo;
    }

    public void setFaceAreaSize(double faceAreaSize) {
        this.faceAreaSize = faceAreaSize;
    }

    public void setFaceCount(int faceCount) {
        this.faceCount = faceCount;
    }

    public void setFaceIndex(int faceIndex) {
        this.faceIndex = faceIndex;
    }

    @Override
    public void setFeatureScore(float featureScore) {
        this.featureScore = featureScore;
    }

    @Override
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * Passing null makes isValid false and sets yaw, pitch and rectangle area back to 0.
     */
    public void setFaceInfo(FaceInfo faceInfo) {
        this.faceInfo = faceInfo;
    }

    /**
     * The feature bytes, faceScore, quality and selected flag are left out of the text.
     */
    @Override
    public String toString() {
        return "FaceFeature{" +
                "md5='" + md5 + '\'' +
                ", path=" + path +
                ", type=" + type +
                ", photoTime=" + photoTime +
                ", groupId=" + groupId +
                ", faceInfo=" + faceInfo +
                ", faceCount=" + faceCount +
                ", faceIndex=" + faceIndex +
                ", featureScore=" + featureScore +
                ", userGroupId=" + userGroupId +
                ", relationId=" + relationId +
                ", attrInfo=" + attrInfo +
                ", faceAreaSize=" + faceAreaSize +
                '}';
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setFeature(byte[] feature) {
        this.feature = feature;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setFaceScore(float faceScore) {
        this.faceScore = faceScore;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPhotoTime(long photoTime) {
        this.photoTime = photoTime;
    }
}
