/*
 * Wraps a PhotoInfo together with values copied once from its group relation record, for the mixed
 * photo management screen. The constructor fills the fields from the relation, or uses -1 ids,
 * zero quality and yaw and pitch of 100 when no relation is given. getAdjustFaceQuality then adds
 * a bonus to photos that were not auto-filled.
 */
package com.soldelix.bizteacher.model;

import android.graphics.Rect;

import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;

/**
 * 照片管理界面(混排)的照片信息
 */
public class MixEditPhotoInfo {

    /**
     * Face quality given to photos that have no relation record.
     */
    private final static float UNKNOWN_FACE_QUALITY = 0.0f;

    public int fromOwnGallery = 0;
    public float motionSpeed = 0.0f;
    public boolean autoSelected = false;
    // *图片信息
    public PhotoInfo photoInfo;
    // *分组关联信息
    public long groupRelationId;
    // 所在分组
    public int groupId;
    // 质量分
    public float faceQuality;
    public boolean autoFilled;
    public int score;
    // 发布类型
    public int isPublished;
    public int retain;
    public float happyScore;
    public float yaw;
    public float pitch;
    public Rect faceRect;

    /**
     * With a null relation, score, isPublished, retain, happyScore and faceRect keep their Java
     * defaults (0, 0, 0, 0.0 and null).
     */
    public MixEditPhotoInfo(PhotoInfo info, GroupRelationInfo r) {
        photoInfo = info;
        if (r != null) {
            groupRelationId = r.getId();
            groupId = r.getGroupId();
            faceQuality = r.getFaceQuality();
            autoFilled = r.isAutoFilled();
            // The int cast drops the fraction, so a cover score of 87.9 becomes 87.
            score = (int) r.getCoverScore();
            isPublished = r.getPublishType();
            retain = r.getRetain();
            happyScore = r.getHappyScore();
            yaw = r.getYaw2();//3D角度
            pitch = r.getPitch2();
            // faceRect stays null when the relation carries no face info.
            faceRect = r.getFaceInfo() != null ? r.getFaceInfo().faceRect : null;
        } else {
            groupRelationId = -1;
            groupId = -1;
            faceQuality = UNKNOWN_FACE_QUALITY;
            autoFilled = false;
            yaw = 100;
            pitch = 100;
        }
    }

    /**
     * 非自动填充的照片质量分需要+1
     */
    public float getAdjustFaceQuality() {
        // Example: faceQuality 0.6 gives 1.6 when not auto-filled and 0.6 when auto-filled.
        float adjustment = autoFilled ? 0.0f : 1.0f;
        return faceQuality + adjustment;
    }

    /**
     * Returns null when no PhotoInfo is attached.
     */
    public Object getAvatarUrl() {
        return photoInfo == null ? null : photoInfo.getAvatarUrl();
    }

}
